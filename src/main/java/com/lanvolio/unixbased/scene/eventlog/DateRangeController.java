/*
 * Holds the start and end of the event log query as epoch milliseconds and shows them on two
 * buttons. The radio buttons choose either the default span (all) or a fixed period of 30, 7 or 1
 * days. shiftRange applies a period by moving the end opposite to the one last picked in the date
 * picker. Picking a date by hand rechecks the all radio, so a period only takes effect when its
 * radio is clicked again. The click handlers here follow each change with refreshLabels, and the
 * owner reads the result through getStartTime and getEndTime.
 */
package com.lanvolio.unixbased.scene.eventlog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.config.Localization;

public class DateRangeController {
    private RadioButton allRadio, monthlyRadio, weeklyRadio, dailyRadio;
    private Button startButton, endButton;
    private long startTime, endTime;
    private Context context;

    /**
     * Records which button opened the picker last. It is written before the dialog shows, and it
     * is read when a date is set and later by shiftRange. It starts false, so a period chosen
     * before any pick keeps the end time and moves the start back.
     */
    private boolean pickingStart = false;

    DateRangeController(Context context, ViewGroup parent) {
        this.context = context;

        // Shared by the monthly, weekly and daily radios: it recomputes the range for whichever
        // radio is now checked, then redraws both labels.
        View.OnClickListener rangeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftRange();
                refreshLabels();
            }
        };

        allRadio = parent.findViewById(R.id.date_all_check);
        allRadio.setText(Localization.translate("l10n_all_term"));
        allRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing all restores the default span rather than shifting either end.
                resetToDefault();
                refreshLabels();
            }
        });

        monthlyRadio = parent.findViewById(R.id.date_monthly_check);
        monthlyRadio.setText(Localization.translate("l10n_a_month"));
        monthlyRadio.setOnClickListener(rangeClickListener);

        weeklyRadio = parent.findViewById(R.id.date_weekly_check);
        weeklyRadio.setText(Localization.translate("l10n_an_week"));
        weeklyRadio.setOnClickListener(rangeClickListener);

        dailyRadio = parent.findViewById(R.id.date_daily_check);
        dailyRadio.setText(Localization.translate("l10n_today"));
        dailyRadio.setOnClickListener(rangeClickListener);

        startButton = parent.findViewById(R.id.start_date_btn);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] dateComponent = DataConverter.toDateFields(startTime);
                // Set before the dialog shows because the listener in showDatePicker reads it to
                // decide which time to replace; the dialog opens at the date currently held for
                // this end.
                pickingStart = true;
                showDatePicker(dateComponent);
            }
        });

        endButton = parent.findViewById(R.id.end_date_btn);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] dateComponent = DataConverter.toDateFields(endTime);
                pickingStart = false;
                showDatePicker(dateComponent);
            }
        });

        // initialize UI fully
        resetToDefault();
        refreshLabels();
    }

    /**
     * Takes year, 1-based month and day. The month is lowered by one for the dialog and raised
     * again in the callback, so the stored time uses the same convention as the fields it was
     * opened with.
     */
    private void showDatePicker(int[] yearMonthDay) {
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (pickingStart) {
                    startTime = DataConverter.dateToMillis(new int[] {year, month+1, dayOfMonth});
                }
                else {
                    // DatePicker's month is zero-based, so it is made 1-based
                    endTime = DataConverter.dateToMillis(new int[] {year, month+1, dayOfMonth});
                }
                // A hand-picked date no longer matches a fixed period, so the selection falls back
                // to the all radio; the other end of the range is left unchanged.
                allRadio.setChecked(true);
                refreshLabels();
            }}, yearMonthDay[0], yearMonthDay[1]-1, yearMonthDay[2]);

        // Latest selectable date is one day from now
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis()+86400000L);
        dialog.show();
    }

    /**
     * Derives one end from the other using 86400000 ms per day, with a month counted as a flat 30
     * days. Example: weekly after the end was last picked at time T gives start = T - 604800000.
     * With only the all radio checked, nothing changes.
     */
    private void shiftRange() {
        // Keep the last picked end and move the other one by the selected period
        if (monthlyRadio.isChecked()) {
            if (pickingStart)
                endTime = startTime+(86400000L*30);
            else
                startTime = endTime-(86400000L*30);
        }
        else if (weeklyRadio.isChecked()) {
            if (pickingStart)
                endTime = startTime+(86400000L*7);
            else
                startTime = endTime-(86400000L*7);
        }
        else if (dailyRadio.isChecked()) {
            if (pickingStart)
                endTime = startTime+(86400000L);
            else
                startTime = endTime-(86400000L);
        }
    }

    /**
     * Formats both times with a pattern taken from the localization table, so the label layout
     * follows the current language.
     */
    private void refreshLabels() {
        String dateFormat = Localization.translate("l10n_log_date_format");
        startButton.setText( DataConverter.formatWithPattern(startTime, dateFormat) );
        endButton.setText( DataConverter.formatWithPattern(endTime, dateFormat) );
    }

    /**
     * Checks the all radio and sets the span from the fixed start date in the code up to the
     * current moment. It does not redraw the labels; the handlers in this class call refreshLabels
     * right after it.
     */
    public void resetToDefault() {
        allRadio.setChecked(true);
        startTime = DataConverter.dateToMillis(new int[]{2018, 1, 1});
        endTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
