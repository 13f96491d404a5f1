package com.lanvolio.unixbased.scene.player;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.callback.DraConnectionManager;
import com.lanvolio.unixbased.callback.ItemCallback;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.cloud.ScheduleParser;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.scene.setting.ControlOptionsPanel;
import com.lanvolio.unixbased.utils.AudioReader;
import com.lanvolio.unixbased.utils.SupportBaseActivity;
import com.lanvolio.unixbased.view.ActivityBridge;
import com.lanvolio.unixbased.view.OverlayButton;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The player both hosts run (PlaybackScene inside Main, ExternalView on its own): it connects the
 * device through DraConnectionManager, shows live view or plays back the day in dateTime, feeds
 * the timeline from the recorder's search and runs the control options of the overlay menu.
 * Callbacks of the manager arrive on the UI thread except onProgress and onFailed.
 */
class PlayerController implements ItemCallback, TimelineView.OnTimelineListener, OverlayButton.OverlayListener {
	private static final double[] RATES = {1, 2, 4, 8, 0.5};
	private static final int TALK_SAMPLE_RATE = 8000;
	private static final int TALK_FRAME_SIZE = 400;
	/** Alarm output the alarm option switches. */
	private static final int ALARM_OUTPUT = 1;
	/** Option ids (the tags of the settings' control-button panel) of the live and play menus. */
	private static final int[] LIVE_OPTIONS = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
	private static final int[] PLAY_OPTIONS = {3, 5, 6, 7, 8, 11};

	private final SupportBaseActivity activity;
	private final DeviceInfo device;
	private final boolean playback;
	/** {year, month 1-12, day, hour, minute, second, ms} of the playback. */
	private final int[] dateTime;
	private final int startChannel;
	private final DraConnectionManager manager;

	final RenderView renderView;
	final TimelineView timeline;
	final OverlayButton overlay;
	final TextView statusText;
	final TextView timeText;
	final Button menuButton;
	final Button dateButton;
	final Button rateButton;

	private DateTimePicker picker = null;
	private AlertDialog loginDialog = null;
	private ConnectTask connectTask = null;
	private AudioReader talkReader = null;
	private int allMask = 0;
	private int visibleMask = 0;
	private int rateIndex = 0;
	private boolean connected = false;
	private boolean failed = false;
	private boolean ptzOn = false;
	private boolean osdOn = true;
	private boolean posOn = false;
	private boolean iframeOn = false;
	private boolean alarmOn = false;
	private boolean panicOn = false;
	private boolean recording = false;

	/**
	 * dateTime: the playback time, or null for live view. channel: a channel to open alone, or -1.
	 */
	PlayerController(SupportBaseActivity activity, View root, DeviceInfo device, int[] dateTime, int channel) {
		this.activity = activity;
		this.device = device;
		this.playback = dateTime != null;
		this.dateTime = dateTime != null ? dateTime.clone() : null;
		this.startChannel = channel;
		manager = DraConnectionManager.getInstance();

		renderView = root.findViewById(R.id.player_render);
		timeline = root.findViewById(R.id.player_timeline);
		overlay = root.findViewById(R.id.player_overlay);
		statusText = root.findViewById(R.id.player_status);
		timeText = root.findViewById(R.id.player_time);
		menuButton = root.findViewById(R.id.player_menu);
		dateButton = root.findViewById(R.id.player_date);
		rateButton = root.findViewById(R.id.player_rate);

		renderView.renderListener = new Bridge(activity);
		timeline.setLiveMode(!playback);
		timeline.setOnTimelineListener(this);

		overlay.setAnchor(menuButton);
		// the menu sits at the right end: let the buttons measure wider than the space right of it
		overlay.setIndentOffsetDp(-160);
		overlay.setUpperButtons(buildOptions());
		overlay.setOnOverlayListener(this);
		overlay.setUpperButtonSelected(5, osdOn);
		menuButton.setText(Localization.translate("l10n_player_menu"));
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overlay.show();
			}
		});

		if (playback) {
			timeline.setVisibility(View.VISIBLE);
			dateButton.setVisibility(View.VISIBLE);
			rateButton.setVisibility(View.VISIBLE);
			dateButton.setText(Localization.translate("l10n_player_date"));
			dateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPicker();
				}
			});
			showRate();
			rateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rateIndex = (rateIndex + 1) % RATES.length;
					manager.setPlayRate(PlayerController.this.device, RATES[rateIndex]);
					showRate();
				}
			});
			showTime(dateTime[3], dateTime[4], dateTime[5]);
		}
	}

	//<editor-fold desc="lifecycle">
	void start() {
		if (device == null) {
			showStatus(Localization.translate("l10n_error"));
			return;
		}
		manager.setCallback(this);
		showStatus(Localization.translate("l10n_player_connecting"));
		manager.connectDevice(device, true, playback);
	}

	void onResume() {
		renderView.onResume();
	}

	void onPause() {
		renderView.onPause();
	}

	/**
	 * Leaving the player: stops talk and backup and disconnects the device.
	 */
	void release() {
		if (picker != null) picker.dismiss(null);
		picker = null;
		if (connectTask != null) connectTask.cancel(true);
		stopTalk();
		if (device == null) return;
		if (recording) stopBackup();
		// a typed login is dropped with the player
		device.accountName = null;
		device.accountPassword = null;
		manager.restoreDisplay(device);
		manager.disconnectDevice(device);
		manager.setCallback(null);
	}
	//</editor-fold>

	private void showStatus(String text) {
		statusText.setText(text);
		statusText.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}

	private void showTime(int h, int m, int s) {
		if (!playback) return;
		timeText.setText(String.format(Locale.getDefault(), "%04d-%02d-%02d %02d:%02d:%02d",
				dateTime[0], dateTime[1], dateTime[2], h, m, s));
	}

	private void showRate() {
		double rate = RATES[rateIndex];
		rateButton.setText(rate == (int) rate ? "x" + (int) rate : "x" + rate);
	}

	private int channel() {
		int ch = renderView.getSelectedChannel();
		return ch < 0 ? 0 : ch;
	}

	//<editor-fold desc="playback">
	/** The date id of the day in dateTime from the recorder's month marks, 0 when none. */
	private int dayIdOf() {
		int[] marks = new int[32];
		manager.getSearchMonth(device, dateTime[0], dateTime[1], marks);
		return dateTime[2] > 0 && dateTime[2] < marks.length ? marks[dateTime[2]] : 0;
	}

	/** Loads the record index of the day in dateTime; onPlayReady starts the playback. */
	private void loadDay(int dayId) {
		timeline.clearRecords();
		timeline.invalidate();
		if (dayId == 0) {
			showStatus(Localization.translate("l10n_player_no_record"));
			return;
		}
		showStatus(null);
		manager.loadSearchRei(device, dateTime[0], dateTime[1], dateTime[2], dayId);
	}

	private void openPicker() {
		if (picker != null || !connected) return;
		picker = new DateTimePicker(activity, dateTime, new DateTimePicker.Callback() {
			@Override
			public void onConfirm(int[] dateFields, int selectedDayIndex) {
				System.arraycopy(dateFields, 0, dateTime, 0, 5);
				dateTime[5] = 0;
				closePicker();
				showTime(dateTime[3], dateTime[4], dateTime[5]);
				loadDay(selectedDayIndex > 0 ? selectedDayIndex : dayIdOf());
			}

			@Override
			public void onCancel() {
				closePicker();
			}
		});
	}

	private void closePicker() {
		if (picker != null) picker.dismiss(activity);
		picker = null;
	}
	//</editor-fold>

	//<editor-fold desc="control options">
	private Button[] buildOptions() {
		// As the settings' control-button panel saved them: the first hide-count ids are hidden.
		SharedPreferences prefs = Prefs.getPrefs(activity);
		List<Integer> order = playback ? ControlOptionsPanel.getPlayOptionOrder(prefs)
				: ControlOptionsPanel.getLiveOptionOrder(prefs);
		int hideCount = playback ? ControlOptionsPanel.getPlayOptionHideCount(prefs)
				: ControlOptionsPanel.getLiveOptionHideCount(prefs);
		List<Integer> hidden = order.subList(0, Math.min(hideCount, order.size()));
		List<Button> buttons = new ArrayList<>();
		for (int id : playback ? PLAY_OPTIONS : LIVE_OPTIONS) {
			if (hidden.contains(id)) continue;
			Button button = (Button) View.inflate(activity, R.layout.item_player_option, null);
			button.setTag(Integer.valueOf(id));
			button.setText(Localization.translate(optionKey(id)));
			button.setCompoundDrawablesWithIntrinsicBounds(optionIcon(id), 0, 0, 0);
			buttons.add(button);
		}
		return buttons.toArray(new Button[0]);
	}

	private static String optionKey(int id) {
		switch (id) {
			case 2: return "l10n_ptz_control";
			case 3: return "l10n_speaker";
			case 4: return "l10n_talk";
			case 5: return "l10n_osd";
			case 6: return "l10n_capture";
			case 7: return "l10n_record";
			case 8: return "l10n_iframe";
			case 9: return "l10n_alarm";
			case 10: return "l10n_panic";
			default: return "l10n_pos";
		}
	}

	private static int optionIcon(int id) {
		switch (id) {
			case 2: return R.drawable.setting_control_ptz;
			case 3: return R.drawable.setting_control_speaker;
			case 4: return R.drawable.setting_control_talk;
			case 5: return R.drawable.setting_control_osd;
			case 6: return R.drawable.setting_control_capture;
			case 7: return R.drawable.setting_control_record;
			case 8: return R.drawable.setting_control_iframe;
			case 9: return R.drawable.setting_control_alert;
			case 10: return R.drawable.setting_control_panic;
			default: return R.drawable.setting_control_pos;
		}
	}

	@Override
	public void onButtonClick(View v) {
		int id = (Integer) v.getTag();
		switch (id) {
			case 2:
				ptzOn = !ptzOn;
				renderView.setPtzMode(ptzOn, ptzOn ? new RenderView.OnPtzListener() {
					@Override
					public void onPtzDirection(int direction) {
						manager.setLivePtz(device, direction, channel(), 0);
					}
				} : null);
				if (!ptzOn) manager.setLivePtz(device, 0, channel(), 0);
				overlay.setUpperButtonSelected(2, ptzOn);
				break;
			case 3:
				manager.toggleAudio(device, channel());
				overlay.setUpperButtonSelected(3, device.audioChannel >= 0);
				break;
			case 4:
				if (talkReader != null) stopTalk();
				else startTalk();
				break;
			case 5:
				osdOn = !osdOn;
				renderView.setOsdEnabled(osdOn);
				overlay.setUpperButtonSelected(5, osdOn);
				break;
			case 6:
				capture();
				break;
			case 7:
				if (recording) stopBackup();
				else startBackup();
				break;
			case 8:
				iframeOn = !iframeOn;
				manager.setSkipEnabled(device, iframeOn);
				overlay.setUpperButtonSelected(8, iframeOn);
				break;
			case 9:
				alarmOn = !alarmOn;
				manager.setLiveAlarm(device, ALARM_OUTPUT, alarmOn);
				overlay.setUpperButtonSelected(9, alarmOn);
				break;
			case 10:
				panicOn = !panicOn;
				manager.setPanicRecord(device, panicOn);
				overlay.setUpperButtonSelected(10, panicOn);
				break;
			case 11:
				posOn = !posOn;
				renderView.setPosEnabled(posOn);
				overlay.setUpperButtonSelected(11, posOn);
				break;
		}
	}

	@Override
	public void onOverlayStateChanged(boolean on) {
	}

	/**
	 * Talk sends the microphone to the focused channel; it needs the microphone permission, asked
	 * for on the first press.
	 */
	private void startTalk() {
		if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
			return;
		}
		final int ch = channel();
		talkReader = new AudioReader();
		talkReader.start(TALK_SAMPLE_RATE, TALK_FRAME_SIZE, new AudioReader.ReaderCallback() {
			@Override
			public void onError(int code) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopTalk();
					}
				});
			}

			@Override
			public void onData(byte[] recorded, int length) {
				manager.requestTalkProtocol(device, ch, recorded, length);
			}
		});
		overlay.setUpperButtonSelected(4, true);
	}

	private void stopTalk() {
		if (talkReader == null) return;
		talkReader.stop();
		talkReader = null;
		overlay.setUpperButtonSelected(4, false);
	}

	/** Backup clips are named as the gallery reads them: Live_NNCh_ or Search_NNCh_ and the time. */
	private void startBackup() {
		String name = String.format(Locale.getDefault(), "%s_%02dCh_%s.avi", playback ? "Search" : "Live",
				channel() + 1, DataConverter.formatWithPattern(System.currentTimeMillis(), "yyyy_MM_dd_hh_mm_ss"));
		File file = mediaFile(name);
		if (file == null) return;
		if (playback) manager.startPlayBackup(device, file.getAbsolutePath());
		else manager.startLiveBackup(device, file.getAbsolutePath());
	}

	private void stopBackup() {
		if (playback) manager.stopPlayBackup(device);
		else manager.stopLiveBackup(device);
	}

	/** Saves the focused channel's picture as "[device] chNN_yyyyMMddHHmmss.jpg". */
	private void capture() {
		int ch = channel();
		Bitmap image = renderView.getChannelImage(ch);
		if (image == null) return;
		String name = String.format(Locale.getDefault(), "[%s] ch%02d_%s.jpg", device.name.replace('/', '_'), ch + 1,
				DataConverter.formatWithPattern(System.currentTimeMillis(), "yyyyMMddhhmmss"));
		File file = mediaFile(name);
		if (file == null) return;
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.JPEG, 90, out);
			showToast(Localization.format("l10n_player_captured", name));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A file of the gallery's store: images/<device>/<name> in the app's external files folder. */
	private File mediaFile(String name) {
		File dir = new File(activity.getExternalFilesDir(null), "images/" + device.name.replace('/', '_'));
		if (!dir.isDirectory() && !dir.mkdirs()) return null;
		return new File(dir, name);
	}
	//</editor-fold>

	private void showToast(String text) {
		android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_SHORT).show();
	}

	//<editor-fold desc="timeline">
	@Override
	public void onTimeSelected(int seconds) {
		if (!playback || !connected) return;
		dateTime[3] = seconds / 3600;
		dateTime[4] = (seconds / 60) % 60;
		dateTime[5] = seconds % 60;
		manager.seekPlayPosition(device, dateTime);
	}

	@Override
	public void onTimeScrolled(int seconds) {
		showTime(seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	@Override
	public void onDragStateChanged(boolean isDragging) {
	}

	@Override
	public void onRawTouch(MotionEvent event) {
	}
	//</editor-fold>

	//<editor-fold desc="connection">
	@Override
	public void onConnected(DeviceInfo item) {
		if (item != device) return;
		connected = true;
		failed = false;
		showStatus(null);
		int count = device.getChannelCount();
		allMask = count >= 32 ? -1 : (1 << count) - 1;
		visibleMask = allMask;
		String[] names = new String[count];
		for (int ch = 0; ch < count; ch++) names[ch] = manager.getCamName(device, ch);

		if (!playback) manager.startLiveView(device, 0, allMask);
		timeline.setChannelCount(count);
		timeline.enabledChannels = allMask;
		renderView.setChannelCount(count, GlobalState.isFakeMode() ? GlobalState.getFakeImages() : null);
		renderView.setChannelNames(names);
		if (startChannel >= 0 && startChannel < count) {
			renderView.selectedIndex = startChannel;
			renderView.showSelectedChannel();
		}
		if (playback) loadDay(dayIdOf());
	}

	/** The day's record index is loaded: fill the timeline and play from dateTime. */
	@Override
	public void onPlayReady(DeviceInfo item) {
		if (item != device) return;
		ScheduleParser[] schedule = manager.getSearchSchedule(device);
		if (schedule != null) {
			for (int ch = 0; ch < schedule.length; ch++) {
				timeline.setRecords(ch, schedule[ch].getRecords());
				timeline.setEvents(ch, schedule[ch].getEvents());
			}
		}
		timeline.invalidate();
		manager.startPlayback(device, 0, visibleMask, dateTime, RATES[rateIndex]);
		renderView.updateTime(dateTime[3] * 3600 + dateTime[4] * 60 + dateTime[5], true);
	}

	/** Play position in seconds of the day, from the recorder's thread. */
	@Override
	public void onProgress(DeviceInfo item, int progress) {
		if (item != device || !playback) return;
		renderView.updateTime(progress, false);
	}

	/** The connection failed: a refused login, no address left, ... */
	@Override
	public void onConnectFailed(DeviceInfo item) {
		if (item != device) return;
		connected = false;
		failed = true;
		showStatus(Localization.format("l10n_player_connect_failed", item.lastError != null ? item.lastError : ""));
	}

	@Override
	public void onDisconnectedByError(DeviceInfo item, int reason) {
		if (item != device) return;
		connected = false;
		if (!failed) showStatus(Localization.format("l10n_player_disconnected", reason));
	}

	/** The connection lacks something: a cloud device's connect info from the server, else a login. */
	@Override
	public void onConnectInfoRequired(DeviceInfo item) {
		if (item != device) return;
		if (item.serverDevice) {
			if (connectTask != null) connectTask.cancel(true);
			connectTask = new ConnectTask();
			connectTask.execute();
		} else {
			showLoginDialog();
		}
	}

	/** Asks for the login in popup_login; the device connects again with what was typed. */
	private void showLoginDialog() {
		View layout = View.inflate(activity, R.layout.popup_login, null);
		final EditText idInput = layout.findViewById(R.id.id_input);
		final EditText pwInput = layout.findViewById(R.id.pw_input);
		idInput.setHint(Localization.translate("l10n_id"));
		pwInput.setHint(Localization.translate("l10n_password"));
		// live and search each ask: one dialog is kept
		if (loginDialog != null) loginDialog.dismiss();
		loginDialog = new AlertDialog.Builder(activity)
				.setTitle(device.name)
				.setMessage(Localization.translate("l10n_input_id_and_password"))
				.setView(layout)
				.setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						device.accountName = idInput.getText().toString();
						device.accountPassword = pwInput.getText().toString();
						if (device.encrypted) device.encryptAccountFields();
						manager.connectDevice(device, true, playback);
					}
				})
				.setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						failed = true;
						showStatus(Localization.translate("l10n_input_id_and_password"));
					}
				})
				.setCancelable(false)
				.show();
	}

	/** Fetches a cloud device's connect info (its addresses, and the account's token as its login). */
	private class ConnectTask extends AsyncTask<Void, Void, CloudConnectInfo> {
		@Override
		protected CloudConnectInfo doInBackground(Void... params) {
			CloudConnectInfo account = GlobalState.getProfile();
			return account != null && WebApi.getDeviceConnectInfo(account, device.deviceUuid) ? account : null;
		}

		@Override
		protected void onPostExecute(CloudConnectInfo result) {
			if (activity.isDestroyed()) return;
			if (result == null || result.statusCode > 399) {
				failed = true;
				showStatus(Localization.translate("l10n_network_error_occur"));
				showToast(Localization.translate("l10n_network_error_occur"));
			} else if (result.resultCode == 1103) {
				activity.showServerError1103();
			} else if (result.resultCode == 1009) {
				activity.showServerError1009();
			} else if (!result.success) {
				activity.showErrorDialog(result);
			} else if (device.hasAnyAddress()) {
				manager.connectDevice(device, true, playback);
			} else {
				failed = true;
				showStatus(Localization.translate("l10n_connect_info_no_ip"));
			}
		}
	}

	@Override
	public void onFailed(final DeviceInfo item, boolean canRetry, int value, final String message) {
		if (item != device || message == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showStatus(Localization.format("l10n_player_connect_failed", message));
			}
		});
	}

	/** Backup (record) state. */
	@Override
	public void onRecordStateChanged(DeviceInfo item, boolean success) {
		if (item != device) return;
		recording = success;
		overlay.setUpperButtonSelected(7, success);
	}

	/** Alarm outputs changed: alarmStatus holds them as bits. */
	@Override
	public void onAlarmStatusChanged(DeviceInfo item) {
		if (item != device) return;
		alarmOn = (device.alarmStatus & (1 << ALARM_OUTPUT)) != 0;
		overlay.setUpperButtonSelected(9, alarmOn);
	}

	@Override
	public void onDisconnecting(DeviceInfo item) {
	}

	@Override
	public void onDisconnected(DeviceInfo item) {
	}

	@Override
	public void onRetry(DeviceInfo item, int numRetries) {
	}

	@Override
	public void onHealthReady(DeviceInfo item) {
	}

	@Override
	public void onStepChanged(DeviceInfo item, int currentStep) {
	}

	@Override
	public void onSearchInfoLoaded(DeviceInfo item) {
	}

	@Override
	public void onPlayNotify(DeviceInfo item) {
	}

	@Override
	public void onExpanded(DeviceInfo item) {
	}

	@Override
	public void onConnecting(DeviceInfo item) {
	}

	@Override
	public void onNameLoaded(DeviceInfo item) {
	}
	//</editor-fold>

	private class Bridge extends ActivityBridge {
		Bridge(SupportBaseActivity activity) {
			super(activity);
		}

		@Override
		public void onRefresh() {
		}

		@Override
		public void onTimeSet(int h, int m, int s) {
			timeline.setTime(h, m, s);
			timeline.invalidate();
			showTime(h, m, s);
		}

		@Override
		public void onTimeAdvance(int h, int m, int s) {
			timeline.advanceTime(h, m, s);
			timeline.invalidate();
			showTime(h, m, s);
		}

		@Override
		public void onDataReceived(byte[] data) {
		}

		/** One channel is shown alone. */
		@Override
		public void onSelect(int ch) {
			visibleMask = (1 << ch) & allMask;
			timeline.enabledChannels = visibleMask;
			timeline.invalidate();
			if (connected) manager.showVideo(device, 0, visibleMask);
		}

		@Override
		public void onClear() {
			timeline.clearRecords();
		}

		@Override
		public void onValues(int min, float value, int color) {
		}

		@Override
		public void onRangeChanged(int maxTimeSpan, int channelCount) {
			timeline.setChannelCount(channelCount);
		}

		/** A swipe at the edge of the single channel: the next (true) or previous channel. */
		@Override
		public void onChannelSwipe(boolean forward) {
			renderView.stepChannel(forward);
		}

		@Override
		public void stopPlayback() {
		}

		/** The channels on screen as a bit mask, -1 for all. */
		@Override
		public void onVisibleChannels(int mask) {
			visibleMask = mask == -1 ? allMask : mask & allMask;
			timeline.enabledChannels = visibleMask;
			timeline.invalidate();
			if (connected) manager.showVideo(device, 0, visibleMask);
		}

		@Override
		public void onChannelMode(int mask) {
			timeline.enabledChannels = mask;
		}
	}
}
