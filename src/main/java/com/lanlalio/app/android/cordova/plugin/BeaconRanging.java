/*
 * A Cordova plugin that accepts two beacon-ranging actions by name and logs each one.
 */
package com.lanlalio.app.android.cordova.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class BeaconRanging extends CordovaPlugin {

    //ACTIONS
    public static final String STARTRANGINGBEACONS = "startRangingBeacons";
    public static final String STOPRANGINGBEACONS = "stopRangingBeacons";


    /**
     * Neither known action calls the callback context; both only log and report that the action
     * was handled.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        LOG.d("Lanlalio cordova plugin BluetoothLowEnergy", "");
        if (action.equals(STARTRANGINGBEACONS)) {
            LOG.i("LANLALIO " + getClass().getCanonicalName(), STARTRANGINGBEACONS);

            return true;
        }

        if (action.equals(STOPRANGINGBEACONS)) {
            LOG.i("LANLALIO " + getClass().getCanonicalName(), STOPRANGINGBEACONS);
            return true;
        }

        // Returning false tells Cordova that the action is unknown, so the JavaScript caller
        // receives an invalid-action error.
        return false;
    }
}
