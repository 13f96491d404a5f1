/*
 * Fills a form from a DeviceInfo taken from GlobalState's pending item, or from a blank DeviceInfo
 * when none is pending, and writes it back to DeviceDatabase on save. onCreate copies the pending
 * device into the single device field, then the init methods look up the views and load device
 * values into them; the magic-IP and auto-login modes are applied only after every view field has
 * been assigned. On save, readFormIntoDevice copies every widget back into device, hasFormError
 * validates it, new non-server devices are checked for duplicates, and saveDevice stores it,
 * rebuilds the global list and updates the primary-device preference. suppressPasswordWatch is
 * shared by the password watcher, the encryption checkbox and readFormIntoDevice so that a loaded
 * encrypted password the user has not touched skips encryptPassword.
 */
package com.lanvolio.unixbased.scene.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.utils.BaseActivity;
import com.lanvolio.unixbased.utils.DeviceCodec;

/**
 * Screen for adding a device or editing one handed over through GlobalState's pending item. A null
 * deviceUuid means a new device. Server (serverDevice) devices get a reduced form.
 */
public class EditDevice
        extends BaseActivity
{
    /**
     * Starts as a blank DeviceInfo; onCreate copies a pending item into it, and readFormIntoDevice
     * overwrites its fields on every save attempt, even one that then fails validation.
     */
    private DeviceInfo device = new DeviceInfo();
    private EditText deviceNameInput;
    private EditText addressInput;
    private EditText portInput;
    private EditText idInput;
    private EditText passwordInput;
    private ViewGroup portLayer;
    private TextView addressLabel;
    private TextView optionSectionText;
    private ViewGroup optionSectionLayer;
    private View optionSplitLine;
    /**
     * True while the password field still holds the stored encrypted password unedited; set in
     * initLoginSection, cleared by the first password edit or by unchecking encryption, and read
     * by readFormIntoDevice.
     */
    private boolean suppressPasswordWatch = false;

    // 选项对象
    private CheckBox magicIpCheck;
    private CheckBox eventRecordCheck;
    private CheckBox advSearchCheck;
    private CheckBox highresCheck;
    private CheckBox autoLoginCheck;
    private CheckBox cryptoCheck;
    /**
     * Starts checked only when this device's uuid equals the saved primaryDeviceID preference; its
     * state is written to that preference after a successful save.
     */
    private CheckBox primaryDeviceCheck;

    // 检查表单输入，有错误时提示并返回 true
    private boolean hasFormError()
    {
        // 检测设备名称
        String deviceName = device.name;
        // Checks run in a fixed order and stop at the first failure, so each save attempt shows at
        // most one toast.
        if (deviceName == null || deviceName.isEmpty())
        {
            UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_device_name"), Toast.LENGTH_SHORT);
            return true;
        }

        // isInList 设备跳过其余检测
        if (device.serverDevice)
        {
            // Server devices need only a name: a server device named "A" with an empty address
            // passes, and its address and login rows are hidden by hideAdvancedLayers.
            return false;
        }

        // 检测设备地址
        String address = device.getAddress();
        if (address == null || address.isEmpty())
        {
            UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_device_address"), Toast.LENGTH_SHORT);
            return true;
        }

        // 检测设备端口
        if (!device.useMagicIp && device.getPort() < 1)
        {
            // The port is checked only outside magic-IP mode, where the port row is visible; a
            // port of 0 or below fails.
            UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_device_port"), Toast.LENGTH_SHORT);
            return true;
        }

        // 自动登录模式
        if (device.autoLogin)
        {
            // An empty user fails only when auto login is on; the password may stay empty,
            // matching its optional hint.
            if (device.user == null || device.user.isEmpty())
            {
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_no_device_id"), Toast.LENGTH_SHORT);
                return true;
            }
        }

        return false;
    }

    // 隐藏服务器、登录和导出相关布局
    private void hideAdvancedLayers()
    {
        // Called only for server devices; each id must resolve to a view in the current layout, or
        // setVisibility would throw a NullPointerException.
        int[] layerIds = new int[]{
                R.id.magic_ip_layer, R.id.address_layer, R.id.port_layer,
                R.id.login_section_text, R.id.id_layer, R.id.password_layer,
                R.id.auto_login_layer, R.id.crypto_layer,
                R.id.qr_section_text, R.id.qr_code_image
        };
        for (int id : layerIds)
        {
            View view = findViewById(id);
            view.setVisibility(View.GONE);
        }
    }

    // 边栏更新函数 - 服务端登录参数
    @SuppressLint("CutPasteId")
    private void initLoginSection()
    {
        TextView sectionTitle = findViewById(R.id.login_section_text);
        sectionTitle.setText(Localization.translate("l10n_login_info"));

        // ID 输入框
        View idLayer = findViewById(R.id.id_layer);
        // id_layer and password_layer reuse the same row layout, so label_text and input are
        // looked up inside each row rather than on the activity.
        TextView idLabel = idLayer.findViewById(R.id.label_text);
        idLabel.setText(Localization.translate("l10n_id"));
        idInput = idLayer.findViewById(R.id.input);
        idInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The stored user is shown only for auto-login devices; otherwise the field starts empty
        // and is disabled later by setCredentialsEnabled.
        if (device.autoLogin)
        {
            idInput.setText(device.getUser());
        }

        // 密码输入框
        View passwordLayer = findViewById(R.id.password_layer);
        TextView passwordLabel = passwordLayer.findViewById(R.id.label_text);
        passwordLabel.setText(Localization.translate("l10n_password"));
        // A long press fills the password with a fixed string of punctuation only when
        // AppConfig.debugEnabled; returning false leaves the long click unconsumed.
        passwordLabel.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        if (AppConfig.debugEnabled)
                        {
                            insertSpecialChars();
                        }
                        return false;
                    }
                }
        );

        passwordInput = passwordLayer.findViewById(R.id.input);
        // The text is set before the watcher is attached below, so loading the stored value does
        // not run the clearing logic.
        if (device.autoLogin)
        {
            passwordInput.setText(device.password);
            // 已保存的密码为加密形式
            suppressPasswordWatch = device.encrypted;
        }
        passwordInput.addTextChangedListener(
                new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // The flag is cleared before setText(""), so the nested onTextChanged that
                        // setText fires finds it false and returns; any edit that leaves text in
                        // the field empties it and warns, while an edit that leaves it empty only
                        // clears the flag.
                        if (suppressPasswordWatch)
                        {
                            suppressPasswordWatch = false;
                            if (passwordInput.getText().length() > 0)
                            {
                                passwordInput.setText("");
                                // 编辑前加密 - 警告
                                String infoText = Localization.translate("l10n_info");
                                String messageText = Localization.translate("l10n_modify_encrypt_pass");
                                showMessageDialog(infoText, messageText);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                    }
                }
        );
    }

    // 边栏更新函数 - 选项
    @SuppressLint("CutPasteId")
    private void initOptionSection()
    {
        // 设置标题
        optionSectionText = findViewById(R.id.option_section_text);
        optionSectionText.setText(Localization.translate("l10n_options"));
        optionSectionText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // The title's selected state doubles as the expanded flag that
                        // updateOptionVisibility reads; each tap flips it.
                        optionSectionText.setSelected(!optionSectionText.isSelected());
                        updateOptionVisibility();
                    }
                }
        );
        optionSectionLayer = findViewById(R.id.option_section_layer);
        optionSplitLine = findViewById(R.id.option_split_line);

        // Android客户端选项：设为主设备
        SharedPreferences prefs = Prefs.getPrefs(getBaseContext());
        // A new device has a null uuid, so its primary checkbox never starts checked.
        String primaryID = prefs.getString("primaryDeviceID", null);
        View primaryDeviceLayer = findViewById(R.id.primary_device_layer);
        // The checkbox is its own label, so the Text and Check variables in each option row refer
        // to the same CheckBox.
        CheckBox primaryDeviceText = primaryDeviceLayer.findViewById(R.id.checkbox);
        primaryDeviceText.setText(Localization.translate("l10n_primary_device"));
        TextView primaryDeviceDesc = primaryDeviceLayer.findViewById(R.id.desc_text);
        primaryDeviceDesc.setText(Localization.translate("l10n_primary_device_desc"));
        primaryDeviceDesc.setVisibility(View.VISIBLE);
        primaryDeviceCheck = primaryDeviceLayer.findViewById(R.id.checkbox);
        primaryDeviceCheck.setChecked(device.deviceUuid != null && device.deviceUuid.equals(primaryID));

        // 仅事件录像
        View eventRecordLayer = findViewById(R.id.event_record_layer);
        CheckBox eventRecordText = eventRecordLayer.findViewById(R.id.checkbox);
        eventRecordText.setText(Localization.translate("l10n_event_record_only"));
        eventRecordCheck = eventRecordLayer.findViewById(R.id.checkbox);
        eventRecordCheck.setChecked(device.eventOnly);

        View advSearchLayer = findViewById(R.id.adv_search_layer);
        CheckBox advSearchText = advSearchLayer.findViewById(R.id.checkbox);
        advSearchText.setText(Localization.translate("l10n_enhanced_search"));
        advSearchCheck = advSearchLayer.findViewById(R.id.checkbox);
        advSearchCheck.setChecked(device.enhancedSearch);

        View highresLayer = findViewById(R.id.highres_1div_layer);
        CheckBox highresText = highresLayer.findViewById(R.id.checkbox);
        highresText.setText(Localization.translate("l10n_highres_channel"));
        highresCheck = highresLayer.findViewById(R.id.checkbox);
        highresCheck.setChecked(device.highRes1Div);

        View autoLoginLayer = findViewById(R.id.auto_login_layer);
        CheckBox autoLoginText = autoLoginLayer.findViewById(R.id.checkbox);
        autoLoginText.setText(Localization.translate("l10n_auto_login"));
        autoLoginCheck = autoLoginLayer.findViewById(R.id.checkbox);
        autoLoginCheck.setChecked(device.autoLogin);
        autoLoginCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // The same method sets the initial state from onCreate once idInput and
                        // passwordInput exist; this listener applies later toggles.
                        setCredentialsEnabled(isChecked);
                    }
                }
        );

        View cryptoLayer = findViewById(R.id.crypto_layer);
        CheckBox cryptoText = cryptoLayer.findViewById(R.id.checkbox);
        cryptoText.setText(Localization.translate("l10n_encryption"));
        cryptoCheck = cryptoLayer.findViewById(R.id.checkbox);
        cryptoCheck.setChecked(device.encrypted);
        cryptoCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Unchecking encryption while the field still holds the stored encrypted
                        // password clears that text and warns; checking the box does nothing here,
                        // and readFormIntoDevice encrypts on save.
                        if (! isChecked && suppressPasswordWatch)
                        {
                            suppressPasswordWatch = false;
                            if (passwordInput.getText().length() > 0)
                            {
                                passwordInput.setText("");
                                // 编辑前加密 - 警告
                                String infoText = Localization.translate("l10n_info");
                                String messageText = Localization.translate("l10n_decrypt_password");
                                showMessageDialog(infoText, messageText);
                            }
                        }
                    }
                }
        );

        // 更新选项布局
        updateOptionVisibility();
    }

    // 边栏更新函数 - 服务端信息导出
    private void initQrSection()
    {
        TextView qrSectionText = findViewById(R.id.qr_section_text);
        qrSectionText.setText(Localization.translate("l10n_qr_export"));

        ImageView qrImage = findViewById(R.id.qr_code_image);
        // QR export is shown only for a device that already has a uuid and is not a server device.
        if (device.deviceUuid == null || device.serverDevice)
        {
            // 仅允许导出已存在的设备
            qrSectionText.setVisibility(View.GONE);
            qrImage.setVisibility(View.GONE);
        }
        else
        {
            // 生成QR码
            int qrSize = (int)UiUtils.dpToPx(8 * 22.5f);
            // The QR side is 8 * 22.5 = 180 dp converted to pixels and used for both width and
            // height; the content is the device encoded by DeviceCodec.toFormString.
            String qrContent = DeviceCodec.toFormString(device);
            Bitmap qrCode = DeviceCodec.createQrBitmap(qrContent, qrSize, qrSize);
            qrImage.setImageBitmap(qrCode);
        }
    }

    // 边栏更新函数 - 服务端编辑参数
    @SuppressLint("CutPasteId")
    private void initServerSection()
    {
        TextView serverSectionText = findViewById(R.id.server_section_text);
        serverSectionText.setText(Localization.translate("l10n_server_info"));

        // 设备名称
        View nameLayer = findViewById(R.id.device_name_layer);
        TextView nameLabel = nameLayer.findViewById(R.id.label_text);
        nameLabel.setText(Localization.translate("l10n_name"));
        deviceNameInput = nameLayer.findViewById(R.id.input);
        deviceNameInput.setText(device.name);
        deviceNameInput.setHint(Localization.translate("l10n_input_required"));
        deviceNameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        // 魔术IP
        View magicIpLayer = findViewById(R.id.magic_ip_layer);
        CheckBox magicIpText = magicIpLayer.findViewById(R.id.checkbox);
        magicIpText.setText(Localization.translate("l10n_magic_ip"));
        magicIpCheck = magicIpLayer.findViewById(R.id.checkbox);
        // updateMagicIpMode is not called here; onCreate applies the initial mode once portLayer
        // and portInput exist, and this listener applies later toggles.
        magicIpCheck.setChecked(device.useMagicIp);
        magicIpCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        updateMagicIpMode(isChecked);
                    }
                }
        );

        // 设备地址
        View addressLayer = findViewById(R.id.address_layer);
        // addressLabel is kept as a field because its text is set by updateMagicIpMode, not here.
        addressLabel = addressLayer.findViewById(R.id.label_text);
        addressInput = addressLayer.findViewById(R.id.input);
        addressInput.setText(device.getAddress());
        addressInput.setHint(Localization.translate("l10n_input_required"));
        addressInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        // 设备端口
        portLayer = findViewById(R.id.port_layer);
        TextView portLabel = portLayer.findViewById(R.id.label_text);
        portLabel.setText(Localization.translate("l10n_port"));
        portInput = portLayer.findViewById(R.id.input);
        portInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The port is shown only when positive and outside magic-IP mode; otherwise the field
        // stays empty and readFormIntoDevice passes 8000 as the default to toIntOrDefault.
        if (device.getPort() > 0 && !device.useMagicIp)
        {
            portInput.setText(String.valueOf(device.getPort()));
        }
    }

    // 更新标题栏内容
    private void initToolbar()
    {
        TextView titleText = findViewById(R.id.title_text);
        // The title depends on whether device has a uuid after onCreate has copied any pending
        // item.
        if (device.deviceUuid != null)
        {
            titleText.setText(Localization.translate("l10n_edit_device"));
        }
        else
        {
            titleText.setText(Localization.translate("l10n_add_device"));
        }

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

        ImageButton saveButton = findViewById(R.id.save_btn);
        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // 读取设备信息
                        readFormIntoDevice();

                        // 内部错误检测
                        if (hasFormError())
                        {
                            // Validation runs on device after the form was copied in, so a
                            // rejected save leaves those values in device; the next tap reads the
                            // form again.
                            return;
                        }

                        // 新设备检测是否重复
                        if (device.deviceUuid == null && !device.serverDevice)
                        {
                            // Only new, non-server devices are checked for duplicates; when one is
                            // found, saving waits on showDuplicateDialog, otherwise the screen
                            // closes only if saveDevice succeeds.
                            DeviceInfo oldDevice = DeviceCodec.findDuplicate(device, false);
                            if (oldDevice != null)
                            {
                                showDuplicateDialog(oldDevice);
                            }
                            else if (saveDevice())
                            {
                                finish();
                            }
                        }
                        else if (saveDevice())
                        {
                            finish();
                        }
                    }
                }
        );
    }

    /**
     * Returns true only after DeviceDatabase.addDevice succeeds; on failure it shows a toast and
     * leaves the result unset and the screen open.
     */
    private boolean saveDevice()
    {
        if (device.deviceUuid == null)
        {
            // A new device goes after the current last one: with a max index of 4 its sortOrder
            // becomes 5.
            device.sortOrder = GlobalState.getMaxIndex() + 1;
        }

        // Timestamp and defaults are applied before addDevice so the stored record includes them.
        device.refreshTimestamp();
        device.ensureDefaults();

        if (!DeviceDatabase.addDevice(device))
        {
            String errorText = Localization.translate("l10n_failed_to_save_device");
            UiUtils.showToast(getBaseContext(), errorText, Toast.LENGTH_SHORT);
            return false;
        }
        // device.deviceUuid must be non-null from here on, because updatePrimaryDevicePref calls equals
        // on it.
        GlobalState.rebuildList();
        // 更新首选设备
        updatePrimaryDevicePref();
        // RESULT_OK is set only on a successful save; a screen closed any other way keeps
        // Android's default cancelled result.
        setResult(RESULT_OK);
        return true;
    }

    /**
     * Replaces any text in the field, so while suppressPasswordWatch is set the watcher clears it
     * again and shows the warning.
     */
    private void insertSpecialChars()
    {
        passwordInput.setText("`~!@#$%^&*()_+|-=,./<>?;':[]{}");
    }

    /**
     * Shows either the option rows or the split line, never both.
     */
    private void updateOptionVisibility()
    {
        boolean expanded = optionSectionText.isSelected();
        if (expanded)
        {
            optionSectionLayer.setVisibility(View.VISIBLE);
            optionSplitLine.setVisibility(View.GONE);
        }
        else
        {
            optionSectionLayer.setVisibility(View.GONE);
            optionSplitLine.setVisibility(View.VISIBLE);
        }
    }

    // 更新主设备设置
    private void updatePrimaryDevicePref()
    {
        SharedPreferences prefs = Prefs.getPrefs(getBaseContext());
        String prefID = prefs.getString("primaryDeviceID", null);
        // Three cases: this device was primary and is now unchecked, so the key is removed; it is
        // checked, so its uuid replaces any other device's; it is unchecked and another device is
        // primary, so the preference is left alone.
        if (device.deviceUuid.equals(prefID) && ! primaryDeviceCheck.isChecked())
        {
            prefs.edit().remove("primaryDeviceID").apply();
        }
        else if (primaryDeviceCheck.isChecked())
        {
            prefs.edit().putString("primaryDeviceID", device.deviceUuid).apply();
        }
    }

    // 读取表格，赋值到设备对象
    private void readFormIntoDevice()
    {
        // 设备状态区的选项
        device.useMagicIp = magicIpCheck.isChecked();
        device.eventOnly = eventRecordCheck.isChecked();
        device.enhancedSearch = advSearchCheck.isChecked();
        device.highRes1Div = highresCheck.isChecked();
        device.autoLogin = autoLoginCheck.isChecked();
        device.encrypted = cryptoCheck.isChecked();

        // 设备名称和地址区的选项
        device.name = deviceNameInput.getText().toString().trim();
        // Name and address are trimmed before validation, so a name of only spaces counts as
        // empty.
        String address = addressInput.getText().toString().trim();
        // 8000 is the default handed to toIntOrDefault for the port text; setAddress stores
        // address and port together.
        int port = DataConverter.toIntOrDefault(portInput.getText().toString(), 8000);
        device.setAddress(address, port);

        // 账户信息
        if (device.autoLogin)
        {
            device.user = idInput.getText().toString().trim();
            // The password is stored untrimmed, so surrounding spaces are kept.
            device.password = passwordInput.getText().toString();
        }
        else
        {
            // With auto login off, credentials are blanked even if the disabled fields still show
            // text.
            device.user = "";
            device.password = "";
        }

        // 加密设置
        if (device.encrypted)
        {
            // encryptUser runs whenever encryption is on. encryptPassword is skipped while
            // suppressPasswordWatch is still set, meaning the loaded encrypted password was never
            // edited or cleared.
            device.encryptUser();
            if (! suppressPasswordWatch)
            {
                device.encryptPassword();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

        // 设置页面对象，数据交互。
        DeviceInfo pendingItem = GlobalState.getPendingItem();
        // The pending item is cleared right after being read, so each hand-off is used by one
        // screen, and a later open without a new item starts a blank device.
        GlobalState.setPendingItem(null);
        if (pendingItem != null)
        {
            // 编辑设备
            device.copyFrom(pendingItem);
        }

        // These calls assign the view fields that updateMagicIpMode, setCredentialsEnabled and
        // readFormIntoDevice use, so they must come first.
        initToolbar();
        initServerSection();
        initLoginSection();
        initOptionSection();
        initQrSection();

        // 延后布局调整，避免数据未加载。
        updateMagicIpMode(device.useMagicIp);
        setCredentialsEnabled(device.autoLogin);

        // 精简布局
        if (device.serverDevice)
        {
            // Server devices keep only the name and option rows; the hidden widgets still hold
            // values that readFormIntoDevice reads on save.
            hideAdvancedLayers();
        }
    }

    private void updateMagicIpMode(boolean isMagicIp)
    {
        // In magic-IP mode the address field takes the magic IP name and the port row is hidden
        // and disabled, matching hasFormError skipping the port check.
        if (isMagicIp)
        {
            addressLabel.setText(Localization.translate("l10n_magic_ip_name"));
            portLayer.setVisibility(View.GONE); // 隐藏端口
            portInput.setHint(null);
            portInput.setEnabled(false);
        }
        else
        {
            addressLabel.setText(Localization.translate("l10n_ip_address"));
            portLayer.setVisibility(View.VISIBLE);
            portInput.setHint(Localization.translate("l10n_input_required"));
            portInput.setEnabled(true);
        }
    }

    private void setCredentialsEnabled(boolean enabled)
    {
        if (enabled)
        {
            idInput.setHint(Localization.translate("l10n_input_required"));
            passwordInput.setHint(Localization.translate("l10n_input_optional"));
        }
        else
        {
            idInput.setHint(null);
            passwordInput.setHint(null);
        }

        // Only enabled state and hints change; text already in the fields is kept.
        idInput.setEnabled(enabled);
        passwordInput.setEnabled(enabled);
    }

    private void showDuplicateDialog(DeviceInfo oldDevice)
    {
        String infoText = Localization.translate("l10n_info");
        // The message names the already registered device; OK saves the new one anyway and closes
        // on success, Cancel only dismisses and keeps the form open.
        String messageText = Localization.format("l10n_device_already_register", oldDevice.name);
        new AlertDialog.Builder(this)
                .setTitle(infoText)
                .setMessage(messageText)
                .setPositiveButton(
                        Localization.translate("l10n_okay"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                if (saveDevice())
                                {
                                    finish();
                                }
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
}
