/*
 * Tests the NotificationSetting screen: it reads the system notification channel into its
 * checkboxes, stores quiet hours in Prefs, and shows a picker dialog after a storage permission
 * result. setUp calls start so the app state and server are fresh for each test.
 */
package com.lanvolio.unixbased.scene.online;

import static com.lanvolio.unixbased.scene.online.OnlineTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingTest {
    @Before
    public void setUp() throws Exception {
        start();
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void channelIsMirroredAndQuietHoursAreKept() {
        Context context = RuntimeEnvironment.getApplication();
        // The channel id comes from CommonUtils.getNotifyAction, so it is the channel the screen
        // looks up; vibration is enabled so the vibration box must open ticked.
        NotificationChannel channel = new NotificationChannel(CommonUtils.getNotifyAction(context),
                "Events", NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(true);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);

        NotificationSetting screen = open(NotificationSetting.class);
        assertTrue(((CheckBox) screen.findViewById(R.id.receive_push_check)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.vibration_check)).isChecked());

        ((CheckBox) screen.findViewById(R.id.prevent_push_check)).setChecked(true);
        // The start button opens a time picker; updateTime sets 22:30 and the positive button
        // confirms it.
        click(screen, R.id.prevent_start_btn);
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        picker.updateTime(22, 30);
        clickButton(picker, AlertDialog.BUTTON_POSITIVE);

        SharedPreferences prefs = Prefs.getPrefs(context);
        assertTrue(prefs.getBoolean("usePrevent", false));
        // The time is stored as hour, space, colon, space, minute, and the button label shows the
        // same string.
        assertEquals("22 : 30", prefs.getString("preventStart", null));
        assertEquals("22 : 30", ((Button) screen.findViewById(R.id.prevent_start_btn)).getText().toString());
    }

    @Test
    public void grantedStoragePermissionOpensTheRingtonePicker() {
        NotificationSetting screen = open(NotificationSetting.class);
        // Passes request code 214 with a granted WRITE_EXTERNAL_STORAGE result straight to the
        // callback, skipping the system prompt.
        screen.onRequestPermissionsResult(214, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Idling lets the dialog the callback posted show before it is looked up.
        idle();

        AlertDialog picker = latestDialog();
        assertTrue(picker.isShowing());
        assertFalse(screen.isFinishing());
    }
}
