/*
 * Imports device entries from a file the app is opened with. onCreate reads text from the intent's
 * URI, and parseImportFile tries the JSON list format, then the CMS text format. A confirmation
 * dialog then lets the user save the parsed devices, after which the main screen is refreshed. If
 * the app's shared state was not yet set up, the activity sets it up itself and turns keepAlive
 * false, which makes onDestroy exit the whole application.
 */
package com.lanvolio.unixbased.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.utils.DeviceSource;
import com.lanvolio.unixbased.utils.DSApplication;
import com.lanvolio.unixbased.utils.DeviceCodec;

import java.util.List;

public class ExternalImport extends Activity {

    /**
     * Carries the delayed finish used after a cold start.
     */
    private Handler finishHandler = null;
    /**
     * True when the app was already running as this activity opened. False when this activity had
     * to initialize the app, which then exits on destroy.
     */
    private boolean keepAlive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyScreenMode(this, 0);
        if (AppConfig.debugMode) {
            Log.i("3R_ExternalImport", "External file scheme received!");
        }
        initHandler();
        // Missing localized strings are taken to mean the app was started just for this file.
        // Strings load first, then the device database, then the device list is rebuilt.
        if (!Localization.hasStrings()) {
            keepAlive = false;
            Localization.initialize(getApplication());
            DeviceDatabase.initialize(getBaseContext());
            GlobalState.rebuildList();
        }

        DeviceSource assetStore = GlobalState.getOrCreateAssetStore(getBaseContext());
        Intent startIntent = getIntent();
        Uri file = startIntent.getData();
        // A missing URI, unreadable text or nothing importable finishes at once with no dialog.
        if (file != null) {
            androidx.documentfile.provider.DocumentFile entry = DeviceSource.fromUri(getBaseContext(), file);
            String text = assetStore.readText(getBaseContext(), entry);
            List<DeviceInfo> devices = parseImportFile(text);
            if (devices != null) {
                showImportConfirmation(devices);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the cold-start case exits the app; a failure there is printed and ignored.
        if (!keepAlive) {
            try {
                DSApplication application = (DSApplication)getApplication();
                application.exitApp(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (AppConfig.debugMode) {
            Log.w("3R_ExternalImport", "Here comes new external file scheme!");
        }
    }

    private void initHandler() {
        finishHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                finish();
                return false;
            }
        });
    }

    /**
     * Refreshes the device list only when the foreground activity is Main. Any exception, such as
     * the application not being a DSApplication, is printed and ignored.
     */
    private void refreshMainScreen() {
        try {
            DSApplication application = (DSApplication)getApplication();
            Activity topActivity = application.getCurrentActivity();
            if (topActivity instanceof Main) {
                ((Main)topActivity).refreshDeviceScene();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null both for text neither parser accepts and for a file with no devices; only the
     * empty case shows a toast. A null from parseJsonList means the text is not in that format, so
     * the CMS parser is tried next. An empty JSON list stops without trying it.
     */
    private List<DeviceInfo> parseImportFile(String text) {
        if (text == null) {
            return null;
        }
        List<DeviceInfo> devices = DeviceCodec.parseJsonList(text);
        if (devices != null) {
            // 가져오기할 단말이 없으면 메시지 보여주고 종료
            if (devices.isEmpty()) {
                String messageEmpty = Localization.translate("l10n_empty_import");
                UiUtils.showToast(getBaseContext(), messageEmpty, Toast.LENGTH_SHORT);
                return null;
            }
            return devices;
        }
        devices = DeviceCodec.parseCmsText(text);
        if (devices != null) {
            // 가져오기할 단말이 없으면 메시지 보여주고 종료
            if (devices.isEmpty()) {
                String messageEmpty = Localization.translate("l10n_empty_import");
                UiUtils.showToast(getBaseContext(), messageEmpty, Toast.LENGTH_SHORT);
                return null;
            }
            return devices;
        }
        return null;
    }

    private void showImportConfirmation(final List<DeviceInfo> devices) {
        String title = Localization.translate("l10n_info");
        String message = Localization.format("l10n_possible_import", devices.size());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(Localization.translate("l10n_import"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss(); // 바깥쪽 Yes/No 다이얼로그 Dismiss
                // saveDevices returns a count: 0 shows the duplicate message, a positive count
                // shows the success message, and a negative count shows nothing. The main screen
                // is refreshed in every case.
                int saveCount = DeviceCodec.saveDevices(devices);
                if (saveCount == 0) {
                    String messageDuplicate = Localization.translate("l10n_duplicate_import");
                    UiUtils.showToast(getBaseContext(), messageDuplicate, Toast.LENGTH_SHORT);
                } else if (saveCount > 0) {
                    String messageCompleted = Localization.format("l10n_succeed_import", saveCount);
                    UiUtils.showToast(getBaseContext(), messageCompleted, Toast.LENGTH_SHORT);
                }
                refreshMainScreen();
                // If the app was already running, the activity finishes at once. After a cold
                // start it finishes 1000 ms later through the handler, and onDestroy then exits
                // the app.
                if (keepAlive) {
                    finish();
                } else {
                    finishHandler.sendEmptyMessageDelayed(0, 1000L);
                }
            }
        });
        builder.setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss(); // 바깥쪽 Yes/No 다이얼로그 Dismiss
                finish();
            }
        });
        builder.setCancelable(false); // 외부의 영역을 선택하여 취소 못하게 함
        builder.show();
    }


}
