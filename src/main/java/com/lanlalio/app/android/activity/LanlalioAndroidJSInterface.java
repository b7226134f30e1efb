/*
 * Exposed to the game page's JavaScript; its one annotated method lets the page end the loading
 * state by calling hideProgressDialog on the owning GamePlayActivity.
 */
package com.lanlalio.app.android.activity;

import android.util.Log;
import android.webkit.JavascriptInterface;

class LanlalioAndroidJSInterface {

  private GamePlayActivity gamePlayActivity;

  public LanlalioAndroidJSInterface(GamePlayActivity gamePlayActivity) { this.gamePlayActivity = gamePlayActivity; }


  @JavascriptInterface
  public void finishedLoading() {
    Log.d("LANLALIO", "GamePlayActivity: >>> CORDOVA WEBVIEW LOADED");
    gamePlayActivity.hideProgressDialog();
  }

}
