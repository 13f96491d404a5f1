/*
 * Checks the QR round trip. A stored device's form shows it as a QR bitmap, and that bitmap is fed
 * to the scanner opened from the list's "add by QR" item, after the camera permission is granted.
 * The scanner puts what it reads into GlobalState as the pending item, and the list then opens it
 * in a new add form. A code with no address must leave the scanner open with an error and no
 * pending item. Camera frames come from CameraSource.supplyFrame, and the preview surface's
 * callbacks are fired by hand, then undone after each test.
 */
package com.lanvolio.unixbased.scene.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.utils.DeviceCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * A device shown as a QR code in its form, and the scanner the device list opens.
 */
@RunWith(RobolectricTestRunner.class)
public class QRScannerTest extends DeviceSceneTestBase {
    /**
     * Kept so stopCamera can destroy the surface that showToCamera created.
     */
    private SurfaceView preview;

    /** The camera sees the bitmap once the preview surface exists. */
    private void showToCamera(QRScanner scanner, Bitmap picture) {
        // The frame is set before the surface exists, so the camera has the bitmap when it starts
        // on surfaceCreated.
        CameraSource.supplyFrame(picture);
        preview = scanner.findViewById(R.id.camera_preview);
        // Robolectric's fake holder never creates a surface, so every registered callback is told
        // directly.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        idle();
    }

    @After
    public void stopCamera() {
        if (preview != null) {
            for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceDestroyed(preview.getHolder());
            }
        }
        CameraSource.supplyFrame(null);
    }

    @Test
    public void deviceShownAsQrIsScannedBackIntoANewForm() {
        // Host, port, login and auto login are set so that each one can be checked after the scan.
        DeviceInfo saved = device("Office", "office.example", 8123);
        saved.user = "admin";
        saved.password = "1234";
        saved.autoLogin = true;
        store(saved);
        ActivityController<Main> list = startList(1);

        // the saved device's form shows it as a QR code
        row(list.get(), "Office").findViewById(R.id.edit_btn).performClick();
        ShadowActivity.IntentForResult edit = nextStarted(list.get());
        EditDevice form = Robolectric.buildActivity(EditDevice.class, edit.intent).setup().get();
        ImageView qr = form.findViewById(R.id.qr_code_image);
        assertEquals(View.VISIBLE, qr.getVisibility());
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The form is closed without saving, and RESULT_CANCELED goes back to the list.
        form.findViewById(R.id.close_btn).performClick();
        returnResult(list, edit.intent, Activity.RESULT_CANCELED);

        // "add by QR" asks for the camera, then opens the scanner, which reads the code
        pickMenu(list.get(), R.id.menu_add_qr_code);
        // The menu item first asks for the camera permission; granting it and calling
        // onRequestPermissionsResult is what starts the scanner.
        ShadowActivity.PermissionsRequest asked = shadowOf(list.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        list.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = nextStarted(list.get());
        assertEquals(QRScanner.class.getName(), scan.intent.getComponent().getClassName());
        QRScanner scanner = Robolectric.buildActivity(QRScanner.class, scan.intent).setup().get();
        showToCamera(scanner, code);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The decoded device is handed over through GlobalState's pending item, not through the
        // result intent, which is null.
        DeviceInfo read = GlobalState.getPendingItem();
        assertEquals("office.example", read.getAddress());
        assertEquals(8123, read.getPort());
        assertEquals("admin", read.user);
        assertEquals("Office", read.name);

        // the scanned device opens as a new device in the form
        shadowOf(list.get()).receiveResult(scan.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult add = nextStarted(list.get());
        assertNotNull(add);
        assertEquals(EditDevice.class.getName(), add.intent.getComponent().getClassName());
        EditDevice scanned = Robolectric.buildActivity(EditDevice.class, add.intent).setup().get();
        assertEquals(Localization.translate("l10n_add_device"),
                ((TextView) scanned.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Office", EditDeviceTest.field(scanned, R.id.device_name_layer).getText().toString());
        assertEquals("office.example", EditDeviceTest.field(scanned, R.id.address_layer).getText().toString());
        assertEquals("8123", EditDeviceTest.field(scanned, R.id.port_layer).getText().toString());
        assertEquals("admin", EditDeviceTest.field(scanned, R.id.id_layer).getText().toString());
        // The password from the code shows in the form as plain text.
        assertEquals("1234", EditDeviceTest.field(scanned, R.id.password_layer).getText().toString());
    }

    @Test
    public void codeWithoutAddressIsRefusedWithTheMessage() {
        // Clearing the pending item first shows that a refused code does not set one.
        GlobalState.setPendingItem(null);
        QRScanner scanner = Robolectric.buildActivity(QRScanner.class).setup().get();

        // "hello" decodes, but it carries no device address.
        showToCamera(scanner, DeviceCodec.createQrBitmap("hello", 300, 300));

        assertFalse(scanner.isFinishing());
        assertEquals(Localization.translate("l10n_invalid_qr_code"),
                ((TextView) scanner.findViewById(R.id.result_text)).getText().toString());
        assertEquals(null, GlobalState.getPendingItem());
    }
}
