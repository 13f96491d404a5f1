package com.lanvolio.unixbased.cloud;

import com.lanvolio.unixbased.callback.Dra2JniLib;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One device (video recorder) of the device list. The stored fields are written and read by
 * DeviceDatabase in column order and by DeviceCodec; the cloud fields come from the web API; the
 * rest is runtime state of DraConnectionManager and is never stored.
 */
public class DeviceInfo {
    // Connect types, as DraConnectionManager numbers them.
    private static final int CONNECT_NONE = 0;
    private static final int CONNECT_MAGIC_IP = 1;
    private static final int CONNECT_PUBLIC_IP = 2;
    private static final int CONNECT_LOCAL_IP = 3;
    private static final int CONNECT_RELAY = 4;
    private static final int CONNECT_MAGIC_IP_BACKUP = 5;
    private static final int CONNECT_RELAY_BACKUP = 6;

    // ---- stored fields (DeviceTable columns) ----
    /** uuid: shorter than 30 characters for a server (cloud) device. */
    public String deviceUuid;
    /** devName: the name shown in the list. */
    public String name;
    /** deviceName: the model the DVR reports. */
    public String model;
    /** magicIp: the address is a P2P name and has no port. */
    public boolean useMagicIp;
    /** id */
    public String user;
    public String password;
    /** eventOnly: play event records only. */
    public boolean eventOnly;
    /** advSearch: enhanced search. */
    public boolean enhancedSearch;
    /** highres1Div: high resolution in single division. */
    public boolean highRes1Div;
    /** autoLogin */
    public boolean autoLogin;
    /** deviceSort: sort order of the list. */
    public int sortOrder;
    /** encrypted: the DVR uses encrypted login. */
    public boolean encrypted;
    /** channelSort and classicSort2x2..6x6: channel layouts per grid. */
    public byte[] channelSort;
    public byte[] classicSort2x2;
    public byte[] classicSort3x3;
    public byte[] classicSort4x4;
    public byte[] classicSort5x5;
    public byte[] classicSort6x6;
    /** lastUpdate */
    public String timeStamp;
    /** ptzSpeed: 32 bytes. */
    public byte[] ptzSpeed;
    /** showPos */
    public boolean showPosition;
    /** latestDiv: last grid division. */
    public int lastDivision;

    private String host;
    private int port;

    // ---- list state ----
    /** Server (cloud) device. */
    public boolean serverDevice;
    /** Row checkbox selection in the device list. */
    public boolean checked;

    // ---- cloud connect info ----
    public String localIp;
    public int localPort;
    public String publicIp;
    public int publicPort;
    /** P2P name */
    public String magicIp;

    // ---- connection state (DraConnectionManager) ----
    /** Live handle. */
    public long liveHandle;
    /** Search handle. */
    public long searchHandle;
    /** Play handle. */
    public long playHandle;
    public long playEventHandle;
    public boolean connecting;
    public boolean disconnecting;
    public boolean liveLoggedIn;
    public boolean searchLoggedIn;
    public boolean playLoggedIn;
    public boolean playReady;
    public boolean liveBound;
    public boolean playbackBound;
    public boolean liveDisconnectRequested;
    public boolean playbackDisconnectRequested;
    public boolean liveForceDisconnect;
    public boolean playbackForceDisconnect;
    public boolean liveShown;
    public boolean playShown;
    /** Selected audio channel, -1 = mute. */
    public int audioChannel = -1;
    public boolean skipEnabled;
    public boolean skipMode;
    public boolean erecOnly;
    public boolean panicRecording;
    public int ptzDirection;
    public int ptzChannel;
    public int ptzTimeout;
    public int alarmCount;
    public int alarmStatus;
    public int liveConnectType;
    public int pendingType;
    public String lastError;
    public String dvrName;
    public String dvrVersion;
    public String relayHost;
    public String accountName;
    public String accountPassword;
    /** Current connect type, 0 = none left. */
    public int connectType;

    private int channelCount;
    private final List<Integer> connectOrder = new ArrayList<>();

    public DeviceInfo() {
    }

    /** Fills every field that the database binds, and gives a local device a new uuid. */
    public void ensureDefaults() {
        if (deviceUuid == null || deviceUuid.isEmpty()) deviceUuid = UUID.randomUUID().toString();
        if (name == null) name = "";
        if (model == null) model = "";
        if (host == null) host = "";
        if (user == null) user = "";
        if (password == null) password = "";
        if (timeStamp == null) timeStamp = "";
        if (channelSort == null) channelSort = new byte[0];
        if (classicSort2x2 == null) classicSort2x2 = new byte[0];
        if (classicSort3x3 == null) classicSort3x3 = new byte[0];
        if (classicSort4x4 == null) classicSort4x4 = new byte[0];
        if (classicSort5x5 == null) classicSort5x5 = new byte[0];
        if (classicSort6x6 == null) classicSort6x6 = new byte[0];
        if (ptzSpeed == null || ptzSpeed.length != 32) ptzSpeed = new byte[32];
    }

    public void setAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getPreferredHost() {
        return host;
    }

    public int getPreferredPort() {
        return port;
    }

    /** The address for the current connect type; the stored one when there is no cloud info. */
    public String getAddress() {
        switch (connectType) {
            case CONNECT_LOCAL_IP:
                return localIp;
            case CONNECT_PUBLIC_IP:
                return isEmpty(publicIp) ? host : publicIp;
            case CONNECT_MAGIC_IP:
            case CONNECT_RELAY:
            case CONNECT_MAGIC_IP_BACKUP:
            case CONNECT_RELAY_BACKUP:
                return isEmpty(magicIp) ? host : magicIp;
            default:
                return host;
        }
    }

    public int getPort() {
        switch (connectType) {
            case CONNECT_LOCAL_IP:
                return localPort;
            case CONNECT_PUBLIC_IP:
                return isEmpty(publicIp) ? port : publicPort;
            case CONNECT_MAGIC_IP:
            case CONNECT_RELAY:
            case CONNECT_MAGIC_IP_BACKUP:
            case CONNECT_RELAY_BACKUP:
                return isEmpty(magicIp) ? port : 0;
            default:
                return port;
        }
    }

    public boolean hasAnyAddress() {
        return !isEmpty(host) || !isEmpty(localIp) || !isEmpty(publicIp) || !isEmpty(magicIp);
    }

    /**
     * Builds the connect order from the addresses there are: local IP, public IP, then the P2P
     * name by magic IP and relay on the primary and the backup host. The given type, if it is
     * in the order, is tried first. connectType becomes the first type, 0 if there is none.
     */
    public void resetConnectOrder(int current) {
        connectOrder.clear();
        if (!isEmpty(localIp) && localPort > 0) connectOrder.add(CONNECT_LOCAL_IP);
        if ((!isEmpty(publicIp) && publicPort > 0) || (!useMagicIp && !isEmpty(host) && port > 0))
            connectOrder.add(CONNECT_PUBLIC_IP);
        if (!isEmpty(magicIp) || (useMagicIp && !isEmpty(host))) {
            connectOrder.add(CONNECT_MAGIC_IP);
            connectOrder.add(CONNECT_RELAY);
            connectOrder.add(CONNECT_MAGIC_IP_BACKUP);
            connectOrder.add(CONNECT_RELAY_BACKUP);
        }
        if (connectOrder.remove(Integer.valueOf(current))) connectOrder.add(0, current);
        connectType = connectOrder.isEmpty() ? CONNECT_NONE : connectOrder.remove(0);
    }

    /** More connect types remain after the current one. */
    public boolean hasConnectOrder() {
        return !connectOrder.isEmpty();
    }

    /** Moves to the next connect type and returns it, 0 when none is left. */
    public int advanceConnectType() {
        connectType = connectOrder.isEmpty() ? CONNECT_NONE : connectOrder.remove(0);
        return connectType;
    }

    public String getTypeName() {
        switch (connectType) {
            case CONNECT_MAGIC_IP: return "magic IP";
            case CONNECT_PUBLIC_IP: return "public IP";
            case CONNECT_LOCAL_IP: return "local IP";
            case CONNECT_RELAY: return "relay";
            case CONNECT_MAGIC_IP_BACKUP: return "magic IP (backup)";
            case CONNECT_RELAY_BACKUP: return "relay (backup)";
            default: return "none";
        }
    }

    public boolean hasBinding() {
        return liveBound || playbackBound;
    }

    public boolean hasDisconnectRequest() {
        return liveDisconnectRequested || playbackDisconnectRequested || liveForceDisconnect || playbackForceDisconnect;
    }

    public boolean hasLiveDisconnectRequest() {
        return liveDisconnectRequested || liveForceDisconnect;
    }

    public boolean hasPlaybackDisconnectRequest() {
        return playbackDisconnectRequested || playbackForceDisconnect;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int count) {
        channelCount = count;
    }

    public void refreshTimestamp() {
        timeStamp = String.valueOf(System.currentTimeMillis());
    }

    /** The stored user id in plain text: decrypted for a DVR with encrypted login. */
    public String getUser() {
        if (!encrypted || user == null || user.isEmpty()) return user;
        return Dra2JniLib.decryptString(user);
    }

    /** Encrypts the stored user id for a DVR with encrypted login. */
    public void encryptUser() {
        user = Dra2JniLib.encryptString(0, user);
    }

    /** Encrypts the stored password for a DVR with encrypted login. */
    public void encryptPassword() {
        password = Dra2JniLib.encryptString(0, password);
    }

    /** Encrypts the credentials entered for this connection. */
    public void encryptAccountFields() {
        accountName = Dra2JniLib.encryptString(0, accountName);
        accountPassword = Dra2JniLib.encryptString(0, accountPassword);
    }

    /** Copies the stored, list and cloud fields of another device. */
    public void copyFrom(DeviceInfo other) {
        deviceUuid = other.deviceUuid;
        name = other.name;
        model = other.model;
        useMagicIp = other.useMagicIp;
        user = other.user;
        password = other.password;
        eventOnly = other.eventOnly;
        enhancedSearch = other.enhancedSearch;
        highRes1Div = other.highRes1Div;
        autoLogin = other.autoLogin;
        sortOrder = other.sortOrder;
        encrypted = other.encrypted;
        channelSort = other.channelSort;
        classicSort2x2 = other.classicSort2x2;
        classicSort3x3 = other.classicSort3x3;
        classicSort4x4 = other.classicSort4x4;
        classicSort5x5 = other.classicSort5x5;
        classicSort6x6 = other.classicSort6x6;
        timeStamp = other.timeStamp;
        ptzSpeed = other.ptzSpeed;
        showPosition = other.showPosition;
        lastDivision = other.lastDivision;
        host = other.host;
        port = other.port;
        serverDevice = other.serverDevice;
        localIp = other.localIp;
        localPort = other.localPort;
        publicIp = other.publicIp;
        publicPort = other.publicPort;
        magicIp = other.magicIp;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
