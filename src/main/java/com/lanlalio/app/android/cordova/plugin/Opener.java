/*
 * Bridges three JavaScript actions to Android: opening a web address in whatever app handles it,
 * opening a map app at the first marker of a JSON config, and fetching text from the app's server.
 * execute picks a branch by the action name. Each branch answers through the CallbackContext with
 * success or error and returns whether the action was handled. The web branch adds a missing
 * scheme and the map branch builds a geo or navigation URI before starting an ACTION_VIEW intent,
 * while the server fetch hands its response text straight back as the success result.
 */
package com.lanlalio.app.android.cordova.plugin;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.helper.WebHelper;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Opener extends CordovaPlugin {

    public static final String OPEN_URL = "openUrl";
    public static final String OPEN_MAP = "showMap";
    public static final String DOWNLOAD_JSON = "openLanlalioUrlReturningJsonAsString";

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d("LANLALIO", this.getClass().getCanonicalName() + ": Action: " + action);
        if(action.equals(OPEN_URL)){
            try{

                Log.i("LANLALIO",this.getClass().getCanonicalName()+": Opening URL '"+ args.getString(0));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String url = args.getString(0);
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;
                intent.setData(Uri
                        .parse(url));
                // If no app can handle the intent, startActivity throws and the catch below
                // reports the error to JavaScript.
                this.cordova.getActivity().startActivity(intent);
                callbackContext.success("Successfully opened URL!");
                return true;
            }
            catch(Exception e){
                Log.e("LANLALIO",this.getClass().getCanonicalName()+": Error opening URL '"+args.getString(0), e);
                callbackContext.error("Something went wrong!");
                return false;
            }
        }
        else if(action.equals(OPEN_MAP)){
            String json = args.getString(0);
            if (json != null && !json.isEmpty()) //checks if the string is not null or empty
            {
                // args[0] is a JSON string, not an object; a malformed string throws JSONException
                // out of execute.
                JSONObject config = new JSONObject(json);
                JSONArray markers = config.getJSONArray("markers");
                if (markers != null && markers.length() >= 1) {
                    String maptype = config.getString("maptype");
                    // Only the first marker is used; any further markers are ignored.
                    JSONObject marker = markers.getJSONObject(0);
                    boolean openExternally = false;
                    try {
                        openExternally = config.getBoolean("openExternally");
                    } catch (JSONException e) {
                    } //this property is not mandatory

                    // lat and lon are required; a missing or non-numeric value throws
                    // JSONException out of execute.
                    Double lat = marker.getDouble("lat");
                    Double lng = marker.getDouble("lon");
                    String title = "";
                    try {
                        title = marker.getString("label");
                    } // this property is not mandatory
                    catch (JSONException e) {}
                    Integer zoom = null;
                    try {
                        zoom = marker.getInt("z");
                    } catch (JSONException e) {
                    } // this property is not mandatory

                    String mapUrl;
                    // Worked example with lat 48.1, lon 11.5, z 15 and label Home: opened
                    // externally this yields google.navigation:q=48.1,11.5, otherwise
                    // geo:48.1,11.5?z=15&q=48.1,11.5(Home). Without z the query starts at q with a
                    // question mark.
                    if (openExternally) {
                        mapUrl = "google.navigation:q=" + lat + "," + lng;
                    } else {
                        mapUrl = "geo:" + lat + "," + lng;
                        boolean firstParam = true;
                        if (zoom != null) {
                            mapUrl += "?";
                            firstParam = false;
                            mapUrl += "z=" + zoom.toString();
                        }
                        // title starts as an empty string and is only replaced by the label, so it
                        // is not null here and the q part with the parenthesised label is always
                        // appended; firstParam decides between ? and &.
                        if (title != null) {
                            mapUrl += firstParam ? "?" : "&";
                            firstParam = false;
                            mapUrl += "q=" + lat + "," + lng + "(" + title + ")";

                        }
                    }
                    Log.d("Lanlalio", this.getClass().getCanonicalName() + ": " + mapUrl);

                    Uri uri = Uri.parse(mapUrl);

                    try{
                        Log.i("LANLALIO",this.getClass().getCanonicalName()+": Opening MAP '"+ args.getString(0));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // The intent is limited to the maps package named here, so without that
                        // app startActivity throws and the error callback fires.
                        intent.setPackage("com.google.android.apps.maps");
                        cordova.getActivity().startActivity(intent);
                        callbackContext.success("Successfully opened URL!");
                        return true;
                    }
                    catch(Exception e){
                        Log.e("LANLALIO",this.getClass().getCanonicalName()+": Error opening URL '"+args.getString(0), e);
                        callbackContext.error("Something went wrong!");
                        return false;
                    }


                } else {
                    Log.e("LANLALIO",this.getClass().getCanonicalName()+": Error opening MAP: no marker given '"+args.getString(0));
                    callbackContext.error("No marker given");
                    return false;
                }
            }
            else{
                Log.e("LANLALIO",this.getClass().getCanonicalName()+": Error opening MAP '"+args.getString(0));
                callbackContext.error("No argument given");
                return false;
            }

        }
        else if(action.equals(DOWNLOAD_JSON)){
            return openLanlalioUrlReturningJsonAsString(args, callbackContext);
        }

        callbackContext.error("Invalid action!");
        return false;

    }

    /**
     * Appends args[0] to the server base URL and sends the downloaded text as the success result.
     * An IOException sends its text as the error, while a missing argument returns false with no
     * callback message.
     */
    protected boolean openLanlalioUrlReturningJsonAsString(JSONArray args, final CallbackContext callbackContext) {
        try {
            callbackContext.success(
                    WebHelper.requestStringFromServer(LanlalioApp.getServerUrl() + args.getString(0))
            );
            return true;
        } catch (IOException e) {
            callbackContext.error(e.toString());
            return false;
        } catch (JSONException e) {
            return false;
        }
    }
}
