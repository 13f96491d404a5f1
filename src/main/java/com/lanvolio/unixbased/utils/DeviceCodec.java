/*
 * Converts DeviceInfo records to and from three import and export forms: a comma-separated text
 * that can also be rendered as a QR bitmap, a versioned JSON list whose text fields pass through
 * Base64Cipher, and an INI-style CMS export read line by line. Encrypted QR text and CMS version 1
 * fields go through Dra2JniLib instead. Every parsed or exported device is run through
 * ensureDefaults. saveDevices then numbers the imported devices after GlobalState's highest index,
 * can skip those findDuplicate matches among GlobalState's items, stores them through
 * DeviceDatabase and rebuilds GlobalState's list once at the end.
 */
package com.lanvolio.unixbased.utils;

import android.graphics.Bitmap;
import android.util.Log;

import androidmads.library.qrgenearator.QRGEncoder;
import com.lanvolio.unixbased.callback.Dra2JniLib;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.common.EscapedSplitter;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.net.JsonParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Device info JSON and text
 * For device import/export only
 */
public class DeviceCodec {
    private static final String TAG = "3R_Share";

    // In device list
    private static final String KEY_VERSION   = "version";
    /**
     * toJsonList writes the literals "version" and "device_list" directly rather than these
     * constants, so renaming a key here without changing that method breaks the round trip.
     */
    private static final String KEY_DEV_ARRAY = "device_list";

    // In each device item
    private static final String KEY_DEV_NAME  = "name";
    /**
     * Only parseV2Device reads this key; version 1 items keep the plain address under "address".
     */
    private static final String KEY_DEV_ADDR  = "addr";
    private static final String KEY_DEV_PORT  = "port";              // Text format => int
    private static final String KEY_DEV_USER  = "id";                // Text format
    private static final String KEY_DEV_PSW   = "password";          // Text format
    private static final String KEY_DEV_EVENT_ONLY = "onlyEventRecords";  // boolean
    private static final String KEY_DEV_ENHANCED_SEARCH = "useEnhancedSearch"; // boolean
    private static final String KEY_DEV_MAGIC_IP = "useMagicIp";         // boolean
    private static final String KEY_DEV_AUTO_LOGIN = "useAutoLogin";       // boolean
    private static final String KEY_DEV_HIGHRES_1DIV = "useHighres1Div";    // boolean
    /**
     * Read with optBoolean and a default of false, so items that lack this key still parse.
     */
    private static final String KEY_DEV_ENC   = "isEncrypt";         // boolean

    // CMS export file
    private static final String CMS_SEC_EXPORT = "export";
    /**
     * Section names are compared exactly after the brackets are removed, so the file must contain
     * the "%20" sequence literally. Keys are lowercased before comparison, so every key constant
     * below must be lowercase.
     */
    private static final String CMS_SEC_DEV_INFO = "Device%20Information";
    private static final String CMS_DEV_COUNT = "count";
    private static final String CMS_DEV_VERSION = "file%20version";
    private static final String CMS_DEV_NAME = "name";
    private static final String CMS_DEV_ADDR = "ip";
    private static final String CMS_DEV_PORT = "port";
    private static final String CMS_DEV_USER = "id";
    private static final String CMS_DEV_PSW = "password";

    // CMS export file version 1 only
    private static final String CMS_DEV_E2E = "p2p";
    private static final String CMS_DEV_ENC = "encryption";

    /**
     * Encrypts the decimal text of the number. An encryption failure gives "" rather than null, so
     * the JSON never contains the word null in a quoted field.
     */
    private static String encodeInt(int v) {
        String s = Base64Cipher.encrypt(String.valueOf(v));
        return (s == null ? "" : s);
    }

    /**
     * A null field is encrypted as "", and a failed encryption also yields "".
     */
    private static String encodeField(String s) {
        String r = Base64Cipher.encrypt(s == null ? "" : s);
        return (r == null ? "" : r);
    }

    /**
     * Empty or null input returns "" without decrypting. Otherwise the result is
     * Base64Cipher.decrypt's, which is null if decryption fails.
     */
    private static String decryptField(String s) {
        if ((s == null) || s.isEmpty()) return "";
        return Base64Cipher.decrypt(s);
    }

    /**
     * Same empty-input rule as decryptField, but decryption is done by Dra2JniLib, the scheme used
     * by version 1 CMS exports.
     */
    private static String decryptString(String s) {
        if (s == null || s.isEmpty()) return "";

        return Dra2JniLib.decryptString(s);
    }

    // Check for a private network address
    public static boolean isPrivateAddress(String addr) {
        if (addr == null) return false;
        if (addr.startsWith("10.") || addr.startsWith("192.168.")) return true;

        if (addr.startsWith("172.")) {
            String[] parts = addr.split("\\.");
            if (parts.length == 4) {
                int b = DataConverter.toIntOrDefault(parts[1], 0);
                if ((15 < b) && (b < 32)) return true;
            }
        }
        return false;
    }

    /**
     * Replaces backslash-x hex escapes with the characters they encode. A multi-byte character
     * must be written as one escape that holds all its UTF-8 bytes, such as \xC3A9 for é, because
     * the pattern stops at the next backslash.
     */
    private static String decodeEscapes(String s) {
        if ((s == null) || s.isEmpty()) return "";

        String[] list = EscapedSplitter.findAll("\\\\x[0-9A-Fa-f]+", s, false);
        // No escapes found: the text is returned unchanged.
        if (list == null) return s;
        String decoded, hex;
        int lead, end, p;
        for (String escape : list) {
            // The first two hex digits are the lead byte; one below 0x80 is a single ASCII
            // character.
            hex = escape.substring(2, 4);
            lead = Integer.parseInt(hex, 16);
            if (lead < 0x80) {
                decoded = String.valueOf((char)lead);
            }
            else {
                // Counts the lead byte's leading one bits, adding two hex digits for each. For
                // lead E4 (three leading ones) end becomes 8, which is "\x" plus six digits, or
                // three bytes. For C3 end is 6, which is two bytes.
                end = 2;
                for(p = 7; p > -1; p--, end+=2) {
                    if ((lead&(1<<p)) == 0) {
                        break;
                    }
                }
                // A continuation-style lead byte (one leading one) would give end 4, so at least
                // two bytes are always read.
                if (end < 6) end = 6;
                // An escape with fewer digits than its lead byte calls for is left in the text as
                // it is.
                if (escape.length() < end) continue;
                hex = escape.substring(2, end);
                // Each pair of hex digits is one UTF-8 byte of the character.
                byte[] bytes = new byte[hex.length() / 2];
                for (int i = 0; i < bytes.length; i++)
                    bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                decoded = new String(bytes, StandardCharsets.UTF_8);
            }
            // String.replace changes every occurrence of the same escape at once, so a repeated
            // escape is decoded in the first pass.
            s = s.replace(escape, decoded);
        }
        return s;
    }

    // Last field of the text form: 2 if encrypted, 0 if not

    // (1) text format
    public static String toFormString(DeviceInfo d) {
        // Defaults are filled first so that host, port and name are set before encoding.
        d.ensureDefaults();
        String   host = d.getPreferredHost();
        String   port = String.valueOf(d.getPreferredPort());
        String   user = d.user;
        String   pass = d.password;
        String name = d.name;

        // Only host, port and name are encrypted; user and password are written as they are in
        // both modes.
        if (d.encrypted) {
            host   = Dra2JniLib.encryptString(0, host);
            port   = Dra2JniLib.encryptString(0, port);
            name = Dra2JniLib.encryptString(0, name);
        }
        else {
            try {
                // URL-encoding the plain host keeps a comma in it from splitting the field. The
                // next line turns URLEncoder's '+' for a space back into a space, which
                // parseQrCode's URLDecoder leaves as a space.
                host = URLEncoder.encode(host, StandardCharsets.UTF_8.displayName());
                host = host.replaceAll("\\+", " ");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (d.useMagicIp) {
            return  new StringBuilder()
                .append("MV_P2P,")
                .append(host)
                .append(",")
                .append(user)
                .append(",")
                .append(pass)
                .append(",")
                .append(name)
                .append(",")
                .append(d.encrypted?2:0)
                .toString();
        }
        else {
            return  new StringBuilder()
                .append("MV_IP,")
                .append(host)
                .append(",")
                .append(port)
                .append(",")
                .append(user)
                .append(",")
                .append(pass)
                .append(",")
                .append(name)
                .append(",")
                .append(d.encrypted?2:0)
                .toString();

        }
    }

    // (2) QR code, can be as text or bitmap
    public static DeviceInfo parseQrCode(String qr) {
        if ((qr == null) || qr.isEmpty()) {
            Log.w(TAG, "No QR data");
            return null;
        }

        // split drops trailing empty fields, so a missing tail such as an absent code simply
        // shortens the array. Input made only of commas gives length 0, which the next check
        // rejects.
        String[] data = qr.split(",");
        if (data.length < 1) {
            if (AppConfig.debug) {
                Log.w(TAG, "Not support type of QR code");
            }
            return null;
        }

        String addr = null;
        String port = null;
        int code = 0;
        String user = null;
        String psw = null;
        String name = null;

        // Without port
        if (data[0].equals("MV_P2P")) {
            if (data.length > 1) addr   = data[1]; // address
            if (data.length > 2) user   = data[2]; // id
            if (data.length > 3) psw    = data[3]; // password
            if (data.length > 4) name = data[4]; // name
            if (data.length > 5) code   = DataConverter.toIntOrDefault(data[5],0);
        }
        // With port
        else if (data[0].equals("MV_IP")) {
            if (data.length > 1) addr   = data[1]; // address
            if (data.length > 2) port   = data[2]; // port
            if (data.length > 3) user   = data[3]; // id
            if (data.length > 4) psw    = data[4]; // password
            if (data.length > 5) name = data[5]; // name
            if (data.length > 6) code   = DataConverter.toIntOrDefault(data[6],0);
        }

        // An unknown prefix, or a recognised prefix with no address field, leaves addr null and
        // the code is rejected.
        if (addr == null) {
            if (AppConfig.debug) {
                Log.w(TAG, "Not support type of QR code");
            }
            return null;
        }

        DeviceInfo d = new DeviceInfo();
        // Magic-IP mode is chosen by the port's absence, so an MV_IP code that ends after the
        // address is also treated as magic IP.
        d.useMagicIp = (port == null);
        d.encrypted  = (code > 0);
        // Code 2, as written by toFormString, means host, port and name are Dra2JniLib-encrypted.
        // Code 1 marks the device encrypted but reads the fields as plain text.
        if (code > 1) {
            // Without a port field the port is 0.
            d.setAddress(Dra2JniLib.decryptString(addr), (port != null) ? DataConverter.toInt(Dra2JniLib.decryptString(port)) : 0);
            d.user     = user;
            d.password = psw;
            d.name   = Dra2JniLib.decryptString(name);
        }
        else {
            // Decode escape characters
            try {
                // Only the address is URL-decoded, matching toFormString, which URL-encodes only
                // the host.
                addr = URLDecoder.decode(addr, StandardCharsets.UTF_8.displayName());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            d.setAddress(addr, DataConverter.toIntOrDefault(port, 0));
            d.user     = user;
            d.password = psw;
            d.name   = name;
        }
        // A code that carries an id is a device with auto login
        d.autoLogin = (user != null) && !user.isEmpty();
        // Run after autoLogin is set, so defaults see the final field values.
        d.ensureDefaults();
        return d;
    }

    public static Bitmap createQrBitmap(String qr, int height, int width) {
        // An empty string gives no bitmap.
        if (qr.isEmpty()) return null;

        // The QR code is square, so its side is the smaller of the two dimensions.
        int wh = (width >= height) ? height : width;
        String type = "TEXT_TYPE";

        QRGEncoder encoder = new QRGEncoder(qr,null, type, wh);
        try {
            return encoder.encodeAsBitmap();
        }
        catch(com.google.zxing.WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    // (3) Json file, maybe contains different versions
    public static String toJsonList(List<DeviceInfo> list) {
        StringBuilder json = new StringBuilder();
        json.append("{\"version\":");
        json.append(200);
        json.append(",\"device_list\":[\n");

        DeviceInfo d;
        int i, n = list.size();
        for (i=0; i<n; i++) {
            d = list.get(i);
            // ensureDefaults changes the caller's DeviceInfo objects, not copies.
            d.ensureDefaults();

            // A separator goes before every item except the first, so the array has no trailing
            // comma.
            if (i > 0) {
                json.append(",\n");
            }

            json.append('{');

            json.append("\"name\":\"").append(encodeField(d.name)).append("\",");
            json.append("\"addr\":\"").append(encodeField(d.getPreferredHost())).append("\",");
            json.append("\"port\":\"").append(encodeInt(d.getPreferredPort())).append("\",");
            json.append("\"" + KEY_DEV_MAGIC_IP + "\":").append(d.useMagicIp).append(',');
            json.append("\"" + KEY_DEV_USER + "\":\"").append(encodeField(d.user)).append("\",");
            json.append("\"" + KEY_DEV_PSW + "\":\"").append(encodeField(d.password)).append("\",");
            json.append("\"" + KEY_DEV_EVENT_ONLY + "\":").append(d.eventOnly).append(',');
            json.append("\"" + KEY_DEV_ENHANCED_SEARCH + "\":").append(d.enhancedSearch).append(',');
            json.append("\"" + KEY_DEV_HIGHRES_1DIV + "\":").append(d.highRes1Div).append(',');
            json.append("\"" + KEY_DEV_AUTO_LOGIN + "\":").append(d.autoLogin).append(',');
            json.append("\"" + KEY_DEV_ENC + "\":").append(d.encrypted);

            json.append('}');
        }

        json.append("\n]}");

        return json.toString();
    }

    public static List<DeviceInfo> parseJsonList(String s) {
        JSONTokener tokener = new JSONTokener(s);
        JSONArray array;

        try {
            // A top-level value that is not an object throws ClassCastException, which the catch
            // below turns into null.
            JSONObject jsonObj = (JSONObject) tokener.nextValue();
            JsonParams params = new JsonParams(jsonObj);

            // The version is major times 100 plus minor: 200 is 2.0 and 150 is 1.50.
            int major, minor, version = params.getInt(KEY_VERSION);
            major = version / 100;
            minor = version % 100;
            if (AppConfig.debug) {
                Log.v(TAG, "Device info JSON version " + major + '.' + minor);
                Log.v(TAG, "Support json version 2.0");
            }

            // Only majors 1 and 2 are accepted; any minor is allowed.
            if ((major < 1) || (major > 2)) {
                Log.w(TAG, "Not support version");
                return null;
            }

            array = params.getJSONArray(KEY_DEV_ARRAY);
            if (array == null) return null;

            List<DeviceInfo> list = new ArrayList<>();
            DeviceInfo d;
            int i, n = array.length();
            for (i=0; i<n; i++) {
                params = new JsonParams(array.getJSONObject(i));
                // Major 1 items use the older layout with plain fields.
                if (major < 2) {
                    d = parseV1Device(params);
                }
                else {
                    d = parseV2Device(params);
                }
                d.ensureDefaults();
                list.add(d);
            }
            return list;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Version 1 layout: plain address under "address", integer port, plain name and user. Only the
     * password is Base64Cipher ciphertext.
     */
    private static DeviceInfo parseV1Device(JsonParams params) throws JSONException {
        DeviceInfo d = new DeviceInfo();

        d.setAddress(params.getString("address"),params.getInt(KEY_DEV_PORT));
        d.name     = params.getString(KEY_DEV_NAME);
        d.useMagicIp = params.getBoolean(KEY_DEV_MAGIC_IP);
        d.user       = params.getString(KEY_DEV_USER);
        d.password   = decryptField(params.getString(KEY_DEV_PSW));
        d.eventOnly  = params.getBoolean(KEY_DEV_EVENT_ONLY);
        d.enhancedSearch   = params.getBoolean(KEY_DEV_ENHANCED_SEARCH);
        d.highRes1Div = params.getBoolean(KEY_DEV_HIGHRES_1DIV);
        d.autoLogin     = params.getBoolean(KEY_DEV_AUTO_LOGIN);
        d.encrypted  = params.optBoolean(KEY_DEV_ENC, false);

        return d;
    }

    /**
     * Version 2 layout, as written by toJsonList: address, port, name, user and password are all
     * decrypted. The port is decrypted text, and it becomes 0 if it does not parse.
     */
    private static DeviceInfo parseV2Device(JsonParams params) throws JSONException {
        DeviceInfo d = new DeviceInfo();

        d.setAddress(decryptField(params.getString(KEY_DEV_ADDR)),
            DataConverter.toIntOrDefault(decryptField(params.getString(KEY_DEV_PORT)), 0));
        d.name     = decryptField(params.getString(KEY_DEV_NAME));
        d.useMagicIp = params.getBoolean(KEY_DEV_MAGIC_IP);
        d.user       = decryptField(params.getString(KEY_DEV_USER));
        d.password   = decryptField(params.getString(KEY_DEV_PSW));
        d.eventOnly  = params.getBoolean(KEY_DEV_EVENT_ONLY);
        d.enhancedSearch   = params.getBoolean(KEY_DEV_ENHANCED_SEARCH);
        d.highRes1Div = params.getBoolean(KEY_DEV_HIGHRES_1DIV);
        d.autoLogin     = params.getBoolean(KEY_DEV_AUTO_LOGIN);
        d.encrypted  = params.optBoolean(KEY_DEV_ENC, false);

        return d;
    }

    /**
     * Save device info list
     *  @param list List to be saved
     */
    public static int saveDevices(List<DeviceInfo> list) {
        int n, index = GlobalState.getMaxIndex() + 1;
        n = 0;

        for (DeviceInfo d : list) {
            // Don't allow duplicated device if number of devices < 1000
            if ((list.size() < 1000) && (findDuplicate(d, true) != null)) {
                continue;
            }
            n++;  // Imported device
            d.sortOrder = index++;
            d.ensureDefaults();
            // Each device is stored on its own, and the in-memory list is rebuilt once after the
            // loop.
            DeviceDatabase.addDevice(d);
        }

        GlobalState.rebuildList();
        return n;
    }

    /**
     * Find duplicated device
     * @param info target device
     * @return  the existing device
     */
    public static DeviceInfo findDuplicate(DeviceInfo info, boolean bCheckName) {
        // With more than 1000 stored devices the search is skipped and no duplicate is reported.
        if (GlobalState.getItems().size() > 1000) return null;

        String host = info.getPreferredHost();
        int port = info.getPreferredPort();
        String addr;
        int devPort;

        for (DeviceInfo d : GlobalState.getItems()) {
            // A stored record with the target's own deviceUuid is skipped, so a device never
            // matches itself.
            if (d.deviceUuid.equals(info.deviceUuid)) continue;

            addr = d.getPreferredHost();
            devPort = d.getPreferredPort();

            if ((addr == null) || !addr.equals(host) ||
                (d.useMagicIp != info.useMagicIp)) {
                continue;
            }

            if (!info.useMagicIp && (devPort != port)) continue;

            if (bCheckName &&
                ((d.name == null) || !d.name.equals(info.name))) {
                continue;
            }

            return d;
        }

        return null;
    }

    /**
     * Reads an INI-style export. The flags track the current section: bExport inside [export],
     * bSec inside the device information or a device section, and bInfo once the device
     * information section is seen. The result is null unless that section appeared. The address
     * and port of each device are held in lastError and pendingType until its section ends, when
     * setAddress applies them.
     */
    public static List<DeviceInfo> parseCmsText(String text) {
        String[] lines = text.split("\n");
        List<DeviceInfo> list = new ArrayList<>();
        DeviceInfo device = null;
        String key, value;
        String section;
        String[] pair;
        int version = 0;

        int devs = 0;

        boolean bInfo = false;
        boolean bSec = false;
        boolean bExport = false;

        for (String s : lines) {
            s = s.trim();
            if (s.isEmpty()) continue;

            // Section: [Device 1] [Device 2]
            if (s.startsWith("[")) {
                // Every bracket is removed, so "[Device 1]" becomes "Device 1".
                section = s.replaceAll("[\\[\\]]","");
                if (section.equals(CMS_SEC_EXPORT)) {
                    bExport = true;
                    bSec = false;
                } else if (section.equals(CMS_SEC_DEV_INFO)) {
                    bInfo = true;
                    bSec = true;
                    bExport = false;
                } else if (section.startsWith("Device")) {
                    // A new device section closes the previous device: its held address and port
                    // are applied and it is added to the list.
                    if (device != null) {
                        device.setAddress(device.lastError, device.pendingType);
                        device.ensureDefaults();
                        list.add(device);
                    }
                    device = new DeviceInfo();
                    bSec = true;
                    bExport = false;
                } else {
                    // An unknown section also closes the current device, and its keys are ignored
                    // until a known section begins.
                    if (device != null) {
                        device.setAddress(device.lastError, device.pendingType);
                        device.ensureDefaults();
                        list.add(device);
                    }
                    device = null;
                    bSec = false;
                    bExport = false;
                }
                continue;
            }

            // Key Value pair: (key) (value)
            if (!bSec && !bExport) continue;

            // A limit of 2 keeps any '=' inside the value.
            pair = s.split("=", 2);
            if (pair.length < 2) continue;

            key = pair[0].trim().toLowerCase();
            value = pair[1].trim();

            // [export]  (key) (value)
            if (bExport) {
                // Only the file version is read from [export]. It must come before the device
                // sections, because each device key is read with the version known at that point;
                // if it never appears, the version stays 0.
                if (key.equals(CMS_DEV_VERSION)) {
                    version = DataConverter.toInt(value);
                }
                continue;
            }

            // Export count
            if (device == null) {
                // Before any device section, only the device count is used. It is checked against
                // the result only at the end.
                if (key.equals(CMS_DEV_COUNT)) {
                    devs = DataConverter.toInt(value);
                }
            }
            // [Device xx]  (key) (value)
            else if (version == 0) { // Version 0
                // File version 0 uses applyV1Field and file version 1 uses applyV2Field.
                applyV1Field(key, value, device);
            }
            else if (version == 1) { // Version 1
                applyV2Field(key, value, device);
            }
            else {
                // An unsupported version fails the whole import at the first device key.
                Log.w(TAG, "Not support CMS export version: " + version);
                return null;
            }
        }

        // The last device has no following section header, so it is closed here.
        if (device != null) {
            device.setAddress(device.lastError, device.pendingType);
            device.ensureDefaults();
            list.add(device);
        }

        // A count mismatch is only logged; the devices that were parsed are still returned.
        if (list.size() != devs) {
            Log.w(TAG, "Import device list not matched: " + list.size() + " / " + devs);
        }

        return (bInfo ? list : null);
    }

    /**
     * Version 0 fields are plain text, apart from escape decoding of the name. The address is held
     * in lastError and the port in pendingType until parseCmsText applies them.
     */
    private static void applyV1Field(String key, String value, DeviceInfo d) {
        String k = key.toLowerCase();
        if (k.equals(CMS_DEV_NAME)) {
            d.name = decodeEscapes(value);
        } else if (k.equals(CMS_DEV_ADDR)) {
            d.lastError = value;
        } else if (k.equals(CMS_DEV_PORT)) {
            d.pendingType = DataConverter.toIntOrDefault(value, 0);
            // In this version a port of 0, or a port that does not parse, marks the device as
            // magic IP.
            d.useMagicIp = d.pendingType == 0;
        } else if (k.equals(CMS_DEV_USER)) {
            d.user = value;
        } else if (k.equals(CMS_DEV_PSW)) {
            d.password = value;
        }
    }

    /**
     * File version 1 fields: address, port, user and password are decrypted with Dra2JniLib, and
     * the name is escape-decoded. Magic-IP mode comes from the p2p key rather than from the port.
     * Unknown keys are ignored.
     */
    private static void applyV2Field(String key, String value, DeviceInfo d) {
        switch (key.toLowerCase()) {
            case CMS_DEV_NAME:
                d.name = decodeEscapes(value);
                break;
            case CMS_DEV_ADDR:
                d.lastError = decryptString(value);
                break;
            case CMS_DEV_PORT:
                // A port that is empty, or that does not parse once decrypted, becomes 0.
                d.pendingType = DataConverter.toIntOrDefault(decryptString(value), 0);
                break;
            case CMS_DEV_USER:
                d.user = decryptString(value);
                break;
            case CMS_DEV_PSW:
                d.password = decryptString(value);
                break;
            case CMS_DEV_E2E:
                d.useMagicIp = DataConverter.toBoolean(value);
                break;
            case CMS_DEV_ENC:
                d.encrypted = DataConverter.toBoolean(value);
                break;
            default:
                break;
        }
    }

}
