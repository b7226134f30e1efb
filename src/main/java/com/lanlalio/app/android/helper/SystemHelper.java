package com.lanlalio.app.android.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.service.UploadService;

import java.io.IOException;

/**
 * Provides useful methods for testing device status
 */
public class SystemHelper {    
    /**
     * Selects which ConnectivityManager network type isInUse queries.
     */
    private static enum NetworkType {MOBILE, WIFI}
        
    /**
     * Returns whether 3g is in use
     * 
     * @param context Context
     * @return Boolean
     */
    public static boolean is3GInUse(Context context) {
        return isInUse(context, NetworkType.MOBILE);
    }
    
    /**
     * Returns whether WiFi is in use
     * 
     * @param context Context
     * @return Boolean
     */
    public static boolean isWifiInUse(Context context) {
        return isInUse(context, NetworkType.WIFI);
    }
    
    /**
     * Returns whether some connection type is in use
     * 
     * @param context Context
     * @param type NetworkType
     * @return Boolean
     */
    private static boolean isInUse(Context context, NetworkType type) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null on devices without that network type, which counts as not in
        // use. CONNECTING counts as in use, so true does not yet mean a working link.
        if (type.equals(NetworkType.MOBILE)) {
            NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (mobile == null) {
                return false;
            }
            
            android.net.NetworkInfo.State state = mobile.getState();
            Log.d("LANLALIO SystemHelper", "State mobile: " + state.toString());
            
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                return true;
            }
        }
        if (type.equals(NetworkType.WIFI)) {
            NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (wifi == null) { 
                return false;
            }
            
            android.net.NetworkInfo.State state = wifi.getState();
            Log.d("LANLALIO SystemHelper", "State wifi: " + state.toString());
            
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Returns Whether there is an active Internet connection in use
     * 
     * @param context Context
     * @return Boolean
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        try {
            // getActiveNetworkInfo returns null when no network is active. The catch turns that
            // into offline.
            NetworkInfo ni = cm.getActiveNetworkInfo();
            boolean isConnected = ni.isConnected();
            if (isConnected) {
                Log.d("LANLALIO SystemHelper", "State connection: ONLINE");
            } else {
                Log.w("LANLALIO SystemHelper", "State connection: OFFLINE");
            }
            
            return isConnected;
        } catch (NullPointerException npe) {
            Log.w("LANLALIO SystemHelper", "State connection: OFFLINE");
            return false;
        }
    }
    
    /**
     * Returns whether UploadService is running
     * 
     * @param context Context
     * @return Boolean
     */
    public static boolean isUploadServiceRunning(Context context) {
        return isServiceRunning(context, UploadService.class);
    }   
    
    /**
     * Returns whether some Service is running
     * 
     * @param context Context
     * @param service Service which should be checked for running
     * @return Boolean
     */
    private static boolean isServiceRunning(Context context, Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. Services are matched by fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(serviceInfo.service.getClassName()))
                return true;
        }
        
        return false;
    }
    
    /**
     * Fetches the server URL from the login check address
     * 
     * @return String
     * @throws IOException
     */
    public static String getServerUrl() throws IOException {
    	// The response body itself is expected to be the server URL.
    	String url = WebHelper.requestStringFromServer(LanlalioApp.getHotelLoginCheckUrl());
    	
        // Both checks run on the untrimmed response, so surrounding whitespace counts toward the
        // 30-character limit. A null return means the response was not taken as a URL.
        if (url.length() > 30 || !url.contains("gameserver.example")) {
        	//something went wrong, we got some error message instead
        	return null;
        }
    	
    	//we got the correct URL in the textresponse, trim just in case, return
    	return url.trim();
    }
}
