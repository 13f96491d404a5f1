/*
 * Runs a fixed chain of launch steps before it opens the device selector list, or goes straight to
 * an external player when started from a link. The pendingSteps bitmask holds the steps not yet
 * done. proceed() picks the first pending step in a fixed order, and each step clears its bit and
 * calls proceed() again, either at once or from a dialog, permission, task or handler callback. A
 * Handler runs the delayed start, a 500 ms transition timer, a 2 s push-token timeout and link
 * errors. openSelector() only continues once every bit, the transition bit included, is cleared.
 */
package com.lanvolio.unixbased.scene;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.ColorResources;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.common.FileUtils;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.cloud.AlertInfo;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.fcm.FcmMessagingService;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.scene.player.ExternalView;
import com.lanvolio.unixbased.utils.Base64Cipher;
import com.lanvolio.unixbased.utils.BaseActivity;
import com.lanvolio.unixbased.utils.DeviceSource;

import java.io.File;
import java.util.List;

/**
 * Launch screen whose steps run one at a time on the main thread; the AsyncTask inner classes only
 * do network work off it and report back through onPostExecute.
 */
public class Intro extends BaseActivity {
    /**
     * Created in initMessageHandler at the end of onCreate, so it is still null while
     * handleExternalLink runs.
     */
    private Handler launchHandler;
    /**
     * Set by beginLaunch so that the delayed start posted from every onResume runs the chain only
     * once.
     */
    private boolean started = false;
    // launch steps still pending, one bit per step
    private int pendingSteps = TransitionStep | PushTokenStep | PermissionStorage | SignInStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device database must exist before restorePrimaryDevice reads from it and before it
        // is handed to app below.
        DeviceDatabase devDb = DeviceDatabase.initialize(getBaseContext());
        // Moves an integer primary-device setting to the UUID-based key before hasStoredDevices
        // reads that key later.
        restorePrimaryDevice(devDb);

        // When app is present, stored data is restored first and then the global state and device
        // database are registered with it.
        if (app != null) {
            app.restoreData();
            app.addData(GlobalState.getInstance());
            app.addData(devDb);
        }

        GlobalState.resetDefaults();

        if (AppConfig.isDebugMode(getBaseContext())) {
            UiUtils.showToast(getBaseContext(), "DEBUG MODE ENABLED", Toast.LENGTH_LONG);
        }

        Localization.initialize(getApplication());

        // A complete link opens the player and this activity ends here without a layout.
        // launchHandler is still null at this point, so a link with a missing field sends no
        // MESSAGE_LINK_ERROR and simply falls through to the normal launch.
        if (handleExternalLink()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_intro);

        // Portrait is fixed before the launch chain starts from onResume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        UiUtils.setStatusBarColor(this, R.color.indicator_color_intro);
        UiUtils.setLightStatusBar(this, true);

        // Must run before onResume, which posts MESSAGE_PROCEED through launchHandler.
        initMessageHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume with a 100 ms delay; beginLaunch ignores every call after the
        // first.
        launchHandler.sendEmptyMessageDelayed(MESSAGE_PROCEED, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the folder-access request made from showSafPermissionDialog on Android Q and
        // later.
        if (requestCode == DeviceSource.REQUEST_FOLDER_ACCESS) {
            DeviceSource store = GlobalState.getOrCreateAssetStore(getBaseContext());
            boolean success = store.handleActivityResult(getBaseContext(), requestCode, resultCode, data);
            // On success loadDevices clears PermissionStorage itself. On denial the step is
            // cleared here, so launch goes on without importing devices.
            if (success) {
                loadDevices();
            } else {
                UiUtils.showToast(getBaseContext(),
                        Localization.translate("l10n_permission_denied"),
                        Toast.LENGTH_SHORT);
                clearStep(PermissionStorage);
                proceed();
            }
        }
    }

    /**
     * Answer to the request made from showStoragePermissionDialog on versions below Q; handled the
     * same way as the folder-access result.
     */
    @Override
    protected void onPermissionResult(String permission, boolean granted) {
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            if (granted) {
                loadDevices();
            } else {
                UiUtils.showToast(getBaseContext(),
                        Localization.translate("l10n_permission_denied"),
                        Toast.LENGTH_SHORT);
                clearStep(PermissionStorage);
                proceed();
            }
        }
    }

    /**
     * Steps run in this order: push token, storage import, sign-in, then the selector. Each branch
     * either finishes at once and recurses, or starts work whose callback clears the bit and calls
     * proceed again. The last branch can still do nothing while the transition bit is set;
     * MESSAGE_END then opens the selector instead.
     */
    private void proceed() {
        if (hasStep(PushTokenStep)) {
            processPushAndStart();
        } else if (hasStep(PermissionStorage)) {
            // hasStoredDevices also restores the default item from primaryDeviceID as a side
            // effect, so it must run even when the import is skipped.
            if (hasStoredDevices()) {
                // devices exist or were loaded before, skip offline device load
                clearStep(PermissionStorage);
                proceed();
                return;
            }

            checkStoragePermission();
        } else if (hasStep(SignInStep)) {
            signInStoredAccount();
        } else {
            openSelector();
        }
    }

    /**
     * The callback returns false, so after this switch the Handler also gets its own handleMessage
     * call, which does nothing for a plain Handler.
     */
    private void initMessageHandler() {
        launchHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Arrives 500 ms after beginLaunch. If other steps are still pending,
                    // openSelector returns at once and the last step to finish opens the selector;
                    // otherwise this message opens it.
                    case MESSAGE_END:
                        Intro.this.clearStep(TransitionStep);
                        Intro.this.openSelector();
                        break;
                    case MESSAGE_PROCEED:
                        Intro.this.beginLaunch();
                        break;
                    // Arrives when no token came within 2 s, or at once if fetching threw. The
                    // launch continues without a token, and a token that arrives later is still
                    // stored but does not call proceed twice.
                    case MESSAGE_FCM_TIMEOUT:
                        UiUtils.showToast(getBaseContext(),
                                Localization.translate("l10n_network_not_stable"),
                                Toast.LENGTH_SHORT);
                        Intro.this.clearStep(PushTokenStep);
                        Intro.this.proceed();
                        break;
                    // Only sent from handleExternalLink, and only when launchHandler already
                    // exists.
                    case MESSAGE_LINK_ERROR:
                        Intro.this.proceed();
                        break;
                }
                return false;
            }
        });
    }

    private void processPushAndStart() {
        Intent intent = getIntent();
        // A notification tap can carry its payload as the pushData extra; it is kept as a pending
        // alert only when AlertInfo accepts the bundle.
        Bundle pushData = intent.getBundleExtra("pushData");
        if (pushData != null) {
            AlertInfo alert = new AlertInfo();
            if (alert.fromBundle(pushData)) {
                GlobalState.setPendingAlert(alert);
            }
        }

        // Android Oreo+
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            FcmMessagingService.createNotificationManager(getBaseContext());
        }

        // Consent is asked only while the allowFcm key is absent. Either answer still fetches the
        // token; the preference only records the choice.
        if (!Prefs.getPrefs(getBaseContext()).contains("allowFcm")) {
            showFcmConsentDialog();
        } else {
            fetchFcmToken();
        }
    }

    /**
     * Only a success listener is registered. A failed or unanswered request is covered by the
     * MESSAGE_FCM_TIMEOUT timer armed at the end.
     */
    private void fetchFcmToken() {
        try {
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            instanceId.getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult result) {
                    // Stops the pending timeout so it cannot also clear the step and call proceed
                    // a second time.
                    launchHandler.removeMessages(MESSAGE_FCM_TIMEOUT);

                    String token = result.getToken();
                    GlobalState.setPushToken(token);

                    // Uses the AppConfig.debug flag, not the isDebugMode check used in onCreate;
                    // in that mode the token is logged and written to token.txt.
                    if (AppConfig.debug) {
                        Log.v("3R_Intro", "Set token: " + token);
                        saveTokenToFile(token);
                    }

                    // the timeout already went on without the token
                    if (!hasStep(PushTokenStep)) {
                        return;
                    }

                    clearStep(PushTokenStep);
                    proceed();
                }
            });
        } catch (Exception ex) {
            // A synchronous failure sends the timeout at once, so the launch chain does not stall
            // for 2 s; removing first keeps only one timeout message queued.
            ex.printStackTrace();
            launchHandler.removeMessages(MESSAGE_FCM_TIMEOUT);
            launchHandler.sendEmptyMessage(MESSAGE_FCM_TIMEOUT);
            return;
        }

        // Armed only after the listener was added. Whichever of the token and this timer comes
        // first clears PushTokenStep.
        launchHandler.sendEmptyMessageDelayed(MESSAGE_FCM_TIMEOUT, 2000);
    }

    /**
     * Cannot be dismissed without a button, and both buttons lead to fetchFcmToken, so the push
     * step always goes on.
     */
    private void showFcmConsentDialog() {
        new AlertDialog.Builder(this)
                .setTitle(Localization.translate("l10n_fcm_dialog_title"))
                .setMessage(Localization.format("l10n_fcm_dialog_message", getString(R.string.app_name)))
                .setPositiveButton(Localization.translate("l10n_yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.getPrefs(getBaseContext()).edit().putBoolean("allowFcm", true).apply();
                        dialog.dismiss();
                        fetchFcmToken();
                    }
                })
                .setNegativeButton(Localization.translate("l10n_no"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.getPrefs(getBaseContext()).edit().putBoolean("allowFcm", false).apply();
                        dialog.dismiss();
                        fetchFcmToken();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Example: with pendingSteps 0x0F, hasStep(0x04) gives 0x04, which is true; after
     * clearStep(0x04) the mask is 0x0B and hasStep(0x04) is false.
     */
    private boolean hasStep(int step) {
        return (pendingSteps & step) != 0;
    }

    /**
     * Clearing a bit that is already clear leaves the mask unchanged, so calling this twice for a
     * step is harmless.
     */
    private void clearStep(int step) {
        pendingSteps &= ~step;
    }

    private void beginLaunch() {
        if (started) {
            return;
        }

        started = true;
        // The transition timer runs alongside the steps. Even when every step finishes at once,
        // the selector is not opened before this message arrives.
        launchHandler.sendEmptyMessageDelayed(MESSAGE_END, 500);

        proceed();
    }

    private boolean hasStoredDevices() {
        // Rebuilds the global device list and uses it to decide whether the storage import can be
        // skipped.
        List<DeviceInfo> devices = GlobalState.rebuildList();

        SharedPreferences prefs = Prefs.getPrefs(getBaseContext());

        String primaryId = prefs.getString("primaryDeviceID", null);
        if (primaryId != null) {
            GlobalState.setDefaultItem(GlobalState.findItemByUuid(primaryId));
        }

        // checkStoragePermission sets this flag before it asks for anything. Once an import has
        // been offered, later launches skip it even if no devices were found or access was denied.
        boolean allowLoad = prefs.getBoolean("loadDeviceVeryFirst", false);

        // Example: an empty list with the flag unset gives false, so the import is offered; three
        // devices give true whatever the flag says.
        return (devices != null && !devices.isEmpty()) || allowLoad;
    }

    /**
     * Returns true only when the link opened the player; false means no link, or a link missing
     * id, ip or a usable port, and then the normal launch runs.
     */
    private boolean handleExternalLink() {
        Intent intent = getIntent();
        Uri uri = intent.getData();

        if (uri == null) {
            return false;
        }

        String id = uri.getQueryParameter("id");
        String pw = uri.getQueryParameter("pw");
        String addr = uri.getQueryParameter("ip");
        // A missing or unparsable port becomes -1 and fails the check below; the password may be
        // absent.
        int port = DataConverter.toIntOrDefault(uri.getQueryParameter("port"), -1);

        if (id == null || id.isEmpty()) {
            Log.e("3R_Intro", "No ID");
            if (launchHandler != null) {
                launchHandler.sendEmptyMessage(MESSAGE_LINK_ERROR);
            }
            return false;
        }

        if (addr == null || addr.isEmpty()) {
            Log.e("3R_Intro", "No IP or address");
            if (launchHandler != null) {
                launchHandler.sendEmptyMessage(MESSAGE_LINK_ERROR);
            }
            return false;
        }

        if (port < 0) {
            Log.e("3R_Intro", "No port");
            if (launchHandler != null) {
                launchHandler.sendEmptyMessage(MESSAGE_LINK_ERROR);
            }
            return false;
        }

        DeviceInfo dev = new DeviceInfo();
        dev.setAddress(addr, port);
        // The marker UUID "external" keeps this one-off device apart from stored ones; it is only
        // set as the selected device here and never saved.
        dev.deviceUuid = "external";
        dev.user = id;
        dev.password = pw;
        dev.ensureDefaults();

        String name = uri.getQueryParameter("name");
        if (name == null || name.isEmpty()) {
            // Without a name parameter the player title text is used as the device name.
            name = Localization.translate("l10n_contents_title_player");
        }

        dev.name = name;
        GlobalState.setSelected(dev);

        Intent playIntent = new Intent(getBaseContext(), ExternalView.class);

        String dateStr = uri.getQueryParameter("date");
        String timeStr = uri.getQueryParameter("time");

        // A start time is passed only when both date and time are present, joined with a space
        // before parsing.
        if (dateStr != null && !dateStr.isEmpty() && timeStr != null && !timeStr.isEmpty()) {
            playIntent.putExtra("dateTime",
                    DataConverter.toDateFields(DataConverter.parseDateTime(dateStr + " " + timeStr, 33536546)));
        }

        // ch is optional; -1 marks it missing, so only an index of 0 or more is passed to the
        // player.
        int chIndex = DataConverter.toIntOrDefault(uri.getQueryParameter("ch"), -1);
        if (chIndex > -1) {
            playIntent.putExtra("selectedIndex", chIndex);
        }

        startActivity(playIntent);

        return true;
    }

    /**
     * Signs in with stored credentials, then hands a successful result to DeviceLoadTask. Being an
     * inner class it keeps a reference to the activity, which is why onPostExecute checks
     * isDestroyed.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask<CloudConnectInfo, Void, CloudConnectInfo> {
        @Override
        protected CloudConnectInfo doInBackground(CloudConnectInfo... params) {
            CloudConnectInfo loginData = params[0];

            // Two attempts at most: tries goes 2→1 for the first and 1→0 for the second, and the
            // third check sees 0 and stops. Each failure is followed by a 1 s pause and logs 1 /
            // 2, then 0 / 2.
            for (int tries = 2; tries-- > 0; ) {
                if (isCancelled()) {
                    break;
                }

                // Returns the same object that logIn was given, so the caller reads success and
                // message from it.
                if (WebApi.logIn(loginData, GlobalState.getPushToken())) {
                    return loginData;
                }

                try {
                    // An interrupt only shortens the pause; the loop still counts down normally.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }

                if (AppConfig.debug) {
                    Log.w("3R_Intro", "Retry count left: " + tries + " / 2");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(CloudConnectInfo data) {
            if (isDestroyed()) {
                return;
            }

            // A non-null result means logIn returned true; its success flag then decides between
            // loading devices and showing the server message. A null result means both attempts
            // failed, and sign-in is skipped.
            if (data != null && data.success) {
                asyncTask = new DeviceLoadTask().execute(data);
            } else if (data != null) {
                showLoginError(data);
            } else {
                // no answer from the server: go on without the sign-in
                clearStep(SignInStep);
                proceed();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DeviceLoadTask extends AsyncTask<CloudConnectInfo, Void, CloudConnectInfo> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the global list is reset
            // before the device request starts.
            GlobalState.resetFromStore();
        }

        @Override
        protected CloudConnectInfo doInBackground(CloudConnectInfo... params) {
            CloudConnectInfo loginData = params[0];

            for (int tries = 2; tries-- > 0; ) {
                if (isCancelled()) {
                    break;
                }

                // Same two-attempt loop as LoginTask, retrying the usable-device request.
                if (WebApi.getUsableDevice(loginData)) {
                    return loginData;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }

                if (AppConfig.debug) {
                    Log.w("3R_Intro", "Retry count left: " + tries + " / 2");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(CloudConnectInfo data) {
            if (isDestroyed()) {
                return;
            }

            if (data == null || !data.success) {
                if (data != null) {
                    showLoginError(data);
                } else {
                    // no answer from the server: go on without the sign-in
                    clearStep(SignInStep);
                    proceed();
                }
                return;
            }

            // The profile is stored before the list is rebuilt from it.
            GlobalState.setProfile(data);
            GlobalState.rebuildList();

            SharedPreferences prefs = Prefs.getPrefs(getBaseContext());
            // fcmToken holds the last token the server accepted. With no current token the stored
            // one is reused. A changed token is uploaded first, and TokenUploadTask then finishes
            // the sign-in step.
            String fcmToken = prefs.getString("fcmToken", null);
            String token = GlobalState.getPushToken();
            if (token == null) {
                GlobalState.setPushToken(fcmToken);
            } else if (!token.equals(fcmToken)) {
                // update FCM token
                asyncTask = new TokenUploadTask().execute(data);
                return;
            }

            clearStep(SignInStep);
            proceed();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class TokenUploadTask extends AsyncTask<CloudConnectInfo, Void, CloudConnectInfo> {
        @Override
        protected CloudConnectInfo doInBackground(CloudConnectInfo... params) {
            CloudConnectInfo loginData = params[0];

            String token = GlobalState.getPushToken();
            // A null token returns at once without a request, and onPostExecute still clears the
            // sign-in step.
            if (token == null) {
                return null;
            }

            for (int tries = 2; tries-- > 0; ) {
                if (isCancelled()) {
                    break;
                }

                if (WebApi.initializeForApp(loginData, token)) {
                    // The token is saved as uploaded only after the server accepts it, so a failed
                    // upload is tried again on the next launch.
                    SharedPreferences prefs = Prefs.getPrefs(getBaseContext());
                    prefs.edit().putString("fcmToken", token).apply();
                    return loginData;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }

                if (AppConfig.debug) {
                    Log.w("3R_Intro", "Retry count left: " + tries + " / 2");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(CloudConnectInfo cloudConnectInfo) {
            if (isDestroyed()) {
                return;
            }

            clearStep(SignInStep);
            proceed();
        }
    }

    /**
     * Auto sign-in needs a stored email (stored through Base64Cipher), password and user token. If
     * any of them is missing or empty, sign-in is skipped and the launch goes on.
     */
    private void signInStoredAccount() {
        SharedPreferences prefs = Prefs.getPrefs(getBaseContext());
        String emailEnc = prefs.getString("securedId", null);
        String pw = prefs.getString("securedPw", null);
        String token = prefs.getString("userToken", null);

        String email = null;
        if (emailEnc != null) {
            email = Base64Cipher.decrypt(emailEnc);
        }

        if (email == null || email.isEmpty() || pw == null || pw.isEmpty() || token == null || token.isEmpty()) {
            clearStep(SignInStep);
            proceed();
            return;
        }

        CloudConnectInfo loginData = new CloudConnectInfo(email, pw);
        // The stored token goes with the email and password into LoginTask.
        loginData.connectToken = token;

        // Kept in asyncTask from the base activity; DeviceLoadTask and TokenUploadTask replace it
        // as the chain moves on.
        asyncTask = new LoginTask().execute(loginData);
    }

    /**
     * Looks first for a device database among the app files and imports it without asking. Only
     * when that yields nothing does it look in the Mr.Patrol entries, and those need the user to
     * confirm.
     */
    private void loadDevices() {
        DeviceSource assets = GlobalState.getOrCreateAssetStore(getBaseContext());
        List<DeviceInfo> devices = readDevicesFromDb(assets.getAppFiles());
        if (devices != null && !devices.isEmpty()) {
            if (AppConfig.debug) {
                Log.v("3R_Intro", devices.size() + " device(s) found from old DB");
            }

            saveDevices(devices);

            clearStep(PermissionStorage);
            proceed();
            return;
        }

        // no devices in the old DB, try the Mr.Patrol one
        devices = readDevicesFromDb(assets.getMrPatrolEntries());
        if (devices != null && !devices.isEmpty()) {
            if (AppConfig.debug) {
                Log.v("3R_Intro", devices.size() + " device(s) found from Mr.Patrol DB");
            }

            showMrPatrolImportDialog(devices);
            return;
        }

        if (AppConfig.debug) {
            Log.v("3R_Intro", "Empty device list");
        }

        clearStep(PermissionStorage);
        proceed();
    }

    /**
     * Numbers devices in list order from 1: three devices get sortOrder 1, 2 and 3. Each one is
     * written to the database before the whole list becomes the global items.
     */
    private void saveDevices(List<DeviceInfo> devices) {
        for (int i = 0; i < devices.size(); ++i) {
            DeviceInfo item = devices.get(i);
            item.sortOrder = i + 1;
            item.ensureDefaults();
            DeviceDatabase.addDevice(item);
        }

        GlobalState.setItems(devices);
    }

    /**
     * Single-button dialog for Android Q and later. The folder picker result comes back to
     * onActivityResult, which listens for DeviceSource.REQUEST_FOLDER_ACCESS.
     */
    private void showSafPermissionDialog() {
        String title = Localization.translate("l10n_permission_title");
        String message = Localization.translate("l10n_permission_saf");

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceSource assets = GlobalState.getOrCreateAssetStore(getBaseContext());
                        assets.requestAccess(Intro.this);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Explains the import before the system permission prompt; the answer arrives in
     * onPermissionResult.
     */
    private void showStoragePermissionDialog() {
        String title = Localization.translate("l10n_permission_title");
        String message = Localization.translate("l10n_permission_intro_import");
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String message = Localization.translate("l10n_permission_desc_import");
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, message, "permissionStorage");
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Both answers clear PermissionStorage. Only yes writes the found devices through saveDevices.
     */
    private void showMrPatrolImportDialog(final List<DeviceInfo> devices) {
        String title = Localization.translate("l10n_info");
        String message = Localization.translate("l10n_import_from_mr_patrol");
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Localization.translate("l10n_yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        saveDevices(devices);
                        clearStep(PermissionStorage);
                        proceed();
                    }
                })
                .setNegativeButton(Localization.translate("l10n_no"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clearStep(PermissionStorage);
                        proceed();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void checkStoragePermission() {
        // Written before any check, so a denied request still counts as the one offered import;
        // see hasStoredDevices.
        Prefs.getPrefs(getBaseContext()).edit().putBoolean("loadDeviceVeryFirst", true).apply();

        DeviceSource assets = GlobalState.getOrCreateAssetStore(getBaseContext());
        // Below Q the runtime storage permission is checked; from Q on a granted folder through
        // DeviceSource is needed instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ColorResources.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                loadDevices();
            } else {
                showStoragePermissionDialog();
            }
        } else {
            if (assets.isAccessGranted()) {
                loadDevices();
            } else {
                showSafPermissionDialog();
            }
        }
    }

    /**
     * Moves the old integer id in primaryDevice to the device UUID in primaryDeviceID. The old key
     * is removed only when a device matched; a missing key looks up id -1.
     */
    private void restorePrimaryDevice(DeviceDatabase devDb) {
        if (devDb.isDevicesUnloaded()) {
            return;
        }

        SharedPreferences prefs = Prefs.getPrefs(getBaseContext());

        int id = prefs.getInt("primaryDevice", -1);
        DeviceInfo item = devDb.takeDeviceById(id);

        if (item != null) {
            prefs.edit().putString("primaryDeviceID", item.deviceUuid).remove("primaryDevice").apply();
        }
    }

    /**
     * Returns null when there are no entries, no data.db3, no external cache folder, or the copy
     * fails; otherwise it returns the list loaded from a copy.
     */
    private List<DeviceInfo> readDevicesFromDb(androidx.documentfile.provider.DocumentFile[] entries) {
        if (entries == null) {
            return null;
        }

        androidx.documentfile.provider.DocumentFile foundEntry = null;

        for (androidx.documentfile.provider.DocumentFile entry : entries) {
            // Only the first entry named data.db3 is used.
            if ("data.db3".equals(entry.getName())) {
                foundEntry = entry;
                break;
            }
        }

        if (foundEntry == null || !foundEntry.exists()) {
            return null;
        }

        DeviceSource assets = GlobalState.getOrCreateAssetStore(getBaseContext());
        List<DeviceInfo> devices = null;

        // copy data.db3 to a temporary file in the cache folder
        File cacheDir = getExternalCacheDir();
        if (cacheDir != null && cacheDir.exists()) {
            // The database is loaded by file path, so the document is first copied to temp.db in
            // the cache folder.
            String destFilePath = cacheDir.getAbsolutePath() + File.separator + "temp.db";

            if (assets.copyToFile(getBaseContext(), foundEntry, destFilePath)) {
                devices = DeviceDatabase.loadDevicesFromFile(destFilePath);

                // remove the temporary copy and its side files
                if (FileUtils.deleteFile(destFilePath)) {
                    FileUtils.deleteFile(destFilePath + ".corrupt");
                    FileUtils.deleteFile(destFilePath + "-journal");
                }
            }
        }

        return devices;
    }

    /**
     * Writes the token to token.txt in the app's external files folder; nothing is written when
     * that folder is unavailable.
     */
    private void saveTokenToFile(String token) {
        File extDir = getExternalFilesDir(".");
        if (extDir != null && extDir.exists()) {
            FileUtils.writeFile(token, extDir.getAbsolutePath() + "/token.txt");
        }
    }

    private void showLoginError(CloudConnectInfo data) {
        // Localizes the server message before it is shown.
        data.localizeMessage();

        // Removing the password and user token makes signInStoredAccount skip auto sign-in next
        // time; the email is kept.
        Prefs.getPrefs(getBaseContext())
                .edit().remove("securedPw").remove("userToken").apply();

        new AlertDialog.Builder(this)
                .setTitle(Localization.translate("l10n_info"))
                .setMessage(data.message)
                .setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The launch continues without an account after the user closes the
                        // message.
                        clearStep(SignInStep);
                        proceed();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void openSelector() {
        // Returns while any step, transition included, is still pending. Setting the mask to -1
        // sets every bit, so later calls return here and the selector is started only once.
        if (pendingSteps != 0) {
            return;
        }
        pendingSteps = -1;

        Intent intent = new Intent(getBaseContext(), SelectorList.class);
        startActivity(intent);

        // With a default item, the switch to the selector uses the stay animation for both
        // screens.
        if (GlobalState.getDefaultItem() != null) {
            overridePendingTransition(R.anim.stay, R.anim.stay);
        }
        finish();
    }

    /**
     * Handler message codes; they only need to differ from one another.
     */
    private static final int MESSAGE_END = 46107648;
    private static final int MESSAGE_FCM_TIMEOUT = 46107651;
    private static final int MESSAGE_LINK_ERROR = 46107652;
    private static final int MESSAGE_PROCEED = 46107650;

    // bits of pendingSteps
    private static final int TransitionStep = 0x01;
    /**
     * Together the four bits make the starting mask 0x0F; the selector opens once it reaches 0.
     */
    private static final int PushTokenStep = 0x02;
    private static final int PermissionStorage = 0x04;
    private static final int SignInStep = 0x08;
}
