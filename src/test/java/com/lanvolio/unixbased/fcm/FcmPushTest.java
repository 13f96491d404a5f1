/*
 * Feeds data messages straight to FcmMessagingService.onMessageReceived and inspects what the
 * Robolectric NotificationManager then holds: the title, text and channel, and a tap intent aimed
 * at NotiStarter with the push data as a bundle. Preferences decide whether anything is shown;
 * quiet hours and the allowFcm switch suppress the notification, and a message without a body is
 * dropped. The tap tests build NotiStarter from the saved intent and follow each activity it
 * starts until Main, then check that PlaybackScene opened at the event time. They install
 * ExitGuard first, so an exit along the way is refused instead of ending the run.
 */
package com.lanvolio.unixbased.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.ExitGuard;
import com.lanvolio.unixbased.NotiStarter;
import com.lanvolio.unixbased.cloud.AlertInfo;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.SelectorList;
import com.lanvolio.unixbased.scene.player.PlaybackScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A push data message reaching FcmMessagingService, and the notification it leaves. */
@RunWith(RobolectricTestRunner.class)
public class FcmPushTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * device_name, event_code, event_time and title come back in AlertInfo as deviceIndex,
     * alertCode, alertTime and alertTitle.
     */
    private static Map<String, String> message() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Motion");
        data.put("body", "Front door: motion detected");
        data.put("device_name", "3");
        data.put("event_code", "12");
        data.put("event_time", "20261216120000");
        data.put("event_param", "1");
        return data;
    }

    private List<Notification> receive(Map<String, String> data) {
        // A fresh service on each call; notifications gather in the application's
        // NotificationManager and are read straight after.
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Gives "HH : MM" with spaces round the colon, the form stored for preventStart and preventEnd
     * here; e.g. 9:05 gives "09 : 05".
     */
    private static String hourMinute(Calendar time) {
        return String.format("%02d : %02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    @Test
    public void messageShowsNotificationThatOpensNotiStarterWithPushData() {
        List<Notification> shown = receive(message());

        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        // The channel id is the package name followed by ".NOTIFY".
        assertEquals(context.getPackageName() + ".NOTIFY", notification.getChannelId());
        assertEquals("Motion", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Front door: motion detected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotiStarter.class.getName(), tap.getComponent().getClassName());
        AlertInfo alert = new AlertInfo();
        assertTrue(alert.fromBundle(tap.getBundleExtra("pushData")));
        assertEquals("3", alert.deviceIndex);
        assertEquals("12", alert.alertCode);
        assertEquals("20261216120000", alert.alertTime);
        assertEquals("Motion", alert.alertTitle);
    }

    @Test
    public void quietHoursSuppressTheNotification() {
        Calendar start = Calendar.getInstance();
        // Quiet hours run from one hour ago to one hour ahead, so the moment of receipt falls
        // between them.
        start.add(Calendar.HOUR_OF_DAY, -1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 1);
        Prefs.getPrefs(context).edit().putBoolean("usePrevent", true)
                .putString("preventStart", hourMinute(start)).putString("preventEnd", hourMinute(end)).commit();

        assertEquals(0, receive(message()).size());
    }

    @Test
    public void pushTurnedOffShowsNothing() {
        // With allowFcm false, the same message leaves no notification.
        Prefs.getPrefs(context).edit().putBoolean("allowFcm", false).commit();

        assertEquals(0, receive(message()).size());
    }

    @Test
    public void messageWithoutBodyIsDropped() {
        Map<String, String> data = message();
        data.remove("body");

        assertEquals(0, receive(data).size());
    }

    /** Taps the notification of a push. */
    private void tap() {
        // The saved intent is the one the notification would send, so building NotiStarter from it
        // acts as a tap.
        Intent tap = shadowOf(receive(message()).get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(NotiStarter.class, tap).setup();
        // Runs the work posted to the main looper over one second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the activities the app starts in turn, up to Main. */
    @SuppressWarnings("unchecked")
    private Main followToMain() throws Exception {
        while (true) {
            // Each round builds the activity that the previous one started, until that activity is
            // a Main.
            Intent next = shadowOf((Application) context).getNextStartedActivity();
            Activity started = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (started instanceof Main) return (Main) started;
        }
    }

    private static void assertPlaybackAtTheEvent(Main main) {
        // The scene in main_contents_layer must be a PlaybackScene whose arguments hold the push's
        // event time.
        Fragment scene = main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
        assertTrue(scene instanceof PlaybackScene);
        AlertInfo alert = new AlertInfo();
        assertTrue(alert.fromBundle(scene.getArguments()));
        assertEquals("20261216120000", alert.alertTime);
    }

    @Test
    public void tapWithTheAppRunningOpensPlaybackAtTheEvent() {
        ExitGuard.install();
        // Main is already set up when the tap comes, and this same instance must end up showing
        // playback.
        Main main = Robolectric.buildActivity(Main.class, new Intent(context, Main.class).putExtra("selectedIndex", 6)).setup().get();
        tap();

        assertPlaybackAtTheEvent(main);
    }

    @Test
    public void tapWithTheAppClosedLaunchesItToPlaybackAtTheEvent() throws Exception {
        ExitGuard.install();
        // An earlier launch answered the push consent and the device folder question.
        Prefs.getPrefs(context).edit().putBoolean("allowFcm", true).putBoolean("loadDeviceVeryFirst", true).commit();
        tap();

        assertPlaybackAtTheEvent(followToMain());
    }

    @Test
    public void tapWithTheHomeMenuOnTopOpensPlaybackAtTheEvent() throws Exception {
        ExitGuard.install();
        // SelectorList is on top when the tap comes; the test then follows the started activities
        // to a Main.
        Robolectric.buildActivity(SelectorList.class).setup();
        tap();

        assertPlaybackAtTheEvent(followToMain());
    }
}
