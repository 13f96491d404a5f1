/*
 * Shared base for the app's plain Activity screens: a permission request flow, a guard against
 * repeated launches and taps, restart when app data is lost, and progress and message dialogs.
 * requestPermission picks one path: report a grant already held, ask the system, show a rationale
 * dialog or show a settings dialog. The first request and both dialogs post messages to a Handler
 * created in onCreate, which issues the system request or opens the app settings. Results return
 * through onRequestPermissionsResult to the onPermissionResult hook. touchBlocked is shared state:
 * startActivityForResult sets it, dispatchTouchEvent drops touches while it is set, and
 * onActivityResult, onResume or a failed launch clear it.
 */
package com.lanvolio.unixbased.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.ColorResources;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.net.HttpClient;
import com.lanvolio.unixbased.scene.Intro;

/**
 * Base activity for common task
 *
Permission result handlers
 - onPermissionResult

 */
public abstract class BaseActivity extends Activity {
    private static final String TAG = "DS_Activity";

    /**
     * Assigned by the cast in onCreate and left null if that cast throws; restartApp, onDestroy
     * and onResume check for null before using it.
     */
    protected DSApplication app = null;
    /**
     * A subclass may store a task here; cancelTask, also run from onDestroy, cancels it and allows
     * interruption.
     */
    protected AsyncTask asyncTask = null;
    /**
     * Created in onCreate, so requestPermission and the permission dialogs must not run before it;
     * it delivers on the thread that created it, the main thread.
     */
    protected Handler handler = null;

    /**
     * Only the settings dialog's positive button sets it, and only its dismiss listener reads it,
     * so cancel or back never opens the settings.
     */
    private boolean settingsRequested = false;
    /**
     * Once true, restartApp returns at once and isStateValid reports false; nothing here resets
     * it.
     */
    private boolean restarting = false;
    /**
     * While true, dispatchTouchEvent swallows touches and startActivityForResult drops launches.
     */
    protected boolean touchBlocked = false;

    // Permission handler
    private void showRationaleDialog(final String permission, final String messageText) {
        new AlertDialog.Builder(this)
                .setTitle(Localization.translate("l10n_permission_title"))
                .setMessage(messageText)
                .setPositiveButton(Localization.translate("l10n_okay"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Message msg = Message.obtain();
                        msg.what = 16;
                        msg.obj =permission;
                        handler.sendMessage(msg);
                    }
                })
                .show();
    }

    /**
     * settingsRequested is reset first so that a choice made in an earlier dialog does not carry
     * over; only the positive button leads, after dismissal, to message 17.
     */
    private void showSettingsDialog(final String permission, final String messageText) {
        settingsRequested = false;
        new AlertDialog.Builder(this)
                .setTitle(Localization.translate("l10n_permission_title"))
                .setMessage(messageText)
                .setPositiveButton(Localization.translate("l10n_to_setting"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Open the app settings once the dialog is dismissed
                                settingsRequested = true;

                                dialogInterface.dismiss();
                            }
                        })
                .setNegativeButton(Localization.translate("l10n_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (settingsRequested) {
                            Message msg = Message.obtain();
                            msg.what = 17;
                            msg.obj =permission;
                            handler.sendMessage(msg);
                        }
                    }
                })
                .show();
    }

    /**
     * Codes 16 and 17 are acted on here, and then every message, these included, goes to
     * onHandleMessage, whose answer becomes the callback result.
     */
    private void setupMessageHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                // A message that arrives after destruction is consumed without a request, a
                // settings launch or the subclass hook.
                if(isDestroyed()) return true;
                switch (message.what)
                {
                    case 16:
                        String permission = (String)message.obj;
                        ColorResources.requestPermissions(BaseActivity.this, new String[] {permission});
                        break;

                    case 17:
                        openAppSettings();
                        break;
                }
                return onHandleMessage(message);
            }
        });
    }

    /**
     * Hook for a subclass's own message codes. Returning true marks the message handled.
     */
    protected boolean onHandleMessage(Message message) {
        return false;
    }


    /**
     * Returns false during a restart or when either static store is not set up. Debug builds print
     * a stack trace that shows the caller; other builds log one error line.
     */
    protected boolean isStateValid() {
        if (restarting) return false;

        if (DeviceDatabase.isInitialized() && GlobalState.isCreated()) return true;

        if (AppConfig.DEBUG) new Exception("Invalid static variable").printStackTrace();
        else
        Log.e(TAG, "Static variable may removed!");
        return false;
    }

    /**
     * Opens this package's system details page in a new task, kept out of history and recents. It
     * goes through startActivityForResult, so it is dropped while touchBlocked is set and sets
     * touchBlocked otherwise.
     */
    public void openAppSettings() {
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settings.addCategory(Intent.CATEGORY_DEFAULT);
        settings.setData(Uri.parse("package:" + getPackageName()));
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        settings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(settings);
    }

    /**
     * Channel settings exist only from API 26. The channel id comes from
     * CommonUtils.getNotifyAction, and the launch guard applies here too.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void openChannelSettings() {
        Intent settings = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        settings.addCategory(Intent.CATEGORY_DEFAULT);
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        settings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        settings.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        settings.putExtra(Settings.EXTRA_CHANNEL_ID, CommonUtils.getNotifyAction(getBaseContext()));

        startActivity(settings);
    }

    /**
     * Names the package by extra rather than by data URI, which is how the app notification
     * settings screen reads it.
     */
    public void openAppNotificationSettings() {
        Intent settings = new Intent();
        settings.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        settings.addCategory(Intent.CATEGORY_DEFAULT);
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        settings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        settings.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

        startActivity(settings);
    }


    /**
     * Sets a one-shot alarm that starts Intro 500 ms from now, then ends the process through
     * app.exitApp, or through System.exit(0) when app is null. The restarting flag turns repeat
     * calls, for example from onCreate and then onResume, into no-ops. If no alarm service is
     * returned, nothing is scheduled and nothing exits, but restarting stays true.
     */
    public void restartApp() {
        if (restarting) return;
        restarting = true;

        if (AppConfig.DEBUG) Log.w(TAG, "Forced restart application!");
        final Context context = getApplicationContext();
        final Intent intent = new Intent(context, Intro.class);

        // FLAG_CANCEL_CURRENT replaces any pending intent left under the same request code;
        // FLAG_IMMUTABLE is required on API 31 and later.
        PendingIntent appIntent = PendingIntent.getActivity(context, 14, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            // RTC does not wake the device, so a sleeping device delivers the launch only when it
            // next wakes.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, appIntent);
            if (app != null)
                app.exitApp(this);
            else
                System.exit(0);
        }
    }

    /**
     * Only the OK button clears the profile, reloads items, enables fake mode and calls
     * onSessionReset. This dialog can be cancelled, so backing out skips that reset.
     */
    public void showServerError1009() {
        new AlertDialog.Builder(this)
                .setTitle(Localization.translate("l10n_info"))
                .setMessage(Localization.translate("l10n_server_error_1009"))
                .setPositiveButton(Localization.translate("l10n_okay"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                GlobalState.setProfile(null);
                                GlobalState.reloadItems();
                                GlobalState.setFakeMode(true);

                                onSessionReset();
                                dialogInterface.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Does the same reset as showServerError1009, but with setCancelable(false), so back and
     * outside taps cannot close it without the reset.
     */
    public void showServerError1103() {
        new AlertDialog.Builder(this)
                .setTitle(Localization.translate("l10n_info"))
                .setMessage(Localization.translate("l10n_server_error_1103"))
                .setPositiveButton(Localization.translate("l10n_okay"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                GlobalState.setProfile(null);
                                GlobalState.reloadItems();
                                GlobalState.setFakeMode(true);

                                onSessionReset();
                                dialogInterface.dismiss();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    // Avoid duplicate end-user actions
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true reports the event as consumed, so no view receives it.
        if (touchBlocked) {
            Log.i(TAG, "Touch disabled");
            return true;
        }
        else {
            // An exception thrown during dispatch is swallowed and the event is reported as
            // consumed, so that touch is lost and the activity keeps running.
            try {
                return super.dispatchTouchEvent(ev);
            }
            catch(Exception ex) {
                return true;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The launched activity has returned, so the guard set by startActivityForResult ends
        // here.
        touchBlocked = false;
    }

    public void cancelTask() {
        if (asyncTask != null) asyncTask.cancel(true);
    }

    /**
     * Example: on the first call while permission is denied, true is stored under preferenceName
     * and message 16 requests it. A later call that gets 1 from checkPermission shows the
     * rationale; any other non-granted value shows the settings dialog.
     */
    public void requestPermission(String permission, final String errorMessage, String preferenceName) {
        SharedPreferences preferences = Prefs.getPrefs(getBaseContext());
        boolean requested = preferences.getBoolean(preferenceName, false);
        int result = ColorResources.checkPermission(this, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            onPermissionResult(permission, true);
        } else if (!requested) {
            // First request, ask the system directly
            preferences.edit().putBoolean(preferenceName, true).apply();
            Message msg = Message.obtain();
            msg.what = 16;
            msg.obj =permission;
            handler.sendMessage(msg);
        } else if (result == 1) {
            showRationaleDialog(permission, errorMessage);
        } else {
            showSettingsDialog(permission, errorMessage);
        }
    }

    /**
     * Called at once from requestPermission when the permission is already held, and once per
     * returned permission from onRequestPermissionsResult.
     */
    protected void onPermissionResult(final String permission, boolean granted) {
        // Override and use permission result
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failed cast or beginUse call ends in the catch and UiUtils.handleStartupError. If
        // beginUse returns false, a restart is scheduled instead.
        try {
            app = (DSApplication) getApplication();
            if (!app.beginUse()) {
                Log.e(TAG, "Invalid state!!");
                restartApp();
            }
        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.handleStartupError(getApplicationContext());
        }

        // Runs after a startup failure or a restart request too, so handler exists for any later
        // permission call.
        setupMessageHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (app != null) {
            // Pairs with beginUse in onCreate and is skipped when app was never assigned.
            app.endUse();
        }

        cancelTask();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to super.
        if (requestCode == ColorResources.PERMISSION_REQUEST_CODE) {
            int permLen = permissions.length;
            // Iterates over the shorter of the two arrays. An interrupted request can return empty
            // arrays, which gives zero callbacks.
            if (permLen >= grantResults.length) permLen = grantResults.length;

            for (int i = 0; i < permLen; i ++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (AppConfig.DEBUG) Log.i(TAG, permission + " permission " + ((result == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));
                onPermissionResult(permission, result == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the guard for launches that deliver no onActivityResult, such as those with
        // request code -1.
        touchBlocked = false;
        if (app != null) {
            // Missing data leads to a restart, and the return skips registering this activity and
            // the checks below.
            if (!app.isDataLoaded()) {
                Log.e(TAG, "Static variable may removed, forced restart app!");
                restartApp();
                return;
            }
            app.setCurrentActivity(this);
        }

        // When the localized strings are empty they are reloaded, and onReinitialize lets a
        // subclass set its texts again.
        if (!Localization.hasStrings()) {
            Localization.initialize(getApplication());
            onReinitialize();
        }

        // Fake mode stays on, so onSessionReset runs on every resume until something else turns it
        // off.
        if (GlobalState.isFakeMode()) {
            onSessionReset();
        }
    }

    /**
     * Empty hook. Both server error dialogs call it, and so does each resume in fake mode, so
     * overrides must tolerate repeated calls.
     */
    public void onSessionReset() {

    }

    protected void onReinitialize() {
    }

    @Override
    public void startActivity(Intent intent) {
        // Sending plain launches through startActivityForResult with -1 puts them under the same
        // guard; no result comes back for -1, so onResume clears the block.
        startActivityForResult(intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A second launch before the first returns is dropped silently. The block stays until
        // onActivityResult or onResume clears it, or the launch itself fails.
        if (touchBlocked) {
            Log.i(TAG, "Avoid duplicated execute");
            return;
        }

        touchBlocked = true;
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            // Nothing started, so no result or resume would clear the block.
            touchBlocked = false;
            throw e;
        }
    }

    /**
     * When the layout has no progress_layer, a stack trace is printed and nothing else happens.
     */
    public void hideProgress() {
        View progressLayer = findViewById(R.id.progress_layer);
        if (progressLayer == null) {
            new Exception("Progress view not found").printStackTrace();
            return;
        }
        progressLayer.setVisibility(View.GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void showProgress(String text) {
        View progressLayer = findViewById(R.id.progress_layer);
        if (progressLayer == null) {
            new Exception("Progress view not found").printStackTrace();
            return;
        }

        // A missing text view is only reported; the layer is still shown.
        TextView textView = progressLayer.findViewById(R.id.progress_text);
        if (textView == null) {
            new Exception("Progress text not found").printStackTrace();
        }
        else textView.setText((text == null) ? "" : text);
        // Consuming every touch on the layer keeps the views behind it from getting taps while it
        // is visible.
        progressLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // bringToFront raises the layer above its siblings, including views added after it.
        progressLayer.bringToFront();
        progressLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the shown dialog so that callers can dismiss it themselves.
     */
    public AlertDialog showMessageDialog(String title, String message) {
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Localization.translate("l10n_okay"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                .show();
    }

    /**
     * localizeMessage is called before result.message is read, so the dialog shows whatever that
     * call leaves in the field.
     */
    public AlertDialog showErrorDialog(HttpClient.HttpResult result) {
        result.localizeMessage();
        return new AlertDialog.Builder(this)
                .setTitle(Localization.translate("l10n_info"))
                .setMessage(result.message)
                .setPositiveButton(Localization.translate("l10n_okay"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                .show();
    }
}
