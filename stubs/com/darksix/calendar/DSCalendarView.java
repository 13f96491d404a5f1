package com.darksix.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

/**
 * Stand-in for the DarkSix calendar view, a library that can't be had here; it has only the
 * members the app calls. A month calendar: a title row with the month (tap its left or right
 * third for the previous or next month) over a 7 by 6 grid of days. Days outside the minimum and
 * maximum dates are grey and can't be picked; days given a mark are filled. Months in the int API
 * are 1-based, the Calendar getters use Calendar's 0-based MONTH.
 */
public class DSCalendarView extends View {

	/**
	 * A global option of the calendar that callers clear before inflating; nothing here reads it.
	 */
	public static boolean i = true;

	/**
	 * Calendar listener: onDateSelected when a day is tapped, onMonthChanged when another month is shown.
	 */
	public interface OnCalendarListener {
		void onDateSelected(int year, int month, int day);

		void onMonthChanged(int year, int month);
	}

	private final Calendar minDate = Calendar.getInstance();
	private final Calendar maxDate = Calendar.getInstance();
	private final Calendar selectedDate = Calendar.getInstance();
	private final Calendar pageDate = Calendar.getInstance();
	/** Marks of the shown month, by day of month; 0 = none. */
	private final int[] marks = new int[32];
	private int markYear = 0;
	private int markMonth = 0;
	private OnCalendarListener listener = null;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DSCalendarView(Context context) {
		this(context, null);
	}

	public DSCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		minDate.set(1970, Calendar.JANUARY, 1);
		maxDate.set(2100, Calendar.DECEMBER, 31);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
		markPaint.setColor(0xFF90CAF9);
		selectPaint.setColor(0xFF1565C0);
		selectPaint.setStyle(Paint.Style.STROKE);
		selectPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		applyDates();
	}

	public void setMinDate(int year, int month, int day) {
		minDate.set(year, month - 1, day, 0, 0, 0);
	}

	public void setMaxDate(int year, int month, int day) {
		maxDate.set(year, month - 1, day, 23, 59, 59);
	}

	/** Shows the selected date's month. */
	public void setSelectedDate(int year, int month, int day) {
		selectedDate.set(year, month - 1, day, 0, 0, 0);
		pageDate.set(year, month - 1, 1, 0, 0, 0);
	}

	/** Applies the dates set before: keeps the selection inside min..max and redraws. */
	public void applyDates() {
		if (selectedDate.before(minDate)) setSelectedDate(year(minDate), month(minDate), day(minDate));
		if (selectedDate.after(maxDate)) setSelectedDate(year(maxDate), month(maxDate), day(maxDate));
		invalidate();
	}

	/**
	 * Marks the days of a month: marks[day] for day 1..31, non-zero = marked. The values are kept
	 * and handed back by getDayMark.
	 */
	public void markDays(int year, int month, int[] dayMarks) {
		markYear = year;
		markMonth = month;
		for (int day = 0; day < marks.length; day++)
			marks[day] = (dayMarks != null && day < dayMarks.length) ? dayMarks[day] : 0;
		invalidate();
	}

	/** The mark of that day from the last markDays of its month, 0 when not marked. */
	public int getDayMark(int year, int month, int day) {
		if (year != markYear || month != markMonth || day < 0 || day >= marks.length) return 0;
		return marks[day];
	}

	public void setOnCalendarListener(OnCalendarListener listener) {
		this.listener = listener;
	}

	public Calendar getSelectedDate() {
		return (Calendar) selectedDate.clone();
	}

	public Calendar getCurrentPageDate() {
		return (Calendar) pageDate.clone();
	}

	private static int year(Calendar c) {
		return c.get(Calendar.YEAR);
	}

	private static int month(Calendar c) {
		return c.get(Calendar.MONTH) + 1;
	}

	private static int day(Calendar c) {
		return c.get(Calendar.DAY_OF_MONTH);
	}

	private boolean inRange(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day, 12, 0, 0);
		return !c.before(minDate) && !c.after(maxDate);
	}

	private float cellWidth() {
		return getWidth() / 7f;
	}

	private float cellHeight() {
		return getHeight() / 7f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			width = (int) (300 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(width, width * 6 / 7);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cw = cellWidth(), ch = cellHeight();
		float baseline = ch * 0.5f - (textPaint.ascent() + textPaint.descent()) * 0.5f;
		int year = year(pageDate), month = month(pageDate);

		textPaint.setColor(0xFF212121);
		canvas.drawText("<", cw * 0.5f, baseline, textPaint);
		canvas.drawText(String.format(Locale.getDefault(), "%04d-%02d", year, month), getWidth() * 0.5f,
				baseline, textPaint);
		canvas.drawText(">", getWidth() - cw * 0.5f, baseline, textPaint);

		int firstColumn = pageDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = pageDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++) {
			int cell = firstColumn + day - 1;
			float cx = (cell % 7) * cw + cw * 0.5f;
			float cy = (cell / 7 + 1) * ch;
			if (getDayMark(year, month, day) != 0)
				canvas.drawCircle(cx, cy + ch * 0.5f, Math.min(cw, ch) * 0.42f, markPaint);
			if (year == year(selectedDate) && month == month(selectedDate) && day == day(selectedDate))
				canvas.drawCircle(cx, cy + ch * 0.5f, Math.min(cw, ch) * 0.42f, selectPaint);
			textPaint.setColor(inRange(year, month, day) ? 0xFF212121 : 0xFFBDBDBD);
			canvas.drawText(String.valueOf(day), cx, cy + baseline, textPaint);
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
		float cw = cellWidth(), ch = cellHeight();
		if (cw <= 0 || ch <= 0) return true;
		int column = (int) (event.getX() / cw);
		int row = (int) (event.getY() / ch);
		if (row == 0) {
			if (column == 0) showMonth(-1);
			else if (column == 6) showMonth(1);
			return true;
		}
		int day = (row - 1) * 7 + column - (pageDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY) + 1;
		int year = year(pageDate), month = month(pageDate);
		if (day < 1 || day > pageDate.getActualMaximum(Calendar.DAY_OF_MONTH) || !inRange(year, month, day))
			return true;
		selectedDate.set(year, month - 1, day, 0, 0, 0);
		invalidate();
		if (listener != null) listener.onDateSelected(year, month, day);
		return true;
	}

	private void showMonth(int step) {
		Calendar next = (Calendar) pageDate.clone();
		next.add(Calendar.MONTH, step);
		Calendar lastDay = (Calendar) next.clone();
		lastDay.set(Calendar.DAY_OF_MONTH, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
		lastDay.set(Calendar.HOUR_OF_DAY, 23);
		if (lastDay.before(minDate) || next.after(maxDate)) return;
		pageDate.setTimeInMillis(next.getTimeInMillis());
		invalidate();
		if (listener != null) listener.onMonthChanged(year(pageDate), month(pageDate));
	}
}
