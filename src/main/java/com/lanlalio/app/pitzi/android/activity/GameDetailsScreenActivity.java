/*
 * Shows one game's details as four pages (overview, images, logbook, directions) in a pager that
 * is paired with action bar tabs. A page change selects the matching tab, and a tab selection
 * moves the pager, so the two stay in step in both directions. The slide menu built in onCreate
 * handles the options menu and the back key. The screen is registered with the default EventBus
 * from onCreate to onDestroy, and any of three close events finishes it. onResume and onPause
 * record this instance as the app's active activity, which isActive compares against. Permission
 * results are passed on to the overview fragment.
 */
package com.lanlalio.app.pitzi.android.activity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.ActiveActivityInterface;
import com.lanlalio.app.android.events.CleanMemoryEvent;
import com.lanlalio.app.android.events.CloseAllMessage;
import com.lanlalio.app.android.events.CloseGameDetailsActivity;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.pitzi.android.components.NonSwipeableViewPager;
import com.lanlalio.app.pitzi.android.components.SlideMenu;
import com.lanlalio.app.pitzi.android.fragment.DirectionsFragment;
import com.lanlalio.app.pitzi.android.fragment.ImagesFragment;
import com.lanlalio.app.pitzi.android.fragment.LogbookFragment;
import com.lanlalio.app.pitzi.android.fragment.OverviewFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GameDetailsScreenActivity extends FragmentActivity implements ActionBar.TabListener, ActiveActivityInterface {

    SectionsPagerAdapter mSectionsPagerAdapter;

    NonSwipeableViewPager mViewPager;

    SlideMenu slideMenu;

    BroadcastReceiver br = null;
    BroadcastReceiver br2 = null;

    /**
     * Created without a Looper argument, so it runs on the thread that builds the activity; the
     * message content is ignored and any message sent to the handler from getiBeaconmessageHandler
     * shows the found message over this screen.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LanlalioApp.showiBeaconFoundMessage(GameDetailsScreenActivity.this);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.game_details);

        // Built before the options menu and back key callbacks run, since they dereference
        // slideMenu.
        slideMenu = new SlideMenu(this);
        slideMenu.getMenu();

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter must exist before the pager and the tab loop below, which both read from it.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Selecting the tab here calls onTabSelected, which sets the pager to the position it
        // already shows.
        mViewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        actionBar.setSelectedNavigationItem(position);
                    }
                });

        // One tab per page, added in page order, so a tab's position equals its page index (0 to
        // 3); onTabSelected depends on that.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

        // Registered last and paired with unregister in onDestroy, so close events reach only live
        // instances.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return slideMenu.createOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return slideMenu.menuItemSelected(featureId, item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab,
                              FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab,
                                FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab,
                                FragmentTransaction fragmentTransaction) {
    }


    /**
     * Position 0 maps to the overview, 1 to images, 2 to the logbook and 3 to directions. getItem
     * builds a new fragment for a position and returns null outside 0 to 3, which getCount of 4
     * keeps the pager from asking for.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new OverviewFragment();
                case 1:
                    return new ImagesFragment();
                case 2:
                    return new LogbookFragment();
                case 3:
                    return new DirectionsFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the app's locale; if reading a string throws, the error
            // is logged and the tab gets a null title.
            try {
                switch (position) {
                    case 0:
                        return getString(R.string.overview).toUpperCase(LanlalioApp.LOCALE);
                    case 1:
                        return getString(R.string.images).toUpperCase(LanlalioApp.LOCALE);
                    case 2:
                        return getString(R.string.logbook).toUpperCase(LanlalioApp.LOCALE);
                    case 3:
                        return getString(R.string.directions).toUpperCase(LanlalioApp.LOCALE);
                }
            } catch (Exception e) {
                Log.w("LANLALIO", "Gamedetailscreen: The strange Error happened again! Try to remember what you did last and tell it to Jonas!", e);
            }
            return null;
        }
    }

    @Override
    public boolean isActive() {
        // True only between this instance's onResume and its onPause.
        return LanlalioApp.getActiveActivity() == this;
    }

    @Override
    public LanlalioApp.active_Activity getActivity() {
        return LanlalioApp.active_Activity.GAME_DETAILS;
    }

    @Override
    protected void onResume() {
        LanlalioApp.setActiveActivity(this);

        super.onResume();
    }

    @Override
    protected void onPause() {
        LanlalioApp.setActiveActivityNone(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The back key first closes an open slide menu and only leaves the screen when the menu is
        // already hidden.
        if (slideMenu.isMenuShowing()) {
            slideMenu.toggle(false);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public Handler getiBeaconmessageHandler() {
        return mHandler;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CloseGameDetailsActivity event) {
        Log.d("LANLALIO GameDetails", "CloseActivity: CloseGameDetailsActivity: Close Game Details");
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CleanMemoryEvent event) {
        Log.d("LANLALIO GameDetails", "CloseActivity: CleanMemoryEvent: Close Game Details");
        finish();
    }

    /**
     * Unlike the logbook and search screens, this screen finishes on every CloseAllMessage,
     * whichever activity is active.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CloseAllMessage message) {
        Log.d("LANLALIO GameDetails", "CloseActivity: Close GameDetailsScreen - BCMSG_CLEAN_MAIN");

        finish();
    }

    /**
     * Passes permission results on to the OverviewFragment, the fragment that asks for them.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d("LANLALIO GameDetails", "onRequestPermissionsResult -> OverviewF");
        // Every attached fragment that is an OverviewFragment gets the result; other pages never
        // see it.
        for (Fragment frag : getSupportFragmentManager().getFragments()) {
            if (frag instanceof OverviewFragment) {
                frag.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
