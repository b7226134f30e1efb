/*
 * Runs an OAuth authorization-code flow inside the hosting Activity and stores the resulting
 * token. authenticate starts OAuthRequestCodeTask, which builds the authorization URI off the main
 * thread and then replaces the Activity's content with a WebView that loads it. When the WebView
 * finishes a page on the app's redirect scheme, the code is cut from the URL and handed to
 * OAuthRequestTokenTask. That task exchanges the code for a token, commits it to shared
 * preferences under "oauth_token" and then notifies the listener. The context must be an Activity,
 * since both the layout swap and the view lookup cast it.
 */
package com.lanlalio.app.android.components;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.lanlalio.R;

import org.zallera.oauth2android.Client;
import org.zallera.oauth2android.OAuth;
import org.zallera.oauth2android.Server;
import org.zallera.oauth2android.token.BearerTokenTypeDefinition;

public class Authenticator {
    private Context context;
    /**
     * Private preferences file shared with other readers of the same name; the token is written
     * here.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Called with the token after it is committed; stays null, and is simply skipped, when only
     * the deprecated overload is used.
     */
    AuthenticationListener autenticationListener;
    /**
     * onPageFinished can fire more than once for the redirect page; this flag lets only the first
     * one start the token exchange, and nothing resets it for this instance.
     */
    private boolean alreadySent = false;


    /**
     * The one editor is kept and reused for every commit.
     */
    public Authenticator(Context context){
        this.context = context;
        preferences = context.getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Keep the listener before starting the task, because the token task reads this field when it
     * completes.
     */
    public void authenticate(AuthenticationListener listener){
        autenticationListener = listener;
        new OAuthRequestCodeTask().execute("");
    }

    /**
     * Runs the same flow without setting a listener, so the token is only persisted, unless a
     * listener from an earlier call is still held.
     */
    @Deprecated
    public void authenticate(){
        new OAuthRequestCodeTask().execute("");
    }

    private class OAuthRequestCodeTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Building the OAuth object and its request URI happens here so it stays off the UI
            // thread.
            return getOAuth().returnAuthorizationRequestUri();
        }

        /**
         * Runs on the UI thread, which is required for setContentView and for the WebView calls
         * below.
         */
        @Override
        protected void onPostExecute(final String url) {
            ((Activity)context).setContentView(R.layout.authentication_layout);
            WebView myWebView = (WebView)((Activity)context).findViewById(R.id.webView);

            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled( true );
            webSettings.setUserAgentString("Mozilla/5.0 (Linux; 6.666.6; 537.36) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Mobile Safari/537.36");
            myWebView.setVisibility(View.VISIBLE);
            myWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Only the redirect URL carries the code; the provider's own pages load
                    // through here without effect.
                    if(url.startsWith("lanlalio://oauthactivity") && alreadySent == false) {
                        view.setVisibility(View.GONE);
                        // The WebView is hidden and destroyed before the exchange, so the redirect
                        // target itself is never shown.
                        view.destroy();
                        alreadySent = true;
                        // strip the redirect prefix "lanlalio://oauthactivity?code="
                        String code = url.substring(30);
                        // For a URL ending in "?code=abc&state=x", the substring leaves
                        // "abc&state=x" and the split keeps "abc".
                        code = code.split("&")[0];
                        Log.i("LANLALIO Authenticator", "oAuth code received");
                        new OAuthRequestTokenTask().execute(code);
                    }
                }

            });
            myWebView.loadUrl(url);
            Log.d("LANLALIO Authenticator", "Loading " + url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    private class OAuthRequestTokenTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                String code = strings[0];
                OAuth oAuth = getOAuth();
                // A fresh OAuth object is built for the exchange instead of reusing the one from
                // the first task.
                String token = oAuth.executeAccessTokenRequest(code).getAccessToken().getToken();
                return token;
            } catch (Exception e) {
                Log.e("LANLALIO Authenticator", "Error: ", e);
            }
            // On any failure the empty string is returned, and onPostExecute still stores it and
            // passes it to the listener.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // The commit happens before the callback, so the listener can already read the token
            // from preferences.
            editor.putString("oauth_token", result);
            editor.commit();

            if(autenticationListener != null){
                autenticationListener.onAuthenticationFinished(result);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {

        }
    }

    /**
     * Called once by each task; LanlalioApp.checkHotelLoginDetect runs before the server URL is
     * read.
     */
    private OAuth getOAuth(){
        LanlalioApp.checkHotelLoginDetect(context);
        String serverUrl = LanlalioApp.getServerUrl();
        Client client = new Client("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "lanlalio://oauthactivity");
        // The paths are appended directly, so serverUrl has to end with a slash for the URLs to be
        // well formed.
        Server server = new Server(serverUrl + "login/oauth/dialog", serverUrl + "login/oauth/authorize", serverUrl + "login/oauth/dialog");
        server.setPreferredHttpMethod("GET");
        // With GET and no Authorization header, the client credentials are not sent in a header.
        server.useAuthorizationHeader(false);
        BearerTokenTypeDefinition bearerToken = new BearerTokenTypeDefinition();
        return new OAuth(server, client, bearerToken);
    }


}
