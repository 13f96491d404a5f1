/*
 * Drives the Login, Privacy, SignUp and Intro screens under Robolectric against the local cloud
 * server that OnlineTestSupport.start launches before each test and stop shuts down after it.
 * Sign-in tests type credentials through logIn, then poll with waitFor until the screen finishes,
 * because the web calls answer on background threads. After that they check GlobalState for the
 * profile and devices. Relaunch tests seed preferences, sign in, drop the in-memory profile and
 * start Intro from the launcher intent, then vary server and network availability to see whether
 * the app comes back signed in or goes on signed out. Sign-up tests walk consent, the ID duplicate
 * check and registration, then sign in with the new account.
 */
package com.lanvolio.unixbased.scene.online;

import static com.lanvolio.unixbased.scene.online.OnlineTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.net.NetworkStateReceiver;
import com.lanvolio.unixbased.scene.Intro;
import com.lanvolio.unixbased.scene.SelectorList;
import com.lanvolio.unixbased.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        start();
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Opens a fresh Login, fills both fields and clicks the button. The click only idles the main
     * looper once, while the sign-in answers on another thread, so callers must waitFor or
     * waitForDialog before asserting anything.
     */
    private Login logIn(String id, String pw) {
        Login login = open(Login.class);
        type(login, R.id.id_input, id);
        type(login, R.id.pw_input, pw);
        click(login, R.id.login_btn);
        return login;
    }

    @Test
    public void signInLoadsProfileAndDevicesAndPrefillsTheId() {
        Login login = logIn(DEMO_ID, DEMO_PW);
        // isFinishing turns true only once Login has finished after a successful sign-in;
        // asserting earlier would see the profile still unset.
        waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Demo Owner", GlobalState.getProfile().userName);
        assertNotNull(GlobalState.getProfile().connectToken);
        // The demo account's device list on the server yields three items here, so getItems is
        // filled from the device list fetched during sign-in.
        assertEquals(3, GlobalState.getItems().size());

        // A second Login opened after the success shows DEMO_ID in its ID field, which proves the
        // first sign-in stored the ID for later launches.
        Login again = open(Login.class);
        assertEquals(DEMO_ID, ((EditText) again.findViewById(R.id.id_input)).getText().toString());
    }

    /** Signs in on the Login screen, then closes the app and launches it again, up to its first step. */
    private Intro relaunchAfterSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        // An earlier launch answered the push consent and the device folder question.
        Prefs.getPrefs(app).edit().putBoolean("allowFcm", true).putBoolean("loadDeviceVeryFirst", true).commit();
        Login login = logIn(DEMO_ID, DEMO_PW);
        waitFor(login::isFinishing);
        // The app is closed and launched again.
        GlobalState.setProfile((CloudConnectInfo) null);
        // Uses the package manager's launch intent so Intro starts exactly as the launcher would
        // start it.
        return open(Intro.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The push token the cloud stand-in holds for the demo account. */
    private static Object demoMobileKey() throws Exception {
        // Reads the server's private accounts map by reflection; the entry under key "1" is the
        // demo account, whose mobileKey field holds the token that account's last sign-in sent.
        Field accounts = CloudServer.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        Object demo = ((Map<?, ?>) accounts.get(CloudServer.get())).get("1");
        Field mobileKey = demo.getClass().getDeclaredField("mobileKey");
        mobileKey.setAccessible(true);
        return mobileKey.get(demo);
    }

    @Test
    public void launchAfterSignInComesBackSignedInWithThePushToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intro intro = relaunchAfterSignIn();
        // Advances the main looper's clock by one second so that work Intro posted with a delay
        // runs before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(intro::isFinishing);

        ListView rows = openNext(intro, SelectorList.class).findViewById(R.id.listview);
        assertEquals(6, rows.getAdapter().getCount());
        // The token kept in the firebase_iid preferences must equal the key the server recorded,
        // so the relaunch's own sign-in sent the push token.
        assertEquals(app.getSharedPreferences("firebase_iid", 0).getString("token", null), demoMobileKey());
    }

    @Test
    public void launchWithTheServerDownGoesOnSignedOut() {
        Intro intro = relaunchAfterSignIn();
        // The server is stopped after Intro is created but before its delayed work runs, so the
        // relaunch sign-in meets a closed server.
        stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(intro::isFinishing);

        nextIntent(intro, SelectorList.class);
        assertNull(GlobalState.getProfile());
    }

    @Test
    public void launchWhoseDeviceListFailsGoesOnSignedOut() throws Exception {
        Intro intro = relaunchAfterSignIn();
        // The stand-in holds the launch's sign-in until its lock is let go, and the main looper
        // stays still until the network drops, so only the device list that follows is offline.
        synchronized (CloudServer.get()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Polls for up to 20 seconds while the recorded key is still empty, meaning until the
        // launch's sign-in carrying the push token has reached the server; only then is the
        // network dropped.
        long end = System.currentTimeMillis() + 20000;
        while ("".equals(demoMobileKey()) && System.currentTimeMillis() < end) Thread.sleep(20);
        NetworkStateReceiver.networkState = 54793; // offline
        try {
            waitFor(intro::isFinishing);
        } finally {
            // networkState is static, so it is put back in finally; a timeout would otherwise
            // leave every later test offline.
            NetworkStateReceiver.networkState = 0;
        }

        nextIntent(intro, SelectorList.class);
        assertNull(GlobalState.getProfile());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        Login login = logIn(DEMO_ID, "Wrong#pw42");
        // Passing null accepts any dialog that is showing, since none was open before.
        AlertDialog dialog = waitForDialog(null);

        // The dialog shows the server's error text as sent, and the screen stays open with no
        // profile set.
        assertEquals("The ID or password is incorrect.", messageOf(dialog));
        assertFalse(login.isFinishing());
        assertNull(GlobalState.getProfile());
    }

    @Test
    public void signUpThenSignIn() {
        Login login = open(Login.class);
        click(login, R.id.sign_up_btn);
        Privacy privacy = openNext(login, Privacy.class);
        // The sign-up button stays disabled until the agreement box is ticked.
        assertFalse(privacy.findViewById(R.id.sign_up_btn).isEnabled());
        ((CheckBox) privacy.findViewById(R.id.agree_checkbox)).setChecked(true);
        click(privacy, R.id.sign_up_btn);

        SignUp signUp = openNext(privacy, SignUp.class);
        type(signUp, R.id.id_input, "newcomer");
        click(signUp, R.id.check_duplication_btn);
        // The duplicate check answers with a dialog that must be confirmed before the rest of the
        // form is filled in.
        clickButton(waitForDialog(null), AlertDialog.BUTTON_POSITIVE);
        type(signUp, R.id.pw_input, "Cloud#7x9Q2");
        type(signUp, R.id.confirm_input, "Cloud#7x9Q2");
        type(signUp, R.id.name_input, "New Comer");
        type(signUp, R.id.phone_input, "010-5555-6666");
        click(signUp, R.id.sign_up_btn);
        waitFor(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());

        // Clears the profile so the following sign-in starts from a signed-out state.
        GlobalState.setProfile((CloudConnectInfo) null);
        Login next = logIn("newcomer", "Cloud#7x9Q2");
        waitFor(next::isFinishing);
        assertEquals("New Comer", GlobalState.getProfile().userName);
        // A new account has no devices, so the item list comes back empty.
        assertTrue(GlobalState.getItems().isEmpty());
    }

    @Test
    public void takenIdFailsTheIdCheck() {
        Login login = open(Login.class);
        click(login, R.id.sign_up_btn);
        Privacy privacy = openNext(login, Privacy.class);
        ((CheckBox) privacy.findViewById(R.id.agree_checkbox)).setChecked(true);
        click(privacy, R.id.sign_up_btn);
        SignUp signUp = openNext(privacy, SignUp.class);

        type(signUp, R.id.id_input, DEMO_ID);
        click(signUp, R.id.check_duplication_btn);
        // Checking an ID already held by the demo account shows the server's refusal text.
        assertEquals("This ID is already in use.", messageOf(waitForDialog(null)));
    }
}
