/*
 * Exercises the app shell in Robolectric: the first launch through Intro, the list and grid home
 * menus, Main's scene stack and back key, links and files opened from outside, and Main's handling
 * of connectivity broadcasts. Tests build real activities, idle the main looper so posted work
 * runs, and read started intents from the Robolectric shadows. firstLaunch, openMain and scene are
 * shared helpers. firstLaunch must answer Intro's two dialogs and then the folder picker, in that
 * order, before the next activity appears.
 */
package com.lanvolio.unixbased.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.ExitGuard;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.scene.ExternalImport;
import com.lanvolio.unixbased.scene.Intro;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.SelectorGrid;
import com.lanvolio.unixbased.scene.SelectorList;
import com.lanvolio.unixbased.scene.setting.ManualFragment;
import com.lanvolio.unixbased.scene.setting.SettingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs with no cloud profile, set in setUp before any activity is built.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private Application app;

    @Before
    public void setUp() {
        ExitGuard.install();
        app = RuntimeEnvironment.getApplication();
        GlobalState.setProfile((CloudConnectInfo) null);
    }

    private Intent nextStarted() {
        // A full simulated second of looper time lets delayed starts happen before the
        // application-wide record of started activities is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Runs a first launch from Intro: the push consent and folder-access dialogs are accepted, the
     * system folder picker answers "cancelled", and the launch goes on. Returns the next activity
     * started.
     */
    private Intent firstLaunch(Intent intent) {
        Intro intro = Robolectric.buildActivity(Intro.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The two dialogs are accepted one at a time, with an idle after each, so the second
        // exists before the loop asks for the latest dialog.
        for (int dialog = 0; dialog < 2; dialog++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent picker = shadowOf(intro).getNextStartedActivity();
        // Intro starts the system tree picker only after both dialogs; answering it as cancelled
        // checks that the launch continues without a folder.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(intro).receiveResult(picker, Activity.RESULT_CANCELED, null);
        return nextStarted();
    }

    private Main openMain(int row) {
        Intent intent = new Intent(app, Main.class).putExtra("selectedIndex", row);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private BaseFragment scene(Main main) {
        // The current scene is whatever fragment fills main_contents_layer, or null when Main has
        // none.
        return (BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
    }

    @Test
    public void launchReachesHomeMenuWithoutEventLogRow() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Intent next = firstLaunch(launch);
        assertEquals(SelectorList.class.getName(), next.getComponent().getClassName());

        SelectorList menu = Robolectric.buildActivity(SelectorList.class, next).setup().get();
        ListView rows = menu.findViewById(R.id.listview);
        // Five rows, none of them with item id 3, the row the test name ties to the event log.
        assertEquals(5, rows.getAdapter().getCount());
        for (int i = 0; i < 5; i++) assertTrue(rows.getAdapter().getItemId(i) != 3);
        // The launch made the notification channel that the notification settings work on.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(CommonUtils.getNotifyAction(app)));
    }

    @Test
    public void gridMenuOpensMainWithTheSlotsScene() {
        SelectorGrid grid = Robolectric.buildActivity(SelectorGrid.class).setup().get();
        // Without a cloud profile the third slot is the gallery and the last slot stays hidden.
        grid.findViewById(R.id.selector_grid_btn_21).performClick();
        // With no profile set, the third slot button is expected to start Main with selectedIndex
        // 4, and the last slot stays invisible.
        assertEquals(4, shadowOf(grid).getNextStartedActivity().getIntExtra("selectedIndex", -1));
        assertEquals(View.INVISIBLE, grid.findViewById(R.id.selector_grid_btn_32).getVisibility());
    }

    @Test
    public void menuRowOpensMainWithItsSceneAndBackLeaves() {
        SelectorList menu = Robolectric.buildActivity(SelectorList.class).setup().get();
        ListView rows = menu.findViewById(R.id.listview);
        int last = rows.getAdapter().getCount() - 1;
        // The last row is clicked with its own item id, as a real tap passes, and must start Main
        // with index 6.
        rows.performItemClick(null, last, rows.getAdapter().getItemId(last));
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(6, next.getIntExtra("selectedIndex", -1));

        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scene(main) instanceof ManualFragment);
        // Back on the only scene finishes Main.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void scenePushedFromSceneReturnsOnBack() {
        Main main = openMain(6);
        BaseFragment manual = scene(main);
        // addPage pushes a second scene over the manual; after idling, the setting scene is on
        // top.
        manual.addPage(SettingFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scene(main) instanceof SettingFragment);

        // Back now pops to the manual instead of finishing, unlike the single-scene case.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scene(main) instanceof ManualFragment);
        assertTrue(!main.isFinishing());
    }

    /** A scene that refuses to be left, and fails if it is asked again after refusing. */
    public static class StayingScene extends SettingFragment {
        /**
         * Set on the first refusal, so a second onLeave call fails the assertion; this is how the
         * test catches repeated asking.
         */
        private boolean refused = false;

        @Override
        public boolean onLeave(BaseFragment next) {
            assertFalse("asked again after refusing", refused);
            refused = true;
            return false;
        }
    }

    @Test
    public void replaceStopsAtAStackedSceneThatRefusesToLeave() {
        Main main = openMain(6);
        scene(main).addPage(StayingScene.class);
        shadowOf(Looper.getMainLooper()).idle();

        // Replacing the stack asks the stacked scene to leave. Its refusal must stop the replace
        // and leave StayingScene on top.
        main.replaceScene(new ManualFragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scene(main) instanceof StayingScene);
    }

    @Test
    public void externalLinkWithoutAddressIsRefused() {
        // The link carries a user, password and port but no address.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("magicviewer://open?id=admin&pw=1234&port=9000"));
        Intent next = firstLaunch(link);
        // The launch goes on to the home menu instead of the player.
        assertEquals(SelectorList.class.getName(), next.getComponent().getClassName());
        // Nothing beyond the home menu is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openedDeviceFileShowsTheImportConfirmation() throws Exception {
        List<DeviceInfo> devices = new ArrayList<>();
        for (String name : new String[] {"Shop", "Home"}) {
            DeviceInfo device = new DeviceInfo();
            device.name = name;
            device.setAddress(name.toLowerCase() + ".example", 9000);
            // ensureDefaults fills the unset fields before export.
            device.ensureDefaults();
            devices.add(device);
        }
        // Written under the external cache so a file URI can point at it.
        File file = new File(app.getExternalCacheDir(), "devices.pion");
        Files.write(file.toPath(), DeviceCodec.toJsonList(devices).getBytes(StandardCharsets.UTF_8));

        Robolectric.buildActivity(ExternalImport.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation text is the localized import message formatted with the device count,
        // 2.
        assertEquals(Localization.format("l10n_possible_import", 2), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void networkChangeReachesMainBeforeAnySceneAndLossShowsItsToast() {
        // An unknown menu index leaves Main without a scene.
        Main main = openMain(99);
        // A null scene shows the broadcasts below must be handled by Main itself rather than by a
        // scene.
        assertNull(scene(main));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported first, so the later loss is a change from
        // connected rather than a repeat of no network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // A null active network is the loss; after the broadcast, the latest toast must be the
        // localized disconnect text.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Localization.translate("l10n_network_disconnect"), ShadowToast.getTextOfLatestToast());
    }
}
