/*
 * Drives the settings list that Main shows for home-menu row 5 through Robolectric. Tests find
 * rows by their item kind, tap them, and then check the popups, saved preferences and started
 * activities that result. Each test starts from a fresh Main with no cloud profile, and a stub
 * cloud server's address replaces the API base URL, so account rows talk to the stub. The helpers
 * share the list and app fields set in setUp. Every tap is followed by idling the main looper, so
 * posted work has run before the asserts.
 */
package com.lanvolio.unixbased.scene.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.ExitGuard;
import com.lanvolio.unixbased.api.ServerConfig;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.online.Login;
import com.lanvolio.unixbased.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings scene as Main hosts it for home-menu row 5. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private Application app;
    private Main main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        ExitGuard.install();
        // The stub server's returned address becomes the API base URL before Main is built, so any
        // request the scene makes from its first layout goes to the stub.
        ServerConfig.apiBaseUrl = CloudServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Cleared before the activity is built because the list picks its account rows from the
        // signed-in state.
        GlobalState.setProfile((CloudConnectInfo) null);
        main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("selectedIndex", 5)).setup().get();
        idle();
        list = main.findViewById(R.id.listview);
    }

    @After
    public void tearDown() {
        GlobalState.setProfile((CloudConnectInfo) null);
    }

    private static void idle() {
        // Advances the paused main looper by 200 ms of simulated time, running posted tasks and
        // any delayed ones due within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Reads the kind of every adapter item in row order; tests compare these lists to tell which
     * rows are present.
     */
    private List<Integer> kinds() {
        List<Integer> kinds = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            kinds.add(((SettingAdapter.SettingItem) list.getAdapter().getItem(i)).kind);
        return kinds;
    }

    private void tapKind(int kind) {
        // Taps the first row of the given kind and fails with that kind if none is listed. The
        // click passes a null view and the position as id, then idles so any dialog or activity
        // start has happened.
        int position = kinds().indexOf(kind);
        assertTrue("no row of kind " + kind, position >= 0);
        list.performItemClick(null, position, position);
        idle();
    }

    private AlertDialog latestDialog() {
        // Robolectric remembers the most recently created AlertDialog; asserting it is showing
        // keeps a dialog dismissed by an earlier tap from passing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private SharedPreferences prefs() {
        return Prefs.getPrefs(app);
    }

    @Test
    public void colourSavedByThePopupIsReadBack() {
        tapKind(1);
        AlertDialog dialog = latestDialog();
        // Background is checked; +50 brightness on the default pick 0xFF0080FF.
        ((SeekBar) dialog.findViewById(R.id.brightness_bar)).setProgress(150);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The bar at 150 is stored as brightness 50, so the bar runs 100 above the saved value.
        // The asserted colour has each channel moved halfway toward 0xFF, rounding down: 0x00
        // gives 0x7F, 0x80 gives 0xBF, and 0xFF stays.
        assertEquals(0xFF7FBFFF, prefs().getInt("viewerBackgroundColor", 0));
        assertEquals(50, prefs().getInt("viewerBackgroundBright", 0));

        // Reopening must rebuild the popup from preferences, with the bar back at 150 and the
        // preview filled with the saved colour.
        tapKind(1);
        dialog = latestDialog();
        assertEquals(150, ((SeekBar) dialog.findViewById(R.id.brightness_bar)).getProgress());
        assertEquals(0xFF7FBFFF, ((ColorDrawable) dialog.findViewById(R.id.preview_bg_color).getBackground()).getColor());
    }

    @Test
    public void posSizeIsSavedAndShown() {
        tapKind(2);
        AlertDialog dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.size_slider)).setProgress(70);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The slider at 70 is expected to save 100, so the stored size is derived from the slider
        // position rather than being its raw progress.
        assertEquals(100, prefs().getInt("viewerPosSize", 0));
    }

    @Test
    public void controlButtonChoiceIsSavedInTheOrderFormatTheCodeReads() {
        tapKind(3);
        AlertDialog dialog = latestDialog();
        ViewGroup liveRow1 = dialog.findViewById(R.id.live_buttons_1_layer);
        ViewGroup liveRow3 = dialog.findViewById(R.id.live_buttons_3_layer);
        ViewGroup playRow1 = dialog.findViewById(R.id.play_buttons_1_layer);
        assertEquals(2, liveRow3.getChildCount());
        // Panic is hidden by default; hide PTZ too, and the playback speaker.
        assertTrue(liveRow3.getChildAt(0).isSelected());
        // The first buttons of the first live row and the first playback row are clicked before
        // OK, since OK is the point at which the choice is written.
        liveRow1.getChildAt(0).performClick();
        playRow1.getChildAt(0).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The live order is pinned as an exact comma string, with separate hide counts: two hidden
        // live buttons and one hidden playback button. The playback order is read back as a list
        // of ids.
        assertEquals("10,2,3,4,5,6,7,8,9,11", prefs().getString("liveOptionOrder", null));
        assertEquals(2, ControlOptionsPanel.getLiveOptionHideCount(prefs()));
        assertEquals(Arrays.asList(3, 5, 6, 7, 8, 11), ControlOptionsPanel.getPlayOptionOrder(prefs()));
        assertEquals(1, ControlOptionsPanel.getPlayOptionHideCount(prefs()));

        // Reopening shows the saved choice: the first live button is selected and its neighbour is
        // not.
        tapKind(3);
        dialog = latestDialog();
        assertTrue(((ViewGroup) dialog.findViewById(R.id.live_buttons_1_layer)).getChildAt(0).isSelected());
        assertFalse(((ViewGroup) dialog.findViewById(R.id.live_buttons_1_layer)).getChildAt(1).isSelected());
    }

    @Test
    public void timeFormatToggles() {
        // The default of true passed in shows nothing is stored yet; a single tap on kind 4 writes
        // false at once, with no confirm dialog.
        assertTrue(prefs().getBoolean("show24hForCalendar", true));
        tapKind(4);
        assertFalse(prefs().getBoolean("show24hForCalendar", true));
    }

    @Test
    public void accountRowsFollowTheSignedInState() {
        // Signed out, the list offers kinds 101 and 102 and neither 103 nor 106.
        assertTrue(kinds().containsAll(Arrays.asList(101, 102, 108, 99, 98, 105)));
        assertFalse(kinds().contains(103) || kinds().contains(106));

        tapKind(101);
        // Kind 101 starts Login; the intent is kept so a result can be delivered for it below.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());

        // Login signs in and answers OK.
        CloudConnectInfo profile = new CloudConnectInfo("demo", "x");
        profile.connectToken = "token";
        // The profile is set before the result is delivered, so the rows rebuilt after OK see a
        // signed-in state.
        GlobalState.setProfile(profile);
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        idle();
        assertTrue(kinds().containsAll(Arrays.asList(103, 104, 106, 107, 108, 99, 98, 105)));
        assertFalse(kinds().contains(101));

        // A stored token is put in place so the test can check that signing out through kind 106
        // removes it.
        prefs().edit().putString("userToken", "token").apply();
        tapKind(106);
        long end = System.currentTimeMillis() + 5000;
        while (!kinds().contains(101) && System.currentTimeMillis() < end) idle();
        assertNull(GlobalState.getProfile());
        assertTrue(kinds().contains(101));
        assertFalse(prefs().contains("userToken"));
    }

    @Test
    public void deviceHealthRowStartsDeviceHealth() {
        tapKind(98);
        assertEquals(DeviceHealth.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionRowWithoutAStoreDoesNotCrashOrBlockLaterRows() {
        // With activity checking on, starting an activity that nothing resolves throws in
        // Robolectric; the version row must absorb that and record no started activity.
        shadowOf(app).checkActivities(true);
        tapKind(0);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Checking is turned off again so the start from kind 98 is recorded, showing the failed
        // version tap left the list working.
        shadowOf(app).checkActivities(false);
        tapKind(98);
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void manualShowsItsEighteenPages() {
        // Row 6 opens the manual in a separate Main. Its pages arrive after setup, so the count is
        // polled for up to five seconds before asserting exactly 18 and a non-null last page.
        Main manual = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("selectedIndex", 6)).setup().get();
        ListView pages = manual.findViewById(R.id.listview);
        long end = System.currentTimeMillis() + 5000;
        while (pages.getAdapter().getCount() < 18 && System.currentTimeMillis() < end) idle();
        assertEquals(18, pages.getAdapter().getCount());
        assertNotNull(pages.getAdapter().getItem(17));
    }
}
