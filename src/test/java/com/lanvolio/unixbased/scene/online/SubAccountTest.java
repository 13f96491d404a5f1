/*
 * Drives the owner's sub-account screens against the CloudServer that OnlineTestSupport starts,
 * and checks both what the screens show and what the server then reports. setUp starts the server
 * and signs in the demo owner before each test, and tearDown stops it. The helpers read the
 * visible list rows, or ask the server directly for the owner's account IDs. Screens are chained
 * by catching the intent each one starts and opening it by hand.
 */
package com.lanvolio.unixbased.scene.online;

import static com.lanvolio.unixbased.scene.online.OnlineTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.net.HttpClient;
import com.lanvolio.unixbased.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubAccountTest {
    /**
     * Kept from start() so the expired-session test can expire the server's sessions before a
     * screen loads.
     */
    private CloudServer server;
    /**
     * The demo owner; server queries and device links in the tests are made as this account.
     */
    private CloudConnectInfo owner;

    @Before
    public void setUp() throws Exception {
        server = start();
        owner = signIn(DEMO_ID, DEMO_PW);
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Renders each adapter position with no recycled view and reads its text, so row views must be
     * TextViews; rows come back as the user reads them, e.g. "Demo Viewer (viewer)".
     */
    private List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return rows;
    }

    /**
     * Asks the server, not the screen: WebApi.getUserAccount fills result.data, which is preset to
     * an empty list, and the user IDs are pulled out of its CloudConnectInfo entries.
     */
    private List<String> serverAccounts() {
        HttpClient.HttpResult result = new HttpClient.HttpResult();
        result.data = new ArrayList<CloudConnectInfo>();
        WebApi.getUserAccount(owner, result);
        List<String> ids = new ArrayList<>();
        for (Object o : (List<?>) result.data) ids.add(((CloudConnectInfo) o).userId);
        return ids;
    }

    @Test
    public void addAssignDevicesChangePasswordAndDelete() {
        SubAccount subAccount = open(SubAccount.class);
        // The owner starts with one sub-account; waitFor lets the background load finish before
        // the row is read.
        waitFor(() -> rows(subAccount).size() == 1);
        assertEquals("Demo Viewer (viewer)", rows(subAccount).get(0));

        // Add, with the ID check
        click(subAccount, R.id.add_btn);
        // nextIntent checks that the click started AddUserAccount and returns that intent, which
        // later carries the result back.
        Intent addIntent = nextIntent(subAccount, AddUserAccount.class);
        AddUserAccount add = open(AddUserAccount.class, addIntent);
        type(add, R.id.id_input, "helper01");
        click(add, R.id.check_duplication_btn);
        // The ID check answers with a dialog that must be dismissed before the rest of the form is
        // filled.
        clickButton(waitForDialog(null), AlertDialog.BUTTON_POSITIVE);
        type(add, R.id.pw_input, "Sub#4kq7Zt");
        type(add, R.id.confirm_input, "Sub#4kq7Zt");
        type(add, R.id.name_input, "Helper One");
        type(add, R.id.phone_input, "010-7777-8888");
        click(add, R.id.sign_up_btn);
        waitFor(add::isFinishing);
        // Delivers the add screen's OK result to SubAccount, as the framework would on finish; the
        // list then reloads to two rows, the new one at position 1.
        shadowOf(subAccount).receiveResult(addIntent, Activity.RESULT_OK, null);
        waitFor(() -> rows(subAccount).size() == 2);
        assertEquals("Helper One (helper01)", rows(subAccount).get(1));

        // Open it: new password and two devices
        ListView list = subAccount.findViewById(R.id.listview);
        // Position 1 is the account just added; the click starts SubMemberInfo with that account
        // in the accountBundle extra.
        list.performItemClick(null, 1, 1);
        Intent memberIntent = nextIntent(subAccount, SubMemberInfo.class);
        SubMemberInfo member = open(SubMemberInfo.class, memberIntent);
        ListView devices = member.findViewById(R.id.listview);
        // The owner has three devices; checking positions 0 and 2 should link exactly two of them
        // to the helper.
        waitFor(() -> devices.getAdapter().getCount() == 3);
        ((CheckBox) devices.getAdapter().getView(0, null, devices)).setChecked(true);
        ((CheckBox) devices.getAdapter().getView(2, null, devices)).setChecked(true);
        type(member, R.id.new_pw_input, "Next#5mv8Rw");
        type(member, R.id.confirm_input, "Next#5mv8Rw");
        click(member, R.id.save_btn);
        CloudConnectInfo helper = new CloudConnectInfo();
        // The save runs in the background, so the server is polled until it reports two linked
        // devices for the account read back from the member screen's intent.
        waitFor(() -> {
            helper.restoreFromBundle(memberIntent.getBundleExtra("accountBundle"));
            ArrayList<DeviceInfo> linked = new ArrayList<>();
            WebApi.getUserDevice(owner, helper, linked);
            return linked.size() == 2;
        });
        // Signing in with the new password shows the change was saved, and the helper then sees
        // just its two devices.
        CloudConnectInfo asHelper = signIn("helper01", "Next#5mv8Rw");
        assertEquals(2, GlobalState.getItems().size());
        // signIn replaced the global profile with the helper's; the owner is put back before the
        // member screen deletes the account.
        GlobalState.setProfile(owner);

        // Delete
        click(member, R.id.delete_btn);
        clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(member::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(member).getResultCode());
        assertEquals(List.of("viewer"), serverAccounts());
        WebApi.getProfile(asHelper);
        // The deleted helper's session now fails with 1009, the same code an expired session shows
        // in anExpiredSessionSignsOut.
        assertEquals(1009, asHelper.resultCode);
    }

    @Test
    public void setUserDeviceSavesTheSelection() {
        // A viewer is built by hand and passed as accountBundle, the same extra SubMemberInfo is
        // started with.
        CloudConnectInfo viewer = new CloudConnectInfo();
        viewer.userId = "viewer";
        viewer.idx = "2";
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SetUserDevice.class);
        intent.putExtra("accountBundle", viewer.toBundle());
        SetUserDevice screen = open(SetUserDevice.class, intent);
        ListView devices = screen.findViewById(R.id.listview);
        // All of the owner's devices are listed (the global list is not replaced by the
        // viewer's), with the viewer's one checked.
        waitFor(() -> devices.getAdapter().getCount() == 3);
        assertTrue(((CheckBox) devices.getAdapter().getView(0, null, devices)).isChecked());
        assertEquals(3, GlobalState.getItems().size());

        ((CheckBox) screen.findViewById(R.id.select_all_checkbox)).setChecked(true);
        click(screen, R.id.back_btn);
        // Leaving after a change asks for confirmation; the positive answer saves the selection to
        // the server.
        clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(screen::isFinishing);

        ArrayList<DeviceInfo> linked = new ArrayList<>();
        WebApi.getUserDevice(owner, viewer, linked);
        // Select-all linked all three of the owner's devices to the viewer.
        assertEquals(3, linked.size());
    }

    @Test
    public void anExpiredSessionSignsOut() {
        server.expireSessions();
        SubAccount subAccount = open(SubAccount.class);
        AlertDialog dialog = waitForDialog(null);
        assertEquals(Localization.translate("l10n_server_error_1009"), messageOf(dialog));
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);

        // Confirming the error signs the app out: the profile is cleared, fake mode is on and the
        // list stays empty.
        assertNull(GlobalState.getProfile());
        assertTrue(GlobalState.isFakeMode());
        assertEquals(0, rows(subAccount).size());
    }
}
