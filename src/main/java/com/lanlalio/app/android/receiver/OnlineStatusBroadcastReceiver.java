/*
 * Recomputes, on each received broadcast, whether the device is online over wifi and stores the
 * answer in the static LanlalioApp.CHECK_HOTEL_LOGIN_DETECT flag. Each broadcast overwrites the
 * flag, so only the latest state counts.
 */
package com.lanlalio.app.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.helper.SystemHelper;

/**
 * This broadcast receiver catches state changes on the network (when online status changes, wifi or ethernet status
 * changes, ..)
 * 
 */
public class OnlineStatusBroadcastReceiver extends BroadcastReceiver {

	private boolean online = false;
	private boolean wifi = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		online = SystemHelper.isOnline(context);

		wifi = SystemHelper.isWifiInUse(context);

		// Both must hold; being online over a non-wifi network also clears the flag.
		if (online && wifi) {
			Log.w("LANLALIO Receiver", "Online now, with Wifi - Set check bit!");
			LanlalioApp.CHECK_HOTEL_LOGIN_DETECT = true;
		} else {
			Log.w("LANLALIO Receiver", "Not online or not in Wifi. Check not necessary!");
			LanlalioApp.CHECK_HOTEL_LOGIN_DETECT = false;
			Log.w("LANLALIO Receiver", "OFFLINE now!");
		}

	}

}
