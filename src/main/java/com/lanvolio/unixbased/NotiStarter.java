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

    Intent it = getIntent();
    // A missing extra counts as false, so the push data is dispatched by default.
    boolean isClosingNoti = it.getBooleanExtra("notiClose",false);
    if (!isClosingNoti)
    {
      dispatchPushData(it);
    }

    // Runs in every case, so this activity never stays on screen.
    finish();
  }

  @Override
  protected void onNewIntent(Intent it)
  {
    if (AppConfig.debug) {
      Log.w("3R_NotiStarter", "Here comes new notification event!");
    }

  }

  private void dispatchPushData(Intent intent) {

    Bundle noti = intent.getBundleExtra("pushData");

    Activity ac = ((DSApplication)getApplication()).getCurrentActivity();
    if (null==ac) {
      //no activity of the app is running, start from the intro scene

      Intent it = new Intent(getBaseContext(), Intro.class);
      if (noti != null)
        it.putExtra("pushData",noti);
      startActivity(it);
    }
    else {
      //the app is already running

      if (noti==null) {
        // With an activity already running and no bundle, GlobalState is left untouched.
        if (AppConfig.debug)
          Log.w("3R_NotiStarter", "Fuck! I can't handle this! But it has no bundle, ignore.");
        return; //just skip without exception raising.
      }
      // The scene host opens playback at the event; over another screen it is opened as the home
      // menu opens it, with the alert pending.
      AlertInfo alert = new AlertInfo();
      if (!alert.fromBundle(noti)) return;
      if (ac instanceof Main) ((Main) ac).showErrorDialog(alert);
      else {
        GlobalState.setPendingAlert(alert);
        startActivity(new Intent(getBaseContext(), Main.class).putExtra("selectedIndex", 1));
      }
    }
  }
}
