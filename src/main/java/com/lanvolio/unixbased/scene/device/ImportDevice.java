/*
 * Imports devices from a file the user picks from a list of sources and saves them after
 * confirmation. onCreate first gets storage access: below Android 10 it asks for the write-storage
 * permission, answered in onPermissionResult; otherwise it checks DeviceSource's folder access
 * and, if missing, requests it through a dialog whose answer arrives in onActivityResult. Once
 * access exists, showSourceList fills the list, and a tap hands the chosen DocumentFile to
 * importFile. importFile tries a database copy, then JSON, then another text format, and stores
 * the first list produced in importedDevices for confirmImport to save.
 */
package com.lanvolio.unixbased.scene.device;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.FileUtils;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.utils.BaseActivity;
import com.lanvolio.unixbased.utils.DeviceCodec;
import com.lanvolio.unixbased.utils.DeviceSource;

import java.io.File;
import java.util.List;

public class ImportDevice
        extends BaseActivity
{
    /**
     * Result of the latest parse in importFile; confirmImport and its dialog read it, so it must
     * be set before confirmImport runs.
     */
    private List<DeviceInfo> importedDevices;
    /**
     * Kept as a field so the click listener can read the tapped entry by position.
     */
    private ImportSourceAdapter deviceAdapter;

    private void showSourceList()
    {
        deviceAdapter = new ImportSourceAdapter(getBaseContext());
        ListView listview = findViewById(R.id.listview);
        listview.setAdapter(deviceAdapter);

        // 截取事件，读取后续处理。
        listview.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        String deviceAsset = (String)deviceAdapter.getItem(position);
                        // Entries starting with "+" are ignored on tap; any other entry is parsed
                        // as a Uri string.
                        if (deviceAsset.startsWith("+"))
                        {
                            return;
                        }

                        // 检测设备文件的标识
                        Uri uri = Uri.parse(deviceAsset);
                        DocumentFile sourceFile = DeviceSource.fromUri(getBaseContext(), uri);
                        // A null file, or one that does not exist, is reported as
                        // unsupported.
                        if (sourceFile != null && sourceFile.exists())
                        {
                            // 导入设备文件
                            importFile(sourceFile);
                        }
                        else
                        {
                            // 不支持的文件。
                            String message = Localization.translate("l10n_unsupport_import");
                            UiUtils.showToast(getBaseContext(), message, Toast.LENGTH_SHORT);
                        }
                    }
                }
        );
    }

    private void confirmImport()
    {
        // 检测错误情况
        if (importedDevices.isEmpty())
        {
            // An empty list only shows a toast; the screen stays open for another pick.
            String message = Localization.translate("l10n_empty_import");
            UiUtils.showToast(getBaseContext(), message, Toast.LENGTH_SHORT);
            return;
        }

        // 弹出确认提示
        String infoText = Localization.translate("l10n_info");
        String messageText = Localization.format("l10n_possible_import", importedDevices.size());
        new AlertDialog.Builder(ImportDevice.this)
                .setTitle(infoText)
                .setMessage(messageText)
                .setPositiveButton(
                        Localization.translate("l10n_import"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // A count of 0 shows the duplicate message and a positive count
                                // shows how many were added, both setting RESULT_OK; any other
                                // value gets no toast and no result, and the screen closes in
                                // every case.
                                int count = DeviceCodec.saveDevices(importedDevices);
                                if (count == 0)
                                {
                                    String message = Localization.translate("l10n_duplicate_import");
                                    UiUtils.showToast(getBaseContext(), message, Toast.LENGTH_SHORT);
                                    setResult(RESULT_OK);
                                }
                                else if (count > 0)
                                {
                                    String message = Localization.format("l10n_succeed_import", count);
                                    UiUtils.showToast(getBaseContext(), message, Toast.LENGTH_SHORT);
                                    setResult(RESULT_OK);
                                }
                                finish();
                            }
                        }
                )
                .setNegativeButton(
                        Localization.translate("l10n_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }
                )
                .setCancelable(true)
                .show();
    }

    private void requestStoragePermission()
    {
        String infoText = Localization.translate("l10n_permission_title");
        String messageText = Localization.translate("l10n_permission_saf");
        // The dialog cannot be cancelled, so the only way on is OK, which starts the folder-access
        // request whose answer returns through onActivityResult.
        new AlertDialog.Builder(this)
                .setTitle(infoText)
                .setMessage(messageText)
                .setPositiveButton(
                        Localization.translate("l10n_okay"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                DeviceSource store = GlobalState.getOrCreateAssetStore(getBaseContext());
                                store.requestAccess(ImportDevice.this);
                                dialogInterface.dismiss();
                            }
                        }
                )
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the folder-access request is handled here; on refusal the screen closes because
        // nothing can be listed.
        if (requestCode == DeviceSource.REQUEST_FOLDER_ACCESS)
        {
            // SAF 授权结果
            DeviceSource store = GlobalState.getOrCreateAssetStore(getBaseContext());
            if (store.handleActivityResult(getBaseContext(), requestCode, resultCode, data))
            {
                showSourceList();
            }
            else
            {
                String message = Localization.translate("l10n_permission_denied");
                UiUtils.showToast(getBaseContext(), message, Toast.LENGTH_SHORT);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import_device);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

        // 设置标题
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(Localization.translate("l10n_import_device"));

        // 设置关闭按钮
        ImageButton closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        finish();
                    }
                }
        );

        // Android 10以下文件访问权限
        DeviceSource store = GlobalState.getOrCreateAssetStore(getBaseContext());
        // Before Android 10 the runtime storage permission is used instead of folder access;
        // onCreate returns and onPermissionResult continues the flow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            requestPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Localization.translate("l10n_permission_desc_import"),
                    "permissionStorage"
            );
            return;
        }

        // 授权检测
        if (store.isAccessGranted())
        {
            showSourceList();
        }
        else
        {
            requestStoragePermission();
        }
    }

    @Override
    protected void onPermissionResult(String permission, boolean ok)
    {
        // Results for any other permission are ignored.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
        {
            if (ok)
            {
                showSourceList();
            }
            else
            {
                String message = Localization.translate("l10n_permission_denied");
                UiUtils.showToast(getBaseContext(), message, Toast.LENGTH_SHORT);
                finish();
            }
        }
    }

    private void importFile(DocumentFile deviceFile)
    {
        DeviceSource assetStore = GlobalState.getOrCreateAssetStore(getBaseContext());

        // do/while(false) lets each failed step break out to the text parsers below.
        do
        {
            // 移动文件到存储区。
            File cacheDir = getExternalCacheDir();
            // Without an external cache dir the database attempt is skipped and parsing goes
            // straight to the text formats.
            if (cacheDir == null)
            {
                break;
            }

            // The copy is always written to the same temp.db path, so each import overwrites the
            // previous one.
            String cacheFile = cacheDir.getAbsolutePath() + File.separator + "temp.db";
            if (! assetStore.copyToFile(getBaseContext(), deviceFile, cacheFile))
            {
                break;
            }

            // A null result means the copy is not a readable device database. Parsing then
            // continues with the file's text.
            importedDevices = DeviceDatabase.loadDevicesFromFile(cacheFile);

            // 删除文件及标识
            if (FileUtils.deleteFile(cacheFile))
            {
                // The .corrupt and -journal companions are removed only when deleting the main
                // copy succeeded.
                FileUtils.deleteFile(cacheFile + ".corrupt");
                FileUtils.deleteFile(cacheFile + "-journal");
            }

            // A non-null list, even an empty one, ends the search here, and confirmImport then
            // reports an empty import.
            if (importedDevices != null)
            {
                confirmImport();
                return;
            }

        }
        while (false);

        // 读取文件内容
        String deviceText = assetStore.readText(getBaseContext(), deviceFile);
        // Without the file text neither text format can be tried, so the file is reported
        // unsupported.
        if (deviceText != null)
        {
            // JSON is tried before the other text format; the first non-null list is used.
            importedDevices = DeviceCodec.parseJsonList(deviceText);
            if (importedDevices != null)
            {
                confirmImport();
                return;
            }

            importedDevices = DeviceCodec.parseCmsText(deviceText);
            if (importedDevices != null)
            {
                confirmImport();
                return;
            }
        }

        // 不支持的文件。
        String message = Localization.translate("l10n_unsupport_import");
        // Reached when no parser produced a list or the file text could not be read; the screen
        // stays open.
        UiUtils.showToast(getBaseContext(), message, Toast.LENGTH_SHORT);
    }
}
