/*
 * Gives FragmentActivity screens the same shared behaviour as the plain base activity: a
 * permission flow, a launch and touch guard, restart when data is lost, and progress and message
 * dialogs. requestPermission either reports a grant at once or routes the request through a
 * main-thread Handler with message codes 18 and 19. The Handler requests the permission or opens
 * the app settings, and results come back to onPermissionResult. touchBlocked is set by
 * startActivityForResult, blocks touches and further launches, and is cleared by onActivityResult,
 * onResume or a failed launch. onCreate and onDestroy pair beginUse and endUse on the
 * DSApplication, and onResume restarts the app when its data is gone.
 */
package com.lanvolio.unixbased.utils;

import android.annotation.SuppressLint;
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
public abstract class SupportBaseActivity extends androidx.fragment.app.FragmentActivity {
    private static final String TAG = "DS_Activity";

    /**
     * Set by the cast in onCreate; the null checks elsewhere cover a failed cast.
     */
    protected DSApplication app = null;
    /**
     * Optional subclass task, cancelled with interruption from cancelTask and onDestroy.
     */
    protected AsyncTask asyncTask = null;
    /**
     * Built in onCreate; requestPermission and the dialogs post to it, so they must run after
     * onCreate.
     */
    protected Handler handler = null;

    /**
     * Written by the settings dialog's positive button and read by its dismiss listener; cancel
     * and back leave it false.
     */
    private boolean settingsRequested = false;
    /**
     * Makes restartApp run once and makes isStateValid-style checks fail from then on; it is never
     * reset here.
     */
    private boolean restarting = false;
    /**
     * Shared guard read by dispatchTouchEvent and startActivityForResult.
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
                        msg.what = 18;
                        msg.obj =permission;
                        handler.sendMessage(msg);
                    }
                })
                .show();
    }

    /**
     * Clearing settingsRequested first keeps an earlier dialog's choice from opening the settings;
     * message 19 follows only from the positive button.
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
                            msg.what = 19;
                            msg.obj =permission;
                            handler.sendMessage(msg);
                        }
                    }
                })
                .show();
    }

    /**
     * Codes 18 and 19 are acted on here, then every message is passed to onHandleMessage, whose
     * return value becomes the callback result.
     */
    private void setupMessageHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                // Once the activity is destroyed, messages are consumed without any action or
                // subclass call.
                if(isDestroyed()) return true;
                switch (message.what)
                {

                    case 18:
                        String permission = (String)message.obj;
                        ColorResources.requestPermissions(SupportBaseActivity.this, new String[] {permission});
                        break;
                    case 19:
                        openAppSettings();
                        break;
                }
                return onHandleMessage(message);
            }
        });
    }

    /**
     * Override to handle extra message codes; returning true marks the message handled.
     */
    protected boolean onHandleMessage(Message message) {
        return false;
    }


    // Avoid duplicate end-user actions
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reporting the touch as consumed keeps it from every view while the guard is on.
        if (touchBlocked) {
            Log.i(TAG, "Touch disabled");
            return true;
        }
        else {
            // Exceptions during dispatch are caught and the touch is dropped, so the activity
            // keeps running.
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
        // The result arriving means the launched screen has closed, so the guard ends.
        touchBlocked = false;
    }

    public void cancelTask() {
        if (asyncTask != null) asyncTask.cancel(true);
    }

    /**
     * Opens this package's details page as a new task, out of history and recents. Because it
     * passes through startActivityForResult, it is dropped while the guard is on.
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
     * Schedules Intro 500 ms ahead with an RTC alarm, then exits through app.exitApp, or through
     * System.exit(0) without app. Repeat calls return early. With no alarm service nothing
     * happens, but restarting remains true.
     */
    public void restartApp() {
        if (restarting) return;
        restarting = true;

        if (AppConfig.DEBUG) Log.w(TAG, "Forced restart application!");
        final Context context = getApplicationContext();
        final Intent intent = new Intent(context, Intro.class);

        // FLAG_CANCEL_CURRENT drops any older pending intent with the same request code;
        // FLAG_IMMUTABLE is mandatory from API 31.
        PendingIntent appIntent = PendingIntent.getActivity(context, 14, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            // RTC alarms do not wake the device, so delivery can wait until it wakes.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, appIntent);
            if (app != null)
                app.exitApp(this);
            else
                System.exit(0);
        }
    }

    /**
     * The reset of profile, items and fake mode, followed by onSessionReset, happens only on OK;
     * the dialog can still be cancelled, which skips it.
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
     * Not cancelable, so the user must press OK and the same reset as showServerError1009 runs.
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

    /**
     * A throwing cast or beginUse ends in handleStartupError; beginUse returning false triggers a
     * restart instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

        // Placed after the try block so that the handler exists even when startup failed.
        setupMessageHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (app != null) {
            // Balances beginUse from onCreate; skipped when app is null.
            app.endUse();
        }

        cancelTask();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes go only to super.
        if (requestCode == ColorResources.PERMISSION_REQUEST_CODE) {
            int permLen = permissions.length;
            // Uses the shorter array length; with empty arrays from a cancelled request, no
            // callback runs.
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
        // Also clears the guard for -1 launches, which never reach onActivityResult.
        touchBlocked = false;
        if (app != null) {
            // Missing data triggers a restart, and the return skips registration and the later
            // checks.
            if (!app.isDataLoaded()) {
                Log.e(TAG, "Static variable may removed, forced restart app!");
                restartApp();
                return;
            }
            app.setCurrentActivity(this);
        }

        // Reloads empty localized strings and calls onReinitialize so that a subclass can set its
        // texts again.
        if (!Localization.hasStrings()) {
            Localization.initialize(getApplication());
            onReinitialize();
        }

        // While fake mode stays on, each resume calls onSessionReset again.
        if (GlobalState.isFakeMode()) {
            onSessionReset();
        }
    }

    /**
     * Empty hook called by both server error dialogs and by onResume in fake mode; it may run many
     * times.
     */
    public void onSessionReset() {

    }

    protected void onReinitialize() {
    }

    @Override
    public void startActivity(Intent intent) {
        // Request code -1 yields no result, so onResume rather than onActivityResult clears the
        // guard for these launches.
        startActivityForResult(intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Later launches are dropped until onActivityResult or onResume clears the block, or the
        // launch itself fails.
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
     * Example: the first call while denied stores true under preferenceName and posts message 18.
     * A later call that gets 1 from checkPermission shows the rationale dialog; any other denied
     * value shows the settings dialog. A permission already held skips both and reports true at
     * once.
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
            msg.what = 18;
            msg.obj =permission;
            handler.sendMessage(msg);
        } else if (result == 1) {
            showRationaleDialog(permission, errorMessage);
        } else {
            showSettingsDialog(permission, errorMessage);
        }
    }

    /**
     * Called synchronously for a grant already held, and once per entry from
     * onRequestPermissionsResult.
     */
    protected void onPermissionResult(final String permission, boolean granted) {
        // Override and use permission result
    }

    /**
     * If progress_layer is missing, a stack trace is printed and nothing is shown; if only the
     * text view is missing, the layer is still shown.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showProgress(String text) {
        View progressLayer = findViewById(R.id.progress_layer);
        if (progressLayer == null) {
            new Exception("Progress view not found").printStackTrace();
            return;
        }

        TextView textView = progressLayer.findViewById(R.id.progress_text);
        if (textView == null) {
            new Exception("Progress text not found").printStackTrace();
        }
        else textView.setText((text == null) ? "" : text);
        // The listener eats every touch so that the content beneath cannot be tapped while
        // progress shows.
        progressLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Moves the layer above its sibling views so it covers them.
        progressLayer.bringToFront();
        progressLayer.setVisibility(View.VISIBLE);
    }
    /**
     * Hides the layer with GONE, so it also takes no layout space.
     */
    public void hideProgress() {
        View progressLayer = findViewById(R.id.progress_layer);
        if (progressLayer == null) {
            new Exception("Progress view not found").printStackTrace();
            return;
        }
        progressLayer.setVisibility(View.GONE);
    }
    /**
     * False when the layout has no progress_layer, and also when the layer is INVISIBLE or GONE.
     */
    public boolean isProgressVisible() {
        View progressLayer = findViewById(R.id.progress_layer);
        return progressLayer != null && progressLayer.getVisibility() == View.VISIBLE;
    }
    /**
     * Returns the shown dialog so that callers can dismiss it.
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

    public AlertDialog showErrorDialog(HttpClient.HttpResult result) {
        // Runs before result.message is read, so the dialog shows the text this call leaves there.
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
