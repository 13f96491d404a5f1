/*
 * Signs the user in and then loads their profile and usable devices by chaining three background
 * tasks: LoginTask, then UserInfoTask, then DeviceListTask. Each task is started from the previous
 * one's onPostExecute, and only on success. The id is kept in preferences through Base64Cipher and
 * filled in again next time. A successful login also saves the stored password value, the connect
 * token and the push token. Reaching the end of the chain, or an OK result from the Privacy screen
 * opened for sign-up, returns RESULT_OK to the caller and closes this screen; all tasks share the
 * asyncTask slot from BaseActivity.
 */
package com.lanvolio.unixbased.scene.online;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.net.NetworkStateReceiver;
import com.lanvolio.unixbased.utils.BaseActivity;
import com.lanvolio.unixbased.utils.Base64Cipher;

public class Login extends BaseActivity
{
    private EditText idInput = null;
    private EditText pwInput = null;


    /**
     * Sets titles and hints, installs the field and button listeners and fills the id field from
     * preferences. It runs once from onCreate, after the layout is set.
     */
    private void setupMessageHandler()
    {
        ImageButton backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(Localization.translate("l10n_login_title"));

        idInput = findViewById(R.id.id_input);
        idInput.setHint(Localization.translate("l10n_login_id_hint"));

        pwInput = findViewById(R.id.pw_input);
        pwInput.setHint(Localization.translate("l10n_login_pw_hint"));
        // Focusing the password field clears it only when it holds exactly the eight-asterisk
        // placeholder, so the user types a new password instead of appending to it. attemptLogin
        // treats that same text as a request to reuse the saved password.
        pwInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                EditText editPw = (EditText)view;
                String text = editPw.getText().toString();

                if (hasFocus && text.equals("********")) {
                    editPw.setText("");
                }
            }
        });

        pwInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Next or Done on the password field submits the form. Returning false leaves the
                // keyboard's usual handling in place.
                if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    attemptLogin();
                }
                return false;
            }
        });

        SharedPreferences prefs = Prefs.getPrefs(getBaseContext());
        String securedId = prefs.getString("securedId", "");
        // An empty stored id means none was saved, so the field keeps its layout default.
        if (!securedId.isEmpty()) {
            String id = Base64Cipher.decrypt(securedId);
            idInput.setText(id);
        }

        Button loginButton = this.findViewById(R.id.login_btn);
        loginButton.setText(Localization.translate("l10n_login"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                attemptLogin();
            }
        });

        Button signUpButton = this.findViewById(R.id.sign_up_btn);
        signUpButton.setText(Localization.translate("l10n_sign_up"));
        signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), Privacy.class);
                // Request code 4 is the one onActivityResult checks, so the two values must stay
                // the same.
                startActivityForResult(intent, 4);
            }
        });

        Button findPwButton = this.findViewById(R.id.find_pw_btn);
        findPwButton.setText(Localization.translate("l10n_find_pw"));
        findPwButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        TextView hintText = findViewById(R.id.auto_login_hint);
        hintText.setText(Localization.translate("l10n_auto_login_hint"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_login);

        UiUtils.setupWindow(this);
        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

        if (!isStateValid()) {
            restartApp();
            return;
        }

        setupMessageHandler();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the screen started with code 4 is passed back. Any other result
        // leaves the login screen open.
        if ((requestCode == 4) && (resultCode == RESULT_OK)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Checks run in order: the id after trimming surrounding spaces, the password untrimmed, then
     * the network state. The first failure shows a toast and sends nothing.
     */
    private void attemptLogin()
    {
        String id = idInput.getText().toString();
        id = id.trim();
        String pw = pwInput.getText().toString();

        if (id.isEmpty()) {
            UiUtils.showToast(getBaseContext(), Localization.translate("l10n_login_no_id"), Toast.LENGTH_SHORT);
            return;
        }

        if (pw.isEmpty()) {
            UiUtils.showToast(getBaseContext(), Localization.translate("l10n_login_no_pw"), Toast.LENGTH_SHORT);
            return;
        }

        // The network check's return value is compared with a fixed code. On a match the user sees
        // the disconnected message and no request starts.
        if (NetworkStateReceiver.checkNetworkState(getBaseContext()) == 54793) {
            UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_disconnect"), Toast.LENGTH_SHORT);
            return;
        }

        SharedPreferences prefs = Prefs.getPrefs(getBaseContext());
        CloudConnectInfo info = new CloudConnectInfo(id, pw);
        info.encodePassword();
        // encodePassword runs first. When the field still shows the placeholder, the encoded
        // placeholder is then replaced by securedPw, which LoginTask's success path saved from
        // info.password, so that value is sent as it was stored. If nothing was stored, the
        // password becomes an empty string.
        if (pw.equals("********")) {
            info.password = prefs.getString("securedPw", "");
        }

        // --------------------------------------------

        prefs.edit().putString("securedId", Base64Cipher.encrypt(id)).apply();

        // The typed id was saved just above, before the request, so it is filled in next time even
        // if this login fails. Any earlier task is then cancelled before this one takes the shared
        // slot.
        cancelTask();
        asyncTask = new LoginTask().execute(info);
    }

    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask<CloudConnectInfo, Void, CloudConnectInfo>
    {
        @Override
        protected CloudConnectInfo doInBackground(CloudConnectInfo ...args)
        {
            CloudConnectInfo info = args[0];
            // A missing push token is logged and replaced by an empty string, and the login still
            // goes ahead.
            String fcmToken = GlobalState.getPushToken();
            if (fcmToken == null) {
                Log.w("3R_Login", "FCM token not found");
                fcmToken = "";
            }

            // --------------------------------------------

            int retry = 2;

            // At most two attempts, one second apart, with another one-second wait after the
            // second failure before null is returned.
            while ((retry-- > 0) && !isCancelled()) {
                boolean successful = WebApi.logIn(info, fcmToken);
                if (successful) {
                    return info;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore...
                }

                //--------------------------------------------------

                if (AppConfig.debugMode) {
                    Log.w("3R_Login", "Retry count left: " + retry + " / 2");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            showProgress(Localization.translate("l10n_progress_login"));
        }

        @Override
        protected void onPostExecute(CloudConnectInfo info)
        {
            if (isDestroyed()) {
                return;
            }
            hideProgress();

            // Null, or a statusCode above 399, gets the network toast instead of the login error
            // dialog.
            if ((info == null) || (info.statusCode > 399)) {
                // Network connection failure
                //
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
                return;
            }

            // -------------------------------------------

            if (info.success) {
                // The push token is read again here for storage. The id saved now comes from
                // info.userId rather than from the typed text.
                String fcmToken = GlobalState.getPushToken();
                SharedPreferences prefs = Prefs.getPrefs(getBaseContext());

                // The password is stored as info.password holds it after the request, and this is
                // the value attemptLogin later sends for the placeholder.
                prefs.edit().putString("securedId", Base64Cipher.encrypt(info.userId)).
                             putString("securedPw", info.password).
                             putString("userToken", info.connectToken).
                             putString("fcmToken", fcmToken).apply();

                // --------------------------------------------

                GlobalState.setProfile(info);

                // The profile is published before the user-info request. The chain continues by
                // putting the next task into asyncTask without cancelTask, because the task now
                // finishing is the one that slot held.
                asyncTask = new UserInfoTask().execute(info);

            } else {
                showLoginError(info);
            }
        }
    }

    /**
     * Shared by the failure paths of all three tasks.
     */
    private void showLoginError(CloudConnectInfo info)
    {
        // The message on info is localized in place before it is read, so the dialog shows
        // translated text.
        info.localizeMessage();

        String title = Localization.translate("l10n_login_login_failed");
        new AlertDialog.Builder(Login.this)
                    .setTitle(title)
                    .setMessage(info.message)
                    .setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show();
    }

    @SuppressLint("StaticFieldLeak")
    private class UserInfoTask extends AsyncTask<CloudConnectInfo, Void, CloudConnectInfo>
    {
        @Override
        protected CloudConnectInfo doInBackground(CloudConnectInfo ...args)
        {
            CloudConnectInfo info = args[0];

            // --------------------------------------------

            int retry = 2;

            while ((retry-- > 0) && !isCancelled()) {
                boolean successful = WebApi.getProfile(info);
                if (successful) {
                    return info;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore...
                }

                //--------------------------------------------------

                if (AppConfig.debugMode) {
                    Log.w("3R_Login", "Retry count left: " + retry + " / 2");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            showProgress(Localization.translate("l10n_progress_get_user_info"));
        }

        @Override
        protected void onPostExecute(CloudConnectInfo info)
        {
            if (isDestroyed()) {
                return;
            }
            hideProgress();

            if ((info == null) || (info.statusCode > 399)) {
                // Network connection failure
                //
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
                return;
            }

            if (info.success) {
                // Only a successful profile fetch moves on to the device list. A failure reuses
                // the login error dialog.
                asyncTask = new DeviceListTask().execute(info);
            } else {
                showLoginError(info);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DeviceListTask extends AsyncTask<CloudConnectInfo, Void, CloudConnectInfo>
    {
        @Override
        protected CloudConnectInfo doInBackground(CloudConnectInfo ...args)
        {
            CloudConnectInfo info = args[0];

            // --------------------------------------------

            int retry = 2;

            while ((retry-- > 0) && !isCancelled()) {
                boolean successful = WebApi.getUsableDevice(info);
                if (successful) {
                    return info;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore...
                }

                //--------------------------------------------------

                if (AppConfig.debugMode) {
                    Log.w("3R_Login", "Retry count left: " + retry + " / 2");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            showProgress(Localization.translate("l10n_progress_get_device_list"));
            // resetFromStore runs on the main thread before the device request starts, so it has
            // already happened even if the request later fails.
            GlobalState.resetFromStore();
        }

        @Override
        protected void onPostExecute(CloudConnectInfo info)
        {
            if (isDestroyed()) {
                return;
            }
            hideProgress();

            if ((info == null) || (info.statusCode > 399)) {
                // Network connection failure
                //
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
                return;
            }

            if (info.success) {
                // The profile is set again with the info that has now passed through logIn,
                // getProfile and getUsableDevice. rebuildList then runs before RESULT_OK closes
                // the screen.
                GlobalState.setProfile(info);
                GlobalState.rebuildList();

                setResult(RESULT_OK);
                finish();

            } else {
                showLoginError(info);
            }
        }
    }
}
