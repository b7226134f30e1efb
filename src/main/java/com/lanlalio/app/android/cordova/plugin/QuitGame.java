/*
 * Handles ending a game and controlling whether the screen stays on. quit forgets the last game in
 * shared preferences, drops the keep-screen-on flag and posts a FinishGameplayMessage on the
 * EventBus. disableIdleTimer either drops the flag directly or, when asked to keep the screen on,
 * shows a dialog that lets the user decide. Window flags and the dialog are only touched inside
 * runOnUiThread, because that work belongs on the UI thread.
 */
package com.lanlalio.app.android.cordova.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.WindowManager;

import com.lanlalio.app.android.events.FinishGameplayMessage;
import com.lanlalio.app.lanlalio.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class QuitGame extends CordovaPlugin {

    public static final String QUIT_GAME = "quit";
    public static final String DISABLE_IDLE_TIMER = "disableIdleTimer";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("LANLALIO QuitGame","Action: "+action);
        if (action.equals(QUIT_GAME)) {
            try{
                callbackContext.success("Successfully ended game!");

                SharedPreferences pref = cordova.getActivity().getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("last_game");
                editor.remove("last_game_url");
                // commit writes synchronously, so both keys are gone before the finish message is
                // posted.
                editor.commit();

                final Activity activity = cordova.getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        Log.i("LANLALIO QuitGame", "disableIdleTimer(false)");
                    }
                });

                // Posted last, after the preferences are cleared and the flag change is queued on
                // the UI thread.
                EventBus.getDefault().post(new FinishGameplayMessage());
                Log.d("LANLALIO QuitGame","Finished activity");
                return true;
            }
            catch(Exception e){
                Log.e("LANLALIO QuitGame","Error on 'quit':", e);
                callbackContext.error("Something went wrong!");
                return false;
            }
        }
        else if (action.equals(DISABLE_IDLE_TIMER)) {
            return disableIdleTimer(args, callbackContext);
        }
        callbackContext.error("Invalid action:" + action);
        return false;

    }

    /**
     * args[0] false clears the keep-screen-on flag without asking. true, or a missing or
     * non-boolean value, opens a confirmation dialog. Only its positive button sets
     * FLAG_KEEP_SCREEN_ON, and cancel leaves the window unchanged, so here true means the screen
     * may be kept on.
     */
    protected boolean disableIdleTimer(JSONArray args, CallbackContext callbackContext) {


        try {
            if(!args.getBoolean(0)) {
                final Activity activity = cordova.getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        Log.i("LANLALIO QuitGame", "disableIdleTimer(false)");
                    }
                });
                callbackContext.success();
                return true;
            }
        } catch (JSONException e) {
            // missing or non-boolean argument: ask the user below
        }


        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Context context = cordova.getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle(context.getString(R.string.cordova_QuitGame_screenlock_alert_title));
                builder.setMessage(context.getString(R.string.cordova_QuitGame_screenlock_alert_message));
                // Not cancelable, so the dialog only closes through one of its two buttons.
                builder.setCancelable(false);

                builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Log.i("LANLALIO QuitGame", "User don't disableIdleTimer(true)");
                    }
                });

                builder.setPositiveButton(context.getString(R.string.cordova_QuitGame_screenlock_alert_deactivate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // activity is the final reference captured before runOnUiThread, the same
                        // activity the dialog was built on.
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        Log.i("LANLALIO QuitGame", "disableIdleTimer(true)");
                    }
                });

                builder.create();
                builder.show();
            }
        });


        // Answered once the question is on its way; the user's choice only sets the screen flag.
        callbackContext.success();
        return true;
    }
}
