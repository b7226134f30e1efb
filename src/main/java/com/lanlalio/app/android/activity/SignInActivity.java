/*
 * Runs Authenticator with no layout of its own and closes once the listener answers. With a
 * non-empty token, and with START_SETTINGSSCREEN set while the device is online, it first opens
 * the settings screen marked as already syncing. It also starts the upload activity with
 * force_sync, so that upload skips the network-type checks.
 */
package com.lanlalio.app.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.components.AuthenticationListener;
import com.lanlalio.app.android.components.Authenticator;
import com.lanlalio.app.android.helper.SystemHelper;

public class SignInActivity extends Activity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Authenticator authenticator = new Authenticator(this);

    authenticator.authenticate(new AuthenticationListener() {

      @Override
      public void onAuthenticationFinished(String oauth_token)
      {
        //empty token means error while authentication!
        if(oauth_token == null || oauth_token.isEmpty()) {
          Log.d("Lanlalio SignInActivity", "Login returned without token");
        } else {
          // The extra defaults to false, so a plain sign-in opens nothing further.
          if(getIntent().getBooleanExtra("com.Lanlalio.START_SETTINGSSCREEN", false) && SystemHelper.isOnline(SignInActivity.this)) {
            Intent settingsIntent = new Intent(SignInActivity.this, LanlalioApp.CLASS_SETTINGS_ACTICITY);
            settingsIntent.putExtra("com.lanlalio.ALREADYSYNCING", true);
            startActivity(settingsIntent);

            Intent uploadIntent = new Intent(SignInActivity.this, LanlalioApp.CLASS_UPLOAD_ACTICITY);
            uploadIntent.putExtra("force_sync", true);
            startActivity(uploadIntent);
          }
        }
        // Runs on every outcome, including a missing token.
        finish();
      }
    });
  }
}
