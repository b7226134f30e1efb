/*
 * Decides at launch whether an upload may run, given the network in use and the stored sync
 * settings, and otherwise closes at once. It reads the stored OAuth token and, when none is
 * stored, gets one through Authenticator before going on. Either way, the token ends up in the
 * subclass's startUpload, which is the only method a subclass supplies.
 */
package com.lanlalio.app.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.lanlalio.app.android.components.AuthenticationListener;
import com.lanlalio.app.android.components.Authenticator;
import com.lanlalio.app.android.helper.SystemHelper;

public abstract class AbstractUploadActivity extends Activity
{
  /**
   * Assigned only in onResume, which runs after onCreate.
   */
  Context                   context;
  SharedPreferences         preferences;
  protected static final int NOTIFICATION_ID = 1234;
  protected static final int FAILED_NOTIFICATION_ID = 4321;
  
  protected abstract void startUpload(String oauth_token);
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {        
    super.onCreate(savedInstanceState);  
    Intent i = getIntent();
    
    // A true force_sync extra skips both network checks; without the extra it is false.
    boolean force = i.getBooleanExtra("force_sync", false);

    preferences = getSharedPreferences("LanlalioPreferences", MODE_PRIVATE);

    // The 3G setting defaults to off and the Wifi setting to on, so with nothing stored an
    // automatic run on mobile data closes here while one on Wifi goes ahead.
    if(!force && !preferences.getBoolean("allow_3g_sync", false) && SystemHelper.is3GInUse(this)){
      Log.w("LANLALIO UploadActivity", "3G in use, but 3G autosync is not allowed!");
      finish();
    } else if (!force && !preferences.getBoolean("allow_wifi_sync", true) && SystemHelper.isWifiInUse(this)){
      Log.w("LANLALIO UploadActivity", "Wifi in use, but Wifi autosync is not allowed!");
      finish();
    }
    else {
      // gespeicherten oauth token holen
      preferences = getSharedPreferences("LanlalioPreferences", MODE_PRIVATE);
      String oauth_token = preferences.getString("oauth_token", "");

      // getString yields the empty default when no token was ever stored, so this branch is the
      // first-run path.
      if (oauth_token.equals("")) {
        Log.i("LANLALIO UploadActivity", "Starting authorization...");
        Authenticator authenticator = new Authenticator(this);
        authenticator.authenticate(new AuthenticationListener() {

          @Override
          public void onAuthenticationFinished(String oauth_token) {
            Log.d("LANLALIO UploadActivity", "Already Authorized.");
            Log.i("LANLALIO UploadActivity", "Starting upload...");

            startUpload(oauth_token);
          }
        });
      } else {
        Log.d("LANLALIO UploadActivity", "Already Authorized.");
        Log.i("LANLALIO UploadActivity", "Starting upload...");
        startUpload(oauth_token);
      }
    }
  }
  @Override
  protected void onResume()
  {
    super.onResume();
    context = this;
  }



}
