/*
 * Shows the app's settings by placing a SettingsFragment into the window content of a
 * PreferenceActivity, with the shared slide menu on top. On each resume it records itself in
 * LanlalioApp as the active activity and then posts a CloseAllMessage. Every subscribed screen
 * then checks which kind of activity is active and finishes unless it is its own kind.
 * Registration with EventBus in onCreate is paired with unregistering in onDestroy.
 */
package com.lanlalio.app.pitzi.android.activity;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.ActiveActivityInterface;
import com.lanlalio.app.android.events.CloseAllMessage;
import com.lanlalio.app.pitzi.android.components.SlideMenu;
import com.lanlalio.app.pitzi.android.fragment.SettingsFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsScreenActivity extends PreferenceActivity implements ActiveActivityInterface {

    SlideMenu slideMenu;
    //BroadcastReceiver to receive Messages from other Activities
    BroadcastReceiver br2 = null;

    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getMenu runs once here, before the options-menu and back-key callbacks below use the
        // same slideMenu.
        slideMenu = new SlideMenu(this);
        slideMenu.getMenu();

        getActionBar().setDisplayHomeAsUpEnabled(true);
        // No layout is set; the fragment replaces android.R.id.content, so it fills the whole
        // window under the action bar.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        // Registered last, after the screen is built, so a CloseAllMessage can only reach a fully
        // created instance.
        EventBus.getDefault().register(this);
    }

    /**
     * Called on the first creation of the menu - inflate with this activities menu options
     *
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The slide menu builds the options and returns the value that decides whether the menu is
        // shown.
        return slideMenu.createOptionsMenu(menu);
    }

    /**
     * Called when some action is selected in the options menu - respond to the button click
     */
    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item)
    {
        return slideMenu.menuItemSelected(featureID,item);
    }

    @Override
    protected void onResume()
    {
        // The active activity must be set before posting, because with ThreadMode.MAIN a post from
        // the main thread runs this class's own handler at once; it then sees SETTINGS and stays
        // open, while the other screens see another kind and finish.
        LanlalioApp.setActiveActivity(this);
        EventBus.getDefault().post(new CloseAllMessage());
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //needed to finish this activity when another is called and in the Foreground
    @Override
    public boolean isActive() {
        // Compares identity, so it is true only while LanlalioApp holds this exact instance, as
        // set in onResume.
        return this == LanlalioApp.getActiveActivity();
    }

    @Override
    public LanlalioApp.active_Activity getActivity() {
        return LanlalioApp.active_Activity.SETTINGS;
    }

    @Override
    protected void onPause() {
        LanlalioApp.setActiveActivityNone(this);
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {

        // Back first closes an open slide menu; only when the menu is closed does it leave the
        // screen.
        if (slideMenu.isMenuShowing())
        {
            slideMenu.toggle(false);
        }
        else
        {
            super.onBackPressed();
        }

    }

    //handler for iBeacon message calls
    private Handler mHandler = new Handler()
    {
        // Any message, whatever its content, shows the iBeacon-found message over this screen.
        public void handleMessage(Message msg)
        {

            LanlalioApp.showiBeaconFoundMessage(SettingsScreenActivity.this);
        }
    };

    @Override
    public Handler getiBeaconmessageHandler()
    {
        return mHandler;
    }

    /**
     * Receive Messages from other Activities
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CloseAllMessage message)
    {
        Log.d("LANLALIO", "CloseActivity: Close SETTINGS - BCMSG_CLEAN_MAIN");
        // Finishes when no activity is recorded or the active one reports another kind; any
        // settings screen stays open while a SETTINGS activity is active.
        if (LanlalioApp.getActiveActivity() == null || LanlalioApp.getActiveActivity().getActivity() != LanlalioApp.active_Activity.SETTINGS)
        {
            finish();
        }
    }
}
