/*
 * Serves a JSON web API and a multipart log upload from in-memory maps filled from a bundled JSON
 * resource when the object is built. Each API request is read whole, parsed, and routed by
 * endpoint name to a handler while the instance lock is held, so the handlers and the synchronized
 * public methods act on the maps one at a time. A handler signals failure by throwing Reply, whose
 * code and message replace the reply body. Most handlers first resolve the caller through
 * session(), which also drops displaced or expired tokens. A static holder keeps one started
 * server, and start() stops any earlier one before building the next.
 */
package com.lanvolio.unixbased.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * STAND-IN: a small local replacement for the cloud web API server, which can't be had here.
 *
 * It answers the endpoints WebApi calls (POST {base}/API/&lt;Endpoint&gt; with a flat JSON body whose
 * values are all strings) with one JSON object holding "result" (0 = OK), "result_message" and the
 * fields the client reads. Accounts keep the lower-case hex SHA-256 password the client sends;
 * LogIn issues a connect_token that later calls carry; an unknown or expired token gets result 1009,
 * and a token whose account has since logged in on another phone (another mobile_key) gets 1103:
 * the two session errors the app handles by signing out. Sub-accounts, device
 * assignment, usable devices with their connect info, event types and the event log work on the
 * data loaded from cloud_server.json (beside this class) at start. POST {base}/upload/text.php
 * takes the multipart log upload. It listens on 127.0.0.1 only and keeps everything in memory.
 *
 * Start: {@link #start(int)} returns the API base URL for api.ServerConfig.apiBaseUrl, and
 * {@link #getLogUploadUrl()} the one for api.ServerConfig.logUploadUrl. From a shell:
 * java -cp &lt;classes:android-all jar&gt; com.lanvolio.unixbased.stubs.CloudServer [port]
 */
public class CloudServer {
    public static final int OK = 0;
    public static final int ERR_LOGIN = 1001;
    public static final int ERR_ID_IN_USE = 1002;
    public static final int ERR_PARAM = 1003;
    public static final int ERR_SIGN_UP_KEY = 1004;
    public static final int ERR_PASSWORD = 1005;
    public static final int ERR_PERMISSION = 1006;
    public static final int ERR_NO_ACCOUNT = 1007;
    public static final int ERR_SESSION = 1009;
    public static final int ERR_OTHER_PHONE = 1103;

    private static final String DATA_FILE = "cloud_server.json";
    private static CloudServer running = null;

    /** Sessions older than this are expired (1009). */
    public long sessionLifetimeMs = 24L * 60 * 60 * 1000;

    private final HttpServer http;
    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by account_ix
    private final Map<String, Device> devices = new LinkedHashMap<>();     // by device_ix without dashes
    private final Map<String, Session> sessions = new HashMap<>();         // by connect_token
    private final Map<String, String> signUpKeys = new HashMap<>();        // cloud_id -> key
    private final List<JSONObject> eventTypes = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<String> uploadedLogs = new ArrayList<>();
    private int nextIx = 1;

    private static class Account {
        String ix, id, pw, name, mobile, email, ownerIx, mobileKey;
        Set<String> devices = new HashSet<>();   // assigned devices of a sub-account
    }

    private static class Device {
        String ix, name, ownerIx, ip, routerIp, p2pName;
        int port, routerPort;
    }

    private static class Session {
        String accountIx, mobileKey;
        long issued;
        boolean displaced;
    }

    private static class Reply extends Exception {
        final int code;
        Reply(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ----------------------------------------------------------------------------------------
    //      Start and stop
    // ----------------------------------------------------------------------------------------

    /**
     * Starts a server with fresh starting data on 127.0.0.1 (port 0 = any free port), stopping one
     * started before by this method. Returns the base URL for api.ServerConfig.apiBaseUrl.
     */
    public static synchronized String start(int port) throws IOException {
        stop();
        running = new CloudServer(port);
        return running.getApiBaseUrl();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    /** The server started by {@link #start(int)}, or null. */
    public static synchronized CloudServer get() {
        return running;
    }

    /** The log-upload URL of the running server, for api.ServerConfig.logUploadUrl. */
    public static synchronized String getLogUploadUrl() {
        return running == null ? null : running.baseUrl() + "upload/text.php";
    }

    public CloudServer(int port) throws IOException {
        loadData();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/API/", this::handleApi);
        http.createContext("/upload/", this::handleUpload);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "CloudServer");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public String getApiBaseUrl() {
        return baseUrl() + "API/";
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Marks every open session as expired, as if its lifetime had run out. */
    public synchronized void expireSessions() {
        for (Session s : sessions.values()) s.issued = Long.MIN_VALUE / 2;
    }

    /**
     * Asked by the recorder stand-in: whether the connect token belongs to a valid session whose
     * account holds the device at this address (its p2p name, or its device or router address and port).
     */
    public synchronized boolean holdsDevice(String token, String address, int port) {
        try {
            for (Device d : usableDevices(session(new JSONObject().put("connect_token", token)))) {
                if (d.p2pName.equals(address) || (d.ip.equals(address) && d.port == port)
                        || (d.routerIp.equals(address) && d.routerPort == port)) return true;
            }
        } catch (Reply | JSONException e) {
            // no such session: refused
        }
        return false;
    }

    public synchronized List<String> getUploadedLogs() {
        return new ArrayList<>(uploadedLogs);
    }

    public static void main(String[] args) throws IOException {
        String base = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Cloud API stand-in: " + base + "  log upload: " + getLogUploadUrl());
    }

    // ----------------------------------------------------------------------------------------
    //      Starting data
    // ----------------------------------------------------------------------------------------

    private void loadData() throws IOException {
        try (InputStream in = CloudServer.class.getResourceAsStream(DATA_FILE)) {
            if (in == null) throw new IOException(DATA_FILE + " not found on the class path");
            JSONObject data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));

            JSONArray list = data.optJSONArray("accounts");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Account a = new Account();
                a.ix = o.getString("account_ix");
                a.id = o.getString("account_id");
                a.pw = sha256(o.getString("password"));
                a.name = o.optString("name");
                a.mobile = o.optString("mobile");
                a.email = o.optString("email");
                a.ownerIx = o.has("owner_ix") ? o.getString("owner_ix") : null;
                JSONArray devs = o.optJSONArray("devices");
                for (int j = 0; devs != null && j < devs.length(); j++) a.devices.add(key(devs.getString(j)));
                accounts.put(a.ix, a);
                nextIx = Math.max(nextIx, Integer.parseInt(a.ix) + 1);
            }

            list = data.optJSONArray("devices");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Device d = new Device();
                d.ix = o.getString("device_ix");
                d.name = o.getString("device_name");
                d.ownerIx = o.getString("owner_ix");
                d.ip = o.optString("device_ip");
                d.port = o.optInt("device_port");
                d.routerIp = o.optString("router_ip");
                d.routerPort = o.optInt("router_port");
                d.p2pName = o.optString("p2p_name");
                devices.put(key(d.ix), d);
            }

            list = data.optJSONArray("event_types");
            for (int i = 0; list != null && i < list.length(); i++) eventTypes.add(list.getJSONObject(i));
            list = data.optJSONArray("events");
            for (int i = 0; list != null && i < list.length(); i++) events.add(list.getJSONObject(i));
        } catch (JSONException e) {
            throw new IOException("Bad " + DATA_FILE + ": " + e.getMessage(), e);
        }
    }

    // ----------------------------------------------------------------------------------------
    //      HTTP
    // ----------------------------------------------------------------------------------------

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "");
                return;
            }
            String endpoint = ex.getRequestURI().getPath().substring("/API/".length());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject reply = new JSONObject();
            try {
                JSONObject req;
                try {
                    req = new JSONObject(body);
                } catch (JSONException e) {
                    throw new Reply(ERR_PARAM, "The request is not a JSON object.");
                }
                synchronized (this) {
                    if (!dispatch(endpoint, req, reply)) {
                        send(ex, 404, "");
                        return;
                    }
                }
                reply.put("result", OK);
                reply.put("result_message", "");
            } catch (Reply r) {
                reply = new JSONObject();
                reply.put("result", r.code);
                reply.put("result_message", r.getMessage());
            }
            send(ex, 200, reply.toString());
        } catch (JSONException e) {
            send(ex, 500, "");
        } finally {
            ex.close();
        }
    }

    private void handleUpload(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/text.php")) {
                send(ex, 404, "");
                return;
            }
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            // Parts are split on the boundary line.
            String name = null, text = null;
            for (String part : body.split("\r\n--MultipartBoundaries(--)?\r\n")) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0) continue;
                String header = part.substring(0, head);
                String value = part.substring(head + 4);
                if (header.contains("name=\"name\"")) name = value;
                else if (header.contains("name=\"text\"")) text = value;
            }
            if (name == null || text == null) {
                send(ex, 400, "missing name or text");
                return;
            }
            synchronized (this) {
                uploadedLogs.add(name + "\n" + text);
            }
            send(ex, 200, "OK " + name);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    //      Endpoints
    // ----------------------------------------------------------------------------------------

    private boolean dispatch(String endpoint, JSONObject q, JSONObject r) throws Reply, JSONException {
        switch (endpoint) {
            case "CheckOverlapID": checkOverlapId(q, r); break;
            case "CloudSignUp": cloudSignUp(q); break;
            case "LogIn": logIn(q, r); break;
            case "LogOut": sessions.remove(q.optString("connect_token")); break;
            case "InitializedForApp": initializedForApp(q, r); break;
            case "Withdrawal": withdrawal(q); break;
            case "GetProfile": getProfile(q, r); break;
            case "ChangeProfile": changeProfile(q); break;
            case "ChangePassword": changePassword(q); break;
            case "GetUsableDevice": r.put("result_list", deviceList(usableDevices(session(q)))); break;
            case "GetDeviceConnectInfo": getDeviceConnectInfo(q, r); break;
            case "GetUserAccount": getUserAccount(q, r); break;
            case "AddUserAccount": addUserAccount(q); break;
            case "DelUserAccount": delUserAccount(q); break;
            case "ChangeUserPassword": subAccount(q).pw = required(q, "new_pw"); break;
            case "GetUserDevice": getUserDevice(q, r); break;
            case "SetUserDevice": setUserDevice(q); break;
            case "GetBaseEvent": session(q); r.put("result_list", new JSONArray(eventTypes)); break;
            case "SearchEventLog": searchEventLog(q, r); break;
            default: return false;
        }
        return true;
    }

    private void checkOverlapId(JSONObject q, JSONObject r) throws Reply, JSONException {
        String id = checkId(q.optString("cloud_id"));
        String key = UUID.randomUUID().toString().replace("-", "");
        signUpKeys.put(id, key);
        r.put("sign_up_key", key);
    }

    private void cloudSignUp(JSONObject q) throws Reply {
        String id = checkId(q.optString("cloud_id"));
        String key = signUpKeys.get(id);
        if (key == null || !key.equals(q.optString("sign_up_key")))
            throw new Reply(ERR_SIGN_UP_KEY, "Check the ID for duplicates first.");
        signUpKeys.remove(id);
        newAccount(id, q.optString("cloud_pw"), q, null);
    }

    private void logIn(JSONObject q, JSONObject r) throws Reply, JSONException {
        Account a = findById(q.optString("account_id").trim());
        if (a == null || !a.pw.equals(q.optString("account_pw")))
            throw new Reply(ERR_LOGIN, "The ID or password is incorrect.");
        a.mobileKey = q.optString("mobile_key");
        for (Session old : sessions.values()) {
            if (old.accountIx.equals(a.ix) && !old.mobileKey.equals(a.mobileKey)) old.displaced = true;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        Session s = new Session();
        s.accountIx = a.ix;
        s.mobileKey = a.mobileKey;
        s.issued = System.currentTimeMillis();
        sessions.put(token, s);
        r.put("connect_token", token);
        accountInfo(a, r);
    }

    private void initializedForApp(JSONObject q, JSONObject r) throws Reply, JSONException {
        Account a = session(q);
        a.mobileKey = q.optString("mobile_key");
        sessions.get(q.optString("connect_token")).mobileKey = a.mobileKey;
        accountInfo(a, r);
    }

    private void accountInfo(Account a, JSONObject r) throws JSONException {
        r.put("account_type", a.ownerIx == null ? 1 : 2);
        r.put("permission_list", new JSONArray());
        r.put("device_list", deviceList(usableDevices(a)));
    }

    private void withdrawal(JSONObject q) throws Reply {
        Account a = session(q);
        if (!a.id.equals(q.optString("cloud_id")) || !a.pw.equals(q.optString("cloud_pw")))
            throw new Reply(ERR_PASSWORD, "The ID or password is incorrect.");
        removeAccount(a);
        for (Account sub : new ArrayList<>(accounts.values())) {
            if (a.ix.equals(sub.ownerIx)) removeAccount(sub);
        }
        devices.values().removeIf(d -> d.ownerIx.equals(a.ix));
    }

    private void getProfile(JSONObject q, JSONObject r) throws Reply, JSONException {
        Account a = session(q);
        JSONObject o = new JSONObject();
        o.put("account_id", a.id);
        o.put("name", a.name);
        o.put("mobile", a.mobile);
        o.put("email", a.email);
        r.put("result_list", new JSONArray().put(o));
    }

    private void changeProfile(JSONObject q) throws Reply {
        Account a = session(q);
        a.name = required(q, "account_name");
        a.mobile = required(q, "account_mobile");
        a.email = q.optString("account_email");
    }

    private void changePassword(JSONObject q) throws Reply {
        Account a = session(q);
        if (!a.pw.equals(q.optString("current_pw")))
            throw new Reply(ERR_PASSWORD, "The current password is incorrect.");
        a.pw = required(q, "new_pw");
    }

    private void getDeviceConnectInfo(JSONObject q, JSONObject r) throws Reply, JSONException {
        Set<String> wanted = keys(q.optString("device_ix_list"));
        JSONArray list = new JSONArray();
        for (Device d : usableDevices(session(q))) {
            if (!wanted.isEmpty() && !wanted.contains(key(d.ix))) continue;
            JSONObject o = new JSONObject();
            o.put("device_ix", d.ix);
            o.put("device_ip", d.ip);
            o.put("device_port", d.port);
            o.put("router_ip", d.routerIp);
            o.put("router_port", d.routerPort);
            o.put("p2p_name", d.p2pName);
            list.put(o);
        }
        r.put("result_list", list);
    }

    private void getUserAccount(JSONObject q, JSONObject r) throws Reply, JSONException {
        Account owner = ownerSession(q);
        JSONArray list = new JSONArray();
        for (Account a : accounts.values()) {
            if (!owner.ix.equals(a.ownerIx)) continue;
            JSONObject o = new JSONObject();
            o.put("account_id", a.id);
            o.put("account_ix", a.ix);
            o.put("name", a.name);
            o.put("mobile", a.mobile);
            o.put("email", a.email);
            list.put(o);
        }
        r.put("result_list", list);
    }

    private void addUserAccount(JSONObject q) throws Reply {
        Account owner = ownerSession(q);
        String id = checkId(q.optString("account_id"));
        signUpKeys.remove(id);
        newAccount(id, q.optString("account_pw"), q, owner.ix);
    }

    private void delUserAccount(JSONObject q) throws Reply {
        removeAccount(subAccount(q));
    }

    private void getUserDevice(JSONObject q, JSONObject r) throws Reply, JSONException {
        Account sub = subAccount(q);
        r.put("result_list", deviceList(usableDevices(sub)));
    }

    private void setUserDevice(JSONObject q) throws Reply {
        Account sub = subAccount(q);
        Set<String> wanted = keys(q.optString("device_ix_list"));
        Set<String> chosen = new HashSet<>();
        for (Device d : usableDevices(accounts.get(sub.ownerIx))) {
            // The client sends "" when every device is checked (its list of all is null), so an
            // empty list assigns them all.
            if (wanted.isEmpty() || wanted.contains(key(d.ix))) chosen.add(key(d.ix));
        }
        if (chosen.size() < wanted.size())
            throw new Reply(ERR_PARAM, "Unknown device in the list.");
        sub.devices = chosen;
    }

    private void searchEventLog(JSONObject q, JSONObject r) throws Reply, JSONException {
        Set<String> usable = new HashSet<>();
        for (Device d : usableDevices(session(q))) usable.add(key(d.ix));
        Set<String> wantedDevices = keys(q.optString("device_ix_list"));
        Set<String> wantedCodes = new HashSet<>(split(q.optString("event_code_list")));
        String from = digits(q.optString("str_time"));
        String to = digits(q.optString("end_time"));
        int page = Math.max(1, toInt(q.optString("page_no"), 1));
        int count = Math.max(1, toInt(q.optString("page_cnt"), 20));

        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : events) {
            String dev = key(e.optString("device_ix"));
            String time = digits(e.optString("event_time"));
            if (!usable.contains(dev)) continue;
            if (!wantedDevices.isEmpty() && !wantedDevices.contains(dev)) continue;
            if (!wantedCodes.isEmpty() && !wantedCodes.contains(e.optString("event_code"))) continue;
            if (!from.isEmpty() && time.compareTo(from) < 0) continue;
            if (!to.isEmpty() && time.compareTo(to) > 0) continue;
            found.add(e);
        }
        // Newest first
        found.sort((a, b) -> digits(b.optString("event_time")).compareTo(digits(a.optString("event_time"))));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * count; i < found.size() && i < page * count; i++) list.put(found.get(i));
        r.put("result_list", list);
    }

    // ----------------------------------------------------------------------------------------
    //      Helpers
    // ----------------------------------------------------------------------------------------

    private Account session(JSONObject q) throws Reply {
        Session s = sessions.get(q.optString("connect_token"));
        Account a = (s == null) ? null : accounts.get(s.accountIx);
        if (a == null)
            throw new Reply(ERR_SESSION, "The session is not valid. Please sign in again.");
        if (s.displaced) {
            sessions.remove(q.optString("connect_token"));
            throw new Reply(ERR_OTHER_PHONE, "The account has signed in on another phone.");
        }
        if (System.currentTimeMillis() - s.issued > sessionLifetimeMs) {
            sessions.remove(q.optString("connect_token"));
            throw new Reply(ERR_SESSION, "The session has expired. Please sign in again.");
        }
        return a;
    }

    private Account ownerSession(JSONObject q) throws Reply {
        Account a = session(q);
        if (a.ownerIx != null)
            throw new Reply(ERR_PERMISSION, "Only the main account can manage sub-accounts.");
        return a;
    }

    private Account subAccount(JSONObject q) throws Reply {
        Account owner = ownerSession(q);
        Account sub = accounts.get(q.optString("account_ix"));
        if (sub == null || !owner.ix.equals(sub.ownerIx))
            throw new Reply(ERR_NO_ACCOUNT, "No such sub-account.");
        return sub;
    }

    private String checkId(String id) throws Reply {
        if (id.length() < 4 || id.length() > 32)
            throw new Reply(ERR_PARAM, "The ID must be 4 to 32 characters long.");
        if (findById(id) != null)
            throw new Reply(ERR_ID_IN_USE, "This ID is already in use.");
        return id;
    }

    private void newAccount(String id, String pw, JSONObject q, String ownerIx) throws Reply {
        if (!pw.matches("[0-9a-f]{64}"))
            throw new Reply(ERR_PARAM, "The password is not valid.");
        Account a = new Account();
        a.ix = String.valueOf(nextIx++);
        a.id = id;
        a.pw = pw;
        a.name = required(q, "account_name");
        a.mobile = required(q, "account_mobile");
        a.email = q.optString("account_email");
        a.ownerIx = ownerIx;
        accounts.put(a.ix, a);
    }

    private void removeAccount(Account a) {
        accounts.remove(a.ix);
        sessions.values().removeIf(s -> s.accountIx.equals(a.ix));
    }

    private Account findById(String id) {
        for (Account a : accounts.values()) {
            if (a.id.equals(id)) return a;
        }
        return null;
    }

    private List<Device> usableDevices(Account a) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (a.ownerIx == null ? d.ownerIx.equals(a.ix) : a.devices.contains(key(d.ix))) list.add(d);
        }
        return list;
    }

    private static JSONArray deviceList(List<Device> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Device d : list) {
            JSONObject o = new JSONObject();
            o.put("device_ix", d.ix);
            o.put("device_name", d.name);
            array.put(o);
        }
        return array;
    }

    private static String required(JSONObject q, String name) throws Reply {
        String value = q.optString(name).trim();
        if (value.isEmpty()) throw new Reply(ERR_PARAM, "Missing " + name + ".");
        return value;
    }

    /** Device ids are compared without dashes: lists from the client have them removed. */
    private static String key(String deviceIx) {
        return deviceIx.replace("-", "").toLowerCase();
    }

    private static Set<String> keys(String csv) {
        Set<String> set = new HashSet<>();
        for (String s : split(csv)) set.add(key(s));
        return set;
    }

    private static List<String> split(String csv) {
        List<String> list = new ArrayList<>();
        for (String s : Arrays.asList(csv.split(","))) {
            if (!s.trim().isEmpty()) list.add(s.trim());
        }
        return list;
    }

    private static String digits(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    private static int toInt(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String sha256(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
