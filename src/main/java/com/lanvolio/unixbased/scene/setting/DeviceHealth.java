/*
 * Drives a small connect-and-inspect flow through the DraConnectionManager singleton, whose
 * callback is this activity's DeviceCallback. Choosing a row calls connectDevice. If connect info
 * is missing, it comes either from the server through ConnectTask or from a login dialog, and
 * connectDevice is called again. onConnected requests the model, version and health, and
 * onHealthReady fills the list with the health lines. Every callback that changes state first
 * compares the event's deviceUuid with selectedDevice. onDestroy clears the entered credentials
 * and unregisters the callback.
 */
package com.lanvolio.unixbased.scene.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.callback.DraConnectionManager;
import com.lanvolio.unixbased.callback.ItemCallback;
import com.lanvolio.unixbased.utils.BaseActivity;
import com.lanvolio.unixbased.api.WebApi;

import java.util.List;

/**
 * Lists the devices from GlobalState by name. Tapping one connects it and replaces the list with
 * its info and health lines. Only one device is handled at a time.
 */
public class DeviceHealth extends BaseActivity
{
	/**
	 * Holds the last login or error dialog shown here, and each is dismissed before a new one
	 * replaces it.
	 */
	private AlertDialog dialog = null;

	/**
	 * While non-null, taps on the list are ignored. The field is cleared only when a disconnect
	 * event arrives for the same deviceUuid.
	 */
	private DeviceInfo selectedDevice = null;
	private DraConnectionManager deviceManager = null;
	private Button connectButton = null;
	private ArrayAdapter<String> adapter = null;

	/**
	 * Returns to the device list and disconnects the selected device. selectedDevice is not
	 * cleared here; that happens only in onDisconnected or onDisconnectedByError for the matching device.
	 */
	private void showDeviceList()
	{
		connectButton.setText("Disconnected");

		if (selectedDevice != null) {
			deviceManager.disconnectDevice(selectedDevice);
		}

		// Rows are added in GlobalState.getItems() order, so a tapped position is also an index
		// into that list, which selectDevice relies on.
		adapter.clear();
		for (DeviceInfo info : GlobalState.getItems()) {
			adapter.add(info.name);
		}
		adapter.notifyDataSetChanged();
	}

	private void setupViews() {
		ImageButton closeButton = findViewById(R.id.close_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.title_text)).setText(Localization.translate("l10n_setting_device_health"));

		connectButton = findViewById(R.id.connect_button);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeviceList();
			}
		});

		// Registers on the shared manager, and onDestroy resets the callback to null so later
		// events are no longer delivered here.
		deviceManager = DraConnectionManager.getInstance();
		deviceManager.setCallback(new DeviceCallback());

		adapter = new ArrayAdapter<>(getBaseContext(), R.layout.item_simple_text);
		ListView listview = findViewById(R.id.listview);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while a device is selected, for example while the list shows
				// health lines instead of device names.
				if (selectedDevice == null) {
					selectDevice(position);
				}
			}
		});
		// Fills the first list. selectedDevice is still null here, so nothing is disconnected.
		showDeviceList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_health);

		UiUtils.setupWindow(this);
		UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

		setupViews();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The selected DeviceInfo is the object from GlobalState's list, so credentials typed in
		// the login dialog are removed from it before disconnecting.
		if (selectedDevice != null) {
			selectedDevice.accountName = null;
			selectedDevice.accountPassword = null;
			deviceManager.disconnectDevice(selectedDevice);
		}
		deviceManager.setCallback(null);
	}

	private void selectDevice(int position)
	{
		List<DeviceInfo> devices = GlobalState.getItems();
		// A position outside the current list, for example 5 when there are 3 items, only shows a
		// toast and leaves the selection unchanged.
		if (position < 0 || position >= devices.size()) {
			UiUtils.showToast(getBaseContext(), "ERROR", Toast.LENGTH_SHORT);
			return;
		}

		// The list stays empty until onConnected fills it. Setting selectedDevice blocks further
		// taps in the meantime.
		adapter.clear();
		adapter.notifyDataSetChanged();
		selectedDevice = devices.get(position);
		deviceManager.connectDevice(selectedDevice, true, false);
	}

	private void showLoginDialog(final DeviceInfo device)
	{
		View layout = View.inflate(getBaseContext(), R.layout.popup_login, null);
		final EditText idInput = layout.findViewById(R.id.id_input);
		final EditText pwInput = layout.findViewById(R.id.pw_input);
		idInput.setHint(Localization.translate("l10n_id"));
		pwInput.setHint(Localization.translate("l10n_password"));

		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = new AlertDialog.Builder(this)
			.setTitle(device.name)
			.setMessage(Localization.translate("l10n_input_id_and_password"))
			.setView(layout)
			.setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// The typed values are written into the device itself, encrypted first when
					// the device is flagged as encrypted, and then the connect is tried again.
					device.accountName = idInput.getText().toString();
					device.accountPassword = pwInput.getText().toString();

					if (device.encrypted) {
						device.encryptAccountFields();
					}
					deviceManager.connectDevice(device, true, false);
					dialogInterface.dismiss();
				}
			})
			.setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Going back to the list also disconnects the selected device.
					showDeviceList();
					dialogInterface.dismiss();
				}
			})
			.setCancelable(false)
			.show();
	}

	private class DeviceCallback implements ItemCallback
	{
		@Override
		public void onConnectInfoRequired(DeviceInfo item)
		{
			if (AppConfig.debug) Log.i("3R_Health", "[CONN] " + item.name + " device has no connection info, requested");

			if (isDestroyed()) {
				return;
			}

			// Events for any device other than the selected one are ignored, matched by
			// deviceUuid.
			if (selectedDevice == null || !selectedDevice.deviceUuid.equals(item.deviceUuid)) {
				if (AppConfig.debug) Log.v("3R_Health", "[Request connect info] Device not matched, ignore");
				return;
			}

			// For serverDevice devices, connect info is fetched from the server first, after
			// cancelling any running task. Otherwise the user is asked for credentials.
			if (item.serverDevice) {
				// cancelTask runs before the new task starts, so a second request never overlaps a
				// running ConnectTask.
				cancelTask();
				asyncTask = new ConnectTask().execute(item);
			} else {
				showLoginDialog(item);
			}
		}

		@Override
		public void onPlayReady(DeviceInfo item) {

		}

		@Override
		public void onNameLoaded(DeviceInfo item) {

		}

		@Override
		public void onConnecting(DeviceInfo item) {
			if (AppConfig.debug) Log.i("3R_Health", "[CONN] " + item.name + " device connecting");
		}

		@Override
		public void onConnectFailed(DeviceInfo item) {
			if (AppConfig.debug) Log.i("3R_Health", "[CONN] " + item.name + " device connect failed");

			if (isDestroyed()) {
				return;
			}

			if (selectedDevice == null || !selectedDevice.deviceUuid.equals(item.deviceUuid)) {
				if (AppConfig.debug) Log.v("3R_Health", "[Connect failed] Device not matched, ignore");
				return;
			}
			showDeviceList();
		}

		@Override
		public void onPlayNotify(DeviceInfo item) {

		}

		@Override
		public void onConnected(DeviceInfo item)
		{
			if (AppConfig.debug) Log.i("3R_Health", "[CONN] " + item.name + " device connected");

			if (isDestroyed()) {
				return;
			}

			// Unlike the other callbacks, a connection for a device that is not selected is closed
			// rather than just ignored.
			if (selectedDevice == null || !selectedDevice.deviceUuid.equals(item.deviceUuid)) {
				if (AppConfig.debug) Log.v("3R_Health", "[Connected] Device not matched, disconnect");
				deviceManager.disconnectDevice(item);
				return;
			}

			// onHealthReady rebuilds the model and version rows, so the values shown below are
			// replaced once the health data arrives.
			deviceManager.loadModel(item);
			deviceManager.loadDvrVersion(item);
			deviceManager.checkHealth(item);

			connectButton.setText(item.name + " health");
			adapter.clear();
			adapter.add("Model: " + item.model);
			adapter.add("Version: " + item.dvrVersion);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onRecordStateChanged(DeviceInfo item, boolean result)
		{
		}

		@Override
		public void onFailed(DeviceInfo item, boolean canRetry, int errorType, String dbgValue)
		{
		}

		@Override
		public void onSearchInfoLoaded(DeviceInfo item) {
		}

		@Override
		public void onAlarmStatusChanged(DeviceInfo item) {

		}

		@Override
		public void onDisconnected(DeviceInfo item)
		{
			if (AppConfig.debug) Log.i("3R_Health", "[CONN] " + item.name + " device disconnected");

			if (isDestroyed()) {
				return;
			}

			if (selectedDevice == null || !selectedDevice.deviceUuid.equals(item.deviceUuid)) {
				if (AppConfig.debug) Log.v("3R_Health", "[Disconnected] Device not matched, ignore");
				return;
			}

			// Clearing the selection makes list taps work again once showDeviceList has put the
			// names back.
			selectedDevice = null;
		}

		@Override
		public void onHealthReady(DeviceInfo item)
		{
			// Rebuilds the rows from scratch. The health text is split on newlines, so "A\nB"
			// gives two rows, and a null or empty text gives a single "No data" row.
			adapter.clear();
			adapter.add("Model: " + item.model);
			adapter.add("Version: " + item.dvrVersion);

			String info = deviceManager.getHealthInfo();
			if (info == null || info.isEmpty()) {
				adapter.add("No data");
				adapter.notifyDataSetChanged();
				return;
			}

			for (String line : info.split("\n"))
				adapter.add(line);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onDisconnecting(DeviceInfo item)
		{
			if (AppConfig.debug) Log.i("3R_Health", "[CONN] " + item.name + " device disconnecting");
		}

		@Override
		public void onProgress(DeviceInfo item, int percent) {

		}

		@Override
		public void onRetry(DeviceInfo item, int numRetries) {

		}

		@Override
		public void onDisconnectedByError(DeviceInfo item, int errorNo)
		{
			if (AppConfig.debug) Log.i("3R_Health", "[CONN] " + item.name + " device disconnected by error: " + errorNo);

			if (isDestroyed()) {
				return;
			}

			if (selectedDevice == null || !selectedDevice.deviceUuid.equals(item.deviceUuid)) {
				if (AppConfig.debug) Log.v("3R_Health", "[Disconnect by error] Device not matched, ignore");
				return;
			}

			// Same as onDisconnected: only an error disconnect for the selected device clears the
			// selection.
			selectedDevice = null;
		}

		@Override
		public void onStepChanged(DeviceInfo item, int newStep) {

		}

		@Override
		public void onExpanded(DeviceInfo item) {

		}
	}

	@SuppressLint("StaticFieldLeak")
	private class ConnectTask extends AsyncTask<DeviceInfo, Void, CloudConnectInfo>
	{
		/**
		 * Set in doInBackground and read in onPostExecute. If there was no profile it stays null,
		 * but onPostExecute then returns early on the null result.
		 */
		DeviceInfo device;

		@Override
		protected CloudConnectInfo doInBackground(DeviceInfo... params)
		{
			// With no signed-in profile the task returns null at once, which shows the network
			// error toast.
			CloudConnectInfo profile = GlobalState.getProfile();
			if (profile == null) {
				return null;
			}

			device = params[0];

			// At most two server attempts with a 1 second pause after each failure, traced the
			// same way as in the withdrawal task: the retry log shows 1 and then 0 left.
			int tries = 2;
			while (tries-- > 0) {
				if (isCancelled()) {
					return null;
				}

				// On success the profile is returned so that onPostExecute can read statusCode,
				// resultCode, success and message from it.
				if (WebApi.getDeviceConnectInfo(profile, device.deviceUuid)) {
					return profile;
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// ignore;
				}

				if (AppConfig.debug) Log.w("3R_Health", "Retry count left: " + tries + " / 2");
			}

			return null;
		}

		@Override
		protected void onPostExecute(CloudConnectInfo result)
		{
			if (isDestroyed()) {
				return;
			}

			// The checks run in a fixed order: status from 400 up, then result code 1103, then
			// 1009, each with its own dialog, and only after these does success pick the branch.
			if (result == null || result.statusCode > 399) {
				UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
				return;
			}

			if (result.resultCode == 1103) {
				showServerError1103();
				return;
			}

			if (result.resultCode == 1009) {
				showServerError1009();
				return;
			}

			if (result.success) {
				// With an address available the device is connected again, using true as the last
				// flag. Otherwise any open dialog is swapped for a no-IP error message.
				if (device.hasAnyAddress()) {
					deviceManager.connectDevice(device, true, true);
				} else {
					if (dialog != null) {
						dialog.dismiss();
					}

					dialog = showMessageDialog(Localization.translate("l10n_error"), Localization.translate("l10n_connect_info_no_ip"));
				}
			} else {
				showErrorDialog(result);
			}
		}
	}
}
