package com.lanvolio.unixbased.scene.online;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanvolio.unixbased.api.ServerConfig;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.DeviceDatabaseTest;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.stubs.CloudServer;
import com.lanvolio.unixbased.utils.DSApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the account-screen tests: the replacement cloud server on 127.0.0.1 with the
 * app pointed at it, the app state the screens check, and small helpers to drive them.
 */
public class OnlineTestSupport {
    public static final String DEMO_ID = "demo";
    public static final String DEMO_PW = "Demo1234!";

    /** Starts a fresh server and resets the app state; call from @Before. */
    public static CloudServer start() throws Exception {
        ServerConfig.apiBaseUrl = CloudServer.start(0);
        ServerConfig.logUploadUrl = CloudServer.getLogUploadUrl();

        DSApplication app = (DSApplication) RuntimeEnvironment.getApplication();
        // One extra user, so that no finished screen takes the count to zero (which exits).
        app.beginUse();
        Localization.initialize(app);
        // The statics outlive a test, while its database and files do not: start them afresh.
        DeviceDatabaseTest.forgetDatabase();
        resetInstance(GlobalState.class);
        resetInstance(FirebaseInstanceId.class);
        DeviceDatabase.initialize(app);
        GlobalState.getInstance();
        return CloudServer.get();
    }

    private static void resetInstance(Class<?> cls) throws Exception {
        Field instance = cls.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static void stop() {
        CloudServer.stop();
    }

    /** Signs in through WebApi as the Login screen does, and keeps the profile. */
    public static CloudConnectInfo signIn(String id, String pw) {
        CloudConnectInfo info = new CloudConnectInfo(id, pw);
        info.encodePassword();
        WebApi.logIn(info, "");
        WebApi.getProfile(info);
        WebApi.getUsableDevice(info);
        if (!info.success) fail("sign-in failed: " + info.message);
        GlobalState.setProfile(info);
        return info;
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** The intent of the screen the given one started last, which must be of the given class. */
    static Intent nextIntent(Activity from, Class<? extends Activity> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !cls.getName().equals(next.getComponent().getClassName()))
            fail(from.getClass().getSimpleName() + " did not start " + cls.getSimpleName());
        return next;
    }

    /** Opens the screen the given one started last, with the intent it used. */
    static <T extends Activity> T openNext(Activity from, Class<T> cls) {
        return open(cls, nextIntent(from, cls));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the web calls run on AsyncTask threads. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for a new dialog to show and returns it. */
    static AlertDialog waitForDialog(AlertDialog before) {
        waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && d.isShowing();
        });
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String messageOf(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    static void clickButton(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }
}
