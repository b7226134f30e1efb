/*
 * Logs and refuses every action, and separately reports found beacon regions: regionFound checks a
 * region's three identifiers against the monitored list and sends a one-time success result
 * through the stored callback on the first match.
 */
package com.lanlalio.app.android.cordova.plugin;

import android.util.Log;

import com.lanlalio.app.model.MonitoredRegion;

import java.util.ArrayList;

import org.altbeacon.beacon.Region;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LocationRegionMonitoring extends CordovaPlugin {
	// ## constants
	public static final String RESET_REGIONS = "resetMonitoredRegions";

	/**
	 * Static, so every instance of the plugin shares the same list.
	 */
	private static ArrayList<MonitoredRegion> monitoredRegions = new ArrayList<MonitoredRegion>();
	private CallbackContext callbackContext = null;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		LOG.d("Lanlalio cordova plugin LocationRegionMonitoring", "");
		Log.e("LANLALIO iBeacon", "BEACONS DISABLED GOOGLE BACKGROUND POLICY https://support.google.com/googleplay/android-developer/answer/9799150");
		// Returning false tells Cordova the action is not handled, whatever its name or arguments.
		return false;
	}

	public void regionFound(final Region region) {
		Log.e("LANLALIO", getClass().getCanonicalName() + ": found region: UUID: " + region.getId1() + " Major:" + region.getId2() + " Minor:" + region.getId3());
		boolean found = false;
		// A match needs UUID, major and minor all equal; the break means at most one result is
		// sent per call.
		for (MonitoredRegion monitoredRegion : monitoredRegions) {
			if (monitoredRegion.getiBeaconUUID().equals(region.getId1()) && monitoredRegion.getMajor().equals(region.getId2()) && monitoredRegion.getMinor().equals(region.getId3())) {
				String message= region.toString();
				callbackContext.success(message);
				PluginResult result = new PluginResult(PluginResult.Status.OK, message);
				// With keepCallback false, the JavaScript callback closes after this result.
				result.setKeepCallback(false);
				callbackContext.sendPluginResult(result);
				found = true;
				break;
			}
		}
		if (!found) {
			Log.e("LANLALIO", getClass().getCanonicalName() + ": found region not registered");
		}
	}
}
