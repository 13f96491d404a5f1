/*
 * Tracks connectivity in a process-wide static code. register subscribes a new receiver to
 * connectivity broadcasts on an Activity. On each broadcast, onReceive sets networkState either to
 * the offline code or to what checkNetworkState classifies, then sends message 54784 to the
 * Handler given through setHandler, if there is one. describeNetworkState turns the current code
 * into a label. unregister needs the same Activity that register used, and it also drops the
 * handler.
 */
package com.lanvolio.unixbased.net;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanvolio.unixbased.common.AppConfig;

public class NetworkStateReceiver extends BroadcastReceiver {
  // State codes: 54785 = LTE, 54786 = 2G/3G, 54787 = wifi, 54793 = offline
  public static int networkState = 0;

  private Handler handler = null;

  public static NetworkStateReceiver register(Activity activity) {
    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    NetworkStateReceiver receiver = new NetworkStateReceiver();
    activity.registerReceiver(receiver, filter);
    return receiver;
  }

  public void unregister(Activity activity) {
    activity.unregisterReceiver(this);
    handler = null;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Ignores null actions and any action other than the connectivity change.
    if ( action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
      ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (conMgr == null) {
        networkState = 54793;
      } else {
        NetworkInfo netinfo = conMgr.getActiveNetworkInfo();
        if (netinfo != null && netinfo.isConnected()) {
          // The return value is not used because checkNetworkState writes networkState itself.
          // Classification runs only when the active network reports connected.
          checkNetworkState(context);
        } else {
          networkState = 54793;
        }
      }

      // The handler is null until setHandler is called and again after unregister. In that case
      // broadcasts only update the static state.
      if ( handler != null ) {
        // Notify the owner that the network state has changed
        handler.sendEmptyMessage(54784);
      }

      if ( AppConfig.debug == true) {
        // A state of 0 matches no case, so nothing is logged for it.
        switch ( networkState) {
          case 54793:
            Log.v("DS_NetState", "Network state changed to offline");
            break;
          case 54785:
            Log.v("DS_NetState", "Network state changed to online (Mobile - LTE)");
            break;
          case 54786:
            Log.v("DS_NetState", "Network state changed to online (Mobile - 3G)");
            break;
          case 54787:
            Log.v("DS_NetState", "Network state changed to online (WIFI)");
            break;
        }
      }
    }
  }

  /**
   * Wifi is checked first. Any other type with subtype LTE counts as LTE, and every remaining type
   * counts as 2G/3G; for example, mobile with a UMTS subtype gives 54786. Unlike onReceive, this
   * does not check isConnected.
   */
  public static int checkNetworkState(Context context) {
    ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (conMgr == null) {
      // Returns the offline code but leaves networkState as it was.
      return 54793;
    }

    NetworkInfo info = conMgr.getActiveNetworkInfo();
    if (info != null) {
      int type = info.getType();
      int subType = info.getSubtype();
      if ( type == ConnectivityManager.TYPE_WIFI) {
        networkState = 54787;
      } else if (subType == TelephonyManager.NETWORK_TYPE_LTE) {
        networkState = 54785;
      } else {
        networkState = 54786;
      }
    } else {
      networkState = 54793;
    }
    return networkState;
  }

  public static String describeNetworkState() {
    switch (networkState) {
      case 54793:
        return "offline";
      case 54787:
        return "wifi";
      case 54786:
        return "2G/3G";
      case 54785:
        return "LTE";
    }
    return "unknown";
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
    if ( AppConfig.debug) {
      Log.v("DS_NetState", "Handler setted");
    }
  }
}
