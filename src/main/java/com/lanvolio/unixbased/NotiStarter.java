package com.lanvolio.unixbased;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvolio.unixbased.cloud.AlertInfo;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.scene.Intro;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.utils.DSApplication;

/**
 *  Activity that handles a push notification event and finishes at once.
 *
 *  Remarks:
 *  When no activity of the app is running, the Intro scene is started with the push data,
 *  otherwise Main opens playback at the event.
 */

public class NotiStarter extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (AppConfig.debug) {
      Log.i("3R_NotiStarter", "Notification event received!");
    }

    // cancelAll removes every notification of this app, not only the one that was tapped.
    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null)
      notificationManager.cancelAll();

    Intent intent = getIntent();
    // A missing extra counts as false, so the push data is dispatched by default.
    boolean isClosingNoti = intent.getBooleanExtra("notiClose",false);
    if (!isClosingNoti)
    {
      dispatchPushData(intent);
    }

    // Runs in every case, so this activity never stays on screen.
    finish();
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    if (AppConfig.debug) {
      Log.w("3R_NotiStarter", "Here comes new notification event!");
    }

  }

  private void dispatchPushData(Intent intent) {

    Bundle pushData = intent.getBundleExtra("pushData");

    Activity currentActivity = ((DSApplication)getApplication()).getCurrentActivity();
    if (null==currentActivity) {
      //no activity of the app is running, start from the intro scene

      Intent introIntent = new Intent(getBaseContext(), Intro.class);
      if (pushData != null)
        introIntent.putExtra("pushData",pushData);
      startActivity(introIntent);
    }
    else {
      //the app is already running

      if (pushData==null) {
        // With an activity already running and no bundle, GlobalState is left untouched.
        if (AppConfig.debug)
          Log.w("3R_NotiStarter", "Fuck! I can't handle this! But it has no bundle, ignore.");
        return; //just skip without exception raising.
      }
      // The scene host opens playback at the event; over another screen it is opened as the home
      // menu opens it, with the alert pending.
      AlertInfo alert = new AlertInfo();
      if (!alert.fromBundle(pushData)) return;
      if (currentActivity instanceof Main) ((Main) currentActivity).openAlert(alert);
      else {
        GlobalState.setPendingAlert(alert);
        startActivity(new Intent(getBaseContext(), Main.class).putExtra("selectedIndex", 1));
      }
    }
  }
}
