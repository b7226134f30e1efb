/*
 * Hosts a game inside a Cordova WebView. It shows a loading dialog, adds a JavaScript bridge and
 * loads the URL built from the game_url and game_driver extras. A background thread waits 15
 * seconds; if it is not interrupted first, it posts FinishGameplayMessage and opens the start
 * screen. The page calling finishedLoading through the bridge, or a HideProgressDialogMessage on
 * the EventBus, leads to hideProgressDialog, which interrupts that thread and dismisses the
 * dialog. A FinishGameplayMessage closes the activity half a second later, and onResume and
 * onPause record it with LanlalioApp as the active screen.
 */
package com.lanlalio.app.android.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.events.FinishGameplayMessage;
import com.lanlalio.app.android.events.HideProgressDialogMessage;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.pitzi.android.activity.StartScreenActivity;

import java.io.IOException;

import org.apache.cordova.CordovaActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GamePlayActivity extends CordovaActivity implements ActiveActivityInterface
{

  BroadcastReceiver br = null;
  BroadcastReceiver br2 = null;
  public Thread timeout;
  final static public int loadingTimeout = 15000;
  public ProgressDialog dialog;
  WebView wV = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {

    // This setting is static, so it applies to every WebView in the process.
    WebView.setWebContentsDebuggingEnabled(true);
    try
    {
      // Runs before super.onCreate and init, so the copy happens before the Cordova view is built;
      // a failed copy is only logged and loading goes on.
      ResourceHelper.checkCordovaLibrary(this);
    }
    catch (IOException e)
    {
      Log.w("LANLALIO", "GamePlayActivity: Something went wrong while copying the CordovaLibrary!", e);
    }

    super.onCreate(savedInstanceState);
    super.init();

    // The dialog appears only on a fresh start; after a restore it stays null, and the null checks
    // in hideProgressDialog and onDestroy skip it.
    if(savedInstanceState == null){
      dialog = ProgressDialog.show(this, getString(R.string.game_play_loading_title), getString(R.string.game_play_loading_message), true);
    } else {
      dialog = null;
    }


    // appView exists only after init, so this must follow it.
    wV = (WebView) appView.getEngine().getView();
    wV.clearHistory();
    wV.clearCache(true);

    // The page reaches the bridge under this name and calls finishedLoading to end the loading
    // state.
    wV.addJavascriptInterface(new LanlalioAndroidJSInterface(GamePlayActivity.this), "LanlalioAndroidJSInterface");
    wV.getSettings().setSupportZoom(false);
    wV.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

    // Registered before the timeout starts, so the FinishGameplayMessage it may post reaches this
    // activity.
    EventBus.getDefault().register(this);


    String game_url = getIntent().getStringExtra("game_url");
    String driver = getIntent().getStringExtra("game_driver");
    Log.d("Lanlalio", "GamePlayActivity: url: " + game_url + " driver: " + driver);

    // falls das Spiel nicht rechtzeitig fertig laedt, zurueck zum Startbildschirm
    timeout = new Thread() {
      @Override
      public void run() {
        try {
          // An interrupt during these 15000 ms throws out of sleep into the catch block, so a
          // stopped timeout neither posts nor opens the start screen.
          sleep(loadingTimeout);
          Intent i = new Intent(GamePlayActivity.this, StartScreenActivity.class);
          EventBus.getDefault().post(new FinishGameplayMessage());

          GamePlayActivity.this.startActivity(i);
        } catch (Exception e) {
          Log.e("error Timeout Thread", e.toString());
          Log.e("error Timeout Thread", e.getStackTrace().toString());
        }
      }
    };
    timeout.start();


    Log.d("UrlLoadThread", "DEBUG U D: "+ game_url +" - "+ driver);

      // The two extras are joined with no separator, and a missing extra turns into the text null.
      loadUrl(game_url+ driver);
  }

  @Override
  public void onDestroy() {

    // Unregistered first, so no bus event reaches an activity that is being torn down.
    EventBus.getDefault().unregister(this);

    // Interrupting keeps the timeout from opening the start screen after the game is gone.
    Thread timeout = this.timeout;
    if(timeout != null) {
      timeout.interrupt();
      this.timeout = null;
    }
    // A loading dialog still showing, e.g. after the timeout, goes with the activity.
    if (this.dialog != null) {
      this.dialog.dismiss();
    }

    super.onDestroy();
  }

  public void hideProgressDialog() {

    // kill timeout thread; read once, since onDestroy may clear the field meanwhile
    Thread timeout = this.timeout;
    // Only a thread that is still running is interrupted and cleared.
    if(timeout != null) if(timeout.isAlive()) {
      timeout.interrupt();
      this.timeout = null;
    }

    // hide progess dialog
    if (this.dialog != null) {
      this.dialog.dismiss();
    }
  }

@Override
public boolean isActive()
{
  // Compares identity with the activity LanlalioApp last recorded in onResume.
  return LanlalioApp.getActiveActivity() == this;
}

  @Override
  public LanlalioApp.active_Activity getActivity()
  {
    return LanlalioApp.active_Activity.GAMEPLAY;
  }

  @Override
  protected void onResume()
{
  LanlalioApp.setActiveActivity(this);
  super.onResume();
}


@Override
protected void onPause()
{
  LanlalioApp.setActiveActivityNone(this);
  super.onPause();
}

/**
 * Handles no messages, so anything sent through getiBeaconmessageHandler is dropped.
 */
private Handler mHandler = new Handler() {
  @Override
  public void handleMessage(Message msg) {

  }
};
@Override
public Handler getiBeaconmessageHandler() { return mHandler; }


  // -------- Event Bus Receivers ----------------------

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(HideProgressDialogMessage event){
    Log.d("LANLALIO", "GamePlayActivity: hide Progress Dialog");
    // MAIN thread mode makes the dismiss run on the UI thread, whichever thread posted.
    hideProgressDialog();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(FinishGameplayMessage event){
    Log.d("LANLALIO", "GamePlayActivity: Close cordova webview");
    // finish is called from this worker thread after a 500 ms sleep.
    Thread t = new Thread() {
      @Override
      public void run() {
        try {
          sleep(500);
          finish();
        } catch (Exception e) {
          Log.e("error onReceive", e.toString());
          Log.e("error onReceive", e.getStackTrace().toString());
        }
      }
    };
    t.start();

  }

}
