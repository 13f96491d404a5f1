package com.lanvolio.unixbased.scene.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.config.GlobalState;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * A device of the recorder stand-in (stubs/recorder.properties: 4 channels, login admin/1234,
 * recordings in December 2026 on the 1st, 2nd, 8th, 15th and 16th, hours 0-2, 8-14, 17-19, 22-23)
 * and a wait that runs the main looper while the stand-in's events arrive on their own thread.
 */
public final class RecorderSupport {
    private RecorderSupport() {
    }

    static DeviceInfo selectDevice(String password) {
        DeviceInfo device = new DeviceInfo();
        device.name = "Shop";
        device.setAddress("192.168.0.20", 9000);
        device.user = "admin";
        device.password = password;
        device.ensureDefaults();
        GlobalState.setItems(Collections.singletonList(device));
        GlobalState.setSelected(device);
        return device;
    }

    public static void waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idleFor(10);
        }
    }

    public static void idleFor(long ms) {
        final long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
