/*
 * Checks the DeviceHealth screen: a list of devices that, on a tap, connects to one and lists its
 * model, version and health lines. It goes back to the device list on disconnect, failed login or
 * cancel. setUp puts one device in GlobalState and tearDown releases the connection manager. Tests
 * tap a row and use waitFor, which advances the main looper's clock as well as real time, to wait
 * for the connection's results.
 */
package com.lanvolio.unixbased.scene.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.ExitGuard;
import com.lanvolio.unixbased.api.ServerConfig;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.stubs.CloudServer;
import com.lanvolio.unixbased.callback.DraConnectionManager;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.config.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * DeviceHealth against the recorder stand-in (stubs/recorder.properties: model
 * "MV-DVR 0408 (stand-in)", version 2.4.1.7, login admin/1234, six health lines).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHealthTest {
    /**
     * The one device in GlobalState; each test sets or omits its login before open().
     */
    private DeviceInfo device;
    private DeviceHealth health;
    private ListView list;
    private Button connectButton;

    @Before
    public void setUp() {
        ExitGuard.install();
        device = new DeviceInfo();
        device.name = "Shop";
        device.setAddress("192.168.0.20", 9000);
        device.ensureDefaults();
        // Wrapping in an ArrayList gives GlobalState a list that can change size, which
        // Arrays.asList alone cannot.
        GlobalState.setItems(new ArrayList<>(Arrays.asList(device)));
    }

    @After
    public void tearDown() {
        DraConnectionManager.getInstance().release();
        GlobalState.setItems(null);
    }

    private void open() {
        // Started the way the settings row starts it.
        health = Robolectric.buildActivity(DeviceHealth.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceHealth.class)).setup().get();
        list = health.findViewById(R.id.listview);
        connectButton = health.findViewById(R.id.connect_button);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Each item is cast to String, so the rows are compared as their label text.
        for (int i = 0; i < adapter.getCount(); i++) rows.add((String) adapter.getItem(i));
        return rows;
    }

    private static void waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The connection manager retries the next connect type after a (looper clock) second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep gives the connection thread time to post its events between
                // looper turns.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void connectedDeviceListsModelVersionAndHealthLines() {
        device.user = "admin";
        device.password = "1234";
        open();
        // Before connecting, the list shows device names.
        assertEquals(Arrays.asList("Shop"), rows());

        // Tapping row 0 connects with the stored admin/1234 login, and the list is replaced by the
        // device's information.
        list.performItemClick(null, 0, 0);
        waitFor(() -> rows().contains("Temperature: 41 C"));

        assertEquals(Arrays.asList("Model: MV-DVR 0408 (stand-in)", "Version: 2.4.1.7",
                "HDD 1: 1863 GB, good", "HDD 2: not installed", "Temperature: 41 C", "Fan: running",
                "Recording: on", "Uptime: 12 days"), rows());
        // While connected, the button shows the device name followed by "health".
        assertEquals("Shop health", connectButton.getText().toString());

        // Pressing it disconnects: the list reverts to device names at once, while the logout
        // finishes in the background.
        connectButton.performClick();
        assertEquals(Arrays.asList("Shop"), rows());
        waitFor(() -> !device.liveLoggedIn);
    }

    @Test
    public void loginWithAWrongPasswordShowsTheFailure() {
        // No stored account: the screen asks for ID and password.
        open();
        list.performItemClick(null, 0, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The list is emptied while the login dialog is up.
        assertTrue(rows().isEmpty());
        ((EditText) dialog.findViewById(R.id.id_input)).setText("admin");
        ((EditText) dialog.findViewById(R.id.pw_input)).setText("4321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The wrong password ends the attempt: the device list comes back, the button says
        // "Disconnected" and lastError holds the recorder's message.
        waitFor(() -> !rows().isEmpty());
        assertEquals(Arrays.asList("Shop"), rows());
        assertEquals("Disconnected", connectButton.getText().toString());
        assertEquals("Invalid user name or password", device.lastError);
    }

    @Test
    public void cloudDeviceGetsItsConnectInfoFromTheCloudApi() throws Exception {
        // CloudServer.start(0) returns the started server's base URL, and WebApi is pointed at it.
        ServerConfig.apiBaseUrl = CloudServer.start(0);
        CloudConnectInfo account = new CloudConnectInfo("demo", "Demo1234!");
        // The password is encoded before logIn, in the form WebApi sends.
        account.encodePassword();
        assertTrue(WebApi.logIn(account, "push-key") && account.success);
        GlobalState.setProfile(account);
        // getUsableDevice fills GlobalState's items with the account's devices; the first is a
        // cloud device with no address yet.
        assertTrue(WebApi.getUsableDevice(account));
        DeviceInfo cloud = GlobalState.getItems().get(0);
        assertTrue(cloud.serverDevice && !cloud.hasAnyAddress());
        open();

        list.performItemClick(null, 0, 0);
        // Tapping the cloud device fetches its connect info before connecting: it gets a magic IP
        // and the account's connect token as its password.
        waitFor(() -> cloud.hasAnyAddress() && !rows().isEmpty());
        assertEquals("frontdoor.p2p", cloud.magicIp);
        assertEquals(account.connectToken, cloud.password);
        // Clears the profile so the signed-in account does not carry over to other tests.
        GlobalState.setProfile((CloudConnectInfo) null);
    }

    @Test
    public void cancelledLoginGoesBackToTheDeviceList() {
        open();
        list.performItemClick(null, 0, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Cancelling the login dialog; idle() runs the dismissal so the list shows the device
        // names again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Shop"), rows());
        assertNotNull(connectButton.getText());
    }
}
