/*
 * Edits one sub-account: it changes the password, chooses which devices the sub-account may use,
 * or deletes it. onCreate rebuilds the account from the "accountBundle" extra and wires the views.
 * LoadDeviceListTask then fetches the devices linked to that account, and refreshDeviceChecks
 * merges them with GlobalState's device items into checkable and locked rows. A save runs the
 * password change first through SaveMemberTask, and when that succeeds and the selection also
 * changed, its onPostExecute chains into SaveDeviceTask. Only the delete path sets RESULT_OK
 * before finishing, and each task tries its WebApi call at most twice with a one-second pause
 * after each failure.
 */
package com.lanvolio.unixbased.scene.online;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.lanvolio.unixbased.utils.PasswordValidator;

import java.util.ArrayList;
import java.util.List;

public class SubMemberInfo extends BaseActivity {
    /**
     * The sub-account being edited, rebuilt from the launching intent in onCreate. bindInputFields
     * and every task read it, so it has to be set before they run.
     */
    private CloudConnectInfo account = null;
    /**
     * The devices linked to the sub-account as last loaded. It stays null until LoadDeviceListTask
     * succeeds, and refreshDeviceChecks replaces null with an empty list, which leaves every row
     * unchecked.
     */
    private List<DeviceInfo> devices = null;
    private CheckListAdapter deviceAdapter;
    private EditText newPasswordInput = null;
    private EditText confirmPasswordInput = null;
    /**
     * Built in bindInputFields over the two password fields. validatePasswordInput reads it.
     */
    private PasswordValidator passwordValidator = null;
    /**
     * Assigned in setupMessageHandler. onCreate runs that before setupDeviceList, which reads this
     * field.
     */
    private CheckBox selectAllCheckBox;
    private ImageButton saveButton = null;
    /**
     * Set to false around code that changes selectAllCheckBox itself, so the box's listener does
     * not push that state back into the adapter through setAllChecked. For example, when the
     * adapter reports that every row is checked, onAllCheckedChanged ticks the box without calling
     * setAllChecked(true) again.
     */
    private boolean listenersEnabled = true;

    /**
     * Returns without a request when the adapter reports no change to the selection.
     */
    private void saveDeviceSettings() {
        if (!deviceAdapter.isChanged()) {
            return;
        }

        // SaveDeviceTask sends this selection to WebApi.setUserDevice.
        String selection = deviceAdapter.getSelectedValues(true);
        asyncTask = new SaveDeviceTask().execute(selection);
    }

    /**
     * Returns without sending anything when the password is invalid or unconfirmed, in which case
     * validatePasswordInput has already shown a message, or when there is no signed-in profile.
     */
    private void savePasswordChange() {
        if (!validatePasswordInput()) {
            return;
        }

        CloudConnectInfo profile = GlobalState.getProfile();
        if (profile == null) {
            return;
        }

        // SaveMemberTask reads account.password when it starts. So encodePassword() has to run
        // before execute, and whatever it leaves in the field is what gets sent.
        account.password = newPasswordInput.getText().toString();
        account.encodePassword();

        // Update sub-account information to save the password.
        asyncTask = new SaveMemberTask().execute(profile, account);
    }

    private boolean validatePasswordInput() {
        // Each named case below shows its own dialog or toast and ends at return false. Only the
        // default branch can return true.
        int result = passwordValidator.validate(true, false, true, true);
        // 0: empty, 1: too short, 2: too long, 3 and 4: too easy
        switch (result) {
            case PasswordValidator.MISSING_KIND:
            case PasswordValidator.SEQUENCE:
                showMessageDialog(Localization.translate("l10n_info"), Localization.translate("l10n_easy_pw"));
                break;

            case PasswordValidator.TOO_LONG:
                showMessageDialog(Localization.translate("l10n_info"), Localization.translate("l10n_long_pw"));
                break;

            case PasswordValidator.EMPTY:
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_new_pw"), Toast.LENGTH_SHORT);
                break;

            case PasswordValidator.TOO_SHORT:
                showMessageDialog(Localization.translate("l10n_info"), Localization.translate("l10n_short_pw"));
                break;

            default:
                // Reached for any result not named above. An empty confirm field is reported
                // before a mismatch, so when both are true the user sees the "no confirm" toast.
                if (passwordValidator.isConfirmEmpty()) {
                    UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_confirm_pw"), Toast.LENGTH_SHORT);
                } else if (!passwordValidator.isMatched()) {
                    UiUtils.showToast(getBaseContext(), Localization.translate("l10n_not_matched_new_password"), Toast.LENGTH_SHORT);
                } else {
                    return true;
                }
        }

        return false;
    }

    private void bindInputFields() {
        EditText idInput = findViewById(R.id.id_input);
        idInput.setEnabled(false);
        // The field shows the account's userId but is disabled, so the ID cannot be edited here.
        // account must already be restored when this runs.
        idInput.setText(account.userId);

        newPasswordInput = findViewById(R.id.new_pw_input);
        newPasswordInput.setHint(Localization.translate("l10n_new_pw_hint"));

        confirmPasswordInput = findViewById(R.id.confirm_input);
        confirmPasswordInput.setHint(Localization.translate("l10n_confirm_new_pw_hint"));

        passwordValidator = new PasswordValidator(newPasswordInput, confirmPasswordInput);
    }

    /**
     * Needs selectAllCheckBox assigned beforehand, because both the listener and the last line of
     * this method use it.
     */
    private void setupDeviceList() {
        deviceAdapter = new CheckListAdapter(getBaseContext());
        deviceAdapter.setListener(new CheckListAdapter.SelectionListener() {
            @Override
            public void onAllCheckedChanged(boolean allChecked) {
                // Keeps the checkbox listener from sending this change back to the adapter.
                listenersEnabled = false;
                selectAllCheckBox.setChecked(allChecked);
                listenersEnabled = true;
            }

            @Override
            public void onLockedTapped() {
                // Tapping a locked row, which refreshDeviceChecks adds for devices that are not
                // server devices, only shows a message and changes nothing.
                showUnsupportedDialog();
            }
        });

        ListView list = findViewById(R.id.listview);
        list.setAdapter(deviceAdapter);
        selectAllCheckBox.setChecked(deviceAdapter.isAllChecked());
    }

    /**
     * Returns true when either field has text. Typing only in the confirm field therefore still
     * counts as a pending password change, and a save goes to savePasswordChange.
     */
    private boolean hasPasswordInput() {
        boolean hasInput = false;

        if (newPasswordInput.getText().length() > 0) {
            hasInput = true;
        } else if (confirmPasswordInput.getText().length() > 0) {
            hasInput = true;
        }

        return hasInput;
    }

    private void confirmDeleteMember() {
        // The dialog message includes the sub-account's userId.
        String message = Localization.format("l10n_delete_user_message", account.userId);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Localization.translate("l10n_delete_user"))
                .setMessage(message)
                .setPositiveButton(
                        Localization.translate("l10n_delete"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CloudConnectInfo profile = GlobalState.getProfile();
                                // The delete request starts only from the positive button and only
                                // when a profile is signed in. The dialog is dismissed in every
                                // case.
                                if (profile != null) {
                                    asyncTask = new DeleteMemberTask().execute(profile, account);
                                }
                                dialog.dismiss();
                            }
                        }
                ).setNegativeButton(
                        Localization.translate("l10n_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                ).show();
    }

    /**
     * Password input takes priority. When there is a password and device edits as well,
     * savePasswordChange runs first and SaveMemberTask's onPostExecute then starts the device
     * save. When there is neither, only a toast appears.
     */
    private void onSaveClicked() {
        boolean hasPasswordInput = hasPasswordInput();
        boolean deviceChanged = deviceAdapter.isChanged();

        if (!hasPasswordInput && !deviceChanged) {
            UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_setting_changed"), Toast.LENGTH_SHORT);
        } else if (hasPasswordInput) {
            // New password is specified. Try the password change.
            savePasswordChange();
        } else { // deviceChanged
            // Only device selection is changed. Try the changing device selection.
            saveDeviceSettings();
        }
    }

    private void showUnsupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(Localization.translate("l10n_info"))
                .setMessage(Localization.translate("l10n_local_device_not_support"))
                .setPositiveButton(
                        Localization.translate("l10n_okay"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                ).setCancelable(true)
                .show();
    }

    /**
     * OK replays the save button's click, so the full onSaveClicked checks apply and the screen
     * stays open. Cancel drops the edits and finishes.
     */
    private void confirmDiscardChanges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(Localization.translate("l10n_modify_member_info"))
                .setMessage(Localization.translate("l10n_save_member_info"))
                .setPositiveButton(
                        Localization.translate("l10n_okay"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveButton.performClick();
                                dialog.dismiss();
                            }
                        }
                ).setNegativeButton(
                        Localization.translate("l10n_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }
                ).show();
    }

    private void applyTitles() {
        TextView title = findViewById(R.id.title_text);
        title.setText(Localization.translate("l10n_modify_member_info"));

        title = findViewById(R.id.password_title);
        title.setText(Localization.translate("l10n_change_password"));

        title = findViewById(R.id.password_hint);
        title.setText(Localization.translate("l10n_signup_pw_lower_desc"));

        title = findViewById(R.id.device_text);
        title.setText(Localization.translate("l10n_user_device_setting"));
    }

    /**
     * Clears the adapter before adding rows, so calling this again rebuilds the list instead of
     * adding duplicate rows.
     */
    private void refreshDeviceChecks() {
        List<DeviceInfo> items = GlobalState.getItems();

        if (devices == null) {
            devices = new ArrayList<>();
        }
        deviceAdapter.clearItems();
        // First pass: devices with serverDevice can be checked, and a device is ticked when its
        // deviceUuid is in the linked list. Second pass: the rest are appended as locked rows, and
        // tapping one shows the unsupported dialog. For example, items A (upnp), B (not), C (upnp)
        // with linked [C] give rows A unchecked, C checked, B locked.
        for (DeviceInfo item : items) {
            if (!item.serverDevice) {
                continue;
            }
            boolean checked = false;
            for (DeviceInfo linked : devices) {
                // A device counts as linked when its deviceUuid string equals the deviceUuid of a
                // linked entry. Names are not compared.
                if (item.deviceUuid.equals(linked.deviceUuid)) {
                    checked = true;
                    break;
                }
            }
            deviceAdapter.addItem(item.name, item.deviceUuid, checked);
        }

        for (DeviceInfo item : items) {
            if (item.serverDevice) {
                continue;
            }
            deviceAdapter.addLockedItem(item.name, item.deviceUuid);
        }

        deviceAdapter.notifyDataSetChanged();
        // Brings the select-all box in line with the new rows without applying its state back to
        // them.
        listenersEnabled = false;
        selectAllCheckBox.setChecked(deviceAdapter.isAllChecked());
        listenersEnabled = true;
    }

    @Override
    public void onBackPressed() {
        // Only pending password text brings up the confirm dialog. Unsaved device edits on their
        // own let the screen close.
        if (hasPasswordInput()) {
            confirmDiscardChanges();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_sub_member);
        UiUtils.setupWindow(this);
        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

        if (!isStateValid()) {
            restartApp();
            return;
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("accountBundle");
        // Without the bundle there is no account to edit, so the screen closes at once.
        if (bundle == null) {
            Log.e("3R_Setting", "No sub account info");
            finish();
            return;
        }

        account = new CloudConnectInfo();
        account.restoreFromBundle(bundle);

        // Order matters: setupMessageHandler assigns selectAllCheckBox and saveButton, which
        // setupDeviceList and confirmDiscardChanges need, and bindInputFields needs the account
        // restored above.
        setupMessageHandler();
        bindInputFields();
        setupDeviceList();
        applyTitles();

        CloudConnectInfo profile = GlobalState.getProfile();
        if (profile != null) {
            // The device rows appear only after this load succeeds. Until then the list is empty.
            asyncTask = new LoadDeviceListTask().execute(profile);
        }
    }

    @Override
    public void onSessionReset() {
        finish();
    }

    protected void setupMessageHandler() {
        ImageButton buttonBack = findViewById(R.id.back_btn);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasPasswordInput()) {
                    confirmDiscardChanges();
                } else {
                    finish();
                }
            }
        });

        Button buttonDelete = findViewById(R.id.delete_btn);
        buttonDelete.setText(Localization.translate("l10n_delete"));
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteMember();
            }
        });

        saveButton = findViewById(R.id.save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        selectAllCheckBox = findViewById(R.id.select_all_checkbox);
        selectAllCheckBox.setText(Localization.translate("l10n_select_all"));
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // False only while this class sets the box itself, so only a user tap selects or
                // clears every row.
                if (listenersEnabled) {
                    deviceAdapter.setAllChecked(isChecked);
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private class DeleteMemberTask extends AsyncTask<CloudConnectInfo, Void, HttpClient.HttpResult> {

        @Override
        protected HttpClient.HttpResult doInBackground(CloudConnectInfo... infos) {
            CloudConnectInfo parent = infos[0];
            CloudConnectInfo child = infos[1];
            // The same loop as the other tasks: retryCount 2 and then 1, with a one-second sleep
            // after each failed call.
            for (int retryCount = 2; retryCount > 0; retryCount--) {
                if (isCancelled()) {
                    return null;
                }

                if (WebApi.delUserAccount(parent, child)) {
                    // The sub-account object is returned as the result, so its status fields
                    // decide which branch onPostExecute takes.
                    return child;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) { }
                if (AppConfig.DEBUG) {
                    Log.w("3R_Setting", "Retry count left: " + (retryCount - 1) + " / 2");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgress(Localization.translate("l10n_progress_default"));
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResult result) {
            if (SubMemberInfo.this.isDestroyed()) {
                return;
            }

            hideProgress();
            // A null result or a status of 400 or above gives the network toast before the result
            // codes are checked.
            if (result == null || result.statusCode > 399) {
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);

            } else if (result.resultCode == 1103) {
                showServerError1103();

            } else if (result.resultCode == 1009) {
                showServerError1009();

            } else if (result.success) {
                // RESULT_OK makes SubAccount, which started this screen with request code 8,
                // reload its list.
                setResult(RESULT_OK);
                finish();

            } else {
                showErrorDialog(result);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveDeviceTask extends AsyncTask<String, Void, HttpClient.HttpResult> {
        @Override
        protected HttpClient.HttpResult doInBackground(String... strings) {
            CloudConnectInfo profile = GlobalState.getProfile();
            if (profile == null) {
                return null;
            }

            String selection = strings[0];
            for (int retryCount = 2; retryCount > 0; retryCount--) {
                if (isCancelled()) {
                    return null;
                }

                if (WebApi.setUserDevice(profile, account, selection)) {
                    // setUserDevice writes its outcome onto the sub-account, which onPostExecute
                    // checks.
                    return account;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
                if (AppConfig.DEBUG) {
                    Log.w("3R_Setting", "Retry count left: " + (retryCount - 1) + " / 2");
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgress(Localization.translate("l10n_progress_default"));
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResult result) {
            if (SubMemberInfo.this.isDestroyed()) {
                return;
            }

            hideProgress();
            if (result == null || result.statusCode > 399) {
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);

            } else if (result.resultCode == 1103) {
                showServerError1103();

            } else if (result.resultCode == 1009) {
                showServerError1009();

            } else if (result.success) {
                // Notify the user.
                if (hasPasswordInput()) {
                    UiUtils.showToast(getBaseContext(), Localization.translate("l10n_user_pass_changed"), Toast.LENGTH_SHORT);
                } else {
                    UiUtils.showToast(getBaseContext(), Localization.translate("l10n_user_device_changed"), Toast.LENGTH_SHORT);
                }
                // A password sent with this save is done, so its fields are emptied.
                newPasswordInput.setText("");
                confirmPasswordInput.setText("");

            } else {
                showErrorDialog(result);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadDeviceListTask extends AsyncTask<CloudConnectInfo, Void, HttpClient.HttpResult> {
        /**
         * Separate from the activity's field of the same name. WebApi.getUserDevice fills it on
         * the worker thread, and it is handed to the activity only on success.
         */
        ArrayList<DeviceInfo> devices = new ArrayList<>();

        @Override
        protected HttpClient.HttpResult doInBackground(CloudConnectInfo... infos) {
            CloudConnectInfo parent = infos[0];
            for (int retryCount = 2; retryCount > 0; retryCount--) {
                if (isCancelled()) {
                    return null;
                }

                if (WebApi.getUserDevice(parent, account, devices)) {
                    // The account object handed to WebApi.getUserDevice is returned as the
                    // result, and its status fields decide success.
                    return account;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) { }
                if (AppConfig.DEBUG) {
                    Log.w("3R_Setting", "Retry count left: " + (retryCount - 1) + " / 2");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgress(Localization.translate("l10n_progress_get_device_list"));
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResult result) {
            if (SubMemberInfo.this.isDestroyed()) {
                return;
            }

            hideProgress();
            if (result == null || result.statusCode > 399) {
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);

            } else if (result.resultCode == 1103) {
                showServerError1103();

            } else if (result.resultCode == 1009) {
                showServerError1009();

            } else if (result.success) {
                // The class name is needed here because the task's own field has the same name.
                SubMemberInfo.this.devices = devices;

                refreshDeviceChecks();
            } else {
                showErrorDialog(result);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveMemberTask extends AsyncTask<CloudConnectInfo, Void, HttpClient.HttpResult> {
        @Override
        protected HttpClient.HttpResult doInBackground(CloudConnectInfo... infos) {
            CloudConnectInfo parent = infos[0];
            CloudConnectInfo child = infos[1];
            // Read once before the loop, so both attempts send the same value.
            String passwordToSave = child.password;

            for (int retryCount = 2; retryCount > 0; retryCount--) {
                if (isCancelled()) {
                    return null;
                }
                if (WebApi.changeUserPassword(parent, child, passwordToSave)) {
                    // The profile object is returned, so its status fields decide which branch
                    // onPostExecute takes.
                    return parent;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
                if (AppConfig.DEBUG) {
                    Log.w("3R_Setting", "Retry count left: " + (retryCount - 1) + " / 2");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgress(Localization.translate("l10n_progress_default"));
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResult result) {
            if (SubMemberInfo.this.isDestroyed()) {
                return;
            }

            hideProgress();
            if (result == null || result.statusCode > 399) {
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);

            } else if (result.resultCode == 1103) {
                showServerError1103();

            } else if (result.resultCode == 1009) {
                showServerError1009();

            } else if (result.success) {
                // When the password succeeds and the selection changed, the device save starts
                // next. A failed password change never reaches this point, so the device save is
                // skipped.
                if (deviceAdapter.isChanged()) {
                    // Device settings are changed. Save the selection.
                    saveDeviceSettings();
                } else {
                    // Notify the user.
                    UiUtils.showToast(getBaseContext(), Localization.translate("l10n_setting_changed"), Toast.LENGTH_SHORT);
                    // The fields are cleared here only on the password-only path. On the chained
                    // path they stay filled until SaveDeviceTask succeeds.
                    newPasswordInput.setText("");
                    confirmPasswordInput.setText("");
                }

            } else {
                showErrorDialog(result);
            }
        }
    }
}
