/*
 * Tests DeviceDatabase, a singleton opened by initialize(context). A restart is simulated by
 * forgetDatabase, which uses reflection to close the open SQLiteDatabase and clear the static
 * instance, so the next initialize reads the file anew. Failing writes come from refuse, which
 * adds a temporary SQLite trigger that aborts a chosen insert or delete, and later drops it. setUp
 * and tearDown both forget the database and clear GlobalState, so no test sees another's open
 * handle or device list.
 */
package com.lanvolio.unixbased.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;
import org.robolectric.RuntimeEnvironment;

import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.utils.DeviceSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The device store: devices survive a restart (a new DeviceDatabase on the same file), another
 * app's data.db3 is read, and the primary device is found again at start-up.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Its database path is also where writeVersion5Database puts the file that
        // DeviceDatabase.initialize then opens.
        context = RuntimeEnvironment.getApplication();
        // Also closes a singleton that another test class may have left open.
        forgetDatabase();
        GlobalState.setItems(null);
    }

    @After
    public void tearDown() throws Exception {
        forgetDatabase();
        GlobalState.setItems(null);
    }

    /** What a process end does to the singleton: the next initialize opens the file anew. */
    public static void forgetDatabase() throws Exception {
        // Reaches the private static "instance" and the private "database" fields by name;
        // renaming either in DeviceDatabase makes this helper throw NoSuchFieldException.
        Field instance = DeviceDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DeviceDatabase db = (DeviceDatabase) instance.get(null);
        if (db != null) {
            Field database = DeviceDatabase.class.getDeclaredField("database");
            database.setAccessible(true);
            SQLiteDatabase open = (SQLiteDatabase) database.get(db);
            // Closed before the instance is cleared, so the old connection does not stay open
            // beside the one the next initialize opens.
            if (open != null) open.close();
        }
        // A static field, so the target object passed is null.
        instance.set(null, null);
    }

    /** Makes the open store fail a change such as "insert on DeviceTable", as a failing disk does. */
    private static void refuse(DeviceDatabase db, String change, boolean refuse) throws Exception {
        Field database = DeviceDatabase.class.getDeclaredField("database");
        database.setAccessible(true);
        // The trigger name comes from the change, e.g. "insert on DeviceTable" gives
        // "refuse_insert_on_DeviceTable", so the drop finds the trigger the create made.
        // raise(abort) fails the statement with the text 'disk error', and a temp trigger lives
        // only on this connection.
        String name = "refuse_" + change.replace(' ', '_');
        ((SQLiteDatabase) database.get(db)).execSQL(refuse ? "create temp trigger " + name + " before "
                + change + " begin select raise(abort, 'disk error'); end" : "drop trigger " + name);
    }

    /**
     * Every device gets the same user and password; sortOrder decides the order in which
     * getDevices returns them.
     */
    private static DeviceInfo device(String name, String host, int port, int sort) {
        DeviceInfo d = new DeviceInfo();
        d.name = name;
        d.setAddress(host, port);
        d.user = "admin";
        d.password = "p@ss";
        d.sortOrder = sort;
        return d;
    }

    @Test
    public void savedDevicesComeBackAfterRestartInSortOrder() throws Exception {
        DeviceDatabase.initialize(context);
        DeviceInfo shop = device("Shop", "192.168.0.20", 9000, 2);
        shop.model = "MV-DVR";
        shop.eventOnly = true;
        shop.highRes1Div = true;
        shop.autoLogin = true;
        shop.encrypted = true;
        // 32 bytes with one non-zero entry, so the round trip checks the blob byte for byte.
        shop.ptzSpeed = new byte[32];
        shop.ptzSpeed[3] = 7;
        shop.showPosition = true;
        shop.lastDivision = 9;
        // Sets timeStamp, which must come back unchanged after the restart.
        shop.refreshTimestamp();
        // Port 0 with a host name; sortOrder 1 puts it before shop, although it is added second.
        DeviceInfo home = device("Home", "home-p2p", 0, 1);
        home.useMagicIp = true;
        home.enhancedSearch = true;
        assertTrue(DeviceDatabase.addDevice(shop));
        assertTrue(DeviceDatabase.addDevice(home));
        // addDevice gave shop a uuid, which must be at least 30 characters long.
        assertTrue(shop.deviceUuid.length() >= 30);

        // Restart: the next initialize opens a new DeviceDatabase on the same file.
        forgetDatabase();
        DeviceDatabase.initialize(context);
        List<DeviceInfo> list = DeviceDatabase.getDevices();

        assertEquals(2, list.size());
        DeviceInfo first = list.get(0);
        DeviceInfo second = list.get(1);
        // Home was added second but has sortOrder 1, so it comes first.
        assertEquals(home.deviceUuid, first.deviceUuid);
        assertEquals("home-p2p", first.getPreferredHost());
        assertTrue(first.useMagicIp);
        assertTrue(first.enhancedSearch);
        // serverDevice was never set and must still read false after the reload.
        assertFalse(first.serverDevice);

        assertEquals(shop.deviceUuid, second.deviceUuid);
        assertEquals("Shop", second.name);
        assertEquals("MV-DVR", second.model);
        assertEquals("192.168.0.20", second.getPreferredHost());
        assertEquals(9000, second.getPreferredPort());
        assertEquals("admin", second.user);
        assertEquals("p@ss", second.password);
        assertEquals(2, second.sortOrder);
        assertTrue(second.eventOnly && second.highRes1Div && second.autoLogin);
        assertTrue(second.encrypted && second.showPosition);
        assertFalse(second.useMagicIp || second.enhancedSearch);
        assertEquals(9, second.lastDivision);
        assertEquals(shop.timeStamp, second.timeStamp);
        assertArrayEquals(shop.ptzSpeed, second.ptzSpeed);

        // An edit replaces the row with the same uuid.
        second.name = "Shop 2";
        // Saving a loaded device again under its uuid updates that row: the count stays 2 and only
        // the name changes.
        assertTrue(DeviceDatabase.addDevice(second));
        forgetDatabase();
        DeviceDatabase.initialize(context);
        list = DeviceDatabase.getDevices();
        assertEquals(2, list.size());
        assertEquals("Shop 2", list.get(1).name);
    }

    @Test
    public void otherAppsDatabaseIsReadIntoDevices() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "MrPatrol");
        // mkdirs returns false when the folder already exists, hence the isDirectory check.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(new File(folder, "data.db3"), null);
        // The other app's layout: the port is stored as text and settings as integer flags; Barn's
        // row has port "0", with advSearch and eventOnly set to 1.
        other.execSQL("create table Server (name text, host text, port text, id text, pw text, "
                + "memo text, autoLogin integer, advSearch integer, highres integer, eventOnly integer)");
        other.execSQL("insert into Server values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {"Office", "10.0.0.5", "8000", "boss", "secret", "", 1, 0, 1, 0});
        other.execSQL("insert into Server values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {"Barn", "barn-p2p", "0", "farmer", "hay", "", 0, 1, 0, 1});
        other.close();

        // As Intro does it: find data.db3 in the other app's folder, copy it, open the copy.
        DeviceSource source = GlobalState.getOrCreateAssetStore(context);
        DocumentFile found = null;
        // getMrPatrolEntries lists the other app's folder, and the loop keeps the entry named
        // data.db3.
        for (DocumentFile entry : source.getMrPatrolEntries()) {
            if ("data.db3".equals(entry.getName())) found = entry;
        }
        assertNotNull(found);
        // Only the copy in the cache folder is opened, so the other app's file is just read.
        String copy = new File(context.getExternalCacheDir(), "temp.db").getAbsolutePath();
        assertTrue(source.copyToFile(context, found, copy));
        List<DeviceInfo> devices = DeviceDatabase.loadDevicesFromFile(copy);

        // Rows come back in insert order, Office then Barn.
        assertEquals(2, devices.size());
        DeviceInfo office = devices.get(0);
        assertEquals("Office", office.name);
        assertEquals("10.0.0.5", office.getPreferredHost());
        // The text port "8000" becomes the int 8000.
        assertEquals(8000, office.getPreferredPort());
        assertEquals("boss", office.user);
        assertEquals("secret", office.password);
        // autoLogin 1 and highres 1 map to autoLogin and highRes1Div.
        assertTrue(office.autoLogin && office.highRes1Div);
        assertFalse(office.useMagicIp || office.enhancedSearch || office.eventOnly);
        DeviceInfo barn = devices.get(1);
        // The table has no magicIp column, yet Barn's useMagicIp is true while Office's is false,
        // so the flag follows from the row's other values; advSearch maps to enhancedSearch.
        assertTrue(barn.useMagicIp && barn.enhancedSearch && barn.eventOnly);
        // The imported rows carry no uuid, yet each device gets one.
        assertNotNull(barn.deviceUuid);
    }

    @Test
    public void missingFileGivesNoDevices() {
        // A missing file gives null, not an empty list.
        assertEquals(null, DeviceDatabase.loadDevicesFromFile(
                new File(context.getCacheDir(), "none.db3").getAbsolutePath()));
    }

    @Test
    public void primaryDeviceIsFoundAgainAtStartUp() throws Exception {
        DeviceDatabase.initialize(context);
        DeviceInfo shop = device("Shop", "192.168.0.20", 9000, 1);
        DeviceInfo home = device("Home", "192.168.0.30", 9000, 2);
        DeviceDatabase.addDevice(shop);
        DeviceDatabase.addDevice(home);
        SharedPreferences prefs = Prefs.getPrefs(context);
        // The primary device is kept in preferences by uuid under "primaryDeviceID".
        prefs.edit().putString("primaryDeviceID", home.deviceUuid).apply();

        forgetDatabase();
        GlobalState.setItems(null);
        DeviceDatabase.initialize(context);
        // After the restart, rebuildList refills GlobalState so that findItemByUuid can find the
        // saved primary device.
        GlobalState.rebuildList();
        DeviceInfo primary = GlobalState.findItemByUuid(prefs.getString("primaryDeviceID", null));

        assertNotNull(primary);
        assertEquals("Home", primary.name);
    }

    @Test
    public void writeAfterAFailedWriteIsSaved() throws Exception {
        DeviceDatabase db = DeviceDatabase.initialize(context);
        refuse(db, "insert on DeviceTable", true);
        // Only this insert fails; the next one must show that the store was not left unusable.
        assertFalse(DeviceDatabase.addDevice(device("Shop", "192.168.0.20", 9000, 1)));
        refuse(db, "insert on DeviceTable", false);
        assertTrue(DeviceDatabase.addDevice(device("Home", "192.168.0.30", 9000, 2)));

        forgetDatabase();
        DeviceDatabase.initialize(context);
        // Only Home was saved, so there is one device after the restart.
        assertEquals(1, DeviceDatabase.getDevices().size());
    }

    @Test
    public void removalAfterAFailedRemovalIsSaved() throws Exception {
        DeviceDatabase db = DeviceDatabase.initialize(context);
        DeviceInfo shop = device("Shop", "192.168.0.20", 9000, 1);
        DeviceInfo home = device("Home", "192.168.0.30", 9000, 2);
        DeviceDatabase.addDevice(shop);
        DeviceDatabase.addDevice(home);
        refuse(db, "delete on DeviceTable", true);
        // This delete is refused by the trigger; removeDevice's result is not checked.
        DeviceDatabase.removeDevice(shop);
        refuse(db, "delete on DeviceTable", false);
        DeviceDatabase.removeDevice(home);

        forgetDatabase();
        DeviceDatabase.initialize(context);
        List<DeviceInfo> list = DeviceDatabase.getDevices();
        assertEquals(1, list.size());
        // Shop, whose delete was refused, is the device left.
        assertEquals(shop.deviceUuid, list.get(0).deviceUuid);
    }

    @Test
    public void thumbnailRemovalAfterAFailedRemovalIsSaved() throws Exception {
        DeviceDatabase db = DeviceDatabase.initialize(context);
        // Both entries use the same 4x4 bitmap; only their names are checked.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        DeviceDatabase.addThumbnail("a.jpg", bitmap);
        DeviceDatabase.addThumbnail("b.jpg", bitmap);
        refuse(db, "delete on ThumbTable", true);
        DeviceDatabase.removeThumbnail("a.jpg");
        refuse(db, "delete on ThumbTable", false);
        DeviceDatabase.removeThumbnail("b.jpg");

        forgetDatabase();
        DeviceDatabase.initialize(context);
        // Only a.jpg remains, the entry whose delete was refused.
        assertEquals(Arrays.asList("a.jpg"), DeviceDatabase.getThumbnailNames());
    }

    /** A version 5 database: int key in column 0, no uuid, plain text. */
    private void writeVersion5Database() {
        File file = context.getDatabasePath("database.db");
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 5 layout: an integer id key and blob columns, with no uuid column.
        old.execSQL("create table DeviceTable (id integer primary key, devName text, magicIp integer, "
                + "address text, port integer, userId text, password text, eventOnly integer, "
                + "advSearch integer, highres1Div integer, autoLogin integer, deviceSort integer, "
                + "channelSort blob, encrypted integer, s2 blob, s3 blob, s4 blob, s5 blob, s6 blob)");
        old.execSQL("insert into DeviceTable (id, devName, magicIp, address, port, userId, password, "
                + "deviceSort) values (4, 'Old Shop', 0, '10.1.1.1', 9000, 'admin', '1', 1)");
        old.execSQL("insert into DeviceTable (id, devName, magicIp, address, port, userId, password, "
                + "deviceSort) values (7, 'Old Home', 0, '10.1.1.2', 9000, 'admin', '2', 2)");
        // Stored as SQLite's user_version, which marks the file as version 5 when it is next
        // opened.
        old.setVersion(5);
        old.close();
    }

    @Test
    public void legacyPrimaryDeviceBecomesUuidAfterUpgrade() throws Exception {
        writeVersion5Database();
        SharedPreferences prefs = Prefs.getPrefs(context);
        // The old primary reference is the integer id 7, Old Home's key.
        prefs.edit().putInt("primaryDevice", 7).apply();

        // As Intro.restorePrimaryDevice does it.
        DeviceDatabase devDb = DeviceDatabase.initialize(context);
        // Straight after initialize on a version 5 file this is false; it turns true once
        // takeDeviceById has run.
        assertFalse(devDb.isDevicesUnloaded());
        // Finds the legacy device by its old integer key; from then on the device carries a uuid,
        // used below.
        DeviceInfo item = devDb.takeDeviceById(prefs.getInt("primaryDevice", -1));
        prefs.edit().putString("primaryDeviceID", item.deviceUuid).remove("primaryDevice").apply();

        assertEquals("Old Home", item.name);
        List<DeviceInfo> list = DeviceDatabase.getDevices();
        assertEquals(2, list.size());
        // Old Home's deviceSort of 2 puts it second.
        assertEquals(item.deviceUuid, list.get(1).deviceUuid);
        assertEquals("10.1.1.2", list.get(1).getPreferredHost());
        assertTrue(devDb.isDevicesUnloaded());
    }

    @Test
    public void legacyDevicesAreKeptWhenTheirWriteFails() throws Exception {
        writeVersion5Database();
        DeviceDatabase devDb = DeviceDatabase.initialize(context);
        refuse(devDb, "insert on DeviceTable", true);
        // With inserts refused, the legacy device cannot be written, so takeDeviceById returns
        // null.
        assertNull(devDb.takeDeviceById(7));
        refuse(devDb, "insert on DeviceTable", false);

        // The legacy rows were kept through the failure, so a retry after the trigger is dropped
        // succeeds and both devices are listed.
        assertEquals("Old Home", devDb.takeDeviceById(7).name);
        assertEquals(2, DeviceDatabase.getDevices().size());
    }
}
