/*
 * Collects a new account's ID, password, name, phone and optional e-mail, and registers it on the
 * server. The ID must first pass a server duplicate check, started by a button or quietly from the
 * keyboard's done or next action. That check records the ID and a key from the server, and sign-up
 * is refused unless the current ID equals the checked one and the key is set. Submission validates
 * fields in order and stops at the first failure; a background task then sends the profile with
 * that key. On success the profile becomes the global profile and the screen finishes with
 * RESULT_OK.
 */
package com.lanvolio.unixbased.scene.online;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.net.HttpClient;
import com.lanvolio.unixbased.utils.BaseActivity;
import com.lanvolio.unixbased.utils.CommonUtils;
import com.lanvolio.unixbased.utils.PasswordValidator;

public class SignUp extends BaseActivity
{
    private EditText idInput = null;
    private EditText nameInput = null;
    private EditText phoneInput = null;
    private EditText emailInput = null;
    /**
     * Wraps both the password and the confirmation fields; the password is read back from it, not
     * from the views.
     */
    private PasswordValidator passwordValidator = null;

    //  For duplication check
    private String checkedId = null;
    /**
     * The key is set from the server's reply only when the checked ID is available. Both fields
     * are cleared whenever a new check starts, and together they gate sign-up in validateId.
     */
    private String checkedIdKey = null;

    //////////////////////////////////////////////////
    //          Private methods
    //////////////////////////////////////////////////

    private void setupMessageHandler()
    {
        //  Handler of backward button
        ImageButton backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SignUp.this.finish();
            }
        });
        //  Duplication check button
        Button checkDupBtn = findViewById(R.id.check_duplication_btn);
        checkDupBtn.setText(Localization.translate("l10n_check_duplication"));
        checkDupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // true shows toasts for a blank, short or long ID; the keyboard path passes false
                // so typing isn't interrupted.
                checkDuplicateId(true);
            }
        });
        //  Sign up button
        Button signUpBtn = findViewById(R.id.sign_up_btn);
        signUpBtn.setText(Localization.translate("l10n_sign_up"));
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                submitSignUp();
            }
        });
    }

    private void setupFields()
    {
        //  ID and password inputs
        this.idInput = findViewById(R.id.id_input);
        this.idInput.setHint(Localization.translate("l10n_login_id_hint"));
        this.idInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // A quiet check runs when the user leaves the ID field by keyboard action.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT))
                    checkDuplicateId(false);
                // Returning false leaves the action unconsumed, so the keyboard's default
                // behaviour still happens.
                return false;
            }
        });
        EditText pwInput = findViewById(R.id.pw_input);
        pwInput.setHint(Localization.translate("l10n_login_pw_hint"));
        EditText pwConfInput = findViewById(R.id.confirm_input);
        pwConfInput.setHint(Localization.translate("l10n_confirm_pw_hint"));
        // Hints are set before the fields are handed to the validator.
        passwordValidator = new PasswordValidator(pwInput, pwConfInput);
        //  User name
        this.nameInput = findViewById(R.id.name_input);
        this.nameInput.setHint(Localization.translate("l10n_name_hint"));
        //  Phone number
        this.phoneInput = findViewById(R.id.phone_input);
        // Formats digits as they are typed, so the phone string later sent can contain the
        // characters the watcher inserts.
        this.phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        this.phoneInput.setHint(Localization.translate("l10n_phone_hint"));
        //  E-Mail address
        this.emailInput = findViewById(R.id.email_input);
        this.emailInput.setHint(Localization.translate("l10n_email_hint"));
    }

    private void setupTitles()
    {
        //  Title
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(Localization.translate("l10n_sign_up_title"));
        //  Descriptions
        ((TextView)findViewById(R.id.sign_up_desc)).setText(Localization.translate("l10n_signup_id_upper_desc"));
        ((TextView)findViewById(R.id.signup_id_lower_desc)).setText(Localization.translate("l10n_signup_id_lower_desc"));
        ((TextView)findViewById(R.id.signup_pw_upper_desc)).setText(Localization.translate("l10n_signup_pw_upper_desc"));
        ((TextView)findViewById(R.id.signup_pw_lower_desc)).setText(Localization.translate("l10n_signup_pw_lower_desc"));
        ((TextView)findViewById(R.id.signup_etc_desc)).setText(Localization.translate("l10n_signup_etc_desc"));
    }

    /**
     * Returns the ID only if it has 4 to 32 characters and equals the ID of a finished check that
     * produced a key. Otherwise it shows one message, focuses the ID field and returns null. For
     * example, "abc" fails as too short. "alice" checked and then edited to "alicia" fails as
     * unchecked.
     */
    private String validateId()
    {
        String id = this.idInput.getText().toString();
        if (id.isEmpty())
            UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_id"), Toast.LENGTH_SHORT);
        else if (id.length() < 4)
            UiUtils.showToast(getBaseContext(), Localization.translate("l10n_short_id"), Toast.LENGTH_SHORT);
        else if (id.length() > 32)
            UiUtils.showToast(getBaseContext(), Localization.translate("l10n_long_id"), Toast.LENGTH_SHORT);
        else {
            if (!id.equals(this.checkedId) || (this.checkedIdKey == null))
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_check_duplication"), Toast.LENGTH_SHORT);
            else
                return id;
        }
        this.idInput.requestFocus();
        return null;
    }

    private String validatePassword()
    {
        // Strength problems open a dialog; a missing password and confirmation problems use a
        // toast. The confirmation is examined only after the password itself passes.
        int result = this.passwordValidator.validate(true, false, true, true);
        if (result == PasswordValidator.EMPTY)
            UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_pw"), Toast.LENGTH_SHORT);
        else if (result == PasswordValidator.TOO_SHORT)
            showMessageDialog(Localization.translate("l10n_info"), Localization.translate("l10n_short_pw"));
        else if (result == PasswordValidator.TOO_LONG)
            showMessageDialog(Localization.translate("l10n_info"), Localization.translate("l10n_long_pw"));
        else if ((result == PasswordValidator.MISSING_KIND) || (result == PasswordValidator.SEQUENCE)) {
            // Missing character kinds and sequences share one message.
            showMessageDialog(Localization.translate("l10n_info"), Localization.translate("l10n_easy_pw"));
        }
        else {
            if (this.passwordValidator.isConfirmEmpty())
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_confirm_pw"), Toast.LENGTH_SHORT);
            else if (this.passwordValidator.isMatched())
                return this.passwordValidator.getPassword();
            else
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_not_matched_password"), Toast.LENGTH_SHORT);
        }
        return null;
    }

    private String validateName()
    {
        String name = this.nameInput.getText().toString();
        // Only the empty string is rejected; whitespace alone passes.
        if (name.isEmpty()) {
            UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_name"), Toast.LENGTH_SHORT);
            this.nameInput.requestFocus();
            return null;
        }
        return name;
    }

    private String validatePhone()
    {
        String phone = this.phoneInput.getText().toString();
        // Only the empty string is rejected; the formatting watcher does not check the number.
        if (phone.isEmpty()) {
            UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_phone"), Toast.LENGTH_SHORT);
            this.phoneInput.requestFocus();
            return null;
        }
        return phone;
    }

    private String validateEmail()
    {
        //  Optional input
        String email = this.emailInput.getText().toString();
        // A blank e-mail skips the format check.
        if (!email.isEmpty()) {
            if (!CommonUtils.isValidEmail(email)) {
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_invalid_email"), Toast.LENGTH_SHORT);
                this.emailInput.requestFocus();
                return null;
            }
        }
        // Returns "" for a blank field, which is not null, so submitSignUp continues. Null means
        // only an invalid address.
        return email;
    }

    private void checkDuplicateId(boolean showErrors)
    {
        String id = this.idInput.getText().toString();
        if (id.isEmpty()) {
            if (showErrors)
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_id"), Toast.LENGTH_SHORT);
        }
        else if (id.length() < 4) {
            if (showErrors)
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_short_id"), Toast.LENGTH_SHORT);
        }
        else if (id.length() > 32) {
            if (showErrors)
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_long_id"), Toast.LENGTH_SHORT);
        }
        else {
            // The earlier check's result is cleared before the new one starts. A stale key then
            // can't pass validateId while this check runs or after it fails.
            cancelTask();
            this.checkedId = null;
            this.checkedIdKey = null;
            asyncTask = new IdCheckTask().execute(id);
        }
    }

    private void submitSignUp()
    {
        // Each check stops submission at its first failure, so the user sees one message at a
        // time, starting with the ID.
        String id = validateId();
        if (id == null)
            return;
        String pw = validatePassword();
        if (pw == null)
            return;
        String userName = validateName();
        if (userName == null)
            return;
        String phone = validatePhone();
        if (phone == null)
            return;
        String email = validateEmail();
        if (email == null)
            return;

        //  Build profile
        CloudConnectInfo profile = new CloudConnectInfo(id, pw);
        // The password is encoded on the profile before anything is sent; the task receives only
        // this profile.
        profile.encodePassword();
        profile.userName = userName;
        profile.phone = phone;
        profile.email = email;

        //  Submit the new account to the server
        asyncTask = new SignUpTask().execute(profile);
    }

    //////////////////////////////////////////////////
    //          Override methods
    //////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_signup);
        UiUtils.setupWindow(this);
        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

        // When the state check fails, the views are left unwired.
        if (!isStateValid())
            restartApp();
        else {
            //  Setup
            setupMessageHandler();
            // Field setup can run in any order with the titles, since they touch different views.
            setupFields();
            setupTitles();
        }
    }

    //////////////////////////////////////////////////
    //          Async tasks
    //////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak")
    private class IdCheckTask extends AsyncTask<String, Void, HttpClient.HttpResult>
    {
        @Override
        protected HttpClient.HttpResult doInBackground(String... params) {
            // The ID text as it was when the check was started.
            String userId = params[0];

            // One result object is filled by checkOverlapId and reused across both attempts.
            HttpClient.HttpResult result = new HttpClient.HttpResult();
            int retryCount = 2;
            while ((--retryCount >= 0) && !isCancelled()) {
                if (WebApi.checkOverlapId(userId, result)) {
                    // Set on the worker thread as soon as the request completes, even when the
                    // server then reports the ID as taken. In that case checkedIdKey stays null,
                    // so validateId still refuses the ID.
                    SignUp.this.checkedId = userId;
                    return result;
                }

                //  Wait for retry
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignored) {
                }
                if (AppConfig.debugEnabled)
                    Log.w("3R_SignUp", "Retry count left: " + retryCount + " / 2");
            }
            // Both attempts failed or the task was cancelled; the network toast follows.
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
            if (SignUp.this.isDestroyed())
                return;

            hideProgress();

            //  Process the result
            if (result == null || result.statusCode > 399)
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
            else {
                if (result.success) {
                    //  ID is available
                    SignUp.this.checkedIdKey = (String)result.data;
                    showMessageDialog(Localization.translate("l10n_info"), Localization.translate("l10n_valid_id"));
                }
                else {
                    //  Invalid contents
                    SignUp.this.idInput.requestFocus();
                    // The server's own message explains why the ID was refused, and focus returns
                    // to the ID field.
                    showMessageDialog(Localization.translate("l10n_error"), result.message);
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SignUpTask extends AsyncTask<CloudConnectInfo, Void, CloudConnectInfo>
    {
        @Override
        protected CloudConnectInfo doInBackground(CloudConnectInfo... params)
        {
            CloudConnectInfo profile = params[0];

            int retryCount = 2;
            while ((--retryCount >= 0) && !isCancelled()) {
                // Sends the key from the last successful duplicate check along with the profile.
                if (WebApi.cloudSignUp(profile, SignUp.this.checkedIdKey))
                    return profile;

                //  Wait for retry
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignored) {
                }
                if (AppConfig.debugEnabled)
                    Log.w("3R_SignUp", "Retry count left: " + retryCount + " / 2");
            }
            return profile;
        }

        @Override
        protected void onPreExecute()
        {
            showProgress(Localization.translate("l10n_progress_default"));
        }

        @Override
        protected void onPostExecute(CloudConnectInfo result)
        {
            // Skips all UI work if the activity is already gone.
            if (SignUp.this.isDestroyed())
                return;

            hideProgress();

            //  Process the result
            if (result == null || result.statusCode > 399)
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
            else {
                // success, statusCode and message are read from the profile object that the task
                // returned.
                if (result.success) {
                    //  Success to signing up
                    GlobalState.setProfile(result);
                    SignUp.this.setResult(RESULT_OK);
                    SignUp.this.finish();
                }
                else
                    showMessageDialog(Localization.translate("l10n_error"), result.message);
            }
        }
    }
}
