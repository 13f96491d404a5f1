/*
 * Checks that the date-time picker dialog marks the connected device's recording days on its
 * calendar and hands back the chosen date on confirm. The test connects the device through the
 * shared DraConnectionManager and waits for onConnected before building the picker. tearDown
 * releases the manager and clears GlobalState so the next test starts with no device.
 */
package com.lanvolio.unixbased.scene.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.darksix.calendar.DSCalendarView;
import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.callback.DraConnectionManager;
import com.lanvolio.unixbased.callback.ItemCallback;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.config.GlobalState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerTest {
    /**
     * A singleton shared with the other player tests, which is why tearDown must release it.
     */
    private final DraConnectionManager manager = DraConnectionManager.getInstance();

    @After
    public void tearDown() {
        manager.release();
        GlobalState.setSelected(null);
        GlobalState.setItems(null);
    }

    @Test
    public void calendarMarksTheRecordingDays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        final boolean[] connected = {false};
        // A dynamic proxy implements the whole ItemCallback interface: onConnected is recorded and
        // every call returns null.
        manager.setCallback((ItemCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ItemCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onConnected")) connected[0] = true;
                    return null;
                }));
        manager.connectDevice(device, true, true);
        // RecorderSupport.waitFor runs the main looper while the connection's events arrive,
        // failing after eight seconds.
        RecorderSupport.waitFor(() -> connected[0]);

        final int[][] picked = {null};
        final int[] dayIndex = {-1};
        // The constructor shows the dialog, so it can be fetched right away as the latest
        // AlertDialog.
        DateTimePicker picker = new DateTimePicker(activity, new int[]{2026, 12, 16, 9, 30, 0, 0},
                new DateTimePicker.Callback() {
                    @Override
                    public void onConfirm(int[] dateFields, int selectedDayIndex) {
                        picked[0] = dateFields;
                        dayIndex[0] = selectedDayIndex;
                    }

                    @Override
                    public void onCancel() {
                    }
                });

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DSCalendarView calendar = dialog.findViewById(R.id.datepicker);
        // Days 1, 2, 8, 15 and 16 are the December 2026 recording days RecorderSupport describes;
        // the 3rd has none and must stay unmarked.
        for (int day : new int[]{1, 2, 8, 15, 16})
            assertNotEquals("day " + day, 0, calendar.getDayMark(2026, 12, day));
        assertEquals(0, calendar.getDayMark(2026, 12, 3));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The callback receives the first six of the seven fields the picker was built with: the
        // 16th at 09:30:00.
        assertArrayEquals(new int[]{2026, 12, 16, 9, 30, 0}, picked[0]);
        // the 16th is the seventh recording day of the stand-in: its date id is 7
        assertEquals(7, dayIndex[0]);
        picker.dismiss(activity);
    }
}
