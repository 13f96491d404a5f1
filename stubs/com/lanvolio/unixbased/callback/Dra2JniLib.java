package com.lanvolio.unixbased.callback;

import com.lanvolio.unixbased.stubs.CloudServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for the native recorder/P2P client library (libDra2JniLib), which has no source here.
 * It opens no network connection: it simulates one recorder described by the settings file
 * recorder.properties on the class path (stubs/recorder.properties). It hands out handles for live,
 * search and play sessions, answers the calls from those settings and fires the events the Java side
 * expects on a thread of its own, as a network client would. It sends no video or audio.
 * Besides its own login, it accepts a cloud device's login whose password is a connect token that
 * the cloud stand-in (stubs.CloudServer) handed out to an account holding the device at that address.
 */
public class Dra2JniLib {
    public interface EventListener {
        void onLiveEvent(long handle, int event, int value);

        void onLiveInfo(long handle, int code, int value, String message);

        void onSearchEvent(long handle, int event, int value);

        void onSearchInfo(long handle, int code, int value, String message);

        void onPlayEvent(long handle, int event, int value);
    }

    private static final int EVENT_CONNECTED = 65537;
    private static final int EVENT_DISCONNECTED = 65538;
    private static final int SEARCH_DATA_INFO = 131075;
    private static final int SEARCH_REI_LOADED = 131091;
    private static final int LIVE_HEALTH_READY = 458769;
    private static final int LIVE_RECORD_ON = 458800;
    private static final int LIVE_RECORD_OFF = 458801;
    private static final int PLAY_POSITION = 196611;
    private static final int PLAY_RECORD_ON = 196613;
    private static final int PLAY_RECORD_OFF = 196614;

    /** Connect value and reason code of a login the recorder refuses. */
    private static final int LOGIN_REFUSED = 2;
    private static final String LOGIN_REFUSED_TEXT = "Invalid user name or password";

    private static final byte[] CIPHER_KEY = "3R-DRA".getBytes(StandardCharsets.UTF_8);

    private static final int LIVE = 0, SEARCH = 1, PLAY = 2;

    private static class Session {
        final int kind;
        long parent;
        String user, pass, addr;
        int p2pType, port;
        boolean connected;
        int reason;
        String reasonText = "";
        int loadedDay = -1;
        final int[] alarms = new int[recorder().alarms];

        Session(int kind) { this.kind = kind; }
    }

    private static class Recorder {
        String model, name, version, user, password, health;
        String[] cameras;
        int channels, alarms;
        // sorted record days as {year, month, day}; the date id of a day is its index + 1
        final List<int[]> days = new ArrayList<>();
        final List<int[]> months = new ArrayList<>();
        final boolean[] recordHours = new boolean[24], eventHours = new boolean[24];
        final boolean[] eventMinutes = new boolean[60];
    }

    private static Recorder recorder;
    private static volatile EventListener listener;
    private static final Map<Long, Session> sessions = new HashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(0x1000);
    private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Dra2JniLib stand-in events");
        t.setDaemon(true);
        return t;
    });

    private static synchronized Recorder recorder() {
        if (recorder != null) return recorder;
        final Properties p = new Properties();
        try (InputStream in = Dra2JniLib.class.getResourceAsStream("/recorder.properties")) {
            if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // an unreadable file gives a recorder with no cameras
        }
        final Recorder r = new Recorder();
        r.model = p.getProperty("model", "");
        r.name = p.getProperty("name", "");
        r.version = p.getProperty("version", "0.0.0.0");
        r.user = p.getProperty("user", "");
        r.password = p.getProperty("password", "");
        r.health = p.getProperty("health", "").replace('|', '\n');
        r.cameras = p.getProperty("cameras", "").split(",");
        r.channels = Integer.parseInt(p.getProperty("channels", "0").trim());
        r.alarms = Integer.parseInt(p.getProperty("alarms", "0").trim());
        for (String d : p.getProperty("record.days", "").split(",")) {
            if (d.trim().isEmpty()) continue;
            final String[] f = d.trim().split("-");
            final int[] day = { Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]) };
            r.days.add(day);
        }
        r.days.sort((a, b) -> (a[0] * 10000 + a[1] * 100 + a[2]) - (b[0] * 10000 + b[1] * 100 + b[2]));
        for (int[] day : r.days) {
            final int[] last = r.months.isEmpty() ? null : r.months.get(r.months.size() - 1);
            if (last == null || last[0] != day[0] || last[1] != day[1])
                r.months.add(new int[] { day[0], day[1] });
        }
        fill(r.recordHours, p.getProperty("record.hours", ""));
        fill(r.eventHours, p.getProperty("event.hours", ""));
        fill(r.eventMinutes, p.getProperty("event.minutes", ""));
        recorder = r;
        return r;
    }

    private static void fill(boolean[] marks, String list) {
        for (String s : list.split(","))
            if (!s.trim().isEmpty()) marks[Integer.parseInt(s.trim())] = true;
    }

    private static Session session(long h) {
        synchronized (sessions) {
            return sessions.get(h);
        }
    }

    private static long newSession(int kind, long parent) {
        final long h = nextHandle.getAndIncrement();
        final Session s = new Session(kind);
        s.parent = parent;
        synchronized (sessions) {
            sessions.put(h, s);
        }
        return h;
    }

    private static int remove(long h) {
        synchronized (sessions) {
            return sessions.remove(h) != null ? 0 : -1;
        }
    }

    /** Fires an event of the session's kind on the event thread. */
    private static void fire(final long h, final int kind, final int event, final int value) {
        events.execute(() -> {
            final EventListener l = listener;
            if (l == null) return;
            if (kind == LIVE) l.onLiveEvent(h, event, value);
            else if (kind == SEARCH) l.onSearchEvent(h, event, value);
            else l.onPlayEvent(h, event, value);
        });
    }

    private static void fireInfo(final long h, final int code, final int value, final String msg) {
        events.execute(() -> {
            final EventListener l = listener;
            if (l != null) l.onLiveInfo(h, code, value, msg);
        });
    }

    /** Ends a login: success, or a refusal followed by the connection drop. */
    private static int connect(long h, Session s, boolean accepted) {
        if (s == null) return -1;
        s.connected = accepted;
        s.reason = accepted ? 0 : LOGIN_REFUSED;
        s.reasonText = accepted ? "" : LOGIN_REFUSED_TEXT;
        fire(h, s.kind, EVENT_CONNECTED, accepted ? 0 : LOGIN_REFUSED);
        if (!accepted) fire(h, s.kind, EVENT_DISCONNECTED, LOGIN_REFUSED);
        return 0;
    }

    private static boolean loginMatches(Session s) {
        if (s == null) return false;
        if (recorder().user.equals(s.user) && recorder().password.equals(s.pass)) return true;
        final CloudServer cloud = CloudServer.get();
        return cloud != null && cloud.holdsDevice(s.pass, s.addr, s.port);
    }

    private static int disconnect(long h) {
        final Session s = session(h);
        if (s == null) return -1;
        s.connected = false;
        fire(h, s.kind, EVENT_DISCONNECTED, 0);
        return 0;
    }

    private static byte[] bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    // lifecycle and listener
    public static void draInit() {
        recorder();
    }

    public static void draExit() {
        synchronized (sessions) {
            sessions.clear();
        }
    }

    public static void setEventListener(EventListener l) {
        listener = l;
    }

    public static void resetEventListener(EventListener l) {
        if (listener == l) listener = null;
    }

    // text and crypto helpers
    public static byte[] stringToByteArr(String s) {
        return bytes(s);
    }

    public static String byteArrToString(byte[] buf) {
        if (buf == null) return null;
        int len = 0;
        while (len < buf.length && buf[len] != 0) len++;
        return new String(buf, 0, len, StandardCharsets.UTF_8);
    }

    /** XOR with a fixed key, as upper-case hex; decryptString turns it back. */
    public static String encryptString(int mode, String s) {
        if (s == null) return null;
        final byte[] b = bytes(s);
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < b.length; i++)
            out.append(String.format("%02X", (b[i] ^ CIPHER_KEY[i % CIPHER_KEY.length]) & 0xff));
        return out.toString();
    }

    /** The inverse of encryptString; text that is not such hex comes back unchanged. */
    public static String decryptString(String s) {
        if (s == null || s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) return s;
        final byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16) ^ CIPHER_KEY[i % CIPHER_KEY.length]);
        return new String(b, StandardCharsets.UTF_8);
    }

    public static byte[] getHealthData() {
        return bytes(recorder().health);
    }

    // session setup, shared by live, search and play
    public static int draSetP2PMaster(long h, String host, int port, String path) {
        return session(h) != null ? 0 : -1;
    }

    public static int draSetP2PConnectType(long h, int type) {
        final Session s = session(h);
        if (s == null) return -1;
        s.p2pType = type;
        return 0;
    }

    public static int draSetLogin(long h, String addr, int port, String user, String pass, int timeout) {
        final Session s = session(h);
        if (s == null) return -1;
        s.user = user;
        s.pass = pass == null ? "" : pass;
        s.addr = addr;
        s.port = port;
        return 0;
    }

    /** The crypted login takes encryptString output or plain text. */
    public static int draSetLoginCrypted(long h, String addr, int port, byte[] user, byte[] pass, int timeout) {
        return draSetLogin(h, addr, port, decryptString(byteArrToString(user)),
                decryptString(byteArrToString(pass)), timeout);
    }

    public static int draSetCb(long h, int kind) {
        return session(h) != null ? 0 : -1;
    }

    // live
    public static long draLiveNew(int a, int b) {
        return newSession(LIVE, 0);
    }

    public static int draLiveDecodeInstance(long h, int a, int b) { return 0; }

    public static int draLiveSetAvCb(long h) { return 0; }

    public static int draLiveSetEventCb(long h) { return 0; }

    public static int draLiveSetDecMode(long h, int mode) { return 0; }

    public static int draLiveStart(long h) {
        final Session s = session(h);
        return connect(h, s, loginMatches(s));
    }

    public static int draLiveStop(long h) {
        return disconnect(h);
    }

    public static int draLiveDelete(long h) {
        return remove(h);
    }

    public static int draLiveShowEx(long h, int channel, int mask, int flag) { return 0; }

    public static int draLiveAudio(long h, int channel) { return 0; }

    public static int draLiveSetSkipp(long h, int channel, int on) { return 0; }

    public static int draLiveNetworkBroken(long h, int reason) { return 0; }

    /** Channel and direction of the last PTZ call, so a test can see what the recorder was sent. */
    public static volatile int[] lastPtz;

    public static int draLivePtz(long h, int channel, int direction, int timeout) {
        lastPtz = new int[] { channel, direction };
        final Session s = session(h);
        return s != null && s.connected && channel >= 0 && channel < recorder().channels ? 0 : -1;
    }

    public static int draLivePanicRecord(long h, int on) {
        return session(h) != null ? 0 : -1;
    }

    /** Sets one alarm output and reports the alarm change (info code 8). */
    public static int draLiveAlarm(long h, int index, int value) {
        final Session s = session(h);
        if (s == null || index < 0 || index >= s.alarms.length) return -1;
        s.alarms[index] = value != 0 ? 1 : 0;
        fireInfo(h, 8, index, null);
        return 0;
    }

    public static int draLiveGetAlarmStatus(long h, int[] out) {
        final Session s = session(h);
        if (s == null) return -1;
        for (int i = 0; i < out.length && i < s.alarms.length; i++) out[i] = s.alarms[i];
        return 0;
    }

    /** The recorder restarts: the live connection drops. */
    public static int draLiveRebootDvr(long h) {
        final Session s = session(h);
        if (s == null || !s.connected) return -1;
        s.connected = false;
        fire(h, LIVE, EVENT_DISCONNECTED, 1);
        return 0;
    }

    /** The health text is ready at once (event 458769); getHealthData hands it out. */
    public static int draLiveCheckHealth(long h) {
        final Session s = session(h);
        if (s == null || !s.connected) return -1;
        fire(h, LIVE, LIVE_HEALTH_READY, 0);
        return 0;
    }

    public static int draLiveSetBackupName(long h, String dir, String file) {
        return session(h) != null && file != null && !file.isEmpty() ? 0 : -1;
    }

    public static int draLiveStartBackup(long h, int on) {
        if (session(h) == null) return -1;
        fire(h, LIVE, LIVE_RECORD_ON, 0);
        return 0;
    }

    public static int draLiveStopBackup(long h) {
        if (session(h) == null) return -1;
        fire(h, LIVE, LIVE_RECORD_OFF, 0);
        return 0;
    }

    public static int draLiveRequestDVRTALKProtocol(long h, int channel, byte[] buf, int len) {
        return session(h) != null ? 0 : -1;
    }

    // per handle, live or play
    public static byte[] draGetModel(long h) {
        return bytes(recorder().model);
    }

    public static byte[] draGetDvrName(long h) {
        return bytes(recorder().name);
    }

    public static byte[] draGetCamName(long h, int channel) {
        final String[] cams = recorder().cameras;
        return bytes(channel >= 0 && channel < cams.length ? cams[channel].trim() : "CH " + (channel + 1));
    }

    /** Only "dvr version" is known: out[0] holds a.b.c.d in four bytes, high byte first. */
    public static int draGetData(long h, String key, int[] out) {
        if (!"dvr version".equals(key)) return -1;
        int packed = 0;
        for (String part : recorder().version.split("\\."))
            packed = (packed << 8) | (Integer.parseInt(part.trim()) & 0xff);
        out[0] = packed;
        return 0;
    }

    public static int draGetReason(long h, StringBuffer buf, int len) {
        final Session s = session(h);
        if (s == null) return 0;
        buf.setLength(0);
        buf.append(s.reasonText.length() > len ? s.reasonText.substring(0, len) : s.reasonText);
        return s.reason;
    }

    public static int draGetConnectType(long h) {
        final Session s = session(h);
        return s != null ? s.p2pType : 0;
    }

    public static int draNumCam(long h) {
        return recorder().channels;
    }

    public static int draNumAlarm(long h) {
        return recorder().alarms;
    }

    // search
    public static long draSearchNew(int a) {
        return newSession(SEARCH, 0);
    }

    public static int draSearchSetFilterRei(long h, int eventOnly) { return 0; }

    public static int draSearchConnect(long h) {
        final Session s = session(h);
        return connect(h, s, loginMatches(s));
    }

    public static int draSearchDisconnect(long h) {
        return disconnect(h);
    }

    public static int draSearchDelete(long h) {
        return remove(h);
    }

    /** The record index is loaded at once (event 131075). */
    public static int draSearchLoadDataInfo(long h) {
        final Session s = session(h);
        if (s == null) return -1;
        fire(h, SEARCH, SEARCH_DATA_INFO, s.connected ? 0 : 1);
        return 0;
    }

    /**
     * One char per minute of the hour for the loaded day: buf0 marks recordings, buf1 events
     * (1 = present, 0 = none).
     */
    public static int draSearchGetReiHour(long h, int hour, int channel, char[] buf0, char[] buf1) {
        final Session s = session(h);
        java.util.Arrays.fill(buf0, (char) 0);
        java.util.Arrays.fill(buf1, (char) 0);
        if (s == null || s.loadedDay < 0 || hour < 0 || hour > 23) return -1;
        if (channel < 0 || channel >= recorder().channels) return 0;
        for (int m = 0; m < 60 && m < buf0.length; m++)
            if (recorder().recordHours[hour]) buf0[m] = 1;
        for (int m = 0; m < 60 && m < buf1.length; m++)
            if (recorder().eventHours[hour] && recorder().eventMinutes[m]) buf1[m] = 1;
        return 0;
    }

    /** Loads one day's record index; event 131091 has value 0 when the day holds recordings. */
    public static int draSearchLoadRei(long h, int year, int month, int day, int id) {
        final Session s = session(h);
        if (s == null) return -1;
        s.loadedDay = -1;
        final List<int[]> days = recorder().days;
        for (int i = 0; i < days.size(); i++)
            if (days.get(i)[0] == year && days.get(i)[1] == month && days.get(i)[2] == day)
                s.loadedDay = i;
        fire(h, SEARCH, SEARCH_REI_LOADED, s.connected && s.loadedDay >= 0 ? 0 : 1);
        return 0;
    }

    /** out[0] = the date id of the loaded day. */
    public static int draSearchGetDateId(long h, int[] out) {
        final Session s = session(h);
        if (s == null || s.loadedDay < 0) return -1;
        out[0] = s.loadedDay + 1;
        return 0;
    }

    /** The index of a month (1-based) that holds recordings, or -1. */
    public static int draSearchMonthIndex(long h, int year, int month) {
        final List<int[]> months = recorder().months;
        for (int i = 0; i < months.size(); i++)
            if (months.get(i)[0] == year && months.get(i)[1] == month) return i;
        return -1;
    }

    /** Fills year, month and days[day of month] = that day's date id (0 = no recordings). */
    public static int draSearchGetMonth(long h, int id, int[] year, int[] month, int[] days) {
        final List<int[]> months = recorder().months;
        if (id < 0 || id >= months.size()) return -1;
        year[0] = months.get(id)[0];
        month[0] = months.get(id)[1];
        final List<int[]> all = recorder().days;
        for (int i = 0; i < all.size(); i++) {
            final int[] d = all.get(i);
            if (d[0] == year[0] && d[1] == month[0] && d[2] < days.length) days[d[2]] = i + 1;
        }
        return 0;
    }

    /** A play session rides on the search session's client: the id is the search handle. */
    public static long draClientId(long searchHandle) {
        return searchHandle;
    }

    // play
    public static long draPlayNew(long clientId) {
        return newSession(PLAY, clientId);
    }

    public static int draPlayDecodeInstance(long h, int a) { return 0; }

    public static int draPlaySetAvCb(long h) { return 0; }

    public static int draPlaySetEventCb(long h) { return 0; }

    public static int draPlaySetDecMode(long h, int mode) { return 0; }

    public static int draPlaySetErecOnly(long h, int on) { return 0; }

    /** Play has no login of its own: it connects when the search session it rides on is logged in. */
    public static int draPlayStart(long h, long searchHandle) {
        final Session search = session(searchHandle);
        return connect(h, session(h), search != null && search.connected);
    }

    public static int draPlayStop(long h) {
        return disconnect(h);
    }

    public static int draPlayDelete(long h) {
        return remove(h);
    }

    public static int draPlayShowEx(long h, int channel, int mask) { return 0; }

    public static int draPlayAudio(long h, int channel) { return 0; }

    public static int draPlaySetSkipp(long h, int channel, int on) { return 0; }

    public static int draPlaySetSkipMode(long h, int mode) { return 0; }

    public static int draPlaySetDate(long h, int dateId) {
        return dateId > 0 && dateId <= recorder().days.size() ? 0 : -1;
    }

    public static int draPlayRate(long h, double speed) { return 0; }

    /** Reports the new position, in seconds of the day (event 196611). */
    public static int draPlayPos(long h, double secOfDay) {
        final Session s = session(h);
        if (s == null || !s.connected) return -1;
        fire(h, PLAY, PLAY_POSITION, (int) secOfDay);
        return 0;
    }

    public static int draPlayNetworkBroken(long h, int reason) { return 0; }

    public static int draPlaySetBackupName(long h, String dir, String file) {
        return session(h) != null && file != null && !file.isEmpty() ? 0 : -1;
    }

    public static int draPlayStartBackup(long h, int on) {
        if (session(h) == null) return -1;
        fire(h, PLAY, PLAY_RECORD_ON, 0);
        return 0;
    }

    public static int draPlayStopBackup(long h) {
        if (session(h) == null) return -1;
        fire(h, PLAY, PLAY_RECORD_OFF, 0);
        return 0;
    }
}
