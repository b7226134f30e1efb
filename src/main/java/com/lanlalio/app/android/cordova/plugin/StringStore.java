/*
 * Saves and loads named text files in a stringstore folder under .lanlalio on external storage for
 * JavaScript callers. execute maps save to saveString and load to loadString, and both go through
 * resolveFile, which keeps every name inside the folder. A successful load also posts a
 * HideProgressDialogMessage on the EventBus.
 */
package com.lanlalio.app.android.cordova.plugin;

import android.os.Environment;
import android.util.Log;

import com.lanlalio.app.android.events.HideProgressDialogMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

/**StringStore is a utility-Plugin to save and load text under a name on external storage.
 *
 */
public class StringStore extends CordovaPlugin {

    public static final String SAVE_STRING = "save";
    public static final String LOAD_STRING = "load";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(SAVE_STRING)) {
            try {
                // The arguments are reversed relative to saveString: args[0] is the text and
                // args[1] the name.
                saveString(args.getString(1), args.getString(0));
                callbackContext.success("Saved to Filesystem");
                return true;
            } catch (Exception e) {
                Log.e("LANLALIO StringStore","Error on 'save':",e);
                callbackContext.error("Something went wrong!");
                return false;
            }
        } else if (action.equals(LOAD_STRING)) {
            try {
                // loadString returns null for a missing or unreadable file, and that null is still
                // sent as a success.
                callbackContext.success(loadString(args.getString(0)));
                EventBus.getDefault().post(new HideProgressDialogMessage());
                return true;
            } catch (Exception e) {
                Log.e("LANLALIO","StringStore: Error on 'load':",e);
                callbackContext.error("Something went wrong!");
                return false;
            }
        }
        callbackContext.error("Invalid action!");
        return false;

    }

    /**
     * Creates the folder on first use; if mkdirs fails, the problem surfaces later as an
     * IOException when a file is opened.
     */
    private File getPath() {
        File root = Environment.getExternalStorageDirectory();
        File lanlalioFolder = new File(root,".lanlalio");
        File stringStoreFolder = new File(lanlalioFolder,"stringstore");
        if (!stringStoreFolder.exists()) {
            stringStoreFolder.mkdirs();
        }
        return stringStoreFolder;
    }

    /**
     * Canonicalises both paths and requires the file to lie strictly below the folder. A name like
     * sub/../a resolves to base/a and is accepted, while ../a resolves outside and throws. A name
     * resolving to the folder itself also fails, since the check needs a trailing separator.
     */
    private File resolveFile(String name) throws IOException {
        File base = getPath().getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Name outside of string store: " + name);
        }
        return file;
    }

    /**Saves the given string under the name. It can be loaded with {@link #loadString(String)}
     * @param name
     * @param message
     * @throws Exception
     */
    private void saveString(String name, String message) throws Exception {
        try {
            File file = resolveFile(name);
            Log.d("LANLALIO StringStore", "SAVE: " + file.getPath());
            // FileWriter replaces any existing file with the same name, so saving again overwrites
            // the old text.
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(message);
            bw.close();
        }
        catch(Exception e){
            e.printStackTrace();
            // execute answers with an error instead of reporting the save.
            throw e;
        }
    }

    /**Method for loading a String
     * @param name
     * @return null if there is no saved string for the name or it could not be read
     */
    private String loadString(String name) {
        try {
            File file = resolveFile(name);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            // Read in blocks, so line breaks stay as they were saved.
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
            String message = sb.toString();
            Log.d("LANLALIO StringStore", "LOAD: " + file.getPath());
            fis.close();

            return message;
        }
        catch(FileNotFoundException fnfe) {
            Log.d("LANLALIO StringStore", "File not found - first access!");

        }
        catch(IOException ioe) {
            Log.w("LANLALIO StringStore", "IOException:",ioe);
        }
        // Reached after a missing file or a read error, so callers receive null in both cases.
        return null;
    }

    /**
     * Always throws; the message points to ResourceHelper.deleteAllGames instead.
     */
    public void clearStringStore() throws Exception {
        throw new Exception("See ResourceHelper.deleteAllGames()");
    }
}
