package com.lanvolio.unixbased.scene.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.callback.DraConnectionManager;
import com.lanvolio.unixbased.cloud.AlertInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.online.OnlineTestSupport;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;
import com.lanvolio.unixbased.view.gesture.PtzPad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The player scene in Main against the recorder stand-in (see RecorderSupport).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackSceneTest {

    @After
    public void tearDown() {
        DraConnectionManager.getInstance().release();
        GlobalState.setDefaultItem(null);
        GlobalState.setSelected(null);
        GlobalState.setItems(null);
    }

    /** Main on the device list; a default device opens its live view on top. */
    private static Main openMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("selectedIndex", 1);
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    private static RenderView render(Main main) {
        return main.findViewById(R.id.player_render);
    }

    @Test
    public void liveViewConnectsAndReportsTheChannelCount() {
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        GlobalState.setDefaultItem(device);
        Main main = openMain();

        RecorderSupport.waitFor(() -> render(main) != null && render(main).getChannelCount() == 4);
        assertTrue(device.magicEnabled);
        assertEquals(View.GONE, main.findViewById(R.id.player_status).getVisibility());
    }

    @Test
    public void playbackSeeksToTheTimePickedOnTheTimeline() {
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        Main main = openMain();
        // as the device list opens it in playback mode
        PlaybackScene scene = new PlaybackScene();
        main.pushScene(scene);
        Bundle body = new Bundle();
        body.putBoolean("isPlayback", true);
        body.putIntArray("dateTime", new int[]{2026, 12, 16, 9, 30, 0, 0});
        scene.setArguments(body);

        RecorderSupport.waitFor(() -> device.publicEnabled);
        TextView time = main.findViewById(R.id.player_time);
        assertEquals("2026-12-16 09:30:00", time.getText().toString());
        TimelineView timeline = main.findViewById(R.id.player_timeline);

        // three quarters across the day: 18:00
        float x = timeline.getWidth() * 0.75f;
        long now = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));

        // the recorder reports the new position
        RecorderSupport.waitFor(() -> time.getText().toString().equals("2026-12-16 18:00:00"));
        int[] picked = new int[6];
        timeline.getTime(picked);
        assertEquals(18, picked[3]);
    }

    /** Opens playback at an event of the device, as the event log and a tapped push do. */
    private static void openEvent(Main main, DeviceInfo device, String time) {
        AlertInfo alert = new AlertInfo();
        alert.deviceIndex = device.deviceUuid;
        alert.alertCode = "1";
        alert.alertTime = time;
        main.showErrorDialog(alert);
    }

    @Test
    public void eventOpensPlaybackAtTheEventTime() {
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        Main main = openMain();
        openEvent(main, device, "2026-12-16 09:06:00");

        RecorderSupport.waitFor(() -> device.publicEnabled);
        assertEquals("2026-12-16 09:06:00", ((TextView) main.findViewById(R.id.player_time)).getText().toString());
        assertEquals(4, render(main).getChannelCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_timeline).getVisibility());
    }

    @Test
    public void controlMenuFollowsTheSavedOptionsAndRunsThem() {
        Prefs.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("liveOptionOrder", "2,10,3,4,5,6,7,8,9,11").putInt("liveOptionHideCount", 1).commit();
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        device.serial = "Shop/1";
        GlobalState.setDefaultItem(device);
        Main main = openMain();
        RecorderSupport.waitFor(() -> render(main) != null && render(main).getChannelCount() == 4);

        // PTZ (2) is hidden, panic (10) is shown
        ViewGroup overlay = main.findViewById(R.id.player_overlay);
        assertNull(overlay.findViewWithTag(2));
        assertNotNull(overlay.findViewWithTag(10));

        // record: the recorder reports the backup running
        View record = overlay.findViewWithTag(7);
        record.performClick();
        RecorderSupport.waitFor(record::isSelected);

        // capture: a picture in the gallery's folder, named as the gallery reads it
        overlay.findViewWithTag(6).performClick();
        File[] files = new File(main.getExternalFilesDir(null), "images/Shop_1").listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("\\[Shop_1] ch01_[0-9]{14}\\.jpg"));
    }

    @Test
    public void dayWithoutRecordingsSaysSo() {
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        Main main = openMain();
        openEvent(main, device, "2026-12-03 10:00:00");

        RecorderSupport.waitFor(() -> render(main) != null && render(main).getChannelCount() == 4);
        TextView status = main.findViewById(R.id.player_status);
        assertEquals("No recordings on this day.", status.getText().toString());
        assertFalse(device.publicEnabled);
    }

    @Test
    public void ptzPadSteersTheCameraOfTheFocusedChannel() {
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        GlobalState.setDefaultItem(device);
        Main main = openMain();
        RecorderSupport.waitFor(() -> render(main) != null && render(main).getChannelCount() == 4);
        RenderView view = render(main);

        ((ViewGroup) main.findViewById(R.id.player_overlay)).findViewWithTag(2).performClick();
        assertTrue(view.hasHighresChannel());

        // drag to the right, past the pad's dead zone: direction 8 reaches the recorder
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100 + PtzPad.DEAD_ZONE * 2, 100, 0));
        assertEquals(8, device.selectedIndex);

        view.onTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100 + PtzPad.DEAD_ZONE * 2, 100, 0));
        assertEquals(0, device.selectedIndex);
    }

    /** Answers the login dialog the player shows for a device without a login. */
    private static void typeLogin(String id, String password) {
        RecorderSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.id_input)).setText(id);
        ((EditText) dialog.findViewById(R.id.pw_input)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deviceWithoutLoginAsksForItAndConnectsWithTheRightOne() {
        DeviceInfo device = RecorderSupport.selectDevice("");
        device.user = "";
        GlobalState.setDefaultItem(device);
        Main main = openMain();

        typeLogin("admin", "4321");
        RecorderSupport.waitFor(() -> ((TextView) main.findViewById(R.id.player_status)).getText().toString()
                .contains("Invalid user name or password"));
        assertEquals(0, render(main).getChannelCount());

        // opened again, it asks again
        main.popScene();
        ShadowAlertDialog.reset();
        main.pushScene(new PlaybackScene());
        typeLogin("admin", "1234");
        RecorderSupport.waitFor(() -> render(main) != null && render(main).getChannelCount() == 4);
    }

    @Test
    public void cloudDeviceOfTheSignedInAccountGetsItsConnectInfoAndConnects() throws Exception {
        OnlineTestSupport.start();
        try {
            OnlineTestSupport.signIn(OnlineTestSupport.DEMO_ID, OnlineTestSupport.DEMO_PW);
            DeviceInfo cloud = GlobalState.findItemByName("dvr-0002");
            GlobalState.setSelected(cloud);
            GlobalState.setDefaultItem(cloud);
            Main main = openMain();

            RecorderSupport.waitFor(() -> render(main) != null && render(main).getChannelCount() == 4);
            assertEquals("Parking Lot", cloud.serial);
        } finally {
            OnlineTestSupport.stop();
        }
    }

    @Test
    public void leavingTheSceneDisconnects() {
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        GlobalState.setDefaultItem(device);
        Main main = openMain();
        RecorderSupport.waitFor(() -> render(main) != null && render(main).getChannelCount() == 4);

        main.popScene();
        RecorderSupport.waitFor(() -> !device.hasAnyOnline() && device.lastSuccessTime == 0L);
        assertFalse(device.syncFlag);
    }
}
