/*
 * Works out whether Bluetooth Low Energy can be used and caches the answer in a static field
 * shared by every caller. getBleState runs its checks in a fixed order: OS version, BLE hardware
 * feature, BLUETOOTH_ADMIN permission, then whether a default adapter exists and is enabled. The
 * first failing check picks the state. Later calls reuse the cached value unless forceCheck is
 * set, and each state maps to a string resource for display.
 */
package com.lanlalio.app.android.helper;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanlalio.app.lanlalio.R;

public class BluetoothHelper {

    /**
     * Stays UNKNOWN until getBleState first runs; being static, a state found with one Context is
     * returned to every later caller.
     */
    private static bleStates bleAvailable = bleStates.UNKNOWN;

    public enum bleStates {
        UNKNOWN     (R.string.unknown),
        NOT_AVAILABLE   (R.string.not_avilable),
        NO_PERMISSIONS  (R.string.needs_permissions),
        NO_BLUETOOTH    (R.string.no_bluetooth),
        AVAILABLE       (R.string.available)
        ;

        private int translationID;

        bleStates(int id) { translationID = id; }

        public int toResID() { return translationID; }
    }



    /*
    *  This returns the state of bluetooth
    * */
    public static bleStates getBleState(Context context, boolean forceCheck){
        // Example: a first call that finds NO_PERMISSIONS keeps returning it after the user grants
        // access, until a call passes forceCheck true.
        if (forceCheck || bleAvailable == bleStates.UNKNOWN) {
            // we need at least SDK 18 for BLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                PackageManager pm = context.getPackageManager();
                if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    if (PermissionsHelper.getPermission(context, Manifest.permission.BLUETOOTH_ADMIN)) {
                        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // A missing adapter and a switched-off adapter both map to NO_BLUETOOTH.
                        if (bluetoothAdapter == null || ! bluetoothAdapter.isEnabled()) {
                            bleAvailable = bleStates.NO_BLUETOOTH;
                        } else {
                            bleAvailable = bleStates.AVAILABLE;
                        }
                    } else
                        bleAvailable = bleStates.NO_PERMISSIONS;
                } else
                    bleAvailable = bleStates.NOT_AVAILABLE;
            }
            else
                bleAvailable = bleStates.NOT_AVAILABLE;
        }
        return bleAvailable;
    }


   /**
    * Reads the static cache only, so it returns UNKNOWN if getBleState has never run, and it never
    * re-checks.
    */
   public bleStates getBLEState(){
        return bleAvailable;
   }

}
