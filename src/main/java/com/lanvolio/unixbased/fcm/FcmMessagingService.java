/*
 * Receives Firebase push messages and turns each data map into a system notification. When debug
 * mode is on, it first appends the raw payload to a log file. onMessageReceived checks each push
 * against the stored allowFcm flag and a quiet-hours window, both read from the same preferences,
 * then hands the data to NotificationBuilder on a legacy or a channel path chosen by SDK level.
 * NotificationBuilder returns the finished Notification through a listener, and the listener posts
 * it through a NotificationManager. On the channel path that manager is cached in a field, and its
 * channel is created if it is missing.
 */
package com.lanvolio.unixbased.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.utils.CommonUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {
    /**
     * Filled lazily by the channel path, so the channel lookup in createNotificationManager runs
     * once per service instance. The legacy path ignores this field.
     */
    private NotificationManager notificationManager = null;

    /**
     * Channel path: the builder calls back only when title and body are both present, so a push
     * lacking either posts nothing.
     */
    private void showNotification(Map<String, String> data) {
        NotificationBuilder notificationBuilder = new NotificationBuilder(getBaseContext(), data);
        notificationBuilder.setListener(new NotificationBuilder.OnNotificationListener() {
            @Override
            public void onNotificationReady(NotificationBuilder builder, Notification notification, int notifyId) {
                if (notificationManager == null) {
                    notificationManager = createNotificationManager(getBaseContext());
                }
                if (notificationManager != null) {
                    notificationManager.notify(notifyId, notification);
                }
            }
        });
        // Must come after setListener, because the listener is read while building.
        notificationBuilder.build();
    }

    /**
     * Appends a readable dump of the push to a text file under the app's external "fcm" folder. It
     * writes nothing when no app context or folder is available.
     */
    private void logPushToFile(Map<String, String> data) {
        Context context = UiUtils.getAppContext();
        if (context == null) {
            return;
        }
        File externalFilesDir = context.getExternalFilesDir("fcm");
        if (externalFilesDir == null || !externalFilesDir.exists()) {
            return;
        }
        // The file name is the current time in one format, so pushes that map to the same name are
        // appended to one file instead of overwriting it.
        String fullPath = externalFilesDir.getAbsolutePath() + File.separator + DataConverter.formatDateTime(System.currentTimeMillis(), 33536544) + ".txt";
        File logFile = new File(fullPath);
        // The byte count is the length of the map's toString() in the default charset, not of the
        // raw FCM payload.
        byte[] messageBytes = data.toString().getBytes();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("FCM receive: ").append(messageBytes.length).append(" bytes\n");
        stringBuilder.append("DeviceTime: ").append(DataConverter.formatDateTime(System.currentTimeMillis(), 33536546)).append("\n");
        stringBuilder.append("--------------------");
        for (String key : data.keySet()) {
            stringBuilder.append("\n").append(key).append(": ").append(data.get(key));
        }
        stringBuilder.append("\n--------------------\n\n");
        try {
            if (!logFile.exists()) {
                // If createNewFile returns false without throwing, the file could not be made, and
                // this push's entry is skipped with a warning.
                if (!logFile.createNewFile()) {
                    Log.w("DS_FCM", "Failed to create " + fullPath);
                    return;
                }
            }
            // FileWriter in append mode (true) keeps the earlier entries in the file.
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
            bufferedWriter.write(stringBuilder.toString());
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (IOException ex) {
            // Write errors are only printed; the caller still goes on to show the notification.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the system manager after making sure the channel exists, using the id from
     * CommonUtils.getNotifyAction. An existing channel is left untouched, so importance, lights
     * and lockscreen visibility are set only when the channel is first created.
     */
    public static NotificationManager createNotificationManager(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            String channelId = CommonUtils.getNotifyAction(context);
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, context.getString(R.string.push_channel), NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
        }
        return notificationManager;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i("DS_FCM", "Push received!");
        Map<String, String> data = message.getData();
        // The debug dump is written before the allow and quiet-time checks, so suppressed pushes
        // are logged too.
        if (AppConfig.debugMode) {
            logPushToFile(data);
        }
        SharedPreferences preferences = Prefs.getPrefs(getBaseContext());
        // Pushes are dropped once "allowFcm" has been set to false; unset counts as allowed, as
        // the notification settings screen shows it.
        boolean enablePush = preferences.getBoolean("allowFcm", true);
        if (!enablePush) {
            Log.i("DS_FCM", "User denied to receive push alert!");
            return;
        }
        boolean doPrevent = isPreventTime(preferences);
        if (doPrevent) {
            Log.i("DS_FCM", "Prevented push alert!");
            return;
        }
        // Below Android O there are no channels, so the legacy path puts sound and vibration on
        // the Notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            showLegacyNotification(data);
        } else {
            showNotification(data);
        }
    }

    /**
     * Legacy path: posts through a freshly fetched manager and creates no channel.
     */
    private void showLegacyNotification(Map<String, String> data) {
        NotificationBuilder notificationBuilder = new NotificationBuilder(getBaseContext(), data);
        notificationBuilder.setListener(new NotificationBuilder.OnNotificationListener() {
            @Override
            public void onNotificationReady(NotificationBuilder builder, Notification notification, int notifyId) {
                postNotification(notification, notifyId);
            }
        });
        notificationBuilder.build();
    }

    /**
     * Tells whether now falls in the quiet window. Characters 0-1 of a stored time are read as the
     * hour and 5-6 as the minute, packed as hour*100+minute. For example, "23 : 00" becomes 2300
     * and "06 : 00" becomes 600.
     */
    private boolean isPreventTime(SharedPreferences preferences) {
        boolean result = false;

        boolean usePrevent = preferences.getBoolean("usePrevent", false);
        if (!usePrevent) {
            return false;
        }

        String prevent_start = preferences.getString("preventStart", "23 : 00");
        String prevent_end = preferences.getString("preventEnd", "06 : 00");
        // Fields 3 and 4 of the current time are packed the same way, so they can be compared with
        // the window bounds.
        int[] field_now = DataConverter.toDateFields(System.currentTimeMillis());
        int value_now = (field_now[3] * 100) + field_now[4];

        int value_start, value_end;
        try {
            value_start = (Integer.valueOf(prevent_start.substring(0, 2), 10) * 100)
                    + Integer.valueOf(prevent_start.substring(5, 7), 10);
            value_end = (Integer.valueOf(prevent_end.substring(0, 2), 10) * 100)
                    + Integer.valueOf(prevent_end.substring(5, 7), 10);
        } catch (IndexOutOfBoundsException | NumberFormatException ex) {
            // A stored time that is too short or not numeric turns quiet time off; it does not
            // block pushes.
            ex.printStackTrace();
            return false;
        }

        // Start below end is a same-day window with an exclusive end. For 900-1800, 1200 is quiet
        // and 1800 is not.
        if (value_start < value_end) {
            if ((value_start <= value_now) && (value_now < value_end)) {
                result = true;
            }
        } else {
            // Otherwise the window wraps past midnight: for 2300-600, both 2330 and 559 are quiet.
            // Equal start and end also lands here and makes every time quiet.
            if ((value_start <= value_now) || (value_now < value_end)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Fetches the manager on every call; it neither caches the manager nor creates a channel.
     */
    private void postNotification(Notification notification, int notifyId) {
        NotificationManager notificationManager = (NotificationManager)getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notifyId, notification);
        }
    }
}
