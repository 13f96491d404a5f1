/*
 * Builds the date-and-time picker in a bare activity and drives its calendar view with synthetic
 * taps. One tap goes on the title row's right-hand cell to turn to the next month, and one goes on
 * the grid cell of the 20th. Pressing OK must then give the callback the new date with the hour
 * and minutes unchanged. Because the view can come up with no size under Robolectric, the test
 * lays it out at 700 pixels wide before mapping any cell to pixel coordinates.
 */
package com.lanvolio.unixbased.scene.eventlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.darksix.calendar.DSCalendarView;
import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.scene.player.DateTimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/**
 * The calendar of the date picker: the month arrows turn the page and a tapped day is what OK
 * reports (the marks of recording days are tested with the recorder in DateTimePickerTest).
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarPickTest {

    /** Taps the cell of a 7-column grid under the title row (row 0 is the title). */
    private static void tap(DSCalendarView view, int column, int row) {
        // Each cell is a seventh of the view's width and height, and the tap lands at its centre:
        // at a width of 700, column 6 gives 100 × 6.5 = 650.
        float x = view.getWidth() / 7f * (column + 0.5f);
        float y = view.getHeight() / 7f * (row + 0.5f);
        // A down and an up at the same point, 10 ms apart, so the view sees a tap rather than a
        // drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTappedDayIsThePickedDate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The anonymous callback can only write into an effectively final holder, so the confirmed
        // fields go into this one-element array.
        final int[][] picked = {null};
        // The fields start on day 10 of month 11 at 9:30; the assertion below expects month 12
        // after one page turn, so the months in these arrays count from 1.
        DateTimePicker picker = new DateTimePicker(activity, new int[]{2026, 11, 10, 9, 30, 0, 0},
                new DateTimePicker.Callback() {
                    @Override
                    public void onConfirm(int[] dateFields, int selectedDayIndex) {
                        picked[0] = dateFields;
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        // Runs the main looper so the picker's dialog is shown and ShadowAlertDialog can find it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DSCalendarView calendar = dialog.findViewById(R.id.datepicker);
        // With no width, the tap coordinates would all collapse to 0, so the view is measured at
        // an exact 700 pixels wide with its height left open, then laid out at that size.
        if (calendar.getWidth() == 0) {
            calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            calendar.layout(0, 0, calendar.getMeasuredWidth(), calendar.getMeasuredHeight());
        }

        tap(calendar, 6, 0);   // next month
        Calendar page = calendar.getCurrentPageDate();
        assertEquals(Calendar.DECEMBER, page.get(Calendar.MONTH));
        // The page date's weekday gives the column, with Sunday in column 0; if the page date is
        // Tuesday 1 December 2026, this is 2.
        int firstColumn = page.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // The 20th sits 19 cells after the first one: from column 2 that is cell 21, which is
        // column 0 of grid row 3, and tap row 4 once the title row is counted.
        int cell = firstColumn + 20 - 1;
        tap(calendar, cell % 7, cell / 7 + 1);   // the 20th

        // OK calls onConfirm synchronously, so picked[0] is set by the next line.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new int[]{2026, 12, 20, 9, 30, 0}, picked[0]);
        picker.dismiss(activity);
    }
}
