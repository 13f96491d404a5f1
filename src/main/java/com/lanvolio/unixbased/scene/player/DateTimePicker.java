/*
 * Shows a non-cancelable dialog with a calendar and a time picker, filled from a saved field array
 * or from the current time. Date fields travel as int arrays ordered year, month (1-based), day,
 * hour, minute. Each month that is shown gets its days marked through markMonth, which asks the
 * DraConnectionManager singleton about the device selected in GlobalState. OK passes the chosen
 * fields and the calendar's day mark to the Callback without closing the dialog. The caller closes
 * it with dismiss, which also clears the callback and undoes the portrait lock set by the
 * constructor.
 */
package com.lanvolio.unixbased.scene.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.widget.TimePicker;

import com.darksix.calendar.DSCalendarView;
import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.callback.DraConnectionManager;

import java.util.Calendar;

public class DateTimePicker
{
	public interface Callback {
		/**
		 * Can be called several times for one dialog, because OK does not close it.
		 */
		void onConfirm(int[] dateFields, int selectedDayIndex);
		void onCancel();
	}

	private TimePicker timePicker;
	private DSCalendarView calendarView;

	private Callback callback;
	private AlertDialog dialog;
	/**
	 * Filled by getSearchMonth for one month at a time and zeroed before each fill, so marks from
	 * a previous month never carry over.
	 */
	private int[] markedDays = new int[32];
	private DraConnectionManager deviceManager;

	public DateTimePicker(Activity activity, int[] savedDateFields, Callback listener)
	{
		boolean show24h = Prefs.getPrefs(activity.getBaseContext()).getBoolean("show24hForCalendar", true);

		// Disable screen rotation
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		deviceManager = DraConnectionManager.getInstance();
		callback = listener;

		// Used both as the fallback selection and as the base for the latest selectable date.
		int[] nowData = DataConverter.toDateFields(System.currentTimeMillis());
		if (savedDateFields == null) {
			savedDateFields = nowData;
		}

		DSCalendarView.i = false;

		View layout = View.inflate(activity, R.layout.popup_calendar, null);

		calendarView = (DSCalendarView) layout.findViewById(R.id.datepicker);
		calendarView.setMinDate(2001, 1, 1);
		// The latest date is today's month and day, ten years ahead.
		calendarView.setMaxDate(nowData[0] + 10, nowData[1], nowData[2]);
		calendarView.setSelectedDate(savedDateFields[0], savedDateFields[1], savedDateFields[2]);
		calendarView.applyDates();
		calendarView.setOnCalendarListener(new CalendarListener());

		timePicker = (TimePicker) layout.findViewById(R.id.timepicker);
		timePicker.setIs24HourView(show24h);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

			}
		});
		// setHour and setMinute exist only from API 23 (M), so older devices use the older
		// setCurrentHour and setCurrentMinute.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			timePicker.setCurrentHour(savedDateFields[3]);
			timePicker.setCurrentMinute(savedDateFields[4]);
		} else {
			timePicker.setHour(savedDateFields[3]);
			timePicker.setMinute(savedDateFields[4]);
		}

		// Marks the month of the initial selection, since the month listener fires only when the
		// page changes.
		markMonth(savedDateFields[0], savedDateFields[1]);

		dialog = new AlertDialog.Builder(activity)
			.setView(layout)
			.setPositiveButton(Localization.translate("l10n_okay"), null)
			.setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if (callback != null) {
						callback.onCancel();
					}
				}
			})
			.setCancelable(false)
			.show();

		// Handle the positive button directly so that a click does not dismiss the dialog
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirm();
			}
		});
	}

	private void confirm()
	{
		// Six slots, of which only the first five are set here, so index 5 stays 0.
		int[] dateData = new int[6];

		Calendar selectedDate = calendarView.getSelectedDate();
		dateData[0] = selectedDate.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to match the 1-based month used in the field
		// arrays.
		dateData[1] = selectedDate.get(Calendar.MONTH)+1;
		dateData[2] = selectedDate.get(Calendar.DAY_OF_MONTH);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			dateData[3] = timePicker.getCurrentHour();
			dateData[4] = timePicker.getCurrentMinute();
		} else {
			dateData[3] = timePicker.getHour();
			dateData[4] = timePicker.getMinute();
		}

		// The day mark is looked up by the same year, month and day that are passed to the
		// callback.
		int selectedDayIndex = calendarView.getDayMark(dateData[0], dateData[1], dateData[2]);

		if (callback != null) {
			callback.onConfirm(dateData, selectedDayIndex);
		}
	}

	public void refresh()
	{
		// Uses the page being shown, not the selected date, so the visible month's marks are
		// reloaded.
		Calendar currentPageDate = calendarView.getCurrentPageDate();
		markMonth(currentPageDate.get(Calendar.YEAR), currentPageDate.get(Calendar.MONTH)+1);
	}

	public void dismiss(Activity activity)
	{
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = null;
		// With the callback cleared, a late button click does nothing.
		callback = null;

		// Restores user-controlled rotation after the portrait lock taken in the constructor.
		if (activity != null) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		}
	}

	private void markMonth(int year, int month)
	{
		// Zeroes all 32 slots before getSearchMonth fills them for the new month.
		for (int i = 0; i < markedDays.length; i++)
			markedDays[i] = 0;

		deviceManager.getSearchMonth(GlobalState.getSelected(), year, month, markedDays);
		calendarView.markDays(year, month, markedDays);
	}

	private class CalendarListener implements DSCalendarView.OnCalendarListener
	{
		@Override
		public void onDateSelected(int year, int month, int day) {
		}

		@Override
		public void onMonthChanged(int year, int month) {
			markMonth(year, month);
		}
	}
}
