/*
 * Starts a sync upload. It posts a progress notification that the user cannot clear, then starts
 * UploadService with the OAuth token and a Messenger, and finishes this activity at once. The
 * service reports back through the Messenger to a Handler, where arg1 equal to RESULT_OK posts
 * SyncOKMessage, and any other value shows a separate failure notification and posts
 * SyncFailedMessage. In both cases the progress notification is then cancelled.
 */
package com.lanlalio.app.pitzi.android.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanlalio.app.android.activity.AbstractUploadActivity;
import com.lanlalio.app.android.events.SyncFailedMessage;
import com.lanlalio.app.android.events.SyncOKMessage;
import com.lanlalio.app.android.helper.SystemHelper;
import com.lanlalio.app.android.service.UploadService;
import com.lanlalio.app.lanlalio.R;

import org.greenrobot.eventbus.EventBus;

public class UploadActivity extends AbstractUploadActivity {

	@Override
	protected void startUpload(String oauth_token) {
		//show a progress notification just before the upload service is started
		// Separate ids, so cancelling the progress notification (NOTIFICATION_ID) leaves the
		// failure notification (FAILED_NOTIFICATION_ID) visible.
		// Tapping the progress notification opens StartScreenActivity.
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, StartScreenActivity.class), 0);
		// Tapping the progress notification opens StartScreenActivity through the PendingIntent
		// built above.
		NotificationManager mNotificationManager = (NotificationManager)
		      getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new NotificationCompat.Builder(this)
	    .setContentTitle(getString(R.string.synchronisation))
	    .setContentText(getString(R.string.sync_in_progress))
	    .setSmallIcon(R.drawable.icon)
	    .setContentIntent(pi)
	    .build();
		// Keep the notification from being cleared by the user
		notification.flags |= Notification.FLAG_NO_CLEAR; 
		// Issue the notification
		mNotificationManager.notify(NOTIFICATION_ID, notification);
		// Handler() binds to the looper of the thread calling startUpload, so the service's reply
		// is handled on that thread.
		Messenger msgr = new Messenger(new Handler() {
			public void handleMessage(Message msg) {
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// Only RESULT_OK counts as success; every other arg1 value takes the failure path.
				if (msg.arg1 == Activity.RESULT_OK) {
					Log.i("LANLALIO UploadActivity",
							"Uploaded finished");
				
					EventBus.getDefault().post(new SyncOKMessage());
					
				} else {
					Log.w("LANLALIO UploadActivity", "Upload failed");
					Context context = getApplicationContext();
					CharSequence contentTitle = getString(R.string.synchronisation);
					CharSequence contentText = getString(R.string.sync_failed);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
							context).setContentTitle(contentTitle)
							.setContentText(contentText)
							.setSmallIcon(R.drawable.icon_bw);
					
					Notification notificationFailed = notificationBuilder.build();

					// The failure notice has no FLAG_NO_CLEAR and its own id, so the cancel below
					// leaves it visible and the user can dismiss it.
					mNotificationManager.notify(FAILED_NOTIFICATION_ID,
							notificationFailed);
					
					EventBus.getDefault().post(new SyncFailedMessage());
					
				}
				//the notfication should appear and then disappear if finished
				mNotificationManager.cancel(NOTIFICATION_ID);			
			}
		});
		Intent mServiceIntent = new Intent(this, UploadService.class);
		// The Messenger is the service's only way to report the result back to the handler above.
		mServiceIntent.putExtra("MESSENGER", msgr);
		// The token comes in from the superclass as startUpload's parameter and is handed to the
		// service unchanged.
		mServiceIntent.putExtra("token", oauth_token);
		startService(mServiceIntent);
		
		SystemHelper.isUploadServiceRunning(this);

		
		
		// Finishes before the upload ends; the service keeps running, and its reply still reaches
		// the handler through the Messenger.
		UploadActivity.this.finish();
	}
	
	}
