/*
 * Tests the gallery scene that Main opens at menu index 4 and the GalleryDetail viewer it starts.
 * setUp writes files into the app's external files folder: three media files in two dated folders,
 * plus a text file and a .jpeg that neither screen lists. It also resets the static asset store
 * and FileProvider's root cache so each test works on its own folder. Tests grant the folder
 * through the store's activity result and poll the main looper until three thumbnails load. They
 * then drive taps, edit-mode selection, share and delete, pinches and the viewer, and check the
 * intents sent, the files, the thumbnail cache and the saved column count. tearDown restores the
 * default time zone that one test changes.
 */
package com.lanvolio.unixbased.scene.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.utils.DSApplication;
import com.lanvolio.unixbased.view.GalleryTableView;
import com.lanvolio.unixbased.view.GalleryView;
import com.lanvolio.unixbased.view.model.MediaThumb;
import com.lanvolio.unixbased.view.model.RowAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The gallery as the home menu opens it (Main with selectedIndex 4) over files the test writes
 * into the app's store, and the viewer it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    // newest folder first, newest file first: the flat order of the grid and of the viewer
    private static final String VIDEO = "images/2024-01-02/ch03_20240102090000.mp4";
    /**
     * Each name holds a channel and a timestamp, which the viewer shows as "CH02 2024-01-01
     * 13:00:00".
     */
    private static final String PNG = "images/2024-01-01/ch02_20240101130000.png";
    private static final String JPG = "images/2024-01-01/ch01_20240101120000.jpg";
    // a 1x1 PNG
    private static final byte[] PNG_BYTES = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0);

    private DSApplication app;
    /**
     * The app's external files folder, where setUp writes its files and the tests check for
     * deletions.
     */
    private File root;
    /**
     * The default time zone saved before a test can change it, so that tearDown can put it back.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        app = (DSApplication) RuntimeEnvironment.getApplication();
        app.beginUse();
        Localization.initialize(app);
        DeviceDatabase.initialize(app);
        // the store is kept in a static; a new one takes this test's files folder
        Field store = GlobalState.class.getDeclaredField("assetStore");
        store.setAccessible(true);
        // With the static cleared, getOrCreateAssetStore builds a new store on this test's files
        // folder.
        store.set(GlobalState.getInstance(), null);
        // so is FileProvider's map of folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        zone = TimeZone.getDefault();
        root = app.getExternalFilesDir(null);
        // The modification times rise from JPG to the text file, and the three media files are the
        // only ones the grid counts.
        write(JPG, PNG_BYTES, 1_000_000L);
        write(PNG, PNG_BYTES, 2_000_000L);
        // These four bytes are no playable video, so any duration has to come from
        // ShadowMediaMetadataRetriever.
        write(VIDEO, new byte[] {0, 0, 0, 24}, 3_000_000L);
        write("images/2024-01-02/notes.txt", new byte[] {'x'}, 4_000_000L);
        // an image by its MIME type but not by the extensions both screens filter on
        write("images/2024-01-01/ch09_20240101140000.jpeg", PNG_BYTES, 2_500_000L);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void write(String path, byte[] data, long modified) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // The time is set after the stream closes, because writing the file would change it again.
        file.setLastModified(modified);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Grants a folder through the picker result, the way the store keeps it. */
    private void grantFolder() {
        // The picked tree URI is the device's primary storage, delivered as the picker's result
        // would be.
        Intent picked = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary"));
        GlobalState.getOrCreateAssetStore(app).handleActivityResult(app, 54959, Activity.RESULT_OK, picked);
    }

    private Main openGallery() throws InterruptedException {
        Intent intent = new Intent(app, Main.class).putExtra("selectedIndex", 4);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        final GalleryTableView grid = grid(main);
        final TextView message = main.findViewById(R.id.message_text);
        // Loading counts as done at three thumbnails with the message text gone, since the text
        // file and the .jpeg are not listed.
        waitFor("the gallery load", () -> grid.getThumbnailCount() == 3 && message.getVisibility() == View.GONE);
        return main;
    }

    private static GalleryTableView grid(Activity main) {
        GalleryTableView grid = main.findViewById(R.id.gallery_view);
        assertNotNull(grid);
        return grid;
    }

    @SuppressWarnings("unchecked")
    private static List<RowAnimator> sections(GalleryTableView grid) throws Exception {
        // The grid keeps its dated sections in a private list; each has a title and its items with
        // their layout rectangles.
        Field field = GalleryTableView.class.getDeclaredField("sections");
        field.setAccessible(true);
        return (List<RowAnimator>) field.get(grid);
    }

    private static MediaThumb thumb(GalleryTableView grid, String path) throws Exception {
        for (RowAnimator section : sections(grid))
            for (MediaThumb thumb : section.items)
                if (path.equals(thumb.filePath))
                    return thumb;
        // Gives null when no item has the path; tap would then fail on it.
        return null;
    }

    /** A tap (down, up) at the middle of the item's cell. */
    private static void tap(View view, MediaThumb thumb) {
        // The tap goes to the centre of the cell's rectangle: a cell at left 0 and 360 wide gets x
        // = 180.
        tapAt(view, thumb.left + thumb.width / 2, thumb.top + thumb.height / 2);
    }

    private static void tapAt(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so it is read as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no confirm dialog", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work started by OK, such as a delete or reload, run before the test
        // checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GalleryDetail openViewer(Main main, String path) throws Exception {
        GalleryTableView grid = grid(main);
        tap(grid, thumb(grid, path));
        // The gallery starts the viewer for a result. Robolectric only records that, so the intent
        // is taken from the queue and the activity is built from it below.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GalleryDetail.class.getName(), next.getComponent().getClassName());
        // The same start is also taken from the general started-activity queue, so later
        // getNextStartedActivity calls see only newer intents.
        shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(GalleryDetail.class, next).setup().get();
    }

    @Test
    public void folderAccessIsAskedThenTheFilesShowAsSectionsWithThumbnails() throws Exception {
        Main main = Robolectric.buildActivity(Main.class,
                new Intent(app, Main.class).putExtra("selectedIndex", 4)).setup().get();
        // With no folder granted yet, idling brings up the explanation dialog that confirm()
        // accepts.
        shadowOf(Looper.getMainLooper()).idle();
        // no folder yet: the explanation, then the folder picker
        confirm();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Delivers the picker's result to Main as the system would, which grants the folder and
        // starts the load.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary")));

        GalleryTableView grid = grid(main);
        waitFor("the gallery load", () -> grid.getThumbnailCount() == 3);
        List<RowAnimator> sections = sections(grid);
        // The text file and the .jpeg are skipped, which leaves two dated sections with three
        // files, newest folder and newest file first.
        assertEquals(2, sections.size());
        assertEquals("2024-01-02", sections.get(0).title);
        assertEquals(VIDEO, sections.get(0).items.get(0).filePath);
        assertEquals("2024-01-01", sections.get(1).title);
        assertEquals(PNG, sections.get(1).items.get(0).filePath);
        assertEquals(JPG, sections.get(1).items.get(1).filePath);

        // drawing the grid loads the image thumbnails into the cache
        grid.draw(new Canvas(Bitmap.createBitmap(Math.max(1, grid.getWidth()), Math.max(1, grid.getHeight()),
                Bitmap.Config.ARGB_8888)));
        waitFor("the thumbnails", () -> DeviceDatabase.getThumbnail(PNG) != null
                && DeviceDatabase.getThumbnail(JPG) != null);
        assertTrue(thumb(grid, PNG).isThumbnailValid());
    }

    @Test
    public void aTapOpensTheSameItemInTheViewer() throws Exception {
        grantFolder();
        Main main = openGallery();
        GalleryDetail detail = openViewer(main, PNG);
        GalleryView pager = detail.findViewById(R.id.renderview);
        // The viewer pages through the same three files in the same order, starting at the tapped
        // one.
        assertEquals(3, pager.getTotalPageCount());
        assertEquals(PNG, pager.getCurrentPage().path);
        assertEquals("CH02 2024-01-01 13:00:00", ((TextView) detail.findViewById(R.id.filename_text)).getText().toString());
    }

    @Test
    public void shareBuildsAChooserWithProviderUris() throws Exception {
        grantFolder();
        Main main = openGallery();
        GalleryTableView grid = grid(main);
        // In edit mode, a tap selects a file instead of opening it.
        main.findViewById(R.id.edit_btn).performClick();
        tap(grid, thumb(grid, PNG));
        tap(grid, thumb(grid, JPG));
        main.findViewById(R.id.share_btn).performClick();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            // Each shared file goes out as a content URI of the app's provider, not as a file
            // path.
            assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        }
        // The first URI is the PNG, matching the grid order in which it comes before the JPG.
        assertTrue(uris.get(0).getPath().endsWith(PNG));

        // the viewer shares its current item alone
        GalleryDetail detail = openViewer(openGallery(), JPG);
        detail.findViewById(R.id.share_btn).performClick();
        Intent single = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, single.getAction());
        Uri uri = single.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(JPG));
    }

    @Test
    public void deleteRemovesTheFileAndItsCachedThumbnail() throws Exception {
        grantFolder();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The thumbnails are cached up front, so the asserts below show that deleting removes
        // them.
        DeviceDatabase.addThumbnail(JPG, bitmap);
        DeviceDatabase.addThumbnail(PNG, bitmap);
        Main main = openGallery();
        GalleryTableView grid = grid(main);
        main.findViewById(R.id.edit_btn).performClick();
        tap(grid, thumb(grid, JPG));
        main.findViewById(R.id.delete_btn).performClick();
        confirm();

        assertFalse(new File(root, JPG).exists());
        assertNull(DeviceDatabase.getThumbnail(JPG));
        // Deleting reloads the grid, which then counts two files.
        waitFor("the reload", () -> grid.getThumbnailCount() == 2);

        // in the viewer: the current item goes, the next one shows, and the grid is told
        GalleryDetail detail = openViewer(main, PNG);
        GalleryView pager = detail.findViewById(R.id.renderview);
        detail.findViewById(R.id.delete_btn).performClick();
        confirm();
        assertFalse(new File(root, PNG).exists());
        assertNull(DeviceDatabase.getThumbnail(PNG));
        // After the PNG goes, only the video is left to page through. RESULT_OK is how the viewer
        // tells the gallery to reload.
        assertEquals(1, pager.getTotalPageCount());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void aVideoWithADurationIsLabelledInAnyTimeZone() throws Exception {
        // With the zone forced to UTC, 5000 ms must still print as 00:00:05; tearDown puts the
        // saved zone back.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        grantFolder();
        // Registers the duration under the file URI of the video, where the gallery's retriever
        // looks it up.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(app, Uri.fromFile(new File(root, VIDEO))),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        Main main = openGallery();
        assertEquals("00:00:05", thumb(grid(main), VIDEO).durationText);
    }

    @Test
    public void aVideoWithoutADurationGetsNoLabel() throws Exception {
        grantFolder();
        Main main = openGallery();
        // With no metadata registered, the video gets no duration label.
        assertNull(thumb(grid(main), VIDEO).durationText);
    }

    @Test
    public void aVideoPlaysInline() throws Exception {
        grantFolder();
        GalleryDetail detail = openViewer(openGallery(), VIDEO);
        GalleryView pager = detail.findViewById(R.id.renderview);
        // Tapping the current video page shows the player layer in the viewer itself; no other
        // activity is started.
        tapAt(pager, 10, 10);
        View layer = detail.findViewById(R.id.video_player_layer);
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void aMissingVideoLeavesTheViewerRunning() throws Exception {
        grantFolder();
        GalleryDetail detail = openViewer(openGallery(), VIDEO);
        GalleryView pager = detail.findViewById(R.id.renderview);
        // The file is removed after the viewer opens, so the tap finds no video to play.
        assertTrue(new File(root, VIDEO).delete());
        tapAt(pager, 10, 10);
        assertEquals(View.GONE, detail.findViewById(R.id.video_player_layer).getVisibility());
        // not paused: the pager still takes touches
        long now = SystemClock.uptimeMillis();
        // A true result for ACTION_DOWN shows the pager still accepts touches after the failed
        // start.
        assertTrue(pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void anAviVideoGoesToAnotherAppWithAReadableUri() throws Exception {
        String avi = "images/2024-01-03/ch04_20240103100000.avi";
        // The newest modification time and the 2024-01-03 folder put this file first, which makes
        // four thumbnails.
        write(avi, new byte[] {0}, 5_000_000L);
        grantFolder();
        Intent intent = new Intent(app, Main.class).putExtra("selectedIndex", 4);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        GalleryTableView grid = grid(main);
        waitFor("the gallery load", () -> grid.getThumbnailCount() == 4);
        GalleryDetail detail = openViewer(main, avi);
        tapAt(detail.findViewById(R.id.renderview), 10, 10);

        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().getPath().endsWith(avi));
        // The read grant lets the other app open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void leavingDropsThumbnailsWhoseFilesAreGone() throws Exception {
        grantFolder();
        // This thumbnail belongs to a file that does not exist, so leaving the gallery should drop
        // it while keeping the PNG's.
        DeviceDatabase.addThumbnail("images/2023-12-31/gone.jpg", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        DeviceDatabase.addThumbnail(PNG, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Main main = openGallery();
        main.popScene();
        waitFor("the clean-up", () -> !DeviceDatabase.getThumbnailNames().contains("images/2023-12-31/gone.jpg"));
        assertTrue(DeviceDatabase.getThumbnailNames().contains(PNG));
    }

    @Test
    public void aPinchChangesTheColumnCountWhichIsKept() throws Exception {
        grantFolder();
        Main main = openGallery();
        GalleryTableView grid = grid(main);
        // The default is 3 columns, so a cell is a third of the grid's width, within a pixel.
        assertEquals(grid.getWidth() / 3f, thumb(grid, PNG).width, 1);
        // two fingers spread apart: larger cells, fewer columns
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The two fingers need distinct pointer ids, 0 and 1.
        ids[1].id = 1;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_DOWN, ids, 1, 100));
        // The pointer index 1 is shifted into the action, as Android does for a second finger
        // going down.
        grid.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids, 2, 100));
        for (int i = 1; i <= 10; i++)
            grid.dispatchTouchEvent(pinch(now + i * 20, MotionEvent.ACTION_MOVE, ids, 2, 100 + i * 15));
        grid.dispatchTouchEvent(pinch(now + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids, 2, 250));
        grid.dispatchTouchEvent(pinch(now + 240, MotionEvent.ACTION_UP, ids, 1, 250));
        shadowOf(Looper.getMainLooper()).idle();
        // The new column count is saved under galleryColumnCount, with 3 as the default when it
        // was never saved.
        int kept = Prefs.getPrefs(app).getInt("galleryColumnCount", 3);
        assertTrue("columns " + kept, kept < 3);

        Main again = openGallery();
        // A new gallery reads the saved count, so its cells are the grid width divided by that
        // count.
        assertEquals(grid(again).getWidth() / (float) kept, thumb(grid(again), PNG).width, 1);
    }

    /** A two-finger event with the fingers spread by 2 x half around (160, 200). */
    private static MotionEvent pinch(long time, int action, MotionEvent.PointerProperties[] ids, int count, float half) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The fingers sit on a line at y = 200, symmetric about x = 160: a half of 100 puts them
        // at 60 and 260.
        at[0].x = 160 - half;
        at[0].y = 200;
        at[1].x = 160 + half;
        at[1].y = 200;
        return MotionEvent.obtain(time - 240, time, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void theViewerClosesWithoutAnIndex() {
        GalleryDetail detail = Robolectric.buildActivity(GalleryDetail.class,
                new Intent(app, GalleryDetail.class)).create().get();
        // Without the index extra, the viewer finishes during create.
        assertTrue(detail.isFinishing());
    }
}
