/*
 * Fetches the server URL in the background when the device is online and stores it in LanlalioApp.
 * If wifi is in use but no URL came back, doInBackground returns the context. onPostExecute then
 * shows, on the UI thread, a dialog offering to open a browser. Any other outcome returns null and
 * shows nothing.
 */
package com.lanlalio.app.android.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.helper.SystemHelper;
import com.lanlalio.app.lanlalio.R;

import java.io.IOException;

public class GetServerUrlTask extends AsyncTask<Context, Object, Context> {

	@Override
	protected Context doInBackground(Context... contexts) {
		if (SystemHelper.isOnline(contexts[0])) {
			try {
				String serverUrl = SystemHelper.getServerUrl();
				if (serverUrl != null) {
					LanlalioApp.setServerUrl(serverUrl);
				}
				// Only the first context is used; an IOException skips this check and returns
				// null.
				if (SystemHelper.isWifiInUse(contexts[0]) && serverUrl == null) {
					return contexts[0];
				}
			} catch (IOException e) {
				Log.e("LANLALIO GET SERVER URL", "Error on fetching server URL: " + e);
			}
		}
		return null;
	}

	private void showAlert(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.wifi_password_login_message)).setCancelable(false)
				.setPositiveButton(context.getString(R.string.wifi_password_open_browser), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showBrowser(context);
					}
				}).setNegativeButton(context.getString(R.string.cancel), null);

		AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

	private void showBrowser(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.google.com"));
		context.startActivity(intent);
	}

	@Override
	protected void onPostExecute(Context context) {
		if (context != null) {
			showAlert(context);
		}
	}
}
