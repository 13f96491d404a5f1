/*
 * Forwards time, refresh, channel-selection and event-data updates from any thread onto the UI
 * thread of the held Activity, where each one reaches an abstract callback that a subclass
 * implements. Every *OnUi method silently does nothing while activity is null, and the remaining
 * abstract callbacks are left for subclasses to define and invoke.
 */
package com.lanvolio.unixbased.view;

import android.app.Activity;

import com.lanvolio.unixbased.common.ValueRunnable;

public abstract class ActivityBridge {
	Activity activity;
	
	public ActivityBridge(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The float arguments are cast with (int), which truncates, so 2.9 hours arrives in onTimeSet
	 * as 2; seconds is already an int and passes unchanged.
	 */
	void setTimeOnUi(final float hours, final float minutes, final int seconds) {
		if (activity != null) activity.runOnUiThread(new ValueRunnable<Integer>(new Integer[]{
				(int)hours, (int)minutes, seconds
		}) {
			public void run() {
				onTimeSet(values[0], values[1], values[2]);
			}
		});
	}
	
	void advanceTimeOnUi(final float hours, final float minutes, final int seconds) {
		if (activity != null) activity.runOnUiThread(new ValueRunnable<Integer>(new Integer[]{
				(int)hours, (int)minutes, seconds
		}) {
			public void run() {
				onTimeAdvance(values[0], values[1], values[2]);
			}
		});
	}
	
	void refreshOnUi() {
		if (activity != null) activity.runOnUiThread(new Runnable() {
			public void run() {
				onRefresh();
			}
		});
	}
	
	void selectChannelOnUi(final int channel) {
		if (activity != null) activity.runOnUiThread(new ValueRunnable<Integer>(channel) {
			public void run() {
				onSelect(value);
			}
		});
	}
	
	void setEventsOnUi(final byte[] data) {
		if (activity != null) activity.runOnUiThread(new ValueRunnable<byte[]>(data) {
			public void run() {
				onDataReceived(value);
			}
		});
	}
	
	public abstract void onRefresh();

	public abstract void onTimeSet(int h, int m, int s);
	
	public abstract void onTimeAdvance(int h, int m, int s);

	public abstract void onDataReceived(byte[] data);

	public abstract void onSelect(int ch);
	
	public abstract void onClear();
	
	public abstract void onValues(int min, float value, int color);
	
	public abstract void onRangeChanged(int maxTimeSpan, int channelCount);
	public abstract void onChannelSwipe(boolean forward);
	public abstract void stopPlayback();
	public abstract void onVisibleChannels(int mask);
	public abstract void onChannelMode(int mask);
}
