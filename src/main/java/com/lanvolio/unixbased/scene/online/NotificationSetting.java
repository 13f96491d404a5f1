/*
 * Shows and stores push notification preferences: whether pushes arrive, ringtone, vibration, and
 * a quiet-hours window with a start and an end time. Below Android O the checkboxes read and write
 * SharedPreferences through Prefs. The ringtone choice goes through a storage permission check,
 * then a list dialog built from the system notification sounds, and is saved as a title and a URI.
 * From O on, onResume instead copies the app's notification channel into the push, ringtone and
 * vibration controls and sends their clicks to the system channel settings. Permission prompts and
 * the app settings screen are reached through a Handler, whose message codes 5 and 6 are posted
 * from dialogs and button clicks.
 */
package com.lanvolio.unixbased.scene.online;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.common.ColorResources;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.utils.BaseActivity;
import com.lanvolio.unixbased.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Locale;

public class NotificationSetting extends BaseActivity
{
    /**
     * One row of the ringtone picker: the title read from the ringtone cursor and the URI for that
     * row's position. A null title is shown with the default label, and a null URI is neither
     * played nor kept, being saved as an empty string.
     */
    private static class RingtoneEntry
    {
        Uri    uri;
        String title;
    }

    /**
     * Set only by the settings button of the dialog built in showPermissionDialog and cleared at
     * each call, so that dialog's dismiss listener opens the app settings only after that button,
     * not after cancel or back.
     */
    private boolean openSettingOnDismiss;
    /**
     * Rows of the most recent picker, in list order, so a tapped list position indexes straight
     * into it.
     */
    private ArrayList<RingtoneEntry> ringtones;
    /**
     * Last row tapped in a picker; OK saves it, and while it is null OK saves nothing.
     */
    private RingtoneEntry            selectedRingtone;
    private CheckBox preventPushCheck;
    private CheckBox pushCheck;
    private CheckBox ringtoneCheck;
    private CheckBox vibrationCheck;
    private Button ringtoneButton;
    private Button preventStartButton;
    private Button preventEndButton;
    private TextView notiDisallowedText;
    private Button   notiDisallowedButton;
    /**
     * Created in onCreate before any dialog or button can post to it; the codes it handles are
     * described in setupMessageHandler.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_notification);

        ringtones = null;
        selectedRingtone = null;
        openSettingOnDismiss = false;

        UiUtils.setupWindow(this);
        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

        // When isStateValid fails, the app is restarted and the method returns before the handler
        // and views are set up.
        if (!isStateValid())
        {
            restartApp();
            return;
        }

        setupMessageHandler();
        initViews();
        initTitle();

        // Below O the checkboxes are backed by stored preferences. From O on they are filled in
        // onResume from the notification channel instead, so the preference listeners are never
        // attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            initPreferenceViews();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results)
    {
        super.onRequestPermissionsResult(code, permissions, results);

        if (code != ColorResources.PERMISSION_REQUEST_CODE)
        {
            return;
        }

        // Uses the shorter of the two arrays, so a length mismatch cannot index past the end of
        // either one.
        int length = (permissions.length < results.length) ? permissions.length : results.length;

        for (int i = 0; i < length; ++i)
        {
            String permission = permissions[i];
            int result = results[i];

            Log.i("3R_Setting", permission + " permission " +
                    ((result == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));

            // Only the storage permission is acted on: granted goes straight to the picker that
            // was asked for, denied shows a toast and closes the screen.
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                if (result == PackageManager.PERMISSION_GRANTED)
                {
                    showRingtonePicker();
                }
                else
                {
                    UiUtils.showToast(getApplicationContext(), Localization.translate("l10n_permission_denied"), Toast.LENGTH_LONG);
                    Log.e("3R_Setting", "Write external storage permission denied");
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, so the warning and the controls reflect changes made in the system
        // settings screens this activity opens.
        boolean isAllowed = ColorResources.isNotificationAllowed(getBaseContext());

        notiDisallowedText.setVisibility(isAllowed ? View.GONE : View.VISIBLE);

        // Below O the settings button appears only while notifications are blocked; from O on it
        // is always shown and leads to openAppNotificationSettings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            notiDisallowedButton.setVisibility(isAllowed ? View.GONE : View.VISIBLE);
        }
        else
        {
            notiDisallowedButton.setVisibility(View.VISIBLE);
            refreshNotificationChannel();
        }
    }

    @Override
    public void onSessionReset()
    {
        finish();
    }

    /**
     * Greys out the dependent controls when pushes are off. Both checkboxes are read first, so the
     * ringtone button is enabled only if pushes and ringtone are both on, and each quiet-hours
     * button only if pushes and quiet hours are both on. pushCheck itself is never disabled here.
     */
    private void setControlsEnabled(boolean isEnabled)
    {
        boolean isPreventChecked = preventPushCheck.isChecked();
        boolean isRingtoneChecked = ringtoneCheck.isChecked();

        ringtoneCheck.setEnabled(isEnabled);
        vibrationCheck.setEnabled(isEnabled);
        ringtoneButton.setEnabled(isEnabled && isRingtoneChecked);
        preventPushCheck.setEnabled(isEnabled);
        preventStartButton.setEnabled(isEnabled && isPreventChecked);
        preventEndButton.setEnabled(isEnabled && isPreventChecked);
    }

    private void setupMessageHandler()
    {
        handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // A message posted while the activity was alive can still arrive after it is
                // destroyed, so it is dropped instead of opening a prompt or a settings screen.
                if (isDestroyed())
                {
                    return true;
                }

                // 5: request the storage permission, 6: open the app settings
                switch (msg.what)
                {
                    case 5:
                        ColorResources.requestPermissions(NotificationSetting.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        break;

                    case 6:
                        openAppSettings();
                        break;
                }
                return false;
            }
        });
    }

    private void initPreferenceViews()
    {
        SharedPreferences prefs = Prefs.getPrefs(getBaseContext());

        // Missing keys default to true for pushes, ringtone and vibration.
        boolean isChecked = prefs.getBoolean("allowFcm", true);

        // Each checkbox is set before its listener is attached, so loading saved values does not
        // write them back.
        pushCheck.setChecked(isChecked);
        pushCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                Prefs.getPrefs(getBaseContext()).edit().putBoolean("allowFcm", isChecked).apply();
                // Turning pushes off or on also carries over to every dependent control through
                // setControlsEnabled.
                setControlsEnabled(isChecked);
            }
        });

        ringtoneCheck.setChecked(prefs.getBoolean("useRingtone", true));
        ringtoneCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                Prefs.getPrefs(getBaseContext()).edit().putBoolean("useRingtone", isChecked).apply();
                ringtoneButton.setEnabled(isChecked);
            }
        });

        vibrationCheck.setChecked(prefs.getBoolean("useVibration", true));
        vibrationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                Prefs.getPrefs(getBaseContext()).edit().putBoolean("useVibration", isChecked).apply();
            }
        });

        ringtoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Below O the picker opens only after the storage permission steps in
                // requestRingtonePermissionOrPick.
                requestRingtonePermissionOrPick();
            }
        });

        // Applies the saved push state once all boxes are loaded, since setControlsEnabled reads
        // the ringtone and quiet-hours boxes.
        setControlsEnabled(isChecked);
        refreshRingtoneName();
    }

    /**
     * From O on, copies the app's notification channel into the checkboxes and sends their clicks
     * to the system channel settings. If there is no NotificationManager, or no channel with the
     * id from CommonUtils.getNotifyAction, the views are left as they are.
     */
    private void refreshNotificationChannel()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null)
        {
            return;
        }

        String id = CommonUtils.getNotifyAction(getBaseContext());
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(id);

        if (notificationChannel == null)
        {
            return;
        }

        // Pushes count as on only when notifications are enabled for the app and the channel's
        // importance is not IMPORTANCE_NONE.
        boolean isEnabled = notificationManager.areNotificationsEnabled();

        if (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE)
        {
            isEnabled = false;
        }

        Uri soundUri = notificationChannel.getSound();

        if (soundUri != null && soundUri.toString().isEmpty() == false)
        {
            ringtoneCheck.setChecked(true);
        }

        vibrationCheck.setChecked(notificationChannel.shouldVibrate());
        // The ringtone picker is not offered from O on; the sound is read from the channel.
        ringtoneButton.setVisibility(View.GONE);

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openChannelSettings();
            }
        };

        // The boxes only show channel state: a click may toggle one but also opens the channel
        // settings, and the next onResume reads the channel again and overwrites the box.
        pushCheck.setChecked(isEnabled);
        pushCheck.setOnClickListener(listener);

        // Any non-null sound URI counts as a ringtone here, and being the last write, this line
        // decides the final state of ringtoneCheck.
        ringtoneCheck.setChecked(notificationChannel.getSound() != null);
        ringtoneCheck.setOnClickListener(listener);

        vibrationCheck.setChecked(notificationChannel.shouldVibrate());
        vibrationCheck.setOnClickListener(listener);

        ringtoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openChannelSettings();
            }
        });
    }

    /**
     * Wires all views once. The quiet-hours settings are loaded here for every API level, while
     * push, ringtone and vibration state is left to initPreferenceViews or
     * refreshNotificationChannel.
     */
    private void initViews()
    {
        SharedPreferences prefs = Prefs.getPrefs(getBaseContext());
        // Quiet hours default to 23 : 00 through 06 : 00 and are kept in the same "HH : MM" text
        // that the time pickers parse back.
        String preventStart = prefs.getString("preventStart", "23 : 00");
        String preventEnd = prefs.getString("preventEnd", "06 : 00");

        ImageButton backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        pushCheck = findViewById(R.id.receive_push_check);
        pushCheck.setText(Localization.translate("l10n_receive_push"));

        ringtoneCheck = findViewById(R.id.ringtone_check);
        ringtoneCheck.setText(Localization.translate("l10n_use_ringtone"));

        vibrationCheck = findViewById(R.id.vibration_check);
        vibrationCheck.setText(Localization.translate("l10n_use_vibration"));

        ringtoneButton = findViewById(R.id.ringtone_btn);
        ringtoneButton.setText(Localization.translate("l10n_ringtone_def"));

        preventPushCheck = findViewById(R.id.prevent_push_check);
        preventPushCheck.setText(Localization.translate("l10n_use_prevent_push"));

        boolean isChecked = prefs.getBoolean("usePrevent", false);
        // The box is checked before its listener is attached: the listener touches
        // preventStartButton and preventEndButton, which are only assigned further down, and
        // loading should not write the value back.
        preventPushCheck.setChecked(isChecked);
        preventPushCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                Prefs.getPrefs(getBaseContext()).edit().putBoolean("usePrevent", isChecked).apply();
                preventStartButton.setEnabled(isChecked);
                preventEndButton.setEnabled(isChecked);
            }
        });

        preventStartButton = findViewById(R.id.prevent_start_btn);
        preventStartButton.setText(preventStart);
        preventStartButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPreventStartPicker();
            }
        });

        preventEndButton = findViewById(R.id.prevent_end_btn);
        preventEndButton.setText(preventEnd);
        preventEndButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPreventEndPicker();
            }
        });

        notiDisallowedText = findViewById(R.id.noti_disallowed_text);
        notiDisallowedText.setText(Localization.translate("l10n_noti_disallowed"));

        notiDisallowedButton = findViewById(R.id.noti_disallowed_btn);
        notiDisallowedButton.setText(Localization.translate("l10n_to_setting"));
        notiDisallowedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    openAppSettings();
                }
                else
                {
                    openAppNotificationSettings();
                }
            }
        });
    }

    private void initTitle()
    {
        TextView title = findViewById(R.id.title_text);
        title.setText(Localization.translate("l10n_push_setting"));
    }

    /**
     * Opens a 24-hour time picker seeded from the button text and saves the picked time as the
     * quiet-hours start.
     */
    private void showPreventStartPicker()
    {
        try
        {
            String buttonText = preventStartButton.getText().toString();

            int currHour;
            int currMinute;

            // text has the form "HH : MM"
            currHour = Integer.valueOf(buttonText.substring(0, 2), 10);
            // For "23 : 00", substring(0, 2) gives "23" and substring(5, 7) skips " : " to give
            // "00". Text that is too short or not numeric throws, is caught below, and no dialog
            // opens.
            currMinute = Integer.valueOf(buttonText.substring(5, 7), 10);

            TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                {
                    // Zero-padding keeps the "HH : MM" layout the parser above expects, e.g. hour
                    // 7 and minute 5 become "07 : 05".
                    String time = String.format(Locale.getDefault(), "%02d : %02d", hourOfDay, minute);
                    Prefs.getPrefs(getBaseContext()).edit().putString("preventStart", time).apply();
                    preventStartButton.setText(time);
                }
            }, currHour, currMinute, true);

            dialog.show();
        }
        catch (IndexOutOfBoundsException | NumberFormatException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Works like showPreventStartPicker but reads and writes the quiet-hours end.
     */
    private void showPreventEndPicker()
    {
        try
        {
            String buttonText = preventEndButton.getText().toString();

            int currHour;
            int currMinute;

            // text has the form "HH : MM"
            currHour = Integer.valueOf(buttonText.substring(0, 2), 10);
            currMinute = Integer.valueOf(buttonText.substring(5, 7), 10);

            TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                {
                    String time = String.format(Locale.getDefault(), "%02d : %02d", hourOfDay, minute);
                    Prefs.getPrefs(getBaseContext()).edit().putString("preventEnd", time).apply();
                    preventEndButton.setText(time);
                }
            }, currHour, currMinute, true);

            dialog.show();
        }
        catch (IndexOutOfBoundsException | NumberFormatException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lists the system notification sounds in a modal dialog. Tapping a row plays a preview and
     * remembers it. OK stores its title and URI, sets RESULT_OK for the caller and refreshes the
     * button label; Cancel keeps the stored choice.
     */
    private void showRingtonePicker()
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(), R.layout.item_simple_text);

        // Reloaded on each opening, so positions match the list the adapter is filled from.
        ringtones = NotificationSetting.loadRingtones(getBaseContext());

        for (int i = 0; i < ringtones.size(); ++i)
        {
            String title = ringtones.get(i).title;

            // A row without a title still gets an adapter entry, with the default-ringtone label,
            // so adapter positions stay aligned with ringtones.
            if (title == null)
            {
                adapter.add(Localization.translate("l10n_setting_ringtone_def"));
                continue;
            }
            adapter.add(title);
        }

        ListView view = new ListView(this);
        view.setAdapter(adapter);
        view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        view.setSelector(R.color.list_selector);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                selectedRingtone = ringtones.get(position);

                if (selectedRingtone.uri != null)
                {
                    // Each tap starts a new preview; a null Ringtone from the manager is skipped.
                    Ringtone ringtone = RingtoneManager.getRingtone(getBaseContext(), selectedRingtone.uri);
                    if (ringtone != null)
                    {
                        ringtone.play();
                    }
                }
            }
        });

        new AlertDialog.Builder(this).setTitle(Localization.translate("l10n_setting_ringtone_select")).setView(view)
                .setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (selectedRingtone != null)
                        {
                            // A null URI is stored as an empty string; the title is stored as it
                            // is.
                            Prefs.getPrefs(getBaseContext()).edit().putString("ringtoneName", selectedRingtone.title).putString("ringtoneUri", selectedRingtone.uri != null
                                    ? selectedRingtone.uri.toString() : "").apply();
                            setResult(RESULT_OK);
                        }
                        refreshRingtoneName();
                        UiUtils.setStatusBarColor(NotificationSetting.this, R.color.indicator_color_light);
                        dialog.dismiss();
                    }
                }).setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                UiUtils.setStatusBarColor(NotificationSetting.this, R.color.indicator_color_light);
                dialog.dismiss();
            }
        }).setCancelable(false).show();

        // Dims the status bar while the dialog is open. The dialog is not cancelable, so only OK
        // or Cancel can close it, and both switch the bar back to the light color.
        UiUtils.setStatusBarColor(this, R.color.indicator_color_dimmed);
    }

    /**
     * Picks the next step for the ringtone button. Granted storage permission opens the picker.
     * Otherwise, while the permissionStorage flag is false, message 5 asks the system directly.
     * With the flag set, a checkPermission result of 1 shows an explanation whose dismissal posts
     * message 5 again, and any other result shows an explanation that offers the app settings.
     */
    private void requestRingtonePermissionOrPick()
    {
        SharedPreferences prefs = Prefs.getPrefs(getBaseContext());
        boolean isAsked = prefs.getBoolean("permissionStorage", false);
        int code = ColorResources.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (code == PackageManager.PERMISSION_GRANTED)
        {
            showRingtonePicker();
        }
        else if (isAsked == false)
        {
            handler.sendEmptyMessage(5);
        }
        else if (code == 1)
        {
            showPermissionDialog(false, 5, Localization.translate("l10n_permission_desc_ringtone"));
        }
        else
        {
            showPermissionDialog(true, 5, Localization.translate("l10n_permission_desc_ringtone"));
        }
    }

    /**
     * Labels the ringtone button with the stored title, or with the default-ringtone label when no
     * title is stored.
     */
    private void refreshRingtoneName()
    {
        SharedPreferences prefs = Prefs.getPrefs(getBaseContext());
        String name = prefs.getString("ringtoneName", null);
        if (name != null)
        {
            ringtoneButton.setText(name);
        }
        else
        {
            ringtoneButton.setText(Localization.translate("l10n_setting_ringtone_def"));
        }
    }

    /**
     * Shows the permission explanation. With openSetting, only the settings button leads to
     * message 6, through openSettingOnDismiss; otherwise every dismissal posts what, so the
     * request is tried again once the dialog closes. Both paths post to handler from the dismiss
     * listener rather than calling the next step directly.
     */
    @SuppressLint("NewApi")
    private void showPermissionDialog(boolean openSetting, int what, String message)
    {
        // Cleared first, so a value left by an earlier dialog cannot open the settings.
        openSettingOnDismiss = false;

        if (openSetting)
        {
            new AlertDialog.Builder(this).setTitle(Localization.translate("l10n_permission_title")).setMessage(message)
                    .setPositiveButton(Localization.translate("l10n_to_setting"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            openSettingOnDismiss = true;
                            dialog.dismiss();
                        }
                    }).setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if (openSettingOnDismiss)
                    {
                        handler.sendEmptyMessage(6);
                    }

                }
            }).show();
        }
        else
        {
            new AlertDialog.Builder(this).setTitle(Localization.translate("l10n_permission_title")).setMessage(message)
                    .setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    handler.sendEmptyMessage(what);
                }
            }).show();
        }
    }

    /**
     * Reads the notification-type ringtones from RingtoneManager's cursor, one entry per row in
     * cursor order, taking the title column and the URI for that row's position. Returns an empty
     * list when the cursor has no rows, and closes the cursor before returning.
     */
    public static ArrayList<RingtoneEntry> loadRingtones(Context context)
    {
        ArrayList<RingtoneEntry> ringtones = new ArrayList<>();
        RingtoneManager ringtoneMgr = new RingtoneManager(context);
        ringtoneMgr.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = ringtoneMgr.getCursor();

        while (cursor.moveToNext())
        {
            RingtoneEntry entry = new RingtoneEntry();
            entry.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // getRingtoneUri takes the cursor position, which is the row just read.
            entry.uri = ringtoneMgr.getRingtoneUri(cursor.getPosition());
            ringtones.add(entry);
        }
        cursor.close();
        return ringtones;
    }
}
