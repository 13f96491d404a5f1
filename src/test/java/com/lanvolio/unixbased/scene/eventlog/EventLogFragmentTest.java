package com.lanvolio.unixbased.scene.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.ExitGuard;
import com.lanvolio.unixbased.api.ServerConfig;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.cloud.AlertInfo;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.player.PlaybackScene;
import com.lanvolio.unixbased.stubs.CloudServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The event log as Main hosts it (menu row 3), against the cloud API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventLogFragmentTest {
    private static final String FRONT_DOOR = "dvr-0001";
    /**
     * The recorder that addEvents attaches its extra events to.
     */
    private static final String WAREHOUSE = "dvr-0003";

    private HttpServer odd;

    @Before
    public void setUp() throws Exception {
        ExitGuard.install();
        ServerConfig.apiBaseUrl = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        if (odd != null) odd.stop(0);
        CloudServer.stop();
        GlobalState.setProfile(null);
        GlobalState.setItems(null);
        GlobalState.setSelected(null);
    }

    /**
     * Logs the demo account in through WebApi and stores it as the profile the scene reads. The
     * mobile key names the phone, which the session test uses to sign in from two phones.
     */
    private CloudConnectInfo signIn(String mobileKey) {
        CloudConnectInfo account = new CloudConnectInfo("demo", "Demo1234!");
        account.encodePassword();
        WebApi.logIn(account, mobileKey);
        assertTrue(account.success);
        GlobalState.setProfile(account);
        return account;
    }

    private Main openEventLog() {
        // Menu row 3 is the event log, so Main opens straight on that scene.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("selectedIndex", 3);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        idle();
        return main;
    }

    private static void idle() {
        // Runs the tasks due within the next 50 ms of looper time, including short delayed posts,
        // not only what is queued now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds (the tasks load on background threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 seconds of real time. The 20 ms sleep between passes lets background
        // loaders finish and post their results to the looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    private static Fragment scene(Main main) {
        // The current scene is whatever fragment fills Main's content layer; after a tap on an
        // event it becomes PlaybackScene.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
    }

    private static ListView eventList(Main main) {
        return scene(main).getView().findViewById(R.id.listview);
    }

    private static List<AlertInfo> events(ListAdapter adapter) {
        List<AlertInfo> list = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The load-more footer has no item, so skipping nulls counts events only: a full page
            // shows 21 rows but 20 events.
            if (adapter.getItem(i) != null) list.add((AlertInfo) adapter.getItem(i));
        }
        return list;
    }

    /** Waits for a page load: the list holds this many events (plus a footer when more may follow). */
    private static List<AlertInfo> waitForEvents(Main main, int count) throws InterruptedException {
        ListAdapter adapter = eventList(main).getAdapter();
        // Also waiting for the progress indicator keeps a list that already has the count but is
        // still loading from passing early.
        waitFor(() -> events(adapter).size() == count && !main.isProgressVisible());
        return events(adapter);
    }

    /** Adds events of the Warehouse recorder, one a day from 2026-11-01, to the stand-in's data. */
    @SuppressWarnings("unchecked")
    private static void addEvents(int count) throws Exception {
        Field field = CloudServer.class.getDeclaredField("events");
        field.setAccessible(true);
        List<JSONObject> data = (List<JSONObject>) field.get(CloudServer.get());
        // Event i is dated 2026-11-0i at 10:00, zero-padded by %02d, so 15 events cover 1 to 15
        // November.
        for (int i = 1; i <= count; i++) {
            data.add(new JSONObject().put("event_code", "1").put("event_param", "1")
                    .put("event_title", "Motion").put("event_message", "Extra motion " + i)
                    .put("event_time", String.format("2026-11-%02d 10:00:00", i)).put("device_ix", WAREHOUSE));
        }
    }

    /** A server whose every endpoint replies with this body, or this status when the body is null. */
    private void replyWith(int status, String baseEvents, String eventLog) throws Exception {
        odd = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        odd.createContext("/", ex -> {
            // The event-type endpoint, whose path ends in GetBaseEvent, gets the first body, and
            // every other path gets the event-log body.
            String body = ex.getRequestURI().getPath().endsWith("GetBaseEvent") ? baseEvents : eventLog;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpExchange there is no body, so an empty string sends the
            // status alone, as the 500 test needs.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
            ex.close();
        });
        odd.start();
        ServerConfig.apiBaseUrl = "http://127.0.0.1:" + odd.getAddress().getPort() + "/API/";
    }

    private static void openFilterPanel(Main main) {
        scene(main).getView().findViewById(R.id.title_right_btn).performClick();
        idle();
    }

    /** Closes the filter panel by tapping the shadow, which reloads with the filter. */
    private static void closeFilterPanel(Main main) {
        // Nothing is idled here; the caller's waitForEvents runs the looper while the filtered
        // reload arrives.
        scene(main).getView().findViewById(R.id.event_filter_shadow).performClick();
    }

    private static CheckBox filterRow(Main main, int listId, int position) {
        ListView list = scene(main).getView().findViewById(listId);
        return (CheckBox) list.getAdapter().getView(position, null, list);
    }

    private static void pickDate(Main main, int buttonId, int year, int month, int day) {
        scene(main).getView().findViewById(buttonId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, while this helper takes them from 1, so 12
        // becomes 11.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void signedInTheLogShowsTheEventTypesAndTheFirstPage() throws Exception {
        addEvents(15);
        signIn("");
        Main main = openEventLog();

        // The 25 events are paged 20 at a time, so the first load shows 20, newest first.
        List<AlertInfo> shown = waitForEvents(main, 20);
        // newest first, with a load-more row after a full page
        assertEquals("Motion on camera 1", shown.get(0).alertMessage);
        // 21 rows means the 20 events plus the footer, which appears because a full page may have
        // more after it.
        assertEquals(21, eventList(main).getAdapter().getCount());
        assertEquals("Load more", ((TextView) eventList(main).getAdapter()
                .getView(20, null, eventList(main)).findViewById(R.id.now_loading_text)).getText().toString());

        ListView types = scene(main).getView().findViewById(R.id.event_event_filter_list);
        assertEquals(5, types.getAdapter().getCount());
        assertEquals(Localization.translate("l10n_event_filter_3"), filterRow(main, R.id.event_event_filter_list, 2).getText().toString());
        assertTrue(filterRow(main, R.id.event_event_filter_list, 2).isChecked());
    }

    @Test
    public void theFooterLoadsTheNextPageOnce() throws Exception {
        addEvents(15);
        signIn("");
        Main main = openEventLog();
        ListView list = eventList(main);
        waitForEvents(main, 20);

        // scrolling to the footer draws it; drawn again while the page loads, it asks no more
        list.setSelection(20);
        // Asking for the footer view three times stands in for redraws during the load; only one
        // next-page request may result.
        for (int i = 0; i < 3; i++) list.getAdapter().getView(20, null, list);
        List<AlertInfo> shown = waitForEvents(main, 25);
        // The sleep and extra idle give a duplicate request time to land. The list must then still
        // hold 25 rows with 25 distinct times, so no page was appended twice.
        Thread.sleep(300);
        idle();

        assertEquals(25, list.getAdapter().getCount());
        Set<String> times = new HashSet<>();
        for (AlertInfo event : events(list.getAdapter())) times.add(event.alertTime);
        assertEquals(25, times.size());
        // The oldest event is last at index 24: extra event 1, dated 2026-11-01.
        assertEquals("Extra motion 1", shown.get(24).alertMessage);
    }

    @Test
    public void pullToRefreshReloadsFromTheFirstPage() throws Exception {
        addEvents(15);
        signIn("");
        Main main = openEventLog();
        ListView list = eventList(main);
        waitForEvents(main, 20);
        // Building the footer view is what asks for the next page, so this alone grows the list to
        // 25.
        list.getAdapter().getView(20, null, list);
        waitForEvents(main, 25);

        SwipeRefreshLayout swipe = scene(main).getView().findViewById(R.id.swipe_refresh_layer);
        // SwipeRefreshLayout keeps its listener in a private field, and calling it directly
        // refreshes without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        // The refresh starts from the first page again, so the list drops back to 20 events plus
        // the footer, not 25.
        List<AlertInfo> shown = waitForEvents(main, 20);
        assertEquals("Motion on camera 1", shown.get(0).alertMessage);
        assertEquals(21, list.getAdapter().getCount());
    }

    @Test
    public void uncheckingADeviceNarrowsTheList() throws Exception {
        signIn("");
        Main main = openEventLog();
        assertEquals(10, waitForEvents(main, 10).size());

        openFilterPanel(main);
        assertEquals(View.VISIBLE, scene(main).getView().findViewById(R.id.event_filter_layer).getVisibility());
        CheckBox frontDoor = filterRow(main, R.id.event_device_filter_list, 0);
        assertEquals("Front Door", frontDoor.getText().toString());
        frontDoor.performClick();
        // Unchecking any single device must clear the select-all box.
        assertFalse(((CheckBox) scene(main).getView().findViewById(R.id.select_device_all_checkbox)).isChecked());
        closeFilterPanel(main);

        // Leaving out Front Door's events leaves 5 of the 10.
        List<AlertInfo> shown = waitForEvents(main, 5);
        for (AlertInfo event : shown) assertFalse(FRONT_DOOR.equals(event.deviceIndex));
        assertEquals(View.INVISIBLE, scene(main).getView().findViewById(R.id.event_filter_layer).getVisibility());
    }

    @Test
    public void aLocalDeviceIsLockedWithItsMessage() throws Exception {
        signIn("");
        List<DeviceInfo> items = new ArrayList<>(GlobalState.getItems());
        DeviceInfo local = new DeviceInfo();
        local.name = "Desk recorder";
        local.deviceUuid = "local-0001";
        items.add(local);
        GlobalState.setItems(items);
        Main main = openEventLog();
        waitForEvents(main, 10);

        openFilterPanel(main);
        CheckBox row = filterRow(main, R.id.event_device_filter_list, 3);
        assertEquals("Desk recorder", row.getText().toString());
        row.performClick();

        // The click does not check the local device's row; a dialog with the localized message
        // explains why instead.
        assertFalse(row.isChecked());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Localization.translate("l10n_local_device_has_no_event"),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aDateRangeLimitsTheList() throws Exception {
        signIn("");
        Main main = openEventLog();
        waitForEvents(main, 10);

        openFilterPanel(main);
        pickDate(main, R.id.start_date_btn, 2026, 12, 3);
        pickDate(main, R.id.end_date_btn, 2026, 12, 9);
        assertEquals("2026-12-03", ((TextView) scene(main).getView().findViewById(R.id.start_date_btn)).getText().toString());
        closeFilterPanel(main);

        // From 2026-12-03 to 2026-12-09, 3 events remain, newest first: 2026-12-08 06:12 down to
        // 2026-12-03 14:10.
        List<AlertInfo> shown = waitForEvents(main, 3);
        assertEquals("2026-12-08 06:12:00", shown.get(0).alertTime);
        assertEquals("2026-12-03 14:10:00", shown.get(2).alertTime);

        // a period keeps the picked end and moves the start: the day before 2026-12-09
        openFilterPanel(main);
        scene(main).getView().findViewById(R.id.date_daily_check).performClick();
        assertEquals("2026-12-08", ((TextView) scene(main).getView().findViewById(R.id.start_date_btn)).getText().toString());
        closeFilterPanel(main);
        // With the start moved to 2026-12-08, only the 06:12 event of that day is left.
        assertEquals("2026-12-08 06:12:00", waitForEvents(main, 1).get(0).alertTime);
    }

    @Test
    public void uncheckingAnEventTypeNarrowsTheListWhenBackClosesThePanel() throws Exception {
        signIn("");
        Main main = openEventLog();
        waitForEvents(main, 10);

        openFilterPanel(main);
        CheckBox motion = filterRow(main, R.id.event_event_filter_list, 0);
        assertEquals("Motion", motion.getText().toString());
        motion.performClick();
        // Back closes the panel and applies the filter, the same way a tap on the shadow does.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(View.INVISIBLE, scene(main).getView().findViewById(R.id.event_filter_layer).getVisibility());
        // Code "1" is the motion type, so unchecking Motion leaves the 5 events of other types.
        for (AlertInfo event : waitForEvents(main, 5)) assertFalse("1".equals(event.alertCode));
    }

    @Test
    public void tappingAnEventOpensPlaybackAtIt() throws Exception {
        signIn("");
        Main main = openEventLog();
        ListView list = eventList(main);
        AlertInfo first = waitForEvents(main, 10).get(0);

        // Tapping the first, newest event hands it to playback.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();

        Fragment shown = scene(main);
        assertTrue(shown instanceof PlaybackScene);
        AlertInfo opened = new AlertInfo();
        // fromBundle is true when the playback arguments hold an event, and its time must be the
        // tapped one. The selected device becomes that event's recorder.
        assertTrue(opened.fromBundle(shown.getArguments()));
        assertEquals(first.alertTime, opened.alertTime);
        assertEquals(FRONT_DOOR, GlobalState.getSelected().deviceUuid);
    }

    @Test
    public void anEventWithoutATimeShowsItsTitle() throws Exception {
        // There is one event type, and one event whose event_time is empty.
        replyWith(200, "{\"result\":0,\"result_message\":\"\",\"result_list\":[{\"event_filter_code\":\"5\",\"event_filter_name\":\"Power on\"}]}",
                "{\"result\":0,\"result_message\":\"\",\"result_list\":[{\"event_code\":\"5\",\"event_param\":\"\","
                        + "\"event_title\":\"Power on\",\"event_message\":\"Recorder started\",\"event_time\":\"\",\"device_ix\":\"" + FRONT_DOOR + "\"}]}");
        CloudConnectInfo account = new CloudConnectInfo("demo", "pw");
        // The fixed-reply server has no login, so the profile is given a token by hand.
        account.connectToken = "token";
        GlobalState.setProfile(account);
        Main main = openEventLog();
        ListView list = eventList(main);
        waitForEvents(main, 1);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();

        // An event with no time cannot open playback; its title appears as a toast and the event
        // log stays on screen.
        assertEquals("Power on", ShadowToast.getTextOfLatestToast());
        assertTrue(scene(main) instanceof EventLogFragment);
    }

    @Test
    public void aSessionTakenByAnotherPhoneGivesTheSessionDialog() throws Exception {
        // Signing in the same account as phone-b takes the session from phone-a, so the log's
        // request fails with the 1103 message. OK clears the profile and finishes Main.
        signIn("phone-a");
        CloudConnectInfo other = new CloudConnectInfo("demo", "Demo1234!");
        other.encodePassword();
        WebApi.logIn(other, "phone-b");
        Main main = openEventLog();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Localization.translate("l10n_server_error_1103"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(GlobalState.getProfile());
        assertTrue(main.isFinishing());
    }

    @Test
    public void anExpiredSessionGivesTheSessionDialog() throws Exception {
        signIn("");
        CloudServer.get().expireSessions();
        openEventLog();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Localization.translate("l10n_server_error_1009"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anotherServerErrorShowsTheErrorDialog() throws Exception {
        // Result 1006 is not one of the two session codes, so the dialog shows the server's own
        // result_message and the list stays empty.
        replyWith(200, "{\"result\":1006,\"result_message\":\"Not allowed.\"}", "");
        CloudConnectInfo account = new CloudConnectInfo("demo", "pw");
        account.connectToken = "token";
        GlobalState.setProfile(account);
        Main main = openEventLog();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Not allowed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, eventList(main).getAdapter().getCount());
    }

    @Test
    public void aFailedRequestShowsTheNetworkError() throws Exception {
        // A 500 with no body counts as a network failure: it produces the localized toast, and the
        // progress indicator is hidden again.
        replyWith(500, "", "");
        CloudConnectInfo account = new CloudConnectInfo("demo", "pw");
        account.connectToken = "token";
        GlobalState.setProfile(account);
        Main main = openEventLog();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(Localization.translate("l10n_network_error_occur"), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isProgressVisible());
    }
}
