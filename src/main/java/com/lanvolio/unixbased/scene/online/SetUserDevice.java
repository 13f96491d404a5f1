/*
 * Lets the user choose which server-side devices belong to an account. On creation it restores the
 * account from the intent, builds a checklist, and fetches the account's current devices in the
 * background; that reply decides which entries of the global device list start checked, and only
 * server devices are listed. The select-all box and the adapter keep each other in step through a
 * guard flag. Leaving with unsaved changes asks whether to save: saving posts the selected values
 * and closes the screen only once the server accepts them, while declining closes it at once.
 */
package com.lanvolio.unixbased.scene.online;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.adapter.CheckListAdapter;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.net.HttpClient;
import com.lanvolio.unixbased.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SetUserDevice extends BaseActivity
{
    /**
     * Account the devices belong to, restored from the launching intent. Both tasks return this
     * object as their HTTP result, so CloudConnectInfo is usable as an HttpResult.
     */
    private CloudConnectInfo accountInfo = null;
    /**
     * Devices the server reports for the account. It is null until the first refresh, which swaps
     * in an empty list so that nothing starts checked.
     */
    private List<DeviceInfo> knownDevices = null;

    private CheckListAdapter deviceAdapter;
    /**
     * Cleared while the adapter updates the select-all box, so the box's own listener doesn't push
     * that change back into every row.
     */
    private boolean checkListenerEnabled = true;

    private CheckBox selectAllCheckBox;

    //////////////////////////////////////////////////
    //          Private methods
    //////////////////////////////////////////////////

    private void setupMessageHandler()
    {
        //  Back button
        ImageButton backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Same rule as onBackPressed: unsaved checklist changes go through the save dialog
                // instead of closing the screen.
                if (deviceAdapter.isChanged())
                    showSaveDialog();
                else
                    SetUserDevice.this.finish();
            }
        });
        //  Select all check box
        selectAllCheckBox = findViewById(R.id.select_all_checkbox);
        selectAllCheckBox.setText(Localization.translate("l10n_select_all"));
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // Runs only for user taps. When the adapter sets the box from code the flag is
                // false, and calling setAllChecked then would overwrite the single-row change that
                // caused it.
                if (checkListenerEnabled) {
                    deviceAdapter.setAllChecked(isChecked);
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void showSaveDialog()
    {
        new AlertDialog.Builder(this)
            .setTitle(Localization.translate("l10n_user_device_setting"))
            .setMessage(Localization.translate("l10n_save_user_device"))
            .setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The adapter's selection, joined into one string, is the save task's only
                // parameter. The dialog closes at once, but the screen stays open until the task
                // reports success.
                String selectedDevices = deviceAdapter.getSelectedValues(true);
                asyncTask = new SaveDeviceTask().execute(selectedDevices);
                dialog.dismiss();
            }
        }).setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Cancel throws the edits away and leaves without saving.
                SetUserDevice.this.finish();
            }
        }).show();
    }

    private void setupDeviceList()
    {
        //  List view
        deviceAdapter = new CheckListAdapter(getBaseContext());
        deviceAdapter.setListener(new CheckListAdapter.SelectionListener() {
            @Override
            public void onAllCheckedChanged(boolean checked)
            {
                // setChecked in code fires the box's change listener when the state flips. The
                // flag makes that listener skip its work, so each row keeps its own state.
                checkListenerEnabled = false;
                selectAllCheckBox.setChecked(checked);
                checkListenerEnabled = true;
            }

            @Override
            public void onLockedTapped()
            {
                //  Nothing to do
            }
        });
        ListView list = findViewById(R.id.listview);
        list.setAdapter(deviceAdapter);
        // Uses selectAllCheckBox, so setupMessageHandler must run first. This syncs the box with
        // the adapter's starting state.
        selectAllCheckBox.setChecked(deviceAdapter.isAllChecked());
    }

    private void refreshDeviceList()
    {
        // Rebuilds the list from the global device list, checking an entry when its UUID is in
        // knownDevices. With global items A (server), B (not a server device) and C (server) and a
        // known list of [C], the list shows A unchecked and C checked. The lookup is a linear scan
        // for each device.
        List<DeviceInfo> deviceList = GlobalState.getItems();
        if (knownDevices == null)
            knownDevices = new ArrayList<>();

        deviceAdapter.clearItems();
        for (DeviceInfo deviceInfo : deviceList) {
            // Devices that aren't server devices are never offered.
            if (!deviceInfo.serverDevice)
                continue;

            boolean found = false;
            for (DeviceInfo infoKnown : knownDevices) {
                if (deviceInfo.deviceUuid.equals(infoKnown.deviceUuid)) {
                    found = true;
                    break;
                }
            }
            deviceAdapter.addItem(deviceInfo.name, deviceInfo.deviceUuid, found);
        }
        // One notify after all rows are added, rather than one per row.
        deviceAdapter.notifyDataSetChanged();
    }

    //////////////////////////////////////////////////
    //          Override methods
    //////////////////////////////////////////////////

    @Override
    public void onBackPressed()
    {
        // Without pending changes, the normal back behaviour applies.
        if (this.deviceAdapter.isChanged())
            showSaveDialog();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device);
        UiUtils.setupWindow(this);
        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

        // When the state check fails, no views are wired and no task starts.
        if (!isStateValid())
            restartApp();
        else {
            //  Title
            TextView titleText = findViewById(R.id.title_text);
            titleText.setText(Localization.translate("l10n_user_device_setting"));

            //  Account info for later use
            Bundle accountBundle = getIntent().getBundleExtra("accountBundle");
            // If the intent has no "accountBundle" extra, an empty CloudConnectInfo is used.
            this.accountInfo = new CloudConnectInfo();
            if (accountBundle != null)
                accountInfo.restoreFromBundle(accountBundle);

            //  Setup
            setupMessageHandler();
            // Must follow setupMessageHandler, which assigns the select-all box that
            // setupDeviceList reads.
            setupDeviceList();

            //  Load device list
            CloudConnectInfo profile = GlobalState.getProfile();
            // Without a stored profile nothing is fetched, and the list stays empty.
            if (profile != null)
                asyncTask = new LoadDeviceListTask().execute(profile);
        }
    }

    //////////////////////////////////////////////////
    //          Async tasks
    //////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak")
    private class LoadDeviceListTask extends AsyncTask<CloudConnectInfo, Void, HttpClient.HttpResult>
    {
        /**
         * Filled by WebApi.getUserDevice. Each task has its own list, and it is handed to
         * knownDevices only on success.
         */
        ArrayList<DeviceInfo> devices = new ArrayList<>();

        @Override
        protected HttpClient.HttpResult doInBackground(CloudConnectInfo... params)
        {
            CloudConnectInfo profile = params[0];

            // The counter is pre-decremented, so the loop body runs with 1 and then 0: two
            // attempts at most. A one-second pause follows each failure, the last one included,
            // and a cancel stops further attempts.
            int retryCount = 2;
            while ((--retryCount >= 0) && !isCancelled()) {
                // On success the account object itself is returned as the result.
                if (WebApi.getUserDevice(profile, SetUserDevice.this.accountInfo, this.devices))
                    return SetUserDevice.this.accountInfo;

                //  Wait for retry
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignored) {
                }
                if (AppConfig.debugEnabled)
                    Log.w("3R_Setting", "Retry count left: " + retryCount + " / 2");
            }
            // Both attempts failed or the task was cancelled; onPostExecute shows the network
            // toast for null.
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            showProgress(Localization.translate("l10n_progress_get_device_list"));
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResult result)
        {
            // The activity may be gone by the time the request ends, so no UI is touched then.
            if (SetUserDevice.this.isDestroyed())
                return;

            // Hidden before any branch, so the progress display goes away on every outcome.
            hideProgress();

            //  Process the result
            if (result == null || result.statusCode > 399)
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
            else {
                // Null results and HTTP statuses above 399 (4xx and 5xx) already got the network
                // toast. Here the server's own result code is checked, and 1103 and 1009 go to
                // their dedicated handlers before success is even looked at.
                int errCode = result.resultCode;
                if (errCode == 1103)
                    showServerError1103();
                else if (errCode == 1009)
                    showServerError1009();
                else if (result.success) {
                    //  Device list loaded
                    SetUserDevice.this.knownDevices = this.devices;
                    // The new known list decides the checked rows.
                    refreshDeviceList();
                }
                else
                    showErrorDialog(result);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveDeviceTask extends AsyncTask<String, Void, HttpClient.HttpResult>
    {
        @Override
        protected HttpClient.HttpResult doInBackground(String... params)
        {
            CloudConnectInfo profile = GlobalState.getProfile();
            // With no stored profile, nothing is sent and the network toast appears.
            if (profile == null)
                return null;

            // The joined selection string built in showSaveDialog.
            String devices = params[0];

            int retryCount = 2;
            while ((--retryCount >= 0) && !isCancelled()) {
                // Same two-attempt retry as the load task.
                if (WebApi.setUserDevice(profile, SetUserDevice.this.accountInfo, devices))
                    return SetUserDevice.this.accountInfo;

                //  Wait for retry
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignored) {
                }
                if (AppConfig.debugEnabled)
                    Log.w("3R_Setting", "Retry count left: " + retryCount + " / 2");
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            showProgress(Localization.translate("l10n_progress_default"));
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResult result)
        {
            if (SetUserDevice.this.isDestroyed())
                return;

            hideProgress();

            //  Process the result
            if (result == null || result.statusCode > 399)
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
            else {
                // Only success closes the screen. Any other outcome leaves the edits in place, so
                // the user can save again.
                int errCode = result.resultCode;
                if (errCode == 1103)
                    showServerError1103();
                else if (errCode == 1009)
                    showServerError1009();
                else if (result.success) {
                    //  Successfully updated
                    SetUserDevice.this.finish();
                }
                else
                    showErrorDialog(result);
            }
        }
    }
}
