/*
 * Exercises the player scene hosted by Main: live view, playback at a picked time or an event, the
 * control overlay, the PTZ pad, timeline gestures, login prompts, cloud devices and disconnecting.
 * Each test selects a device through RecorderSupport and opens Main. Either the default device
 * opens live view, or playback is opened by pushing a PlaybackScene or calling main.openAlert.
 * Timeline tests feed multi-pointer MotionEvents built by touch() and read the picked time back
 * with getTime. tearDown clears the shared connection manager and GlobalState.
 */
package com.lanvolio.unixbased.scene.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

    /**
     * GlobalState and the connection manager are static, so a device left selected or connected
     * would carry into the next test.
     */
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

        // The player views only exist once the scene is shown, hence the null check before the
        // channel count is read.
        RecorderSupport.waitFor(() -> render(main) != null && render(main).getChannelCount() == 4);
        assertTrue(device.liveShown);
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

        RecorderSupport.waitFor(() -> device.playShown);
        TextView time = main.findViewById(R.id.player_time);
        // The clock shows the start time from the dateTime array as yyyy-MM-dd HH:mm:ss.
        assertEquals("2026-12-16 09:30:00", time.getText().toString());
        TimelineView timeline = main.findViewById(R.id.player_timeline);

        // three quarters across the day: 18:00
        float x = timeline.getWidth() * 0.75f;
        // Down and up at the same x, 50 ms apart, form a tap rather than a drag.
        long now = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));

        // the recorder reports the new position
        RecorderSupport.waitFor(() -> time.getText().toString().equals("2026-12-16 18:00:00"));
        // getTime fills six fields in the dateTime order, so index 3 is the hour.
        int[] picked = new int[6];
        timeline.getTime(picked);
        assertEquals(18, picked[3]);
    }

    /** Opens playback at an event of the device, as the event log and a tapped push do. */
    private static void openEvent(Main main, DeviceInfo device, String time) {
        // The alert names its device by UUID in deviceIndex, and its alertTime is where playback
        // opens.
        AlertInfo alert = new AlertInfo();
        alert.deviceIndex = device.deviceUuid;
        alert.alertCode = "1";
        alert.alertTime = time;
        main.openAlert(alert);
    }

    @Test
    public void eventOpensPlaybackAtTheEventTime() {
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        Main main = openMain();
        openEvent(main, device, "2026-12-16 09:06:00");

        RecorderSupport.waitFor(() -> device.playShown);
        assertEquals("2026-12-16 09:06:00", ((TextView) main.findViewById(R.id.player_time)).getText().toString());
        assertEquals(4, render(main).getChannelCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_timeline).getVisibility());
    }

    @Test
    public void controlMenuFollowsTheSavedOptionsAndRunsThem() {
        // The overlay is expected to follow this order with the first liveOptionHideCount tags
        // left out: with a count of 1, tag 2 is hidden and tag 10 is shown. commit() writes at
        // once, before Main reads the prefs.
        Prefs.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("liveOptionOrder", "2,10,3,4,5,6,7,8,9,11").putInt("liveOptionHideCount", 1).commit();
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        // The slash in the name becomes an underscore in the capture folder and file name, as
        // Shop_1 below shows.
        device.name = "Shop/1";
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
        // The record button turns selected once the recorder reports the backup running, so the
        // test waits for that.
        RecorderSupport.waitFor(record::isSelected);

        // capture: a picture in the gallery's folder, named as the gallery reads it
        overlay.findViewWithTag(6).performClick();
        // The capture is checked straight after the click, in images/<name> under the app's
        // external files dir; the name holds the channel as ch01 and then fourteen digits.
        File[] files = new File(main.getExternalFilesDir(null), "images/Shop_1").listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("\\[Shop_1] ch01_[0-9]{14}\\.jpg"));
    }

    @Test
    public void dayWithoutRecordingsSaysSo() {
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        Main main = openMain();
        // The 3rd of December has no recordings, so the device connects but playback never starts.
        openEvent(main, device, "2026-12-03 10:00:00");

        RecorderSupport.waitFor(() -> render(main) != null && render(main).getChannelCount() == 4);
        TextView status = main.findViewById(R.id.player_status);
        assertEquals("No recordings on this day.", status.getText().toString());
        assertFalse(device.playShown);
    }

    @Test
    public void ptzPadSteersTheCameraOfTheFocusedChannel() {
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        GlobalState.setDefaultItem(device);
        Main main = openMain();
        RecorderSupport.waitFor(() -> render(main) != null && render(main).getChannelCount() == 4);
        RenderView view = render(main);

        ((ViewGroup) main.findViewById(R.id.player_overlay)).findViewWithTag(2).performClick();
        // Turning PTZ on keeps a channel in high resolution for the pad to steer.
        assertTrue(view.hasHighresChannel());

        // drag to the right, past the pad's dead zone: direction 8 reaches the recorder
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The move is twice DEAD_ZONE, so it clears the dead zone whatever its size.
        view.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100 + PtzPad.DEAD_ZONE * 2, 100, 0));
        assertEquals(8, device.ptzDirection);

        view.onTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100 + PtzPad.DEAD_ZONE * 2, 100, 0));
        // Lifting the finger resets the direction to 0.
        assertEquals(0, device.ptzDirection);
    }

    /** One touch event at y 10, with a pointer at each x (ids 0, 1, ...). */
    private static MotionEvent touch(long time, int action, float... xs) {
        // Each pointer's id equals its index, one pointer per x, all at y 10.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xs[i];
            points[i].y = 10;
        }
        // After the coords come meta and button state 0, x and y precision 1, then device id, edge
        // flags, source and flags 0.
        return MotionEvent.obtain(time, time, action, xs.length, ids, points, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Opens playback at 09:30 and returns its timeline, laid out over the whole day. */
    private static TimelineView openTimeline(Main main) {
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        openEvent(main, device, "2026-12-16 09:30:00");
        RecorderSupport.waitFor(() -> device.playShown);
        return main.findViewById(R.id.player_timeline);
    }

    /** Spreads two fingers on the right half, which zooms in, and lifts the second one. */
    private static void pinchOut(TimelineView timeline, long time) {
        float w = timeline.getWidth();
        // The pointer index shifted into the action's upper bits marks pointer 1, not pointer 0,
        // as the one going up; without it the first finger would be lifted.
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        timeline.dispatchTouchEvent(touch(time, MotionEvent.ACTION_DOWN, w * 0.9f));
        timeline.dispatchTouchEvent(touch(time + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w * 0.9f, w * 0.8f));
        timeline.dispatchTouchEvent(touch(time + 20, MotionEvent.ACTION_MOVE, w * 0.9f, w * 0.8f));
        // The fingers start 0.1 of the width apart and end 0.5 apart, a fivefold spread on the
        // right half, which zooms the window in.
        timeline.dispatchTouchEvent(touch(time + 30, MotionEvent.ACTION_MOVE, w * 0.9f, w * 0.4f));
        timeline.dispatchTouchEvent(touch(time + 40, secondUp, w * 0.9f, w * 0.4f));
    }

    /** Draws frames until any fling has run out. */
    private static void drawFrames(TimelineView timeline) {
        // The bitmap matches the view's size, so the timeline must be laid out: a zero width or
        // height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 400; i++) timeline.draw(canvas);
    }

    private static void tap(TimelineView timeline, long time, float x) {
        timeline.dispatchTouchEvent(touch(time, MotionEvent.ACTION_DOWN, x));
        timeline.dispatchTouchEvent(touch(time + 50, MotionEvent.ACTION_UP, x));
    }

    @Test
    public void fingerLeftAfterAPinchScrollsTheTimeline() {
        TimelineView timeline = openTimeline(openMain());
        float w = timeline.getWidth();
        long now = SystemClock.uptimeMillis();
        pinchOut(timeline, now);

        // the first finger goes on alone: it drags the window toward the end of the day
        timeline.dispatchTouchEvent(touch(now + 50, MotionEvent.ACTION_MOVE, w * 0.5f));
        timeline.dispatchTouchEvent(touch(now + 60, MotionEvent.ACTION_UP, w * 0.5f));
        drawFrames(timeline);

        tap(timeline, now + 1000, w - 1);
        int[] picked = new int[6];
        timeline.getTime(picked);
        assertEquals(23, picked[3]);
    }

    @Test
    public void cursorReleasedWithSpeedLeavesTheWindowWhereItWas() {
        TimelineView timeline = openTimeline(openMain());
        float w = timeline.getWidth();
        long now = SystemClock.uptimeMillis();
        pinchOut(timeline, now);
        // Lifting the first finger too ends the pinch gesture before the cursor is tapped.
        timeline.dispatchTouchEvent(touch(now + 50, MotionEvent.ACTION_UP, w * 0.9f));

        // the cursor goes where a tap puts it; grab it there and throw it to the right
        tap(timeline, now + 1000, w * 0.3f);
        // The cursor is dragged from 0.3 to 0.6 of the width in 30 ms, fast enough to leave with
        // speed.
        timeline.dispatchTouchEvent(touch(now + 2000, MotionEvent.ACTION_DOWN, w * 0.3f));
        timeline.dispatchTouchEvent(touch(now + 2010, MotionEvent.ACTION_MOVE, w * 0.5f));
        timeline.dispatchTouchEvent(touch(now + 2020, MotionEvent.ACTION_MOVE, w * 0.6f));
        timeline.dispatchTouchEvent(touch(now + 2030, MotionEvent.ACTION_UP, w * 0.6f));
        int[] released = new int[6];
        // The time under the cursor is read on release, before any frames run.
        timeline.getTime(released);
        drawFrames(timeline);

        // the same spot still shows the same time
        tap(timeline, now + 3000, w * 0.6f);
        int[] picked = new int[6];
        timeline.getTime(picked);
        // Had the release flung the window, the drawn frames would have scrolled it and the tap at
        // 0.6 would read another time.
        assertArrayEquals(released, picked);
    }

    @Test
    public void timelineAttachedAgainStillTakesTaps() {
        TimelineView timeline = openTimeline(openMain());
        // as a recycled list or pager does
        ViewGroup parent = (ViewGroup) timeline.getParent();
        int index = parent.indexOfChild(timeline);
        // Removing and re-adding at the same index detaches and reattaches the view without moving
        // it in the layout.
        parent.removeView(timeline);
        parent.addView(timeline, index);

        // three quarters across the day: 18:00
        tap(timeline, SystemClock.uptimeMillis(), timeline.getWidth() * 0.75f);
        int[] picked = new int[6];
        timeline.getTime(picked);
        // After reattaching the tap must still register: 0.75 of a 24-hour day is hour 18.
        assertEquals(18, picked[3]);
    }

    /** Answers the login dialog the player shows for a device without a login. */
    private static void typeLogin(String id, String password) {
        // Waits until a dialog is both created and showing, up to RecorderSupport's timeout.
        RecorderSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.id_input)).setText(id);
        ((EditText) dialog.findViewById(R.id.pw_input)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deviceWithoutLoginAsksForItAndConnectsWithTheRightOne() {
        // An empty password and user leave the device with no login, so the player asks for one.
        DeviceInfo device = RecorderSupport.selectDevice("");
        device.user = "";
        GlobalState.setDefaultItem(device);
        Main main = openMain();

        // 4321 is not the recorder's password, which is 1234, so the connection fails with no
        // channels.
        typeLogin("admin", "4321");
        RecorderSupport.waitFor(() -> ((TextView) main.findViewById(R.id.player_status)).getText().toString()
                .contains("Invalid user name or password"));
        assertEquals(0, render(main).getChannelCount());

        // opened again, it asks again
        main.popScene();
        // Clearing the latest dialog makes typeLogin wait for the new prompt instead of finding
        // the old one.
        ShadowAlertDialog.reset();
        main.pushScene(new PlaybackScene());
        typeLogin("admin", "1234");
        RecorderSupport.waitFor(() -> render(main) != null && render(main).getChannelCount() == 4);
    }

    @Test
    public void cloudDeviceOfTheSignedInAccountGetsItsConnectInfoAndConnects() throws Exception {
        // The finally block stops the server even when an assertion fails, so it does not stay up
        // for later tests.
        OnlineTestSupport.start();
        try {
            OnlineTestSupport.signIn(OnlineTestSupport.DEMO_ID, OnlineTestSupport.DEMO_PW);
            // dvr-0002 is a cloud device of the signed-in account; the player must fetch its
            // connect info from the cloud API before it can connect.
            DeviceInfo cloud = GlobalState.findItemByUuid("dvr-0002");
            GlobalState.setSelected(cloud);
            GlobalState.setDefaultItem(cloud);
            Main main = openMain();

            RecorderSupport.waitFor(() -> render(main) != null && render(main).getChannelCount() == 4);
            // The device keeps the name the cloud account gives it.
            assertEquals("Parking Lot", cloud.name);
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
        // The disconnect completes asynchronously: the test waits for the request to be consumed
        // and the live handle to reach 0, then checks that the session was logged out.
        RecorderSupport.waitFor(() -> !device.hasDisconnectRequest() && device.liveHandle == 0L);
        assertFalse(device.liveLoggedIn);
    }
}
