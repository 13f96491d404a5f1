/*
 * Draws a 24-hour timeline with one row of per-channel event bars (red), a row of record bars
 * (blue), an hour grid and a cursor, and turns touch into scrolling, pinch zoom, seeking and
 * tapping. offsetMillis and spanMillis define the visible window, and updateScale must run after
 * either the width or the span changes so pxPerMillis and millisPerPixel stay reciprocal. In live
 * mode offsetMillis is the time under the fixed centre cursor; otherwise it is the time at the
 * left edge and selectedTime is the movable cursor. Drags set scrollVelocity, which onDraw
 * consumes one frame at a time through applyInertia, and suppressUntil makes advanceTime ignore
 * external updates for three seconds after the user acts.
 */
package com.lanvolio.unixbased.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.UiUtils;

import java.util.Locale;

public class TimelineView extends View {
	private final static int touchRadius = (int)UiUtils.dpToPx(40);
	private final static float channelHeight = UiUtils.dpToPx(16);
	private final static float rowSpacing = UiUtils.dpToPx(9);
	private OnTimelineListener listener = null;
	private GestureDetector gestureDetector = null;
	private long selectedTime = 0;
	private int channelCount = 0;
	/**
	 * Indexed by channel; each entry holds start/end millisecond pairs, and 32 matches both the
	 * cap in setChannelCount and the bit width of enabledChannels.
	 */
	private long[][] records = new long[32][];
	private long[][] events = new long[32][];
	private int centerOffset = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Pixels per frame; positive values move the window later in time.
	 */
	private float scrollVelocity = 0;
	private float friction = 1;
	private float pxPerMillis = 1;
	private float millisPerPixel = 1;
	private float lastPinchDistance = 0;
	private long offsetMillis = 0;
	private long spanMillis = 24L * 3600000;
	/**
	 * Wall-clock deadline before which advanceTime returns without changing anything.
	 */
	private long suppressUntil = 0;
	private boolean seeking = false;
	private boolean zooming = false;
	private boolean flingStopped = false;
	private boolean touching = false;
	
	private Paint cursorPaint = null;
	private Paint backgroundPaint = null;
	private Paint redPaint = null;
	private Paint bluePaint = null;
	private Paint gridPaint = null;
	private Paint textPaint = null;
	
	/**
	 * Bit n set makes channel n visible in drawChannelBars.
	 */
	public int enabledChannels = 0;
	public boolean gesturesEnabled = true;
	public boolean liveMode = false;
	
	public TimelineView(Context context) {
		super(context);
		initView();
	}
	
	public TimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		listener = null;
		gestureDetector = null;
		reset();
	}
	
	private void initView() {
		setFocusable(false);
		gestureDetector = new GestureDetector(getContext(), new GestureListener());
		initPaints();
	}
	
	private void initPaints() {
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(false);
		backgroundPaint.setDither(false);
		backgroundPaint.setFilterBitmap(false);
		backgroundPaint.setARGB(76, 0, 0, 0);
		backgroundPaint.setStyle(Paint.Style.FILL);
		
		cursorPaint = new Paint();
		cursorPaint.setAntiAlias(false);
		cursorPaint.setDither(false);
		cursorPaint.setFilterBitmap(false);
		cursorPaint.setARGB(255, 50, 255, 50);
		cursorPaint.setStrokeCap(Paint.Cap.SQUARE);
		cursorPaint.setStrokeWidth(UiUtils.dpToPx(2));
		cursorPaint.setStyle(Paint.Style.STROKE);
		
		bluePaint = new Paint();
		bluePaint.setAntiAlias(false);
		bluePaint.setDither(false);
		bluePaint.setFilterBitmap(false);
		bluePaint.setARGB(255, 50, 50, 255);
		bluePaint.setStrokeCap(Paint.Cap.BUTT);
		bluePaint.setStrokeWidth(UiUtils.dpToPx(1));
		bluePaint.setStyle(Paint.Style.STROKE);
		
		redPaint = new Paint();
		redPaint.setAntiAlias(false);
		redPaint.setDither(false);
		redPaint.setFilterBitmap(false);
		redPaint.setARGB(255, 255, 50, 50);
		redPaint.setStrokeCap(Paint.Cap.BUTT);
		redPaint.setStrokeWidth(UiUtils.dpToPx(1));
		redPaint.setStyle(Paint.Style.STROKE);
		
		gridPaint = new Paint();
		gridPaint.setAntiAlias(false);
		gridPaint.setDither(false);
		gridPaint.setFilterBitmap(false);
		gridPaint.setARGB(255, 200, 200, 200);
		gridPaint.setStrokeCap(Paint.Cap.SQUARE);
		gridPaint.setStrokeWidth(1);
		gridPaint.setStyle(Paint.Style.STROKE);
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setARGB(255, 200, 200, 200);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(UiUtils.dpToPx(8));
	}
	
	public void reset() {
		clearRecords();
		scrollVelocity = 0;
		offsetMillis = 0;
		seeking = false;
		zooming = false;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		centerOffset = (right - left) / 2;
		viewWidth = right - left;
		viewHeight = bottom - top;
		updateScale();
	}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		if (!gesturesEnabled){
			if (listener != null) listener.onRawTouch(event);
			return true;
		}
		// A detach drops the detector, so a view attached again makes a new one.
		if (gestureDetector == null) gestureDetector = new GestureDetector(getContext(), new GestureListener());
		gestureDetector.onTouchEvent(event);
		
		switch (event.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (listener != null) listener.onDragStateChanged(true);
				// A second finger switches to pinch zoom; zeroing lastPinchDistance makes the
				// first move only record a baseline instead of zooming.
				if (event.getPointerCount() > 1) {
					seeking = false;
					zooming = true;
					lastPinchDistance = 0;
					scrollVelocity = 0;
				}else{
					zooming = false;
				}
				touching = true;
				break;
			
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() > 1) {
					zooming = true;
					handleZoom(event);
				}
				break;
			
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				suppressUntil = System.currentTimeMillis() + 3000;
				
				if (zooming) lastPinchDistance = 0;
				else if (seeking) if (listener != null) listener.onTimeSelected((int)(selectedTime / 1000));
				
				// For ACTION_POINTER_UP the count still includes the lifting finger, so lifting
				// one of two fingers does not end the drag.
				if (listener != null && event.getPointerCount() < 2) listener.onDragStateChanged(false);
				seeking = false;
				zooming = false;
				touching = false;
				// In live mode with no momentum the centre time is reported now; when momentum
				// remains, applyInertia reports once it stops.
				if (listener != null && scrollVelocity == 0)
					if (liveMode) listener.onTimeSelected((int)(offsetMillis / 1000));
				break;
		}
		
		invalidate();
		return true;
	}
	
	//<editor-fold defaultstate="collapsed" desc="public">
	public void clearRecords() {
		for (int i = 0; i < 32; i++) {
			records[i] = null;
			events[i] = null;
		}
	}
	
	/**
	 * The channel must be below channelCount, so setChannelCount has to run first; the given array
	 * is stored as is and read on every frame.
	 */
	public void setEvents(int channel, long... block) {
		if (channel < 0 || channel >= channelCount){
			if (AppConfig.debug) Log.w("DS_TimelineView", "Invalid event data: ch." + channel);
			return;
		}
		events[channel] = block;
	}
	
	public void setRecords(int channel, long... block) {
		if ((channel < 0) || (channel >= channelCount)){
			if (AppConfig.debug) Log.w("DS_TimelineView", "Invalid record data: ch." + channel);
			return;
		}
		records[channel] = block;
	}
	
	public void setTime(int hours, int minutes, int seconds) {
		// For example 1, 30, 5 gives 3600000 + 1800000 + 5000 = 5405000 ms.
		long time = hours * 3600000L + minutes * 60000L + seconds * 1000;
		if (liveMode) offsetMillis = time;
		else selectedTime = time;
		updateScale();
		clampRange();
	}
	
	public void advanceTime(int hours, int minutes, int seconds) {
		if (System.currentTimeMillis() < suppressUntil) return;
		
		long time = hours * 3600000L + minutes * 60000L + seconds * 1000;
		if (liveMode){
			if (scrollVelocity != 0) return;
			if (touching) return;
			offsetMillis = time;
		}else{
			if (seeking) return;
			// Shifting the window by the same delta as the cursor keeps the cursor at the same
			// screen x while playback advances.
			offsetMillis += (time - selectedTime);
			selectedTime = time;
		}
		updateScale();
		clampRange();
	}
	
	/**
	 * The buffer needs at least six slots; only indexes 3 to 5 are written. For 5405000 ms: h = 1,
	 * m = 30, s = 5.
	 */
	public void getTime(int[] buffer) {
		long time = liveMode ? offsetMillis : selectedTime;
		long h = time / 3600000L;
		long m = (time - (h * 3600000L)) / 60000L;
		long s = (time - (h * 3600000L) - (m * 60000L)) / 1000;
		buffer[3] = (int)h;
		buffer[4] = (int)m;
		buffer[5] = (int)s;
	}
	
	public void setChannelCount(int value) {
		if (value > 32){
			Log.w("DS_TimelineView", value + " channels not support");
			value = 32;
		}
		channelCount = value;
		if (channelCount > 0){
			// Bars are drawn as single lines, so this stroke width makes each bar fill its row.
			bluePaint.setStrokeWidth(rowSpacing);
			redPaint.setStrokeWidth(rowSpacing);
		}
	}
	
	public void setOnTimelineListener(OnTimelineListener listener) {
		this.listener = listener;
	}
	
	public void setLiveMode(boolean liveMode) {
		this.liveMode = liveMode;
		// Turning live mode off leaves spanMillis at its current value.
		if (liveMode) spanMillis = 4 * 3600000;
	}
	
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Drawing">
	private void applyInertia() {
		// Runs once per frame from onDraw and converts velocity from pixels into milliseconds.
		offsetMillis += millisPerPixel * scrollVelocity;
		scrollVelocity *= friction;
		// While a finger stays down in live mode friction stays constant, so scrolling continues
		// at a steady rate; otherwise friction falls by 0.003 per frame and the velocity decays
		// ever faster.
		if (!liveMode || !touching){
			friction -= 0.003F;
			if (friction < 0) friction = 0;
		}
		clampRange();
		// Below one pixel per frame the motion ends, the final time is reported as selected (or as
		// scrolled if a finger is still down), and external updates are held off for three
		// seconds.
		if (scrollVelocity < 1 && scrollVelocity > -1){
			scrollVelocity = 0;
			suppressUntil = System.currentTimeMillis() + 3000;
			if (listener != null && liveMode)
				if (!touching) listener.onTimeSelected((int)(offsetMillis / 1000));
				else listener.onTimeScrolled((int)offsetMillis / 1000);
		}else if (listener != null && liveMode) listener.onTimeScrolled((int)offsetMillis / 1000);
	}
	
	private void clampRange() {
		// Keeps the visible span between 1 h and 24 h; hitting any offset limit also kills
		// momentum.
		if (spanMillis < 3600000){
			spanMillis = 3600000;
		}else if (spanMillis > 86400000){
			spanMillis = 86400000;
		}
		if (offsetMillis < 0){
			offsetMillis = 0;
			scrollVelocity = 0;
		}else if (liveMode){
			if (offsetMillis > 86400000) {
				offsetMillis = 86400000;
				scrollVelocity = 0;
			}
		}else{
			// Outside live mode the right edge (offset + span) may not pass the end of the day; in
			// live mode only the centre time is bounded.
			if (offsetMillis > 86400000 - spanMillis) {
				offsetMillis = 86400000 - spanMillis;
				scrollVelocity = 0;
			}
		}
	}
	
	private void updateScale() {
		if (viewWidth != 0){
			pxPerMillis = viewWidth / (float)spanMillis;
			millisPerPixel = spanMillis / (float)viewWidth;
		}
	}
	
	/**
	 * For example, a 4 h span over 1000 px puts a time one hour after offsetMillis at x = 250.
	 */
	private float timeToX(long time) {
		return (time - offsetMillis) * pxPerMillis;
	}
	
	private void drawChannelBars(Canvas canvas, long[][] channels, Paint paint, float y) {
		long[] pairs;
		long startTime, endTime;
		float startX, endX;
		// In live mode offsetMillis sits at the centre, so every x is shifted right by half the
		// width.
		float offsetX = liveMode ? centerOffset : 0;
		for (int chan = 0; chan < channelCount; chan++) {
			pairs = channels[chan];
			if (pairs == null || pairs.length == 0) continue;
			if ((enabledChannels & (1 << chan)) == 0) continue;
			// each channel holds start/end time pairs
			for (int i = 0; i < pairs.length - 1; i += 2) {
				startTime = pairs[i];
				endTime = pairs[i + 1];
				// A zero-length interval gets 60 ms added so the line has non-zero length.
				if (startTime == endTime) endTime += 60;
				startX = timeToX(startTime) + offsetX;
				endX = timeToX(endTime) + offsetX;
				if (startX < viewWidth || endX > 0)
					canvas.drawLine(startX, y, endX, y, paint);
			}
		}
	}
	
	private void drawTimeTicks(Canvas canvas) {
		float textY = UiUtils.dpToPx(8), indY = UiUtils.dpToPx(10);
		float x, offsetX = liveMode ? centerOffset : 0;
		long time = spanMillis;
		// Wider spans get sparser labels: above 12 h every third hour, above 8 h odd hours, above
		// 6 h every hour, above 3 h half-hour lines labelled on the hour, and otherwise ten-minute
		// lines.
		if (time > 43200000){
			for (int i = 1; i < 24; i++) {
				x = timeToX(i * 3600000) + offsetX;
				if (0 < x && x < viewWidth){
					canvas.drawLine(x, indY, x, viewHeight, gridPaint);
					if (i % 3 == 0) canvas.drawText(String.format(Locale.getDefault(), "%02d:00", i), x, textY, textPaint);
				}
			}
		}else if (time > 28800000){
			for (int i = 1; i < 24; i++) {
				x = timeToX(i * 3600000) + offsetX;
				if (0 < x && x < viewWidth){
					canvas.drawLine(x, indY, x, viewHeight, gridPaint);
					if (i % 2 != 0) canvas.drawText(String.format(Locale.getDefault(), "%02d:00", i), x, textY, textPaint);
				}
			}
		}else if (time > 21600000){
			for (int i = 1; i < 24; i++) {
				x = timeToX(i * 3600000) + offsetX;
				if (0 < x && x < viewWidth){
					canvas.drawLine(x, indY, x, viewHeight, gridPaint);
					canvas.drawText(String.format(Locale.getDefault(), "%02d:00", i), x, textY, textPaint);
				}
			}
		}else if (time > 10800000){
			for (int i = 1; i < 24 * 2; i++) {
				x = timeToX(i * 1800000) + offsetX;
				if (0 < x && x < viewWidth){
					canvas.drawLine(x, indY, x, viewHeight, gridPaint);
					if (i % 2 == 0) canvas.drawText(String.format(Locale.getDefault(), "%02d:00", i / 2), x, textY, textPaint);
				}
			}
		}else{
			for (int i = 1; i < 24 * 6; i++) {
				x = timeToX(i * 600000) + offsetX;
				if (0 < x && x < viewWidth){
					canvas.drawLine(x, indY, x, viewHeight, gridPaint);
					// Every third ten-minute step is labelled as i / 6 hours and i % 6 tens of
					// minutes, so i = 9 reads "01:30".
					if (i % 3 == 0) canvas.drawText(String.format(Locale.getDefault(), "%02d:%d0", i / 6, i % 6), x, textY, textPaint);
				}
			}
		}
	}
	
	private void drawCursor(Canvas canvas) {
		if (liveMode) canvas.drawLine(centerOffset, 0, centerOffset, viewHeight, cursorPaint);
		else if (selectedTime < 24L * 3600000){
			float x = timeToX(selectedTime);
			canvas.drawLine(x, 0, x, viewHeight, cursorPaint);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawRect(0, 0, viewWidth, viewHeight, backgroundPaint);
		// The inertia step comes before drawing so this frame shows the new offset.
		if (scrollVelocity != 0) applyInertia();
		if (channelCount > 0) {
			drawChannelBars(canvas, events, redPaint, channelHeight);
			// The records row sits one rowSpacing below the events row.
			drawChannelBars(canvas, records, bluePaint, channelHeight + rowSpacing);
			drawTimeTicks(canvas);
			drawCursor(canvas);
		}
		// Keeps redrawing every frame while a finger is down or momentum remains, which is what
		// drives applyInertia.
		if (touching || scrollVelocity != 0) invalidate();
	}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Touch">
	private void adjustSpan(long delta, float focusX) {
		zoomTo(spanMillis + delta, focusX);
	}
	
	private void zoomTo(long value, float centerX) {
		if (viewWidth == 0) return;
		
		long target = value;
		if (target < 3600000) target = 3600000;
		else if (target > 86400000) target = 86400000;
		
		// shift the offset so the zoom is anchored at centerX
		float ratio = centerX / viewWidth;
		float delta = spanMillis - target;
		offsetMillis = (long)(offsetMillis + (delta * ratio));
		spanMillis = target;
		updateScale();
		clampRange();
	}
	
	private void handleZoom(MotionEvent event) {
		float cx = (event.getX(0) + event.getX(1)) * 0.5F;
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		float range = (float)Math.sqrt(dx * dx + dy * dy);
		
		// Each pixel of pinch change is worth 24 h divided by the width, e.g. 80000 ms on a 1080
		// px view; fingers closing give a positive delta, which widens the span.
		long step = 86400000 / viewWidth;
		if (lastPinchDistance != 0)
			adjustSpan((long)(lastPinchDistance - range) * step, liveMode ? 0 : cx);
		lastPinchDistance = range;
	}
	
	private long xToTime(float x) {
		return (long)(offsetMillis + (x * millisPerPixel));
	}
	
	private boolean isNearCursor(float x) {
		if (liveMode) return false;
		
		float pos = timeToX(selectedTime);
		long touchTime = xToTime(x);
		
		// Counts as near when within touchRadius of the cursor on either side, or when both the
		// cursor and the touch lie past 24 h; live mode never seeks.
		return (selectedTime > 86400000 && touchTime > 86400000)
		|| (x > pos - touchRadius && x < pos + touchRadius);
	}
	//</editor-fold>
	
	private class GestureListener implements GestureDetector.OnGestureListener {
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Touching while the timeline coasts stops it, and flingStopped keeps the following
			// tap-up from moving the cursor.
			if (scrollVelocity != 0){
				flingStopped = true;
				scrollVelocity = 0;
			}else if (!zooming){
				flingStopped = false;
				seeking = isNearCursor(e.getX());
			}
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!zooming && !seeking)
				scrollVelocity = -velocityX * 0.01F;
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (zooming) scrollVelocity = 0;
			else if (seeking){
				selectedTime = xToTime(e2.getX());
				if (selectedTime < 0) selectedTime = 0;
				if (selectedTime >= 86400000) selectedTime = 86399999;
				if (listener != null) listener.onTimeScrolled((int)(selectedTime / 1000));
			}else{
				// distanceX is positive when dragging left; live mode adds a signed square term so
				// fast drags accelerate more, e.g. distanceX = 10 gives (0 + 10 + 5) * 0.33 = 4.95
				// versus (0 + 20) * 0.33 = 6.6 outside live mode.
				if (liveMode){
					float force = distanceX > 0 ? 0.05F : -0.05F;
					scrollVelocity = (scrollVelocity + distanceX + (distanceX * distanceX * force)) * 0.33F;
					// Scrolling only sets velocity; the offset actually moves in applyInertia on
					// the next frame.
					friction = 1;
				}else{
					scrollVelocity = (scrollVelocity + distanceX + distanceX) * 0.33F;
					friction = 1;
				}
			}
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (!flingStopped){
				suppressUntil = System.currentTimeMillis() + 3000;
				if (liveMode){
					// Subtracting centerOffset makes the tapped time become the new centre time.
					offsetMillis = xToTime(e.getX() - centerOffset);
					clampRange();
					if (listener != null) listener.onTimeSelected((int)(offsetMillis / 1000));
				}else{
					selectedTime = xToTime(e.getX());
					if (listener != null) listener.onTimeSelected((int)(selectedTime / 1000));
				}
				invalidate();
			}
			return false;
		}
	}
	
	/**
	 * All times passed to the listener are whole seconds within the 24-hour range, converted from
	 * the view's milliseconds by integer division.
	 */
	public interface OnTimelineListener {
		void onDragStateChanged(boolean isDragging);
		
		void onTimeSelected(int seconds);
		
		void onTimeScrolled(int seconds);
		
		void onRawTouch(MotionEvent event);
	}
}
