/*
 * Opens a video stored under .lanlalio on external storage in whatever app handles ACTION_VIEW for
 * video/mp4, taking the path relative to that folder from args[0].
 */
package com.lanlalio.app.android.cordova.plugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoPlay extends CordovaPlugin {

    public static final String PLAY_VIDEO = "playVideo";


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("LANLALIO Upload", "Action: " + action);
        if(action.equals(PLAY_VIDEO)){
            try{

                Log.i("LANLALIO VideoPlay","Playing the video '"+ args.getString(0));
                // args[0] is appended after .lanlalio with a separator, so it may name a file in a
                // subfolder.
                String videoFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".lanlalio" + File.separator + args.getString(0);
                File video = new File(videoFilePath);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The type is always video/mp4 whatever the file's extension, and it decides which
                // apps are offered.
                intent.setDataAndType(Uri.fromFile(video), "video/mp4");
                // With no matching app, startActivity throws and the catch answers with an error.
                this.cordova.getActivity().startActivity(intent);
                callbackContext.success("Successfully played video!");
                return true;

            }
            catch(Exception e){
                Log.e("LANLALIO VideoPlay","Error playing the video '"+ args.getString(0)+" type:",e);
                callbackContext.error("Something went wrong!");
                return false;
            }
        }
        callbackContext.error("Invalid action!");
        return false;

    }
}
