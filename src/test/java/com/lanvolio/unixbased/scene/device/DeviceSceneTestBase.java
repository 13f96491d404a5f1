/*
 * Base for the device scene tests. Before each test it throws away the singleton device database
 * and GlobalState and initializes them again on the Robolectric application, so no device leaks
 * from one test into the next. Helpers seed devices in a set order, start Main as the home menu
 * would, and force a fixed layout so rows can be read by name. Further helpers pick overflow menu
 * items, confirm dialogs, and hand activity results back to the list.
 */
package com.lanvolio.unixbased.scene.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.SwipeTouchListener;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.DeviceDatabaseTest;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.scene.Main;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the device list the way the home menu does (Main with "selectedIndex") over a fresh
 * device database, and drives its menu, dialogs and the activities it opens.
 */
public abstract class DeviceSceneTestBase {
    protected Application app;

    @Before
    public void freshStore() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets new app folders; the stores are singletons, so start them again.
        DeviceDatabaseTest.forgetDatabase();
        // Nulling the private static instance makes the next GlobalState access build a new one
        // over the new database.
        clearStatic(GlobalState.class, "instance");
        // Runs after forgetDatabase, so it opens a new database for this test's app folders.
        DeviceDatabase.initialize(app);
        Localization.initialize(app);
        // the row swipe flags are shared by every list
        SwipeTouchListener.disabled = false;
        SwipeTouchListener.consumeTouches = false;
        SwipeTouchListener.activeView = null;
    }

    /**
     * Uses reflection to set a static field to null; a renamed field fails with
     * NoSuchFieldException.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Sets the name and address before ensureDefaults, and stores nothing; callers pass the result
     * to store.
     */
    protected static DeviceInfo device(String name, String host, int port) {
        DeviceInfo d = new DeviceInfo();
        d.name = name;
        d.setAddress(host, port);
        d.ensureDefaults();
        return d;
    }

    /** Saves the devices in this order and builds the list the scenes read. */
    protected void store(DeviceInfo... devices) {
        // sortOrder is 1-based in argument order, so the list shows the devices in the order they
        // were passed.
        for (int i = 0; i < devices.length; i++) {
            devices[i].sortOrder = i + 1;
            DeviceDatabase.addDevice(devices[i]);
        }
        GlobalState.rebuildList();
    }

    protected void setPrimary(DeviceInfo d) {
        // commit writes synchronously, so the preference is on disk before Main is started.
        Prefs.getPrefs(app).edit().putString("primaryDeviceID", d.deviceUuid).commit();
    }

    protected ActivityController<Main> startList(int selectedIndex) {
        Intent intent = new Intent(app, Main.class).putExtra("selectedIndex", selectedIndex);
        // setup takes the activity through create, start, resume and visible, and the idle runs
        // work that was posted while starting.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
        idle();
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Under Robolectric the list gets no real window layout, so it is measured and laid out at
     * exactly 480 by 4000 before every read. Only laid-out rows are children, and the tall height
     * lets many rows be laid out at once.
     */
    protected static RecyclerView listOf(Main main) {
        RecyclerView list = main.findViewById(R.id.listview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The rows' name texts, top to bottom. */
    protected static List<String> names(Main main) {
        RecyclerView list = listOf(main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_text)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the first row whose name text equals nameText exactly, including any primary tag.
     * Throws AssertionError when no row matches.
     */
    protected static View row(Main main, String nameText) {
        RecyclerView list = listOf(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name_text)).getText().toString().equals(nameText)) return row;
        }
        throw new AssertionError("no row " + nameText);
    }

    /** Opens the title bar's overflow menu and picks the item. */
    protected static void pickMenu(Main main, int itemId) {
        // Clicking the title bar's right button opens the popup that ShadowPopupMenu then returns
        // as the latest.
        main.findViewById(R.id.title_right_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // A disabled item fails the test here instead of having its listener called anyway.
        if (!item.isEnabled()) throw new AssertionError("menu item disabled");
        // Calls the popup's listener directly, which is the same path a real item click would
        // take.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Works on the most recent AlertDialog. It captures the message before pressing the positive
     * button, then idles so the confirmed action finishes before the caller checks anything.
     */
    protected static String confirm() {
        AlertDialog dialog = latestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    protected static ShadowActivity.IntentForResult nextStarted(Main main) {
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Hands an activity's result back to the list the way Android does on return. */
    protected static void returnResult(ActivityController<Main> controller, Intent started, int resultCode) {
        // Delivers the result with no data intent, then pauses and resumes the list so that
        // resume-time refreshes run.
        shadowOf(controller.get()).receiveResult(started, resultCode, null);
        controller.pause().resume();
        idle();
    }
}
