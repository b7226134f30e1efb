/*
 * Uploads files on the IntentService worker thread. For each intent it collects local files, asks
 * the server for one upload URL per file using the intent's token, uploads them, then reports
 * RESULT_OK or RESULT_CANCELED through the Messenger in the intent's extras. The result field
 * links onHandleIntent and sendMessage, so it is reset per intent and read only after the attempt
 * ends.
 */
package com.lanlalio.app.android.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.android.helper.WebHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class UploadService extends IntentService {
	private int result = Activity.RESULT_CANCELED;

	/**
	 * The name argument is ignored; both constructors give the worker thread the same name.
	 */
	public UploadService(String name) {
		super("UploadService");

	}

	public UploadService() {
		super("UploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uploadToken = intent.getStringExtra("token");
		// Each intent starts as a failure, so an earlier success is not reported for this one.
		result = Activity.RESULT_CANCELED;

		try {
			Map<String, File> filesToUpload = ResourceHelper.collectUploadFiles();
			String[] uploadUrls = getUrls(uploadToken, filesToUpload.size());
			doUpload(uploadToken, uploadUrls, filesToUpload);

			result = Activity.RESULT_OK;
		} catch (Exception ex) {
			Log.w("LANLALIO UploadService", "Exception while uploading: ", ex);
		} finally {
			try {
				// This runs in finally, so the caller gets a reply whether the upload succeeded or
				// threw.
				sendMessage(intent);
			} catch (RemoteException e) {
				Log.w("LANLALIO UploadService", "Exception on sending Message: ", e);
			}
		}
	}

	private String[] getUrls(String uploadToken, int numFiles) throws IOException, JSONException {
		// DEFAULT flags add a trailing line break to the encoded token, unlike the NO_WRAP
		// encoding used in doUpload.
		String uploadTokenLocation = Base64.encodeToString(uploadToken.getBytes("UTF-8"), Base64.DEFAULT);

		LanlalioApp.checkHotelLoginDetect(this);

		String uploadUrlsRequestUrl = LanlalioApp.getServerUrl() + "a/log/uploadurls";
		String[] uploadUrls = WebHelper.getUploadUrls(uploadUrlsRequestUrl, uploadTokenLocation, numFiles);

		return uploadUrls;
	}

	private void doUpload(String uploadToken, String[] uploadUrls, Map<String, File> filesToUpload)
			throws ClientProtocolException, IOException {
		Log.d("LANLALIO UploadService", "Starting actual upload...");
		String uploadTokenForUpload = Base64.encodeToString(uploadToken.getBytes("UTF-8"), Base64.NO_WRAP);
		// A false return becomes an IOException, so onHandleIntent reports RESULT_CANCELED.
		if (!WebHelper.uploadFiles(uploadUrls, filesToUpload, uploadTokenForUpload)) {
			throw new IOException("Upload refused");
		}
	}

	private void sendMessage(Intent originalIntent) throws RemoteException {
		Bundle extras = originalIntent.getExtras();

		// With no extras nothing is sent; when extras exist, the MESSENGER entry must hold a
		// Messenger.
		if (extras != null) {
			Messenger replyTo = (Messenger) extras.get("MESSENGER");
			Message msg = Message.obtain();
			msg.arg1 = result;
			replyTo.send(msg);
		}
	}
}
