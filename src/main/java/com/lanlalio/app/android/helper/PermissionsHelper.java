/*
 * Requests and checks Android runtime permissions for the camera, location, geofencing, Bluetooth
 * and external storage. Every request goes through requestPermission. From Android 6 (M) on it
 * asks the system only for permissions not yet granted, and it returns true when nothing was
 * missing. The user's answer arrives later in the Activity's permission callback, tagged with the
 * request code passed here. The check methods use getPermission. Storage paths also copy the
 * Cordova library when write access is already present.
 */
package com.lanlalio.app.android.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lanlalio.app.lanlalio.R;

import java.io.IOException;
import java.util.ArrayList;

public class PermissionsHelper {

    /**
     * Request codes handed to requestPermissions so the activity's result callback can tell the
     * location requests apart; every other request uses 1.
     */
    public static int ACCESS_FINE_GPS = 675;
    public static int ACCESS_BACKGROUND_GPS = 699;

    public static void grantCameraPermission(final Activity activity) {
        requestPermission(activity, Manifest.permission.CAMERA, 1);
    }

    public static void grantGPSPermission(final Activity activity) {
        // The explanation dialog cannot be dismissed with back or an outside tap; the system
        // request only starts when OK is tapped.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.permission_GPS_alert_title));
        builder.setMessage(activity.getString(R.string.permission_NSLocationWhenInUseUsageDescription));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, };
                requestPermission(activity, PERMISSIONS, ACCESS_FINE_GPS);
            }
        });
        builder.create().show();
    }

    public static void requestGeofencingPermissions(final Activity activity) {
        // All three permissions go in one request under ACCESS_BACKGROUND_GPS. From Android 11 on,
        // background location is only granted in a request of its own once foreground location is
        // granted, so until then only foreground location is asked for, and the next call asks for
        // background location.
        String[] PERMISSIONS = {Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, };
        // Example: on Android 11 with no location granted, the first call asks for fine and coarse
        // only. Once those are granted, the next call lists all three, and only background
        // location, still missing, reaches the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !getGPSPermission(activity)) {
            PERMISSIONS = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, };
        }
        requestPermission(activity, PERMISSIONS, ACCESS_BACKGROUND_GPS);
    }

    public static void requestBLEScanServicePermissions(final Activity activity) {
        // ACCESS_BACKGROUND_LOCATION exists from Android 10 (Q), so only from then on is it added
        // to the BLE service request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] PERMISSIONS = {Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, };
            requestPermission(activity, PERMISSIONS, 1);
        } else {
            String[] PERMISSIONS = { Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, };
            requestPermission(activity, PERMISSIONS, 1);
        }
    }

    public static void requestBLEScanPermissions(final Activity activity) {
        // Any of these already granted is filtered out by requestPermission; if none is missing,
        // no dialog appears.
        String[] PERMISSIONS = { Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, };
        requestPermission(activity, PERMISSIONS, 1);
    }

    public static void grantExternalStoragePermission(final Activity activity) {
        // The copy runs only when storage was already granted before this call; a grant given in
        // the dialog arrives later and does not trigger it here.
        if (requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)) {
            try {
                ResourceHelper.copyCordovaLibToAppResFolder(activity);
            } catch (IOException e) {
                Log.w("LANLALIO", "PermissionsHelper: Copying of cordovaLibrary failed");
            }
        }
    }

    public static void grantStartupPermissions(final Activity activity) {
        requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
        // The permission is re-read instead of using the request result. A request made just above
        // is not answered before this check, so the effect matches grantExternalStoragePermission.
        if (PermissionsHelper.getPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                ResourceHelper.copyCordovaLibToAppResFolder(activity);
            } catch (IOException e) {
                Log.w("LANLALIO", "PermissionsHelper: Copying of cordovaLibrary failed");
            }
        }
    }

    private static boolean requestPermission(final Activity activity, final String permission, final int actionId) {
        return requestPermission(activity, new String[] { permission }, actionId);
    }

    /**
     * A false return means a system request is now pending, not that it was denied; below Android
     * M, true is returned at once with no check.
     */
    private static boolean requestPermission(final Activity activity, final String[] permissions, final int actionID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permRequestList = new ArrayList<String>();
            for (String permission : permissions)
                if ( PackageManager.PERMISSION_GRANTED != activity.checkSelfPermission( permission ) ) {
                    permRequestList.add( permission );
                    Log.w("LANLALIO ", "PermissionsHelper: Need ungranted permission: "+permission);
                }
            if (permRequestList.size() > 0) {
                String[] permRequestArray=permRequestList.toArray(new String[0]);

                activity.requestPermissions(permRequestArray, actionID);

                return false;
            } else {
                Log.d("LANLALIO", "PermissionsHelper: Permissions have been granted");
                return true;
            }
        }

        return true;
    }

    public static boolean getPermission(final Context context,final String permission){
        // Below Android M, true is returned without asking the system.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(permission))
                : true;
    }

    public static boolean getExternalStoragePermission(final Context context) {
        return getPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean getCameraPermission(final Context context) {
        return getPermission(context,Manifest.permission.CAMERA);
    }

    public static boolean getGPSPermission(final Context context) {
        // Location counts as granted only when both fine and coarse are granted.
        return getPermission(context,Manifest.permission.ACCESS_FINE_LOCATION)
                && getPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean checkBLEScanServicePermissions(final Context context){
        boolean permission = ( getPermission(context,Manifest.permission.BLUETOOTH_ADMIN)
                && getPermission(context,Manifest.permission.BLUETOOTH) );
        // Background location is required only from Android 10, which matches
        // requestBLEScanServicePermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
            permission = permission && getPermission(context,Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return permission;
    }

    /**
     * Checks the same pair that requestBLEScanPermissions asks for.
     */
    public static boolean checkBLEScanPermissions(final Context context){
        return ( getPermission(context,Manifest.permission.BLUETOOTH_ADMIN)
                && getPermission(context,Manifest.permission.BLUETOOTH) );
    }
}
