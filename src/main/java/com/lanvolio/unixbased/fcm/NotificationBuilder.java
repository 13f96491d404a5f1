/*
 * Turns one push data map into an Android Notification and hands it to a listener instead of
 * posting it. The constructor reads the sound and vibration preferences and copies title, body,
 * contents and scheme out of the map. It also packs the event fields into an AlertInfo, which
 * rides on the tap intent as the "pushData" bundle. build() creates that PendingIntent, then picks
 * the legacy or channel variant by SDK level. Both variants return null without calling the
 * listener when title or body is missing, so the listener must be set before build().
 */
package com.lanvolio.unixbased.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.NotiStarter;
import com.lanvolio.unixbased.cloud.AlertInfo;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.utils.CommonUtils;

import java.util.Map;

public class NotificationBuilder {
    private Context context;
    private boolean useRingtone, useVibration;
    private String ringtoneUri;
    private Map<String, String> data;
    private AlertInfo pushData;
    private int notificationId, iconRes, smallIconRes;

    private OnNotificationListener listener = null;
    private CharSequence title = null;
    private CharSequence body = null;
    private CharSequence contents = null;
    private String scheme = null;

    public NotificationBuilder(Context context, Map<String, String> data) {
        this.context = context;
        this.data = data;
        SharedPreferences preferences = Prefs.getPrefs(context);
        this.useRingtone = preferences.getBoolean("useRingtone", true);
        this.useVibration = preferences.getBoolean("useVibration", true);
        this.ringtoneUri = preferences.getString("ringtoneUri", null);
        // The millisecond clock truncated to int is both the notification id and the PendingIntent
        // request code, so pushes built at different moments get separate notifications and
        // intents.
        this.notificationId = (int)System.currentTimeMillis();
        this.iconRes = R.mipmap.ic_launcher;
        this.smallIconRes = R.mipmap.ic_launcher;
        // readFields must run before fillPushData, which copies title and body into the AlertInfo.
        readFields();
        fillPushData();
    }

    /**
     * A non-empty scheme becomes the intent's data URI with no target class, so the system
     * resolves the activity from that URI. Otherwise the intent opens NotiStarter.
     */
    private PendingIntent buildIntent() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (scheme != null && !scheme.isEmpty()) {
            intent.setData(Uri.parse(scheme));
        } else {
            intent.setClass(context, NotiStarter.class);
        }
        attachPushData(intent);
        // FLAG_ONE_SHOT lets the intent fire once; FLAG_IMMUTABLE keeps others from altering it.
        return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Missing keys leave the matching AlertInfo fields null. Title and body are copied only when
     * present.
     */
    private void fillPushData() {
        pushData = new AlertInfo();
        pushData.deviceIndex = data.get("device_name");
        pushData.alertCode = data.get("event_code");
        pushData.alertTime = data.get("event_time");
        pushData.alertParam = data.get("event_param");
        if (title != null) {
            pushData.alertTitle = title.toString();
        }
        if (body != null) {
            pushData.alertMessage = body.toString();
        }
    }

    private void readFields() {
        title = data.get("title");
        body = data.get("body");
        contents = data.get("contents");
        scheme = data.get("scheme");
    }

    public void setListener(OnNotificationListener listener) {
        this.listener = listener;
    }

    public Notification build() {
        PendingIntent intent = buildIntent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return buildLegacy(intent);
        } else {
            return buildChannel(intent);
        }
    }

    /**
     * Pre-O path: the listener fires inside applyAlerts, after sound and vibration are set on the
     * Notification.
     */
    private Notification buildLegacy(PendingIntent intent) {
        if ((title == null) || (body == null)) {
            Log.w("3R_FCM", "Invalid notification, ignore");
            return null;
        }
        NotificationCompat.Builder builder = buildBase(intent);
        Notification notification;
        // Non-empty contents become the expanded big text, while title and body stay in the
        // collapsed view.
        if ((contents != null) && (contents.length() > 0)) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.bigText(contents);
            notification = applyAlerts(style.build());
        } else {
            notification = applyAlerts(builder.build());
        }
        return notification;
    }

    private NotificationCompat.Builder buildBase(PendingIntent intent) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconRes);
        // Uses the same channel id source as FcmMessagingService.createNotificationManager, so the
        // notification lands on the channel created there.
        String channelId = CommonUtils.getNotifyAction(context);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setTicker(body);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setLargeIcon(bitmap);
        notificationBuilder.setSmallIcon(smallIconRes);
        // Auto-cancel removes the notification when it is tapped.
        notificationBuilder.setAutoCancel(true);
        if (intent != null) {
            notificationBuilder.setContentIntent(intent);
        }
        return notificationBuilder;
    }

    /**
     * O and later: sound and vibration come from the channel, so applyAlerts is skipped and the
     * listener is called here.
     */
    private Notification buildChannel(PendingIntent intent) {
        if ((title == null) || (body == null)) {
            Log.w("3R_FCM", "Invalid notification, ignore");
            return null;
        }
        Notification notification;
        NotificationCompat.Builder builder = buildBase(intent);
        if ((contents != null) && (contents.length() > 0)) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.bigText(contents);
            notification = style.build();
        } else {
            notification = builder.build();
        }
        if (listener != null) {
            listener.onNotificationReady(this, notification, notificationId);
        }
        return notification;
    }

    private void attachPushData(Intent intent) {
        if (pushData != null) {
            intent.putExtra("pushData", pushData.toBundle());
        }
    }

    /**
     * Sets the alerts directly on the Notification for pre-O devices. A stored ringtone URI takes
     * precedence over the default sound. With vibration off, a one-element pattern {0} is set
     * instead of the default vibration.
     */
    private Notification applyAlerts(Notification notification) {
        if (useRingtone) {
            if ((ringtoneUri != null) && (!ringtoneUri.isEmpty())) {
                notification.sound = Uri.parse(ringtoneUri);
            } else {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        if (useVibration) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        } else {
            notification.vibrate = new long[] {0};
        }
        if (listener != null) {
            listener.onNotificationReady(this, notification, notificationId);
        }
        return notification;
    }


    /**
     * Receives each finished notification with the id to post it under. It is not called for a
     * notification rejected for lacking a title or body.
     */
    public interface OnNotificationListener {
        void onNotificationReady(NotificationBuilder builder, Notification notification, int notifyId);
    }
}
