/*
 * Routes beacon region entries reported by the AltBeacon library into the app. The shared
 * BootstrapNotifier chooses by the active activity. During gameplay the region goes to the
 * LocationRegionMonitoring held in lrm, and on any other screen the activity's beacon handler gets
 * an empty message. With no screen open, a notification leads the user back to the start screen.
 * removeAllMonitoredRegions stops every region the BeaconManager monitors, while both methods for
 * starting monitoring only log an error that beacon use is disabled.
 */
package com.lanlalio.app.android.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.cordova.plugin.LocationRegionMonitoring;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.MonitoredRegion;
import com.lanlalio.app.pitzi.android.activity.StartScreenActivity;

import java.util.Collection;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class iBeaconHelper {

    /**
     * Fixed id, so a new beacon notification replaces an earlier one still showing instead of
     * stacking.
     */
    public static final int BEACON_NOTIFICATION_ID = 2349;

    private static RegionBootstrap regionBootstrap = null;

    static boolean beaconMonitoringActive = false;
    /**
     * One notifier for the whole process, handed out by getBootstrapNotifier; its callbacks use
     * the application instance as context.
     */
    private static BootstrapNotifier bsn = new BootstrapNotifier() {
        @Override
        public void didEnterRegion(Region region) {
            // The library callback carries no context, so this delegates with the application
            // instance.
            didEnterRegion(LanlalioApp.getInstance(), region);
        }

        public void didEnterRegion(Context context, Region region) {
            Log.d(
                    "LANLALIO iBeacon",
                    "Enter Region: "
                            + region.getUniqueId()
                            + " Major: "
                            + region.getId2()
                            + " Minor: "
                            + region.getId3()
                            + " ACTIVE SCREEN "
                            + LanlalioApp.getActiveActivity());

            // we found a beacon
            if (LanlalioApp.getActiveActivity() != null) {
                Log.d("LANLALIO iBeacon", "Active screen not null");
                // Only the gameplay screen forwards the region to the monitor; any other screen
                // asks the user through its own handler.
                if (LanlalioApp.getActiveActivity().getActivity() == LanlalioApp.active_Activity.GAMEPLAY) // user is within
                // Gameplay activity
                {
                    // Trigger events for all regions

                    Log.d("LANLALIO iBeacon", "Gameplay - trigger registered events");

                    // lrm is static and may be null when a region fires; then an error is logged
                    // and the region is dropped.
                    if (lrm != null) {
                        lrm.regionFound(region);
                    } else {
                        Log.e("LANLALIO iBeacon", "Gameplay - region  monitor provided.");
                    }

                } else {
                    // user is anywhere within app, show dialog
                    Log.d("LANLALIO iBeacon", "Show dialog to ask how to handle beacon");
                    // The meaning of what 0 is decided by the active activity's handler.
                    LanlalioApp.getActiveActivity().getiBeaconmessageHandler().sendEmptyMessage(0);
                }
            } else {
                // show notification
                Log.d("LANLALIO iBeacon", "ActiveScreen is null");
                // Tapping the notification opens StartScreenActivity, with request code 0.
                PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, StartScreenActivity.class), 0);
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = new NotificationCompat.Builder(context).setContentTitle(context.getString(R.string.beacon_found_title))
                        .setContentText(context.getString(R.string.beacon_found_pleasesearch)).setSmallIcon(R.drawable.icon).setContentIntent(pi).build();
                // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                nm.notify(BEACON_NOTIFICATION_ID, notification);
            }
        }

        // Leaving a region and state changes are ignored; only entries are acted on.
        @Override
        public void didExitRegion(Region region) {
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
        }

        @Override
        public Context getApplicationContext() {
            return LanlalioApp.getInstance();
        }

    };

    /**
     * Receives regions found during gameplay; the enter handler checks it for null before calling
     * it.
     */
    private static LocationRegionMonitoring lrm;

    private static BeaconConsumer bcons = new BeaconConsumer() {

        @Override
        public void onBeaconServiceConnect() {
        }

        @Override
        public Context getApplicationContext() {
            return LanlalioApp.getInstance();
        }

        @Override
        public void unbindService(ServiceConnection connection) {
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return false;
        }

    };

    public static void startRanging(){
        return;
    }

    /**
     * Exposes the shared notifier so region entries land in the routing above.
     */
    public static BootstrapNotifier getBootstrapNotifier() {
        return bsn;
    }

    public static void removeAllMonitoredRegions() {
        Log.d("LANLALIO iBeacon", "=============== List active regions =================");
        try {
            BeaconManager bm = BeaconManager.getInstanceForApplication(LanlalioApp.getInstance());
            // Each monitored region is stopped in turn and logged with its running index and all
            // three ids.
            Collection<Region> rl = bm.getMonitoredRegions();
            int i = 0;
            for (Region r : rl) {
                Log.d("LANLALIO iBeacon", "Removed Region # " + i + " Identifier = " + r.getUniqueId() + " UUID = " + r.getId1() + " Major = " + r.getId2() + " Minor = " + r.getId3());
                bm.stopMonitoringBeaconsInRegion(r);
                i++;
            }
        } catch (RemoteException e) {
            // A RemoteException ends the loop early, leaving any later regions monitored; only the
            // stack trace is printed.
            e.printStackTrace();
        }
        Log.d("LANLALIO iBeacon", "=====================================================");
    }

    /**
     * Only logs an error that beacon use is disabled; no region is monitored.
     */
    public static void startMonitoringLanlalioRegion() {
        Log.e("LANLALIO iBeacon","BEACONS DISABLED GOOGLE BACKGROUND POLICY https://support.google.com/googleplay/android-developer/answer/9799150");
    }

    /**
     * Ignores both arguments and returns false, so callers always see monitoring as not started.
     */
    public static boolean monitorRegions(Collection<MonitoredRegion> regionList, LocationRegionMonitoring monitor) {
        Log.e("LANLALIO iBeacon","BEACONS DISABLED GOOGLE BACKGROUND POLICY https://support.google.com/googleplay/android-developer/answer/9799150");
        return false;
    }

}
