package com.lanlalio.app.android.activity;

import android.os.Handler;

import com.lanlalio.app.android.LanlalioApp;

/**
 * Implemented by screens that register themselves with LanlalioApp as the active activity.
 */
public interface ActiveActivityInterface
{
  Handler getiBeaconmessageHandler();
  boolean isActive();
  LanlalioApp.active_Activity getActivity();
}
