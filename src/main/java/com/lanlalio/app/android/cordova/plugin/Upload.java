/*
 * Stores files produced by a game and, for results, starts an upload when the device is online.
 * setResource copies an image from temporary storage to the SD location and records its id through
 * ResourceHelper. setResult writes the result JSON and its id as a pair of files named by the
 * current time, then opens the upload activity if SystemHelper reports a connection.
 */
package com.lanlalio.app.android.cordova.plugin;

import android.content.Intent;
import android.util.Log;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.android.helper.SystemHelper;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Upload extends CordovaPlugin {

    public static final String SET_RESULT = "setResult";
    public static final String SET_RESOURCE = "setResource";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("LANLALIO Upload", "Action: " + action);
        if(action.equals(SET_RESOURCE)){
            try{
                String imageUri = args.getString(0);
                String imageId = args.getString(1);

                // cut the first 8 characters (the URI prefix) from the uri
                String imageName = imageUri.substring(8);
                ResourceHelper.copyImageFromTempToSD(imageName);
                ResourceHelper.saveImageIdToFile(imageName,imageId);

                callbackContext.success("Successfully saved image!");
                return true;
            }
            catch(Exception e){
                Log.e("LANLALIO Upload","Error on 'setResource':", e);
                callbackContext.error("Something went wrong!");
                return false;
            }
        }
        else if(action.equals(SET_RESULT)){
            try{
                String resultJson = args.getString(0);
                String resultId = args.getString(1);
                // Milliseconds since the epoch; both files share this stamp, so t.json and
                // t.json.id belong together.
                String time = "" + new Date().getTime();

                ResourceHelper.saveResultToFile(time + ".json", resultJson);
                ResourceHelper.saveResultToFile(time + ".json.id", resultId);

                // Success is reported before the online check, so being offline does not fail the
                // call; the two files stay saved either way.
                callbackContext.success("Successfully ended game!");

                if(SystemHelper.isOnline(cordova.getActivity())) {
                    Log.d("LANLALIO Upload", "Device online, starting upload!");
                    cordova.getActivity().startActivity(new Intent(cordova.getActivity(), LanlalioApp.CLASS_UPLOAD_ACTICITY));
                }
                else {
                    Log.d("LANLALIO Upload", "Device offline, NOT starting upload!");
                }
                return true;
            }
            catch(Exception e){
                Log.e("LANLALIO Upload","Error on 'setResult':", e);
                callbackContext.error("Something went wrong!");
                return false;
            }
        }
        callbackContext.error("Invalid action!");
        return false;

    }
}
