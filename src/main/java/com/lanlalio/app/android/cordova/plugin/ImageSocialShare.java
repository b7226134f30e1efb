package com.lanlalio.app.android.cordova.plugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that shares an image together with a text through the Android share chooser.
 */
public class ImageSocialShare extends CordovaPlugin {
	// ## constants
	public static final String SHARE_IMAGE = "shareImageTextURL";

	/**
	 * args: 0 is the image path with a scheme prefix, 1 the text, 2 an extra line, 3 the title. A
	 * JSON null reads back as the string "null", so that string counts as absent. Too few args or
	 * a path under 8 characters throws and ends in "Something went wrong!".
	 */
	@Override
	/**
	 * Executed when JavaScript calls this native plugin
	 * 
	 * @param action
	 *            the action to execute
	 * @param args
	 *            arguments passed from javascript
	 * @param callbackContext
	 *            callback to javascript
	 * @return true if call was successful, else false.
	 * @throws JSONException
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d("LANLALIO", "ImageSocialShare: Action: " + action);
		if (action.equals(SHARE_IMAGE)) {
			// Try because something could be going wrong
			try {
				String text = "";
				if (args.getString(1) != null && !args.getString(1).equals("null")) {
					text = args.getString(1);
				}
				// Strip the URL scheme prefix (first 8 characters)
				String imageFilePath = args.getString(0).substring(8);
				File imageFile = new File(imageFilePath);
				String title = "Lanlalio";
				if (args.getString(3) != null && !args.getString(3).equals("null")) {
					title = args.getString(3);
				}
				if (imageFile.exists()) {

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/jpeg");
					Uri uri = getUriFromFile(imageFile);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
					// The extra line follows the text after a newline, e.g. "Hi" and "x" give
					// "Hi\nx".
					shareIntent.putExtra(Intent.EXTRA_TEXT, text + ((args.getString(2) != null && !args.getString(2).equals("null")) ? ("\n" + args.getString(2))  :  ""));
					cordova.getActivity().startActivity(Intent.createChooser(shareIntent, "share"));

					// Reports success once the chooser is opened, not once anything is shared.
					callbackContext.success("Successfully saved image!");
					return true;
				}
				Log.e("LANLALIO", "ImageSocialShare: Error on '" + SHARE_IMAGE + "' File not found:" + args.getString(0) + " Text: " + args.getString(1));
				callbackContext.error("Image file does not exists");
			} catch (Exception e) {
				Log.e("LANLALIO", "ImageSocialShare: Error on '" + SHARE_IMAGE + "':", e);
				callbackContext.error("Something went wrong!");
			}
		} else {
			callbackContext.error("Invalid action!");
		}
		return false;
	}

	/**
	 * Below API 21 a plain file URI is used. Otherwise the manifest must declare a FileProvider
	 * with authority "<package name>.provider", or the call fails.
	 */
	public Uri getUriFromFile(File file) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return Uri.fromFile(file);
		} else {
			try {
				return FileProvider.getUriForFile(this.webView.getContext(), this.webView.getContext().getPackageName() + ".provider", file);
			} catch (Exception e) {
				if (e.getMessage().contains("ProviderInfo.loadXmlMetaData")) {
					throw new IllegalStateException("FileProvider doesn't exist or has no permissions (you need to add a section to manifest.xml): " + e.getMessage());
				} else {
					throw e;
				}
			}
		}
	}
}
