/*
 * Exercises the shared DraConnectionManager against a configured recorder, with one device
 * registered in GlobalState and one Events callback that records what the manager reports.
 * Connecting and loading report back through callbacks rather than return values. Each test
 * therefore calls connectDevice, then waits with RecorderSupport.waitFor until an Events flag
 * flips, and only then calls loadModel, getSearchMonth, startPlayback and the like. tearDown
 * releases the manager and clears GlobalState, so the singleton starts each test without the last
 * one's device.
 */
package com.lanvolio.unixbased.callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.scene.player.RecorderSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * DraConnectionManager against the recorder stand-in (stubs/recorder.properties: model
 * "MV-DVR 0408 (stand-in)", name "Stand-in Recorder", 4 channels, login admin/1234, recordings in
 * December 2026 on the 1st, 2nd, 8th, 15th and 16th).
 */
@RunWith(RobolectricTestRunner.class)
public class DraConnectionManagerTest {
    private DraConnectionManager manager;
    private final Events events = new Events();
    private DeviceInfo device;

    @Before
    public void setUp() {
        // getInstance returns the same manager every time, so setCallback here replaces whatever
        // callback an earlier test left.
        manager = DraConnectionManager.getInstance();
        manager.setCallback(events);
        device = new DeviceInfo();
        device.name = "Shop";
        device.setAddress("192.168.0.20", 9000);
        device.user = "admin";
        device.password = "1234";
        device.ensureDefaults();
        // The device is the only GlobalState item for the test; tearDown passes null to clear it.
        GlobalState.setItems(Collections.singletonList(device));
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the shared manager does not carry this test's state into
        // the next.
        manager.release();
        GlobalState.setItems(null);
    }

    @Test
    public void connectReadsModelNameAndChannels() {
        // Tests that search or play back pass true as the third argument; this one needs only the
        // connection.
        manager.connectDevice(device, true, false);
        RecorderSupport.waitFor(() -> events.connected);

        // Called only after connected is set, and the assertions read the device straight
        // afterwards, so loadModel fills these fields before it returns.
        manager.loadModel(device);
        assertEquals("MV-DVR 0408 (stand-in)", device.model);
        assertEquals("Stand-in Recorder", device.dvrName);
        assertEquals(4, device.getChannelCount());
    }

    @Test
    public void wrongPasswordEndsInFailure() {
        device.password = "4321";
        manager.connectDevice(device, true, false);
        // A wrong password must end in onConnectFailed, not onConnected, and the recorder's error
        // text is kept in lastError.
        RecorderSupport.waitFor(() -> events.failed);

        assertFalse(events.connected);
        assertFalse(device.liveLoggedIn);
        assertEquals("Invalid user name or password", device.lastError);
    }

    @Test
    public void monthMarksDaysWithRecordings() {
        manager.connectDevice(device, true, true);
        RecorderSupport.waitFor(() -> events.connected);

        // Size 32, so days 1 to 31 can be read by their day number and index 0 is unused.
        final int[] days = new int[32];
        manager.getSearchMonth(device, 2026, 12, days);
        for (int day : new int[] { 1, 2, 8, 15, 16 })
            assertNotEquals("day " + day, 0, days[day]);
        // Day 3 has no recordings and must stay 0.
        assertEquals(0, days[3]);
    }

    @Test
    public void disconnectEndsEverySession() {
        manager.connectDevice(device, true, true);
        RecorderSupport.waitFor(() -> events.connected);

        manager.disconnectDevice(device);
        // onDisconnected sets paused, the flag waited on here.
        RecorderSupport.waitFor(() -> events.paused);

        assertFalse(device.liveLoggedIn || device.searchLoggedIn || device.playLoggedIn);
        assertEquals(0L, device.liveHandle + device.searchHandle + device.playHandle);
    }

    @Test
    public void playbackPositionReachesTheDevice() {
        manager.connectDevice(device, true, true);
        RecorderSupport.waitFor(() -> events.connected);

        // Playback must follow a loaded day, so the test waits for onPlayReady (reiLoaded) before
        // startPlayback.
        manager.loadSearchRei(device, 2026, 12, 1, 0);
        RecorderSupport.waitFor(() -> events.reiLoaded);
        // The time array is year, month, day, hour, minute, second; 9:30:00 gives an expected
        // progress of 9*3600 + 30*60 = 34200 seconds into the day.
        manager.startPlayback(device, 0, 1, new int[] { 2026, 12, 1, 9, 30, 0 }, 1.0);
        // progress starts at 0, so the first non-zero onProgress value ends the wait.
        RecorderSupport.waitFor(() -> events.progress != 0);

        assertEquals(9 * 3600 + 30 * 60, events.progress);
    }

    @Test
    public void healthCheckGivesHealthLines() {
        manager.connectDevice(device, true, false);
        RecorderSupport.waitFor(() -> events.connected);

        manager.checkHealth(device);
        RecorderSupport.waitFor(() -> events.healthReady);

        // Only the first line is checked: "HDD 1: 1863 GB, good" followed by a newline.
        assertTrue(manager.getHealthInfo().startsWith("HDD 1: 1863 GB, good\n"));
    }

    @Test
    public void dayWithoutRecordingsIsNotReadyToPlay() {
        manager.connectDevice(device, true, true);
        RecorderSupport.waitFor(() -> events.connected);

        manager.loadSearchRei(device, 2026, 12, 3, 0);
        // No callback is expected here, so the test idles for a fixed time instead of waiting for
        // a flag, then checks that nothing arrived.
        RecorderSupport.idleFor(300);

        assertFalse(events.reiLoaded);
        assertFalse(device.playReady);
    }

    @Test
    public void livePtzDrivesTheGivenChannel() {
        manager.connectDevice(device, true, false);
        RecorderSupport.waitFor(() -> events.connected);

        manager.moveLivePtz(device, 2, 7, 0);
        // Dra2JniLib.lastPtz keeps the last PTZ arguments; channel 2 and value 7 must reach it
        // unchanged.
        assertArrayEquals(new int[] { 2, 7 }, Dra2JniLib.lastPtz);
    }

    @Test
    public void searchFailureReachesTheCallback() {
        manager.connectDevice(device, true, true);
        RecorderSupport.waitFor(() -> events.connected);

        // Calls the search-info handler directly with the device's search handle; the message must
        // reach onFailed unchanged.
        manager.onSearchInfo(device.searchHandle, 1, 5, "Search failed");
        assertEquals("Search failed", events.failure);
    }

    /**
     * Only the callbacks the tests wait on or check record anything. The fields are volatile
     * because waitFor reads them while the manager sets them from other threads.
     */
    private static class Events implements ItemCallback {
        volatile boolean connected, failed, paused, reiLoaded, healthReady;
        volatile int progress;
        volatile String failure;

        @Override public void onDisconnecting(DeviceInfo item) { }
        @Override public void onProgress(DeviceInfo item, int value) { progress = value; }
        @Override public void onRecordStateChanged(DeviceInfo item, boolean success) { }
        @Override public void onFailed(DeviceInfo item, boolean canRetry, int value, String message) { failure = message; }
        @Override public void onDisconnected(DeviceInfo item) { paused = true; }
        @Override public void onRetry(DeviceInfo item, int numRetries) { }
        @Override public void onAlarmStatusChanged(DeviceInfo item) { }
        @Override public void onDisconnectedByError(DeviceInfo item, int code) { }
        @Override public void onHealthReady(DeviceInfo item) { healthReady = true; }
        @Override public void onStepChanged(DeviceInfo item, int step) { }
        @Override public void onSearchInfoLoaded(DeviceInfo item) { }
        @Override public void onConnectFailed(DeviceInfo item) { failed = true; }
        @Override public void onPlayNotify(DeviceInfo item) { }
        @Override public void onExpanded(DeviceInfo item) { }
        @Override public void onConnected(DeviceInfo item) { connected = true; }
        /**
         * reiLoaded is set by onPlayReady, not by onSearchInfoLoaded.
         */
        @Override public void onPlayReady(DeviceInfo item) { reiLoaded = true; }
        @Override public void onConnecting(DeviceInfo item) { }
        @Override public void onNameLoaded(DeviceInfo item) { }
        @Override public void onConnectInfoRequired(DeviceInfo item) { }
    }
}
