/*
 * Round-trips device lists through the codec's formats: JSON list text saved and read back through
 * the asset store, CMS section text, the single-device form string read as QR text, and the field
 * cipher. Each test starts and ends with the device database forgotten and the global item list
 * cleared, so saves in one test cannot leak into another. assertSameDevice is the shared
 * yardstick; it compares the address and flag fields rather than object identity.
 */
package com.lanvolio.unixbased.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.DeviceDatabaseTest;
import com.lanvolio.unixbased.config.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Device list export and import: the .pion JSON file, CMS export text, the QR text, and the
 * cipher that guards the stored fields.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCodecTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Cleared in both setUp and tearDown, so a failure mid-test still leaves no database or
        // list behind.
        DeviceDatabaseTest.forgetDatabase();
        GlobalState.setItems(null);
    }

    @After
    public void tearDown() throws Exception {
        DeviceDatabaseTest.forgetDatabase();
        GlobalState.setItems(null);
    }

    /**
     * Compares the name, the preferred host and port, the credentials and the flag fields; no
     * other fields are checked.
     */
    private static void assertSameDevice(DeviceInfo expected, DeviceInfo actual) {
        assertEquals(expected.name, actual.name);
        assertEquals(expected.getPreferredHost(), actual.getPreferredHost());
        assertEquals(expected.getPreferredPort(), actual.getPreferredPort());
        assertEquals(expected.user, actual.user);
        assertEquals(expected.password, actual.password);
        assertEquals(expected.useMagicIp, actual.useMagicIp);
        assertEquals(expected.eventOnly, actual.eventOnly);
        assertEquals(expected.enhancedSearch, actual.enhancedSearch);
        assertEquals(expected.highRes1Div, actual.highRes1Div);
        assertEquals(expected.autoLogin, actual.autoLogin);
        assertEquals(expected.encrypted, actual.encrypted);
    }

    @Test
    public void pionExportIsImportedFieldForField() throws Exception {
        DeviceInfo shop = new DeviceInfo();
        // The quotes in the name and the comma and colon in the password check that the JSON
        // writer escapes them and the reader restores them.
        shop.name = "Shop \"front\"";
        shop.setAddress("192.168.0.20", 9000);
        shop.user = "admin";
        shop.password = "p,a:ss";
        shop.eventOnly = true;
        shop.highRes1Div = true;
        DeviceInfo home = new DeviceInfo();
        home.name = "Home";
        // A named host with port 0 and useMagicIp set, the second address style that the CMS test
        // also shows.
        home.setAddress("home-p2p", 0);
        home.useMagicIp = true;
        home.user = "user";
        home.password = "pw";
        home.enhancedSearch = true;
        home.autoLogin = true;
        home.encrypted = true;

        // As the device list exports and ImportDevice reads back.
        DeviceSource source = GlobalState.getOrCreateAssetStore(context);
        source.save(context, DeviceCodec.toJsonList(Arrays.asList(shop, home)), "devices.pion");
        DocumentFile file = source.getEntry("devices.pion");
        assertNotNull(file);
        String text = source.readText(context, file);
        // The text must open with version 200 as its first key; the refusal test below shows that
        // version 300 is rejected.
        assertTrue(text.startsWith("{\"version\":200,"));
        List<DeviceInfo> imported = DeviceCodec.parseJsonList(text);

        assertEquals(2, imported.size());
        assertSameDevice(shop, imported.get(0));
        assertSameDevice(home, imported.get(1));

        // Saving them twice adds them once.
        DeviceDatabase.initialize(context);
        GlobalState.rebuildList();
        // saveDevices returns how many devices it added: 2 the first time and 0 for a fresh parse
        // of the same text, while the database still holds 2. Freshly parsed objects are new
        // instances, so duplicates are found by their content.
        assertEquals(2, DeviceCodec.saveDevices(imported));
        assertEquals(0, DeviceCodec.saveDevices(DeviceCodec.parseJsonList(text)));
        assertEquals(2, DeviceDatabase.getDevices().size());
    }

    @Test
    public void unsupportedJsonVersionIsRefused() {
        assertNull(DeviceCodec.parseJsonList("{\"version\":300,\"device_list\":[]}"));
    }

    @Test
    public void cmsTextIsReadWhateverTheSectionOrder() {
        // The Device Information section comes before export, and section and key names carry %20
        // for spaces. The first name holds a \x41 escape that must read as A.
        String text = "[Device%20Information]\n"
                + "count=2\n"
                + "[export]\n"
                + "file%20version=0\n"
                + "[Device 1]\n"
                + "name=Shop\\x41\n"
                + "ip=192.168.0.20\n"
                + "port=9000\n"
                + "id=admin\n"
                + "password=1234\n"
                + "[Device 2]\n"
                + "name=Barn\n"
                + "ip=barn-p2p\n"
                + "port=0\n"
                + "id=farmer\n"
                + "password=hay\n";

        List<DeviceInfo> devices = DeviceCodec.parseCmsText(text);

        assertEquals(2, devices.size());
        DeviceInfo shop = devices.get(0);
        assertEquals("ShopA", shop.name);
        assertEquals("192.168.0.20", shop.getPreferredHost());
        assertEquals(9000, shop.getPreferredPort());
        assertEquals("admin", shop.user);
        assertEquals("1234", shop.password);
        // An IP address with port 9000 gives useMagicIp false, while a plain name with port 0
        // gives true.
        assertFalse(shop.useMagicIp);
        DeviceInfo barn = devices.get(1);
        assertEquals("barn-p2p", barn.getPreferredHost());
        assertTrue(barn.useMagicIp);
        assertEquals("farmer", barn.user);
    }

    @Test
    public void unsupportedCmsVersionIsRefused() {
        // File version 5 returns null even though a device section follows, so a supported version
        // is required whatever the device sections hold.
        assertNull(DeviceCodec.parseCmsText("[export]\nfile%20version=5\n"
                + "[Device%20Information]\ncount=1\n[Device 1]\nname=X\n"));
    }

    @Test
    public void qrTextGivesTheDeviceBack() {
        DeviceInfo shop = new DeviceInfo();
        shop.name = "Shop";
        shop.setAddress("192.168.0.20", 9000);
        shop.user = "admin";
        shop.password = "1234";
        shop.autoLogin = true;
        DeviceInfo home = new DeviceInfo();
        home.name = "Home";
        home.setAddress("home-p2p", 0);
        home.useMagicIp = true;
        home.user = "user";
        home.password = "pw";
        home.autoLogin = true;

        // Each device goes out through toFormString and back through parseQrCode; one uses an IP
        // and port, the other a magic-IP name with port 0.
        assertSameDevice(shop, DeviceCodec.parseQrCode(DeviceCodec.toFormString(shop)));
        assertSameDevice(home, DeviceCodec.parseQrCode(DeviceCodec.toFormString(home)));
    }

    @Test
    public void qrTextWithoutAddressIsRefused() {
        // Text without a usable address gives null rather than a partly filled device.
        assertNull(DeviceCodec.parseQrCode("MV_IP"));
        assertNull(DeviceCodec.parseQrCode("hello,192.168.0.20,9000"));
    }

    @Test
    public void cipherDecryptsWhatItEncrypts() {
        // The cipher output must differ from its input and decrypt back to it; encrypting null
        // decrypts to an empty string, not null.
        String secret = Base64Cipher.encrypt("p@ss word");
        assertNotNull(secret);
        assertNotEquals("p@ss word", secret);
        assertEquals("p@ss word", Base64Cipher.decrypt(secret));
        assertEquals("", Base64Cipher.decrypt(Base64Cipher.encrypt(null)));
    }
}
