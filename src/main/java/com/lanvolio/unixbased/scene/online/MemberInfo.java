/*
 * An activity screen lets the signed-in member change their password and edit name, phone and
 * email, then sends the changes to the server through background tasks. Views are filled from the
 * profile in GlobalState. A shared text watcher sets infoChanged, and hasPasswordInput reports
 * whether any password field has text. The save button, the leave dialog and both back paths lead
 * to onSaveClicked or to finishing. onSaveClicked validates and starts ChangePasswordTask or
 * UpdateInfoTask. When both changes are pending, the password task runs first and on success calls
 * updateMemberInfo, whose task stores the server's profile in GlobalState and closes the screen.
 */
package com.lanvolio.unixbased.scene.online;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.net.HttpClient;
import com.lanvolio.unixbased.utils.BaseActivity;
import com.lanvolio.unixbased.utils.CommonUtils;
import com.lanvolio.unixbased.utils.PasswordValidator;

public class MemberInfo  extends BaseActivity  {
    private EditText 		currentPwInput = null;
    private EditText 		newPwInput = null;
    private EditText 		confirmPwInput = null;

    private EditText 		nameInput = null;
    private EditText 		phoneInput = null;
    private EditText 		emailInput = null;

    /**
     * Checks the new password against its confirmation; built in initViews from the new and
     * confirm fields.
     */
    private PasswordValidator	passwordChecker = null;
    /**
     * Kept as a field so the leave dialog can trigger the same save path through performClick.
     */
    private ImageButton 		saveButton = null;
    /**
     * Set by any edit to name, phone or email, even one that restores the first value; cleared
     * only after the server accepts a profile update.
     */
    private boolean				infoChanged = false;


    /**
     * When isStateValid fails, restartApp is called and no views or listeners are wired.
     * setupMessageHandler runs before the dialogs can be shown, since it assigns saveButton.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_member);

        UiUtils.setupWindow(this);
        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

        if (isStateValid()== false) {
            restartApp();
            return;
        }

        setupMessageHandler();
        initViews();
        setTitles();
    }

    /**
     * Leaves at once only when no password field has text and no profile field was edited;
     * otherwise asks whether to save. The header back button applies the same rule but calls
     * finish directly.
     */
    @Override
    public void onBackPressed() {
        if((hasPasswordInput() == false) && (infoChanged == false)) {
            super.onBackPressed();
        } else {
            showSaveDialog();
        }
    }

    protected void setupMessageHandler() {
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        };

        final ImageButton backBtn = findViewById(R.id.back_btn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((hasPasswordInput() == false) && (infoChanged == false)) {
                    finish();
                } else {
                    showSaveDialog();
                }
            }
        });

        final Button withdrawal = findViewById(R.id.withdraw_btn);
        withdrawal.setText(Localization.translate("l10n_withdrawal"));
        withdrawal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWithdrawal();
            }
        });

        saveButton = findViewById(R.id.save_btn);
        saveButton.setOnClickListener(clickListener);
    }

    /**
     * Fills the form from the GlobalState profile and closes the screen if there is none. The
     * account id is shown but cannot be edited.
     */
    private void initViews() {

        CloudConnectInfo profile = GlobalState.getProfile();
        if (profile == null) {
            finish();
            return;
        }

        final EditText accountInput = findViewById(R.id.id_input);
        accountInput.setEnabled(false);
        accountInput.setText(profile.userId);

        currentPwInput = findViewById(R.id.current_pw_input);
        currentPwInput.setHint(Localization.translate("l10n_current_pw_hint"));
        newPwInput = findViewById(R.id.new_pw_input);
        newPwInput.setHint(Localization.translate("l10n_new_pw_hint"));
        confirmPwInput = findViewById(R.id.confirm_input);
        confirmPwInput.setHint(Localization.translate("l10n_confirm_new_pw_hint"));
        passwordChecker = new PasswordValidator(newPwInput, confirmPwInput);

        // One watcher is shared by the three profile fields; only onTextChanged does anything.
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                infoChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        nameInput = findViewById(R.id.name_input);
        // The text is set before the watcher is attached, so filling in the stored value does not
        // mark the form as changed.
        nameInput.setText(profile.userName);
        nameInput.setHint(Localization.translate("l10n_name_hint"));
        nameInput.addTextChangedListener(textWatcher);

        phoneInput = findViewById(R.id.phone_input);
        // The phone formatter is attached before the stored number is set, so that value is shown
        // formatted, while the change watcher comes later and ignores that fill. The text read on
        // save is the displayed, formatted text.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        phoneInput.setText(profile.phone);
        phoneInput.setHint(Localization.translate("l10n_phone_hint"));
        phoneInput.addTextChangedListener(textWatcher);

        emailInput = findViewById(R.id.email_input);
        emailInput.setText(profile.email);
        emailInput.setHint(Localization.translate("l10n_email_hint"));
        emailInput.addTextChangedListener(textWatcher);
    }

    /**
     * True when any of the three password fields holds at least one character. This alone means a
     * password change is requested, so typing only a confirmation still leads to full password
     * validation.
     */
    private boolean hasPasswordInput() {
        return ((currentPwInput.getText().length()>0) ||
                (newPwInput.getText().length()>0) ||
                (confirmPwInput.getText().length()>0));
    }


    /**
     * Stops with a toast when nothing changed; otherwise every requested part is validated before
     * anything is sent, so an invalid email also blocks a valid password change. Example: only the
     * phone edited gives changePassword false and infoChanged true; validateInputs passes and
     * updateMemberInfo runs.
     */
    private void onSaveClicked() {
        final boolean changePassword = hasPasswordInput();

        if ((changePassword == false) && (infoChanged == false)) {
            UiUtils.showToast(getBaseContext(),
                    Localization.translate("l10n_no_setting_changed"),
                    Toast.LENGTH_SHORT);
            return;
        }

        if (changePassword) {
            if (validatePasswords()==false) {
                return;
            }
        }

        if (infoChanged) {
            if (validateInputs()==false) {
                return;
            }
        }

        // When both kinds of change are present, only the password task starts here, and it
        // sends the profile edit once the password is changed.
        if (changePassword) {
            changePassword();
        }

        if (infoChanged && !changePassword) {
            updateMemberInfo();
        }
    }

    /**
     * The current password must be non-empty. The validator's result picks the message: an empty
     * new password gets a toast, and length and strength failures get a dialog. Only the default
     * branch reaches the final true, so any result not named here counts as acceptable for the new
     * password, and the confirmation must then be non-empty and matching.
     */
    private boolean validatePasswords() {
        if (currentPwInput.getText().length() < 1) {
            UiUtils.showToast(getBaseContext(),
                    Localization.translate("l10n_no_current_pw"),
                    Toast.LENGTH_SHORT);
            return false;
        }

        switch(passwordChecker.validate(true, false, true, true)) {
            case PasswordValidator.EMPTY:
                UiUtils.showToast(getBaseContext(),
                        Localization.translate("l10n_no_new_pw"),
                        Toast.LENGTH_SHORT);
                return false;
            case PasswordValidator.TOO_SHORT:
                showMessageDialog(Localization.translate("l10n_info"), Localization.translate("l10n_short_pw"));
                return false;
            case PasswordValidator.TOO_LONG:
                showMessageDialog(Localization.translate("l10n_info"), Localization.translate("l10n_long_pw"));
                return false;
            case PasswordValidator.MISSING_KIND:
            case PasswordValidator.SEQUENCE:
                showMessageDialog(Localization.translate("l10n_info"), Localization.translate("l10n_easy_pw"));
                return false;
            default:
                if (passwordChecker.isConfirmEmpty()) {
                    UiUtils.showToast(getBaseContext(),
                            Localization.translate("l10n_no_confirm_pw"),
                            Toast.LENGTH_SHORT);
                    return false;
                }
                if (passwordChecker.isMatched()==false) {
                    UiUtils.showToast(getBaseContext(),
                            Localization.translate("l10n_not_matched_new_password"),
                            Toast.LENGTH_SHORT);
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * Name and phone are required; email may be blank but, if given, must pass
     * CommonUtils.isValidEmail. The first failing field gets the focus, and later fields are not
     * checked.
     */
    private boolean validateInputs() {
        final String name = nameInput.getText().toString();
        final String phone = phoneInput.getText().toString();
        final String email = emailInput.getText().toString();

        if (name.isEmpty()) {
            UiUtils.showToast(getBaseContext(),
                    Localization.translate("l10n_no_name"),
                    Toast.LENGTH_SHORT);
            nameInput.requestFocus();
            return false;
        }

        if (phone.isEmpty()) {
            UiUtils.showToast(getBaseContext(),
                    Localization.translate("l10n_no_phone"),
                    Toast.LENGTH_SHORT);
            phoneInput.requestFocus();
            return false;
        }

        if (email.isEmpty()==false) {
            if (CommonUtils.isValidEmail(email)==false) {
                UiUtils.showToast(getBaseContext(),
                        Localization.translate("l10n_invalid_email"),
                        Toast.LENGTH_SHORT);
                emailInput.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Okay re-enters the save path through the save button; if validation fails there, the screen
     * stays open with its message. Cancel drops the edits and closes the screen.
     */
    private void showSaveDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(Localization.translate("l10n_modify_member_info"));
        alertDialog.setMessage(Localization.translate("l10n_save_member_info"));

        alertDialog.setPositiveButton(Localization.translate("l10n_okay"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveButton.performClick();
                        dialog.dismiss();
                    }
                });

        alertDialog.setNegativeButton(Localization.translate("l10n_cancel"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });

        alertDialog.show();
    }

    private void setTitles() {
        ((TextView) findViewById(R.id.title_text)).setText(Localization.translate("l10n_modify_member_info"));
        ((TextView) findViewById(R.id.password_title)).setText(Localization.translate("l10n_change_password"));
        ((TextView) findViewById(R.id.password_hint)).setText(Localization.translate("l10n_signup_pw_lower_desc"));
        ((TextView) findViewById(R.id.member_info_hint)).setText(Localization.translate("l10n_signup_etc_desc"));
    }

    /**
     * Called through BaseActivity when the session is reset; this screen just closes.
     */
    @Override
    public void onSessionReset() {
        finish();
    }

    /**
     * Withdrawal opens on top of this screen, which stays on the back stack.
     */
    private void openWithdrawal() {
        final Intent intent = new Intent(getBaseContext(), Withdrawal.class);
        startActivity(intent);
    }

    /**
     * One scratch CloudConnectInfo encodes both passwords: encodePassword rewrites its password
     * field in place, so each value is read back after encoding. The task gets the two encoded
     * strings, and its handle is kept in the inherited asyncTask field.
     */
    private void changePassword() {
        final CloudConnectInfo profile = new CloudConnectInfo();

        profile.password = currentPwInput.getText().toString();
        profile.encodePassword();
        final String currentPassword = profile.password;

        profile.password = newPwInput.getText().toString();
        profile.encodePassword();
        final String newPassword = profile.password;

        asyncTask = new ChangePasswordTask().execute(currentPassword, newPassword);
    }

    /**
     * The edits go into a clone, so the profile in GlobalState stays as it was until the server
     * accepts them and UpdateInfoTask stores the result. Nothing is sent when no profile is held.
     */
    private void updateMemberInfo() {
        CloudConnectInfo profile = GlobalState.getProfile();
        if (profile == null) {
            return;
        }

        final String name = nameInput.getText().toString();
        final String phone = phoneInput.getText().toString();
        final String email = emailInput.getText().toString();


        CloudConnectInfo newProfile = profile.clone();
        newProfile.userName = name;
        newProfile.phone = phone;
        newProfile.email = email;

        asyncTask = new UpdateInfoTask().execute(newProfile);
    }


    /**
     * Sends the edited profile and reports the outcome on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateInfoTask extends AsyncTask<CloudConnectInfo, Void, CloudConnectInfo> {
        @Override
        protected void onPreExecute() {
            showProgress(Localization.translate("l10n_progress_default"));
        }

        @Override
        protected CloudConnectInfo doInBackground(CloudConnectInfo... params) {
            final CloudConnectInfo profile = params[0];

            // Two attempts at most, with a one-second pause after each failure. Trace: 2, fail,
            // sleep, 1, log "1 / 2"; fail, sleep, 0, the loop ends and null is returned, which
            // onPostExecute shows as a network error. Cancellation is checked only before each
            // attempt.
            int retryCount = 2;
            while(retryCount > 0) {
                if (isCancelled()) {
                    return null;
                }

                // The object passed in is returned, so the status and result codes read in
                // onPostExecute are the ones on this profile after the call.
                if (WebApi.changeProfile(profile)) {
                    return profile;
                }

                //--------------------------------------------------------
                //retry
                try { Thread.sleep(1000); } catch (InterruptedException ignored) {    }

                retryCount -= 1;
                if (AppConfig.debugMode) {
                    Log.w("3R_Setting", "Retry count left: "+retryCount+" / 2");
                }
            }
            return null;
        }

        /**
         * Skips all UI work once the activity is destroyed. A null result or an HTTP status of 400
         * or above counts as a network error; the two listed server result codes each have their
         * own handler; otherwise success decides between storing the profile and showing the error
         * dialog.
         */
        @Override
        protected void onPostExecute(CloudConnectInfo result) {
            if (isDestroyed()) {
                return;
            }

            hideProgress();

            if((result == null) || (result.statusCode > 399)) {
                //---------------------------
                //network error
                UiUtils.showToast(getBaseContext(),
                        Localization.translate("l10n_network_error_occur"),
                        Toast.LENGTH_SHORT);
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
                //---------------------------
                //success
                infoChanged = false;
                // The returned clone, carrying the new name, phone and email, replaces the profile
                // in GlobalState.
                GlobalState.setProfile(result);
                finish();
            } else {
                //---------------------------
                //failed
                showErrorDialog(result);
            }
        }
    }

    /**
     * Changes the password of the GlobalState profile with the same two-attempt retry and pause as
     * UpdateInfoTask.
     */
    @SuppressLint("StaticFieldLeak")
    private class ChangePasswordTask extends AsyncTask<String, Void, HttpClient.HttpResult> {
        @Override
        protected void onPreExecute() {
            showProgress(Localization.translate("l10n_progress_default"));
        }

        @Override
        protected HttpClient.HttpResult doInBackground(String... params) {
            CloudConnectInfo profile = GlobalState.getProfile();
            // No profile gives a null result, which onPostExecute reports as a network error.
            if (profile == null) {
                return null;
            }

            final String currentPassword = params[0];
            final String newPassword = params[1];

            int retryCount = 2;
            while(retryCount > 0) {
                if (isCancelled()) {
                    return null;
                }

                if (WebApi.changePassword(profile, currentPassword, newPassword)) {
                    // The stored profile keeps the new password, which withdrawal sends.
                    if (profile.success) profile.password = newPassword;
                    return profile;
                }

                //--------------------------------------------------------
                //retry
                try { Thread.sleep(1000); } catch (InterruptedException ignored) {    }

                retryCount -= 1;
                if (AppConfig.debugMode) {
                    Log.w("3R_Setting", "Retry count left: "+retryCount+" / 2");
                }
            }
            return null;
        }

        /**
         * Applies the same checks as UpdateInfoTask. The cast to CloudConnectInfo holds because
         * doInBackground returns only null or the GlobalState profile, and null is handled before
         * the cast.
         */
        @Override
        protected void onPostExecute(HttpClient.HttpResult result) {
            if (isDestroyed()) {
                return;
            }

            hideProgress();

            if((result == null) || (result.statusCode > 399)) {
                //---------------------------
                //network error
                UiUtils.showToast(getBaseContext(),
                        Localization.translate("l10n_network_error_occur"),
                        Toast.LENGTH_SHORT);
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
                //---------------------------
                //success
                // Saved for the next automatic sign-in, as Login saves it.
                Prefs.getPrefs(getBaseContext()).edit().putString("securedPw", ((CloudConnectInfo) result).password).apply();
                // The profile task started here shows its own progress, since hideProgress has
                // already run for this one.
                if (infoChanged) {
                    //update information after changing password
                    updateMemberInfo();
                } else {
                    finish();
                }
            } else {
                //---------------------------
                //failed
                showErrorDialog(result);
            }
        }
    }


}
