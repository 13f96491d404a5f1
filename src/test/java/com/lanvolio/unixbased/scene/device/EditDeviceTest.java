/*
 * Checks the device form's save rules: an empty name is refused with a toast, a duplicate address
 * and port asks before saving, and the address field takes free text. Its static helpers reach the
 * input or checkbox inside a form row and are also used by the list and scanner tests.
 */
package com.lanvolio.unixbased.scene.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The device form's save checks.
 */
@RunWith(RobolectricTestRunner.class)
public class EditDeviceTest extends DeviceSceneTestBase {

    /**
     * Each form row is a layout holding a child with the id input, so the lookup goes through the
     * row's id first.
     */
    static EditText field(Activity form, int rowId) {
        return form.findViewById(rowId).findViewById(R.id.input);
    }

    static void type(Activity form, int rowId, String text) {
        field(form, rowId).setText(text);
    }

    static void check(Activity form, int rowId, boolean checked) {
        ((CheckBox) form.findViewById(rowId).findViewById(R.id.checkbox)).setChecked(checked);
    }

    /**
     * Clearing the pending item makes the form open as a new, empty device.
     */
    private EditDevice newForm() {
        GlobalState.setPendingItem(null);
        return Robolectric.buildActivity(EditDevice.class).setup().get();
    }

    @Test
    public void emptyNameIsRefusedAtSave() {
        EditDevice form = newForm();
        type(form, R.id.address_layer, "10.0.0.9");
        type(form, R.id.port_layer, "9000");

        form.findViewById(R.id.save_btn).performClick();

        assertEquals(Localization.translate("l10n_no_device_name"), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Nothing is saved when the name check fails.
        assertTrue(DeviceDatabase.getDevices().isEmpty());
    }

    @Test
    public void duplicateIsRefusedUntilConfirmed() {
        // The new form uses the same host and port under a different name; the dialog is expected
        // to name the stored device, "Front".
        store(device("Front", "10.0.0.9", 9000));
        EditDevice form = newForm();
        type(form, R.id.device_name_layer, "Front again");
        type(form, R.id.address_layer, "10.0.0.9");
        type(form, R.id.port_layer, "9000");

        form.findViewById(R.id.save_btn).performClick();

        assertNotNull(latestDialog());
        assertEquals(Localization.format("l10n_device_already_register", "Front"),
                shadowOf(latestDialog()).getMessage().toString());
        // Pressing the negative button keeps the form open and leaves only the one stored device.
        latestDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(form.isFinishing());
        assertEquals(1, DeviceDatabase.getDevices().size());
    }

    @Test
    public void addressIsTypedAsText() {
        // Only the class bits of the input type are compared, so a text class that allows host
        // names such as office.example passes whatever flags are added.
        EditText address = field(newForm(), R.id.address_layer);
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT,
                address.getInputType() & android.text.InputType.TYPE_MASK_CLASS);
    }
}
