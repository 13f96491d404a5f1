/*
 * Drives the device list scene that Main hosts under Robolectric, together with the activities it
 * opens. Each test seeds a fresh device database through the base class's store and starts Main
 * with a home menu index: 1 for the live list, 2 for the playback list. It then works the rows,
 * the overflow menu, the dialogs and the launched activities. Most checks read both the rendered
 * rows through names and the database through stored, so a change that reaches only one side
 * fails. Activities started for a result are built by hand from the captured intent, and their
 * result goes back through returnResult before the list is checked again.
 */
package com.lanvolio.unixbased.scene.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.callback.DraConnectionManager;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.player.PlaybackScene;
import com.lanvolio.unixbased.scene.player.RecorderSupport;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.utils.DeviceCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The device list scene (home menu rows 1 and 2) as Main hosts it, with the activities it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerFragmentTest extends DeviceSceneTestBase {

    /**
     * Reads the names straight from DeviceDatabase in the order it returns them, without the list
     * view. Comparing this with names shows that a change reached storage and not only the screen.
     */
    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (DeviceInfo d : DeviceDatabase.getDevices()) names.add(d.name);
        return names;
    }

    @Test
    public void listShowsPrimaryServerAndAddresses() {
        DeviceInfo home = device("Home", "10.0.0.5", 9000);
        DeviceInfo shop = device("Shop", "shop.example", 0);
        shop.useMagicIp = true;
        store(home, shop);
        setPrimary(home);
        // The server device goes into GlobalState directly and not into DeviceDatabase, so
        // rebuildList is needed to put it in the list. It is expected as the last row, with a
        // disabled name and the translated server label in place of an address.
        DeviceInfo cloud = new DeviceInfo();
        cloud.deviceUuid = "srv-1";
        cloud.name = "Cloud";
        cloud.serverDevice = true;
        cloud.ensureDefaults();
        GlobalState.upsertItem(cloud);
        GlobalState.rebuildList();

        Main main = startList(1).get();

        // The primary device's row name carries the translated primary tag in parentheses, so row
        // lookups must use this composed string and not "Home".
        String primary = "Home (" + Localization.translate("l10n_primary") + ")";
        assertEquals(Arrays.asList(primary, "Shop", "Cloud"), names(main));
        View homeRow = row(main, primary);
        // rows fill the list's width
        assertEquals(480, homeRow.getWidth());
        assertEquals("10.0.0.5 : 9000", ((TextView) homeRow.findViewById(R.id.meta_text)).getText().toString());
        assertEquals("shop.example", ((TextView) row(main, "Shop").findViewById(R.id.meta_text)).getText().toString());
        View cloudRow = row(main, "Cloud");
        assertFalse(cloudRow.findViewById(R.id.name_text).isEnabled());
        assertEquals(Localization.translate("l10n_server_device"),
                ((TextView) cloudRow.findViewById(R.id.meta_text)).getText().toString());
        // below 20 devices there is no search box
        assertEquals(View.GONE, main.findViewById(R.id.search_layer).getVisibility());
    }

    @Test
    public void searchBoxFromTwentyDevicesFiltersByNameAndHost() {
        DeviceInfo[] many = new DeviceInfo[20];
        for (int i = 0; i < 20; i++) many[i] = device("Cam" + i, "192.168.1." + (100 + i), 9000);
        many[7].name = "Warehouse";
        store(many);

        Main main = startList(1).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_layer).getVisibility());

        EditText search = main.findViewById(R.id.search_input);
        // The mixed case checks that the name match ignores case.
        search.setText("wareHOUSE");
        // Lets the main looper run the filter before the rows are read.
        idle();
        assertEquals(Arrays.asList("Warehouse"), names(main));

        search.setText("1.119");
        idle();
        assertEquals(Arrays.asList("Cam19"), names(main));
    }

    @Test
    public void addByHandSavesThePrimaryDeviceAndTheListShowsIt() {
        // With "Old" already stored, the new device is expected at index 1 of getDevices.
        store(device("Old", "10.0.0.1", 9000));
        ActivityController<Main> list = startList(1);

        pickMenu(list.get(), R.id.menu_add_manual);
        // Robolectric only records the started intent, so the test builds EditDevice itself from
        // that intent.
        ShadowActivity.IntentForResult started = nextStarted(list.get());
        assertEquals(EditDevice.class.getName(), started.intent.getComponent().getClassName());

        EditDevice form = Robolectric.buildActivity(EditDevice.class, started.intent).setup().get();
        assertEquals(Localization.translate("l10n_add_device"),
                ((TextView) form.findViewById(R.id.title_text)).getText().toString());
        EditDeviceTest.type(form, R.id.device_name_layer, "Garage");
        EditDeviceTest.type(form, R.id.address_layer, "10.0.0.9");
        EditDeviceTest.type(form, R.id.port_layer, "7000");
        // Setting the primary box makes the returned list show Garage with the primary tag.
        EditDeviceTest.check(form, R.id.primary_device_layer, true);
        form.findViewById(R.id.save_btn).performClick();

        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        DeviceInfo saved = DeviceDatabase.getDevices().get(1);
        assertEquals("Garage", saved.name);
        assertEquals("10.0.0.9", saved.getAddress());
        assertEquals(7000, saved.getPort());

        // The refreshed list is read only after RESULT_OK is handed back and the activity has
        // paused and resumed.
        returnResult(list, started.intent, Activity.RESULT_OK);
        assertEquals(Arrays.asList("Old", "Garage (" + Localization.translate("l10n_primary") + ")"), names(list.get()));
    }

    @Test
    public void editButtonOpensTheDeviceAndTheChangeIsShown() {
        // an encrypted device with auto login keeps its login encrypted once
        DeviceInfo yard = device("Yard", "10.0.0.3", 9000);
        // encryptUser and encryptPassword run on the plain values, so the stored fields hold the
        // encrypted form. The form must still show "admin", and a later tap must still connect.
        yard.autoLogin = true;
        yard.encrypted = true;
        yard.user = "admin";
        yard.password = "1234";
        yard.encryptUser();
        yard.encryptPassword();
        store(device("Lobby", "10.0.0.2", 9000), yard);
        ActivityController<Main> list = startList(1);

        // Each row has its own edit button, which starts EditDevice for a result.
        row(list.get(), "Yard").findViewById(R.id.edit_btn).performClick();
        ShadowActivity.IntentForResult started = nextStarted(list.get());
        EditDevice form = Robolectric.buildActivity(EditDevice.class, started.intent).setup().get();
        assertEquals(Localization.translate("l10n_edit_device"),
                ((TextView) form.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Yard", EditDeviceTest.field(form, R.id.device_name_layer).getText().toString());
        assertEquals("admin", EditDeviceTest.field(form, R.id.id_layer).getText().toString());

        // Only the name changes; the login is saved back as the form loaded it.
        EditDeviceTest.field(form, R.id.device_name_layer).setText("Back yard");
        form.findViewById(R.id.save_btn).performClick();
        assertTrue(form.isFinishing());

        returnResult(list, started.intent, Activity.RESULT_OK);
        assertEquals(Arrays.asList("Lobby", "Back yard"), names(list.get()));
        assertEquals(Arrays.asList("Lobby", "Back yard"), stored());

        // its unchanged login still logs in to the recorder: the player shows its channels
        tap(row(list.get(), "Back yard").findViewById(R.id.slide_cover_layer));
        // waitFor blocks until the render view reports 4 channels, which shows that the login
        // saved through the form still works.
        RenderView render = list.get().findViewById(R.id.player_render);
        RecorderSupport.waitFor(() -> render.getChannelCount() == 4);
        // The base class resets only the database, GlobalState and the swipe flags, so the
        // connection opened by the tap is released here.
        DraConnectionManager.getInstance().release();
    }

    @Test
    public void deleteOneFromTheRowAfterConfirming() {
        store(device("One", "10.0.0.1", 9000), device("Two", "10.0.0.2", 9000));
        Main main = startList(1).get();

        // This is the row's own delete button, not the select bar's button used in the next test.
        row(main, "One").findViewById(R.id.delete_btn).performClick();
        // confirm reads the dialog message first and then presses the positive button, so the row
        // is removed only after confirming.
        String message = confirm();

        assertEquals(Localization.format("l10n_remove_device", "One"), message);
        assertEquals(Arrays.asList("Two"), names(main));
        assertEquals(Arrays.asList("Two"), stored());
    }

    @Test
    public void deleteManyInSelectModeAfterConfirming() {
        store(device("A", "10.0.0.1", 9000), device("B", "10.0.0.2", 9000), device("C", "10.0.0.3", 9000));
        Main main = startList(1).get();

        // The delete menu item switches the list into select mode, which shows the select layer
        // and a checkbox on each row.
        pickMenu(main, R.id.menu_delete);
        assertEquals(View.VISIBLE, main.findViewById(R.id.select_layer).getVisibility());
        ((CheckBox) row(main, "A").findViewById(R.id.select_checkbox)).setChecked(true);
        ((CheckBox) row(main, "C").findViewById(R.id.select_checkbox)).setChecked(true);
        main.findViewById(R.id.delete_btn).performClick();
        String message = confirm();

        // The count 2 matches the two boxes checked, A and C.
        assertEquals(Localization.format("l10n_remove_device_list", 2), message);
        assertEquals(Arrays.asList("B"), names(main));
        assertEquals(Arrays.asList("B"), stored());
    }

    @Test
    public void backInSelectModeCancelsTheModeAndStays() {
        store(device("A", "10.0.0.1", 9000));
        Main main = startList(1).get();
        pickMenu(main, R.id.menu_delete);

        // The back key goes straight to onKeyUp. In select mode it should only leave the mode, so
        // the activity stays open.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();

        assertFalse(main.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.select_layer).getVisibility());
        assertEquals(Arrays.asList("A"), names(main));
    }

    /**
     * Builds a single-pointer event with down time and event time both now and meta state 0. The
     * coordinates are relative to the view that receives it.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void dragOrderIsSavedAndSurvivesAReload() {
        store(device("A", "10.0.0.1", 9000), device("B", "10.0.0.2", 9000), device("C", "10.0.0.3", 9000));
        Main main = startList(1).get();

        // a long press on a row turns on drag mode, which shows the handles
        View cover = row(main, "A").findViewById(R.id.slide_cover_layer);
        // (20, 10) falls inside the row's cover view.
        cover.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 10));
        // Moving the looper clock forward two seconds lets the pending long-press callback fire
        // before the up event arrives.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        cover.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 10));
        idle();
        View handle = row(main, "A").findViewById(R.id.drag_handle);
        assertEquals(View.VISIBLE, handle.getVisibility());

        // the handle is pulled down past the last row and let go
        RecyclerView list = listOf(main);
        // The x position is the handle's centre in list coordinates: the handle's left plus its
        // parent's left plus half its width. The row's own left is not added, so this relies on
        // rows starting at the list's left edge.
        float x = handle.getLeft() + ((View) handle.getParent()).getLeft() + handle.getWidth() / 2f;
        float rowHeight = list.getChildAt(0).getHeight();
        // The drag starts at the vertical middle of the first row, A.
        float y = rowHeight / 2;
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // Ten moves of a quarter row each make 2.5 rows in total. With row height h, y ends at h/2
        // + 2.5h = 3h, the bottom edge of the third row.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y + step * rowHeight / 4));
            // Measuring and laying out again after each move lets the RecyclerView apply the
            // drag's item moves.
            listOf(main);
        }
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y + 10 * rowHeight / 4));
        // Idling two seconds lets the drop settle and the new order be saved.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("B", "C", "A"), stored());
        assertEquals(Arrays.asList("B", "C", "A"), names(main));
        // Rebuilding from the database and opening a new Main shows that the order persisted, not
        // only the adapter's in-memory order.
        GlobalState.rebuildList();
        assertEquals(Arrays.asList("B", "C", "A"), names(startList(1).get()));
    }

    @Test
    public void sortByNameAfterConfirming() {
        // Stored order is charlie, Alpha, bravo. The expected Alpha, bravo, charlie comes out the
        // same whether or not case is ignored, because an uppercase A sorts before lowercase
        // letters.
        store(device("charlie", "10.0.0.1", 9000), device("Alpha", "10.0.0.2", 9000), device("bravo", "10.0.0.3", 9000));
        Main main = startList(1).get();

        pickMenu(main, R.id.menu_sort_by_name);
        confirm();

        assertEquals(Arrays.asList("Alpha", "bravo", "charlie"), names(main));
        assertEquals(Arrays.asList("Alpha", "bravo", "charlie"), stored());
    }

    @Test
    public void exportSharesTheSelectedDevicesAsPionFile() throws Exception {
        store(device("Keep", "10.0.0.1", 9000), device("Send", "10.0.0.2", 9000));
        Main main = startList(1).get();

        // The export menu item enters select mode with a file name field and an export button.
        pickMenu(main, R.id.menu_export);
        ((CheckBox) row(main, "Send").findViewById(R.id.select_checkbox)).setChecked(true);
        ((EditText) main.findViewById(R.id.filename_input)).setText("my/list");
        main.findViewById(R.id.export_btn).performClick();

        // The share goes out as a chooser that wraps an ACTION_SEND intent, whose stream is a
        // content URI from the app's file provider authority.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.lanvolio.magicviewer.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("mylist.pion"));

        // The file is read back from the app's external files folder and parsed, which shows that
        // only the checked device was written.
        String text = new String(Files.readAllBytes(new File(main.getExternalFilesDir(null), "mylist.pion").toPath()),
                StandardCharsets.UTF_8);
        List<DeviceInfo> exported = DeviceCodec.parseJsonList(text);
        assertEquals(1, exported.size());
        assertEquals("Send", exported.get(0).name);
    }

    @Test
    public void importFindsFilesInTheFoldersAndSkipsDuplicates() throws Exception {
        DeviceInfo known = device("Known", "10.0.0.1", 9000);
        store(known);
        // The file holds a copy of the stored Known device plus one new device.
        String pion = DeviceCodec.toJsonList(Arrays.asList(device("Known", "10.0.0.1", 9000),
                device("New", "10.0.0.7", 9000)));
        // The same list is placed in the app folder and in Downloads, the Downloads copy with an
        // upper-case extension, next to a .jpg that must not be listed.
        write(new File(app.getExternalFilesDir(null), "list.pion"), pion);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        write(new File(downloads, "other.PION"), pion);
        write(new File(downloads, "photo.jpg"), "x");
        ActivityController<Main> list = startList(1);

        pickMenu(list.get(), R.id.menu_import);
        ShadowActivity.IntentForResult started = nextStarted(list.get());
        ImportDevice importer = Robolectric.buildActivity(ImportDevice.class, started.intent).setup().get();
        // Android Q and later: the folder grant comes first
        confirm();
        // After the grant dialog is confirmed, the importer asks for a document tree, and the test
        // answers with a tree URI.
        ShadowActivity.IntentForResult picker = shadowOf(importer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(importer).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMagic")));

        ListView rows = importer.findViewById(R.id.listview);
        ImportSourceAdapter sources = (ImportSourceAdapter) rows.getAdapter();
        // Four rows: app header, list.pion, Downloads header, other.PION. This shows the extension
        // match ignores case and the .jpg is skipped.
        assertEquals(4, sources.getCount());
        TextView appHeader = (TextView) sources.getView(0, null, rows);
        assertEquals(app.getString(R.string.app_name), appHeader.getText().toString());
        assertFalse(appHeader.isEnabled());
        TextView downloadsHeader = (TextView) sources.getView(2, null, rows);
        assertEquals(Localization.translate("l10n_import_from_downloads"), downloadsHeader.getText().toString());
        assertFalse(downloadsHeader.isEnabled());
        assertEquals("other.PION", ((TextView) sources.getView(3, null, rows)).getText().toString());

        // Position 1 is list.pion under the app header.
        rows.performItemClick(sources.getView(1, null, rows), 1, 1);
        idle();
        String message = confirm();

        // The dialog counts both entries in the file, but the toast counts only 1 imported because
        // Known matches the stored device.
        assertEquals(Localization.format("l10n_possible_import", 2), message);
        assertEquals(Localization.format("l10n_succeed_import", 1), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        returnResult(list, started.intent, Activity.RESULT_OK);
        assertEquals(Arrays.asList("Known", "New"), names(list.get()));
    }

    @Test
    public void aMessengerFileIsListedUnderADisabledHeader() throws Exception {
        // A messenger app's folder inside Downloads gets its own section.
        File messenger = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "KakaoTalk");
        write(new File(messenger, "chat.pion"), DeviceCodec.toJsonList(Arrays.asList(device("New", "10.0.0.7", 9000))));
        // The folder grant is handed straight to the asset store, so ImportDevice opens without
        // going through the picker step.
        GlobalState.getOrCreateAssetStore(app).handleActivityResult(app, 54959, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMagic")));

        ImportDevice importer = Robolectric.buildActivity(ImportDevice.class).setup().get();
        ListView rows = importer.findViewById(R.id.listview);
        // Two rows, a header and chat.pion, with no app or Downloads section because those folders
        // hold no files here.
        assertEquals(2, rows.getAdapter().getCount());
        TextView header = (TextView) rows.getAdapter().getView(0, null, rows);
        assertEquals(Localization.translate("l10n_import_from_kakaotalk"), header.getText().toString());
        assertFalse(header.isEnabled());
    }

    /**
     * Creates any missing parent folders, then writes the text as UTF-8 and replaces any existing
     * file.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A down and an up at the same point, 50 ms apart, well short of a long press. The one-second
     * idle lets the click handler and any fragment change run.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 10, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 10, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /**
     * Returns the first PlaybackScene among Main's fragments, or null when none has been added.
     */
    private static PlaybackScene player(Main main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlaybackScene) return (PlaybackScene) f;
        }
        return null;
    }

    @Test
    public void tapOpensTheDeviceLive() {
        DeviceInfo d = device("Gate", "10.0.0.4", 9000);
        store(d);
        Main main = startList(1).get();

        tap(row(main, "Gate").findViewById(R.id.slide_cover_layer));

        PlaybackScene scene = player(main);
        assertNotNull(scene);
        assertEquals(d.deviceUuid, GlobalState.getSelected().deviceUuid);
        Bundle args = scene.getArguments();
        // A live open may pass no arguments at all, so null counts as live.
        assertTrue(args == null || !args.getBoolean("isPlayback"));
    }

    @Test
    public void tapInPlaybackListOpensThePlayerAtNow() {
        store(device("Gate", "10.0.0.4", 9000));
        // Index 2 opens the playback list, where a tap starts the player at the current time.
        Main main = startList(2).get();

        tap(row(main, "Gate").findViewById(R.id.slide_cover_layer));

        Bundle args = player(main).getArguments();
        assertTrue(args.getBoolean("isPlayback"));
        // dateTime holds 7 ints; only the year is checked, against the current calendar year.
        int[] dateTime = args.getIntArray("dateTime");
        assertEquals(7, dateTime.length);
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), dateTime[0]);
    }
}
