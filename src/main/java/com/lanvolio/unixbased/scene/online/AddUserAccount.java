/*
 * Lets a signed-in user create another account: the screen collects an id, password, name, phone
 * and optional email, checks the id with the server, then sends the new account together with the
 * current profile. The id must pass a duplicate check first. DuplicateCheckTask records the
 * checked id in verifiedId and the server's reply data in checkedToken, and validateId accepts the
 * id only while both still match the field. submitSignUp runs the field validators in screen
 * order, stops at the first failure and then starts SignUpTask. Both tasks share the asyncTask
 * slot from BaseActivity, which is cancelled before each new request, and each makes at most two
 * attempts at its network call.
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
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.net.HttpClient.HttpResult;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.utils.BaseActivity;
import com.lanvolio.unixbased.utils.CommonUtils;
import com.lanvolio.unixbased.utils.PasswordValidator;

public class AddUserAccount extends BaseActivity
{
    private EditText idInput = null;
    private EditText nameInput = null;
    private EditText phoneInput = null;
    private EditText emailInput = null;
    private PasswordValidator passwordField = null;

    /**
     * Id text for which the last duplicate-check call succeeded. It is written from the background
     * thread and cleared whenever a new check starts.
     */
    private String verifiedId = null;
    /**
     * Set from the reply data only when the check's onPostExecute sees a successful reply. Null
     * means no id has passed a check since the last one began.
     */
    private String checkedToken = null;


    /**
     * Wires the back, duplicate-check and sign-up buttons. It must run after setContentView so
     * that findViewById finds these views.
     */
    private void setupMessageHandler()
    {
        ImageButton backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        Button duplicateBtn = findViewById(R.id.check_duplication_btn);
        duplicateBtn.setText(Localization.translate("l10n_check_duplication"));
        duplicateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                checkDuplicate(true);
            }
        });

        Button signUpBtn = findViewById(R.id.sign_up_btn);
        signUpBtn.setText(Localization.translate("l10n_add_user"));
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                submitSignUp();
            }
        });
    }

    private void setupFields()
    {
        idInput = findViewById(R.id.id_input);
        idInput.setHint(Localization.translate("l10n_login_id_hint"));
        // Pressing Next or Done on the id field runs a quiet duplicate check. Returning false lets
        // the keyboard still carry out its usual action, such as moving focus to the next field.
        idInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    checkDuplicate(false);
                }
                return false;
            }
        });

        EditText pwInput = findViewById(R.id.pw_input);
        pwInput.setHint(Localization.translate("l10n_login_pw_hint"));
        EditText confirmInput = findViewById(R.id.confirm_input);
        confirmInput.setHint(Localization.translate("l10n_confirm_pw_hint"));

        // Both password fields go to one PasswordValidator. validatePassword later asks it for
        // strength, whether the confirmation is empty and whether the two fields match.
        passwordField = new PasswordValidator(pwInput, confirmInput);

        nameInput = findViewById(R.id.name_input);
        nameInput.setHint(Localization.translate("l10n_name_hint"));

        phoneInput = findViewById(R.id.phone_input);
        // The formatting watcher rewrites the text as it is typed, so validatePhone returns the
        // number with any separators the watcher inserted.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        phoneInput.setHint(Localization.translate("l10n_phone_hint"));

        emailInput = findViewById(R.id.email_input);
        emailInput.setHint(Localization.translate("l10n_email_hint"));
    }

    /**
     * Returns the id only if it is 4 to 32 characters long and is exactly the text that last
     * passed a duplicate check. Otherwise it shows why, focuses the id field and returns null. For
     * example, checking "abcd" and then editing it to "abcde" fails the verifiedId comparison, so
     * the user must check again; "abc" (3) is too short and a 33-character id is too long.
     */
    private String validateId()
    {
        String id = idInput.getText().toString();

        if (id.isEmpty()) {
            UiUtils.showToast(getBaseContext(),
                    Localization.translate("l10n_no_id"), Toast.LENGTH_SHORT);
        } else if (id.length() < 4) {
            UiUtils.showToast(getBaseContext(),
                    Localization.translate("l10n_short_id"), Toast.LENGTH_SHORT);
        } else if (id.length() > 32) {
            UiUtils.showToast(getBaseContext(),
                    Localization.translate("l10n_long_id"), Toast.LENGTH_SHORT);
        } else if (!id.equals(verifiedId) || (checkedToken == null)) {
            // Reached when the text differs from verifiedId or no checkedToken was stored.
            // verifiedId is set as soon as the server call succeeds, while checkedToken appears
            // only once the reply also reports success, so both are required.
            UiUtils.showToast(getBaseContext(),
                    Localization.translate("l10n_no_check_duplication"), Toast.LENGTH_SHORT);
        } else {
            return id;
        }
        idInput.requestFocus();
        return null;
    }

    /**
     * Length and strength failures open a dialog, while a missing password or confirmation gets a
     * toast. Returns the password text, or null after showing one message.
     */
    private String validatePassword()
    {
        int res = passwordField.validate(true, false,
                true, true);

        switch (res) {
            case PasswordValidator.EMPTY:
                UiUtils.showToast(getBaseContext(),
                        Localization.translate("l10n_no_pw"), Toast.LENGTH_SHORT);
                break;
            case PasswordValidator.TOO_SHORT:
                showMessageDialog(Localization.translate("l10n_info"),
                        Localization.translate("l10n_short_pw"));
                break;
            case PasswordValidator.TOO_LONG:
                showMessageDialog(Localization.translate("l10n_info"),
                        Localization.translate("l10n_long_pw"));
                break;
            // Both strength failures share one message.
            case PasswordValidator.MISSING_KIND:
            case PasswordValidator.SEQUENCE:
                showMessageDialog(Localization.translate("l10n_info"),
                        Localization.translate("l10n_easy_pw"));
                break;
            default:
                // The confirmation checks run only once validate reports none of the cases above,
                // so an empty or mismatched confirmation is reported only for an acceptable
                // password.
                if (passwordField.isConfirmEmpty()) {
                    UiUtils.showToast(getBaseContext(),
                            Localization.translate("l10n_no_confirm_pw"), Toast.LENGTH_SHORT);
                } else if (!passwordField.isMatched()) {
                    UiUtils.showToast(getBaseContext(),
                            Localization.translate("l10n_not_matched_password"), Toast.LENGTH_SHORT);
                } else {
                    // valid
                    return passwordField.getPassword();
                }
                break;
        }
        return null;
    }

    private String validateName()
    {
        String name = nameInput.getText().toString();
        if (name.isEmpty()) {
            UiUtils.showToast(getBaseContext(),
                    Localization.translate("l10n_no_name"), Toast.LENGTH_SHORT);
            nameInput.requestFocus();
            return null;
        }

        return name;
    }

    private String validatePhone()
    {
        String phone = phoneInput.getText().toString();
        if (phone.isEmpty()) {
            UiUtils.showToast(getBaseContext(),
                    Localization.translate("l10n_no_phone"), Toast.LENGTH_SHORT);
            phoneInput.requestFocus();
            return null;
        }
        return phone;
    }

    /**
     * An empty email is returned as an empty string, not null, so submitSignUp treats the field as
     * optional. Only non-empty text must pass isValidEmail.
     */
    private String validateEmail()
    {
        String email = emailInput.getText().toString();
        if (email.isEmpty()) {
            return email;
        }

        if (!CommonUtils.isValidEmail(email)) {
            UiUtils.showToast(getBaseContext(),
                    Localization.translate("l10n_invalid_email"), Toast.LENGTH_SHORT);
            emailInput.requestFocus();
            return null;
        }
        return email;
    }

    /**
     * showErrors is false when the check comes from the keyboard, so leaving the field never raises
     * a toast; the button passes true. Invalid lengths start no request.
     */
    private void checkDuplicate(boolean showErrors)
    {
        String id = idInput.getText().toString();

        // These bounds match validateId's, so any id that starts a request here can later pass the
        // length checks there.
        if (id.isEmpty()) {
            if (showErrors) {
                UiUtils.showToast(getBaseContext(),
                        Localization.translate("l10n_no_id"), Toast.LENGTH_SHORT);
            }
        } else if (id.length() < 4) {
            if (showErrors) {
                UiUtils.showToast(getBaseContext(),
                        Localization.translate("l10n_short_id"), Toast.LENGTH_SHORT);
            }
        } else if (id.length() > 32) {
            if (showErrors) {
                UiUtils.showToast(getBaseContext(),
                        Localization.translate("l10n_long_id"), Toast.LENGTH_SHORT);
            }
        } else {
            // Any request in flight is cancelled, and both markers are cleared before the new one
            // starts, so until the new reply arrives validateId refuses every id.
            cancelTask();

            verifiedId = null;
            checkedToken = null;
            asyncTask = new DuplicateCheckTask().execute(id);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_signup);

        UiUtils.setupWindow(this);
        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

        // When isStateValid fails, the app is restarted and no view is wired, so none of the
        // handlers below exist for this instance.
        if (!isStateValid()) {
            restartApp();
            return;
        }

        setupMessageHandler();
        setupFields();
        setupDescriptions();
    }

    private void setupDescriptions()
    {
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(Localization.translate("l10n_add_sub_account"));
        TextView descText = findViewById(R.id.sign_up_desc);
        descText.setText(Localization.translate("l10n_signup_id_upper_desc"));
        descText = findViewById(R.id.signup_id_lower_desc);
        descText.setText(Localization.translate("l10n_signup_id_lower_desc"));
        descText = findViewById(R.id.signup_pw_upper_desc);
        descText.setText(Localization.translate("l10n_signup_pw_upper_desc"));
        descText = findViewById(R.id.signup_pw_lower_desc);
        descText.setText(Localization.translate("l10n_signup_pw_lower_desc"));
        descText = findViewById(R.id.signup_etc_desc);
        descText.setText(Localization.translate("l10n_signup_etc_desc"));
    }

    /**
     * Validators run in the screen's order, and the first failure ends the attempt with its own
     * message, so one press shows at most one error.
     */
    private void submitSignUp()
    {
        String id = validateId();
        if (id == null) {
            return;
        }

        String pw = validatePassword();
        if (pw == null) {
            return;
        }

        String name = validateName();
        if (name == null) {
            return;
        }

        String phone = validatePhone();
        if (phone == null) {
            return;
        }

        String email = validateEmail();
        if (email == null) {
            return;
        }

        // --------------------------------------------

        CloudConnectInfo info = new CloudConnectInfo(id, pw);
        // The new account's password is encoded on its info before the name, phone and email are
        // attached and the info is handed to SignUpTask.
        info.encodePassword();
        info.userName = name;
        info.phone = phone;
        info.email = email;

        // --------------------------------------------

        CloudConnectInfo profile = GlobalState.getProfile();
        // The current profile goes to the request as the first argument and the new account as the
        // second. With no profile stored, nothing is sent and no message appears.
        if (profile != null) {
            cancelTask();
            asyncTask = new SignUpTask().execute(profile, info);
        }
    }

    /**
     * Runs the duplicate check for one id off the main thread, then on the main thread turns the
     * reply into checkedToken or an error message.
     */
    @SuppressLint("StaticFieldLeak")
    private class DuplicateCheckTask extends AsyncTask<String, Void, HttpResult>
    {
        @Override
        protected HttpResult doInBackground(String ...args)
        {
            String id = args[0];

            HttpResult result = new HttpResult();

            // Because the loop tests retry-- > 0, it allows exactly two attempts. Two passes the
            // test and becomes one; one passes and becomes zero; zero stops the loop.
            int retry = 2;

            // Each failed attempt, the last one included, waits one second. Cancellation is
            // noticed only here at the loop head, not during a call or the sleep.
            while ((retry-- > 0) && !isCancelled()) {
                boolean successful = (WebApi.checkOverlapId(id, result));
                if (successful) {
                    // Recorded as soon as the call succeeds, before the reply's own success flag
                    // is examined. validateId later compares the field text against it.
                    verifiedId = id;
                    return result;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore...
                }

                //--------------------------------------------------

                if (AppConfig.debugMode) {
                    Log.w("3R_Setting", "Retry count left: " + retry + " / 2");
                }
            }
            // After two failed attempts, or on cancellation, null reaches onPostExecute and is
            // reported as a network error.
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            showProgress(Localization.translate("l10n_progress_check_duplication"));
        }

        @Override
        protected void onPostExecute(HttpResult result)
        {
            // If the activity was destroyed while the request ran, no progress, toast or dialog is
            // touched.
            if (isDestroyed()) {
                return;
            }
            hideProgress();

            // A null result or any statusCode above 399 gives the generic network toast: a 404
            // shows it, not the server's message.
            if ((result == null) || (result.statusCode > 399)) {
                // Network connection failure
                //
                UiUtils.showToast(getBaseContext(),
                        Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
                return;
            }

            // A reply that arrives but reports failure leaves checkedToken null and returns focus
            // to the id field, so the id cannot be submitted.
            if (!result.success) {
                idInput.requestFocus();
                showErrorDialog(result);
                return;
            }

            // The reply data is cast to String here. Storing it completes the pair that validateId
            // needs.
            checkedToken = (String)result.data;

            showMessageDialog(Localization.translate("l10n_info"),
                    Localization.translate("l10n_valid_id"));
        }
    }

    /**
     * Sends the new account with the current profile. Unlike the duplicate check, it returns info
     * even after both attempts fail, so onPostExecute judges the outcome by statusCode, resultCode
     * and success rather than by null.
     */
    @SuppressLint("StaticFieldLeak")
    private class SignUpTask extends AsyncTask<CloudConnectInfo, Void, CloudConnectInfo>
    {
        @Override
        protected CloudConnectInfo doInBackground(CloudConnectInfo ...args)
        {
            CloudConnectInfo profile = args[0];
            CloudConnectInfo info = args[1];

            // --------------------------------------------

            int retry = 2;

            while ((retry-- > 0) && !isCancelled()) {
                boolean successful = WebApi.addUserAccount(profile, info);
                if (successful) {
                    // break rather than return: success and failure both fall through to return
                    // the same info object.
                    break;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore
                }

                //--------------------------------------------------

                if (AppConfig.debugMode) {
                    Log.w("3R_Setting", "Retry count left: " + retry + " / 2");
                }
            }

            return info;
        }

        @Override
        protected void onPreExecute()
        {
            showProgress(Localization.translate("l10n_progress_sign_up"));
        }

        /**
         * resultCode is tested before success, so 1103 and 1009 reach their own handlers whatever
         * success holds. RESULT_OK tells the caller an account was added.
         */
        @Override
        protected void onPostExecute(CloudConnectInfo info)
        {
            if (isDestroyed()) {
                return;
            }
            hideProgress();

            // For example, a statusCode of 500 ends here with the network toast, before resultCode
            // or success is looked at.
            if ((info == null) || (info.statusCode > 399)) {
                // Network connection failure
                //
                UiUtils.showToast(getBaseContext(),
                        Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
                return;
            }

            // --------------------------------------

            if (info.resultCode == 1103) {
                showServerError1103();
            } else if (info.resultCode == 1009) {
                showServerError1009();
            } else if (info.success) {
                setResult(RESULT_OK);
                finish();
            } else if (!info.success) {
                showErrorDialog(info);
            }
        }
    }
}
