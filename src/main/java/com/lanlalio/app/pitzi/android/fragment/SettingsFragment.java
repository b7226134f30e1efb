/*
 * Shows and drives the app's settings screen: it inflates the preference list, then connects each
 * entry either to an action or to the private "LanlalioPreferences" store. onCreate builds
 * everything once and ends by registering this fragment on EventBus and a Bluetooth state
 * receiver, and onDestroy unregisters both. The sync entry is disabled when tapped, and the
 * SyncFailedMessage and SyncOKMessage subscribers later re-enable it or mark it done.
 * prepareRegistration runs from onCreate, onResume and after logout. updateBLEField runs from
 * onResume and whenever the receiver sees a Bluetooth state change.
 */
package com.lanlalio.app.pitzi.android.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.SignInActivity;
import com.lanlalio.app.android.events.CloseGameDetailsActivity;
import com.lanlalio.app.android.events.SyncFailedMessage;
import com.lanlalio.app.android.events.SyncOKMessage;
import com.lanlalio.app.android.helper.BluetoothHelper;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.android.helper.SystemHelper;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.pitzi.android.LanlalioModernApp;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends PreferenceFragment {

    // region Objects
    Context context;
    /**
     * Created once in onCreate and reused by every listener; each write through it is followed by
     * commit, which saves synchronously.
     */
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    View view;
    // endregion

    @Override
    public void onDestroy() {
        // Undoes the two registrations made at the end of onCreate, so neither the bus nor the
        // activity keeps calling into a destroyed fragment.
        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        context = getActivity();
        // The listeners below write into this private file under their own keys, such as
        // "allow_3g_sync", which differ from the preference keys used on screen.
        preferences = getActivity().getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();

        // Registration
        prepareRegistration(null);

        // CLEAR ALL
        findPreference("pref_clear_all").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // deleteAllGames reports success as a boolean and can also throw IOException;
                    // both failure paths show the same long toast, and only the exception is
                    // logged.
                    if (ResourceHelper.deleteAllGames(editor, context)) {
                        Toast.makeText(context, getString(R.string.clear_ok), Toast.LENGTH_SHORT).show();
                        // Tells EventBus subscribers that game details should close, now that all
                        // games have been deleted.
                        EventBus.getDefault().post(new CloseGameDetailsActivity());
                    } else {
                        Toast.makeText(context, getString(R.string.clear_failed), Toast.LENGTH_LONG).show();
                    }
                } catch (IOException e) {
                    Toast.makeText(context, getString(R.string.clear_failed), Toast.LENGTH_LONG).show();
                    Log.e("LANLALIO deleteAllGames", "deleteAllGames failed, IOException " + e.getMessage());
                }
                // Returning false leaves the click unconsumed, so the preference's default
                // handling still runs; the other listeners that return false behave the same way.
                return false;
            }
        });

        // SYNC NOW
        Preference syncNow = findPreference("pref_sync_now");

        // The sync entry gets a listener only when no upload service is running and the opening
        // intent lacks the "com.lanlalio.ALREADYSYNCING" flag; either sign of a running sync shows
        // it disabled as in progress instead.
        if (!SystemHelper.isUploadServiceRunning(context) && !getActivity().getIntent().getBooleanExtra("com.lanlalio.ALREADYSYNCING", false)) {
            // With nothing queued, the entry is disabled with a nothing-to-sync summary and gets
            // no listener at all.
            if (ResourceHelper.hasFilesToSync()) {
                syncNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Online state is checked at tap time, not at setup, so a user who goes
                        // online after the screen opened can still sync.
                        if (SystemHelper.isOnline(context)) {
                            // Disabling before starting the upload stops repeat taps from
                            // launching a second upload; only the SyncFailedMessage handler
                            // enables the entry again.
                            preference.setEnabled(false);
                            preference.setSummary(R.string.sync_in_progress);
                            Intent intent = new Intent(context, LanlalioApp.CLASS_UPLOAD_ACTICITY);
                            intent.putExtra("force_sync", true);
                            startActivity(intent);
                        } else {
                            Log.w("LANLALIO", "Settingsfragmernt Device OFFLINE");
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(getString(R.string.device_offline_wanna_connect));
                            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Yes only opens the wireless settings; nothing retries the
                                    // sync, so the user taps the entry again after coming back.
                                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                                }
                            });
                            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                        return false;
                    }
                });
            } else {
                syncNow.setEnabled(false);
                syncNow.setSummary(R.string.nothing_to_sync);
            }
        } else {
            syncNow.setEnabled(false);
            syncNow.setSummary(R.string.sync_in_progress);
        }

        // AUTO SYNC VIA 3G
        Preference allow3g = findPreference("pref_allow_autosync_3g");
        // Seeds the checkbox default from the stored "allow_3g_sync" flag, or false when it is
        // absent; the Wi-Fi entry below does the same with a default of true.
        allow3g.setDefaultValue(preferences.getBoolean("allow_3g_sync", false));
        allow3g.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The cast expects the entry to yield a Boolean, as a checkbox does; the flag is
                // committed at once, so it reads back on the next start.
                editor.putBoolean("allow_3g_sync", (Boolean) newValue);
                editor.commit();
                return true; // true = state of checkbox is set to newValue
            }
        });

        // AUTO SYNC VIA WIFI
        Preference allowwifi = findPreference("pref_allow_autosync_wifi");
        allowwifi.setDefaultValue(preferences.getBoolean("allow_wifi_sync", true));
        allowwifi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                editor.putBoolean("allow_wifi_sync", (Boolean) newValue);
                editor.commit();
                return true; // true = state of checkbox is set to newValue
            }
        });

        // LEGAL Bindings
        findPreference("pref_privacy").setOnPreferenceClickListener(legalOnPreferenceClickListener);
        findPreference("pref_terms").setOnPreferenceClickListener(legalOnPreferenceClickListener);
        findPreference("pref_about").setOnPreferenceClickListener(legalOnPreferenceClickListener);

        // BLE
        BluetoothHelper.bleStates bleState = BluetoothHelper.getBleState(getActivity(), true);
        // The state becomes a string resource id shown as the entry summary; updateBLEField
        // repeats this later and also sets the enabled state and click handling.
        int resId = bleState.toResID();

        Log.d("LANLALIO", "SettingFragment: BLE State:" + resId);
        findPreference("pref_ble_avilable").setSummary(resId);

        // SW version name
        PackageInfo pInfo = null;
        try {
            // Flag 0 asks for no extra package data, since only versionName is used; if the lookup
            // fails, the summary stays as the XML set it.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            findPreference("pref_sw_version").setSummary(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("LANLALIO", "SettingsFragment: Packagename not found");
        }

        // Event Handling
        EventBus.getDefault().register(this);

        // Broadcast receiver for Bluetooth:
        getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws Bluetooth and login state on return, so changes made elsewhere, such as in
        // Bluetooth settings or SignInActivity, show up.
        this.updateBLEField();
        prepareRegistration(null);
    }

    // The BroadcastReceiver that listens for bluetooth broadcasts
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
                if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                    // -1 is used when the extra is missing; every state change, not just
                    // STATE_OFF, ends in updateBLEField, and STATE_OFF only adds a log line.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1);
                    if(state == BluetoothAdapter.STATE_OFF) {
                        Log.d("LANLALIO"+this.getClass().getCanonicalName(), "Bluetooth signal recieved");
                    }

                    updateBLEField();
                }

        }
    };

    private void updateBLEField() {
        BluetoothHelper.bleStates bleState = BluetoothHelper.getBleState(getActivity(), true);
        Log.d("LANLALIO SettingFragment", "BLE State:" + bleState.toResID());

        Preference blePref = findPreference("pref_ble_avilable");

        // NO_BLUETOOTH and AVAILABLE both enable the entry and make a tap open the system
        // Bluetooth settings; returning true marks that click as handled.
        switch(bleState) {
            case NO_BLUETOOTH:
                blePref.setEnabled(true);
                blePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intent);
                     return true;
                    }
                });
                break;
            case AVAILABLE:
                blePref.setEnabled(true);
                blePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                        return true;
                    }
                });
                break;
            // NO_PERMISSIONS runs on into NOT_AVAILABLE, so both leave the entry disabled; any
            // other state leaves the enabled flag and listener as they were.
            case NO_PERMISSIONS:
                blePref.setEnabled(false);
            case NOT_AVAILABLE:
                blePref.setEnabled(false);
            default:
        }

        // The summary is set for every state, including those the switch passes over.
        findPreference("pref_ble_avilable").setSummary(bleState.toResID());
    }

    /**
     * One listener serves the privacy, terms and about entries bound in onCreate and picks the URL
     * from the clicked key; any other key first calls checkHotelLoginDetect and then opens the
     * server URL.
     */
    Preference.OnPreferenceClickListener legalOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            String url = "";
            if (preference.getKey().equals("pref_privacy")) {
                url = LanlalioModernApp.getUrlPrivacy(getActivity());
            } else if (preference.getKey().equals("pref_terms")) {
                url = LanlalioModernApp.getURLTerms(getActivity());
            } else if (preference.getKey().equals("pref_about")) {
                url = LanlalioModernApp.getURLAbout(getActivity());
            } else {
                LanlalioApp.checkHotelLoginDetect(getActivity());
                url = LanlalioModernApp.getServerUrl();
            }

            // The URL opens in whatever app handles ACTION_VIEW for it, typically a browser.
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(url)));
            return false;
        }
    };

    // region Sync-OAuth-Token
    private void prepareRegistration(String oauth) {
        // Registration
        Preference registration = findPreference("pref_login");

        // Every caller in this file passes null, so the token is read from the store; a missing
        // token becomes "", which counts as logged out.
        if(oauth == null){
            // fall back to the saved token
            oauth = preferences.getString("oauth_token", "");
        }



        if (oauth.equals("")) {
            registration.setTitle(getString(R.string.logged_out));

            // Logging in needs a network, so when offline the entry is disabled with a go-online
            // hint.
            if (SystemHelper.isOnline(getActivity())) {
                registration.setEnabled(true);
                registration.setSummary(getString(R.string.login));
                registration.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Log.d("LANLALIO SettingsF", "Starting authorization...");
                        // SignInActivity is started without waiting for a result; the new token
                        // appears when onResume calls prepareRegistration again.
                        startActivity(new Intent(context, SignInActivity.class));
                        return false;
                    }
                });
            } else {
                registration.setSummary(getString(R.string.go_online_to_login));
                registration.setEnabled(false);
            }
        } else {
            registration.setEnabled(true);
            registration.setTitle(getString(R.string.logged_in));
            registration.setSummary(getString(R.string.logout));
            registration.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d("LANLALIO Settings", "Starting authorization...");
                    // Logging out only clears the stored token to ""; the redraw that follows then
                    // takes the logged-out branch.
                    editor.putString("oauth_token", "");
                    editor.commit();
                    prepareRegistration(null);
                    return false;
                }
            });
        }
    }
    // endregion

    // region Eventhandling
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SyncFailedMessage syncFailed) {
        // A failed sync re-enables the entry so the user can retry; MAIN delivery keeps this
        // preference update on the UI thread, whatever thread posted the message.
        Log.d("LANLALIO", "SettingsFragment: Sync Failed");
        Preference syncNow = findPreference("pref_sync_now");
        syncNow.setEnabled(true);
        syncNow.setSummary(R.string.sync_now);
    }

    /**
     * A successful sync leaves the entry disabled with a done summary until the fragment is
     * recreated and onCreate again checks for files to sync.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SyncOKMessage syncOKMessage) {
        Log.d("LANLALIO", "SettingsFragment: Sync OK");
        Preference syncNow = findPreference("pref_sync_now");
        syncNow.setEnabled(false);
        syncNow.setSummary(R.string.sync_done);
    }
    // endregion
}
