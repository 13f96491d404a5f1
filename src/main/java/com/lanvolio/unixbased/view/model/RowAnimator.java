/*
 * Animates the bounds (left, top, right, height) of a titled row of MediaThumb items. update moves
 * from the from-values to the to-values over duration milliseconds. applySwipe moves only the top,
 * toward swipeUpTop or swipeDownTop. getRect turns the current bounds into a RectF shifted down by
 * dy.
 */
package com.lanvolio.unixbased.view.model;

import android.graphics.RectF;

import com.lanvolio.unixbased.common.UiUtils;

import java.util.ArrayList;

public class RowAnimator {
    public static final int ICON_SIZE = (int)UiUtils.dpToPx(25.f);
    public static final int SMALL_ICON_SIZE = (int)UiUtils.dpToPx(16.f);
    /**
     * Half the size difference, so a small icon placed this far in sits centered within a full
     * icon's square.
     */
    public static final int ICON_INSET = (ICON_SIZE - SMALL_ICON_SIZE) / 2;

	public String title;
	public ArrayList<MediaThumb> items;
	public float left;
	public float top;
	public float right;
	public float height;
	public float fromLeft;
	public float fromTop;
	public float fromRight;
	public float fromHeight;
	public float toLeft;
	public float toTop;
	public float toRight;
	public float toHeight;
	public float swipeUpTop;
	public float swipeDownTop;
	public long duration;
	public long startTime;
	
	public RowAnimator() {
		title = null;
		items = new ArrayList<>();
		left = 0.f;
		top = 0.f;
		right = 0.f;
		height = 0.f;
		fromLeft = 0.f;
		fromTop = 0.f;
		fromRight = 0.f;
		fromHeight = 0.f;
		toLeft = 0.f;
		toTop = 0.f;
		toRight = 0.f;
		toHeight = 0.f;
		swipeUpTop = 0.f;
		swipeDownTop = 0.f;
		duration = -1L;
		startTime = 0L;
	}

	private void interpolate(float factor) {
		left = fromLeft + (toLeft - fromLeft) * factor;
		top = fromTop + (toTop - fromTop) * factor;
		right = fromRight + (toRight - fromRight) * factor;
		height = fromHeight + (toHeight - fromHeight) * factor;
	}

	/**
	 * Writes into the caller's RectF and returns it, so one instance can be reused every frame.
	 */
	public RectF getRect(RectF result, float dy) {
		result.top = top + dy;
		result.left = left;
		result.right = right;
		result.bottom = result.top + height;
		return result;
	}
	
	public void update(long timeMs) {
		if (duration < 0L) {
			// animation has ended
			left = toLeft;
			top = toTop;
			right = toRight;
			height = toHeight;
		} else if (startTime < 0L) {
			// animation has not started
			startTime = timeMs;
			left = fromLeft;
			top = fromTop;
			right = fromRight;
			height = fromHeight;
		} else {
			long timePos = timeMs - startTime;
			// Past the duration, duration becomes -1 and the recursive call snaps to the
			// to-values.
			if (duration < timePos) {
				duration = -1L;
				update(timeMs);
			} else {
				float factor = (float)timePos / duration;
				interpolate(factor);
			}
		}
	}
	
	public void applySwipe(float swipeVal) {
		// Positive values move toward swipeUpTop and negative values toward swipeDownTop, clamped
		// to a magnitude of 1. Left, right and height keep their current values.
		if (swipeVal > 0) {
			if (swipeVal > 1) swipeVal = 1;
			top = fromTop + (swipeUpTop - fromTop) * swipeVal;
		} else {
			if (swipeVal < -1) swipeVal = -1;
			top = fromTop + (swipeDownTop - fromTop) * (-swipeVal);
		}
	}
}
