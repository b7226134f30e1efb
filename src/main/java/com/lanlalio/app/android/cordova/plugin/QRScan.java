/*
 * Starts an in-game QR scanner activity and reports the scanned text back to JavaScript. execute
 * stores the callback in a field, starts the activity for a result and then waits on a semaphore.
 * onActivityResult answers through that stored callback and releases the semaphore so execute can
 * return. Because each call replaces both fields, only one scan is tracked at a time.
 */
package com.lanlalio.app.android.cordova.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.lanlalio.app.android.activity.QRScanActivityIngame;

import java.util.concurrent.Semaphore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class QRScan extends CordovaPlugin {

    public static final String QR_SCAN = "scanQrCode";

    public static final String QR_SCAN_RESULT = "QR_SCAN_RESULT";
    /**
     * Request code checked in onActivityResult to recognise the scanner's answer.
     */
    public static final int QR_SCAN_REQUEST = 1337;

    private CallbackContext callbackContext;

    private Semaphore lock;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Zero permits, so acquire below waits until onActivityResult releases one.
        lock = new Semaphore(0);
        Log.d("LANLALIO", this.getClass().getCanonicalName() + ": Action: " + action);
        if(action.equals(QR_SCAN)){

            try{
                Intent qrScanIntent = new Intent(cordova.getActivity(), QRScanActivityIngame.class);
                // Must be stored before the activity starts, because onActivityResult answers
                // through this field.
                this.callbackContext = callbackContext;
                cordova.startActivityForResult(this, qrScanIntent, QR_SCAN_REQUEST);
                Log.d("LANLALIO", this.getClass().getCanonicalName() + ": Gettilg Lock! ");
                lock.acquire();
                Log.d("LANLALIO", this.getClass().getCanonicalName() + ": Lock released! ");
                return true;
            }
            catch(Exception e){
                Log.e("LANLALIO",this.getClass().getCanonicalName()+": Error on 'scanQrCode':", e);
                callbackContext.error("Something went wrong!");
                return false;
            }
        }
        callbackContext.error("Invalid action!" + action);
        return false;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.d("LANLALIO", this.getClass().getCanonicalName() + ": Returning from Intent");
        if(requestCode == QR_SCAN_REQUEST && resultCode == Activity.RESULT_OK)
        {
            Log.d("LANLALIO", this.getClass().getCanonicalName() + ": sending Plugin Result");
            // The scanner hands back its text as an extra under QR_SCAN_RESULT.
            String result = (String) intent.getExtras().get(QR_SCAN_RESULT);
            callbackContext.success(result);

            PluginResult r = new PluginResult(PluginResult.Status.OK, result);
            r.setKeepCallback(false);

            callbackContext.sendPluginResult(r);
            lock.release();
        }
        else{
            Log.w("LANLALIO", this.getClass().getCanonicalName() + ": QR-Scan failed or interrupted");
            // Cancellation, failure or any other request code is reported as success with CANCEL,
            // so JavaScript must check the text rather than wait for the error path; the semaphore
            // is released either way.
            callbackContext.success("CANCEL");
            PluginResult r = new PluginResult(PluginResult.Status.OK, "");
            r.setKeepCallback(false);

            callbackContext.sendPluginResult(r);
            lock.release();
        }
    }
}
