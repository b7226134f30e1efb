/*
 * Callback that receives the stored OAuth token once authentication finishes.
 */
package com.lanlalio.app.android.components;

public interface AuthenticationListener {
    public void onAuthenticationFinished(String oauthToken);
}
