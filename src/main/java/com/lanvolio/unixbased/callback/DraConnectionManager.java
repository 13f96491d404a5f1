/*
 * Connects and tears down a device's live, search and play native sessions by passing Messages
 * between two handlers and the native event callbacks. connectDevice and disconnectDevice set
 * DeviceInfo flags and call finishConnect or finishDisconnect on the main looper. Each of those
 * posts at most one start, stop or delete step to the worker. The reply comes back as a native
 * event or a direct post to mainHandler, and ResultHandler then calls the finish method again to
 * pick the next step. The DeviceInfo flags for binding, login, in-flight work and teardown
 * requests are shared state that both handlers and the event callbacks read and write, and they
 * set the order of the steps. The other public methods send one-off native commands to whichever
 * session is logged in.
 */
package com.lanvolio.unixbased.callback;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.cloud.ScheduleParser;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.config.GlobalState;

/**
 * Singleton that drives three native sessions per device: live, search and play. Their handles are
 * kept in liveHandle, searchHandle and playHandle, and 0 means no handle. Native start, stop
 * and delete calls run on a worker thread. The connect and disconnect sequence runs on
 * mainHandler, one step at a time: live, then search, then play to connect, and the reverse to
 * disconnect.
 */
public class DraConnectionManager implements Dra2JniLib.EventListener {
    private static final String TAG = "3R_DraUtil";
    /**
     * Passed with the selected host and port to draSetP2PMaster, for the magic IP and relay
     * connect types in both their primary and backup forms.
     */
    private static final String P2P_MASTER_PATH = "cab/GetIPT-NetForClient";

    /**
     * Made on the first getInstance call and set back to null by release, so the next getInstance
     * builds a new manager with a new worker thread.
     */
    private static DraConnectionManager instance;

    /**
     * May be null. Every use in this class checks it before calling, and release clears it.
     */
    private ItemCallback callback;
    /**
     * Bound to the looper of the HandlerThread made in the constructor. The native start, stop and
     * delete calls run here through WorkerHandler.
     */
    private Handler workerHandler;
    /**
     * Receives replies from the worker and from native callbacks and drives the sequence. It also
     * holds the delayed MSG_CONNECT_TIMEOUT and MSG_CONNECT_RETRY messages.
     */
    private Handler mainHandler;

    /**
     * mainHandler runs on the main looper, whichever thread builds the manager.
     */
    private DraConnectionManager() {
        final HandlerThread thread = new HandlerThread("3R_DraUtil");
        thread.start();
        // WorkerHandler is a Handler.Callback, so each message posted through workerHandler is
        // handled on the new thread's looper, not on the caller's thread.
        workerHandler = new Handler(thread.getLooper(), new WorkerHandler());
        mainHandler = new Handler(Looper.getMainLooper(), new ResultHandler());
        // Registers this manager for the native event and info callbacks below. release removes it
        // again with resetEventListener.
        Dra2JniLib.setEventListener(this);
    }

    // private functions for worker thread
    private void startLive(final DeviceInfo item) {
        // A message with no obj reaches here as null and does nothing.
        if (item == null) return;

        // check flags
        if (!item.liveBound) return;
        // A start posted while another start or stop is in flight is dropped without reply.
        // finishConnect itself waits on these flags before it posts a step.
        if (item.connecting || item.disconnecting) return;
        // A pending forced teardown of either side blocks every start, including this live start
        // for a playback-only force flag.
        if (item.liveForceDisconnect) return;
        if (item.playbackForceDisconnect) return;

        // reset failure state
        item.liveDisconnectRequested = false;

        // check account info and address
        if (ensureCredentials(item) || !item.hasAnyAddress()) {
            // A true result from ensureCredentials means there is no user name. The attempt ends
            // with MSG_ACCOUNT_REQUIRED, which ResultHandler turns into onConnectInfoRequired.
            item.connecting = false;
            // Sent to mainHandler so the callback runs on the main thread. obj carries the device,
            // because ResultHandler rejects messages without one.
            final Message message = Message.obtain(mainHandler, MSG_ACCOUNT_REQUIRED);
            message.obj = item;
            message.sendToTarget();
            return;
        }

        // register device handle
        if (item.liveHandle == 0L) {
            // The handle survives failed attempts and is reused on the next retry. Only deleteLive
            // sets it back to 0. onLiveEvent and onLiveInfo find the device from the handle that
            // native events carry.
            item.liveHandle = Dra2JniLib.draLiveNew(0, 0);
        }

        // check if device is already logged in
        if (item.liveLoggedIn) return;
        // Set before any native call so that other starts and stops are refused. onLiveEvent
        // clears it on EVENT_CONNECTED, whatever the value, and on the retry and drop branches of
        // EVENT_DISCONNECTED.
        item.connecting = true;

        if (AppConfig.debug) {
            if (item.connectType == CONNECT_MAGIC_IP)
                Log.i(TAG, "Connect live by magic IP: " + item.magicIp);
            else if (item.connectType == CONNECT_MAGIC_IP_BACKUP)
                Log.i(TAG, "Connect live by magic IP (switched): " + item.magicIp);
            else if (item.connectType == CONNECT_LOCAL_IP)
                Log.i(TAG, "Connect live by local IP: " + item.localIp + ":" + item.localPort);
            else if (item.connectType == CONNECT_PUBLIC_IP)
                Log.i(TAG, "Connect live by public IP: " + item.publicIp + ":" + item.publicPort);
            else if (item.connectType == CONNECT_RELAY)
                Log.i(TAG, "Connect live by relay: " + item.magicIp);
            else if (item.connectType == CONNECT_RELAY_BACKUP)
                Log.i(TAG, "Connect live by relay (switched): " + item.magicIp);
        }

        // setup p2p connection
        switch (item.connectType) {
            // CONNECT_PUBLIC_IP and CONNECT_LOCAL_IP match no case, so no P2P master or P2P type
            // is set for them; only the login call below gives them an address.
            case CONNECT_MAGIC_IP:
            case CONNECT_RELAY:
                // selectHost runs before getHost and getPort are read for the master address.
                // Index 0 serves magic IP and relay, and the P2P type is 1 for magic IP and 2 for
                // relay.
                GlobalState.selectHost(0);
                Dra2JniLib.draSetP2PMaster(item.liveHandle,
                        GlobalState.getHost(), GlobalState.getPort(), P2P_MASTER_PATH);
                Dra2JniLib.draSetP2PConnectType(item.liveHandle,
                        item.connectType == CONNECT_MAGIC_IP ? 1 : 2);
                break;
            // Backup types use host index 1 and otherwise match the primary case. For example,
            // CONNECT_RELAY_BACKUP (6) gives host 1 and P2P type 2.
            case CONNECT_MAGIC_IP_BACKUP:
            case CONNECT_RELAY_BACKUP:
                GlobalState.selectHost(1);
                Dra2JniLib.draSetP2PMaster(item.liveHandle,
                        GlobalState.getHost(), GlobalState.getPort(), P2P_MASTER_PATH);
                Dra2JniLib.draSetP2PConnectType(item.liveHandle,
                        item.connectType == CONNECT_MAGIC_IP_BACKUP ? 1 : 2);
                break;
        }

        // send login info
        if (item.encrypted) {
            // The encrypted login takes the name and password as byte arrays from stringToByteArr,
            // while the plain login takes the strings. Both pass getAddress, getPort and the same
            // final 10.
            final byte[] userName = Dra2JniLib.stringToByteArr(item.accountName);
            final byte[] userPass = Dra2JniLib.stringToByteArr(item.accountPassword);
            Dra2JniLib.draSetLoginCrypted(item.liveHandle, item.getAddress(), item.getPort(),
                    userName, userPass, 10);
        } else {
            Dra2JniLib.draSetLogin(item.liveHandle, item.getAddress(), item.getPort(),
                    item.accountName, item.accountPassword, 10);
        }

        // initialize decoder
        Dra2JniLib.draLiveDecodeInstance(item.liveHandle, 1, 0);
        // Callback kind 0 marks the live handle; startSearch passes 1 and startPlay 2. The
        // draLiveStart result is not checked: success or failure arrives later as EVENT_CONNECTED
        // in onLiveEvent.
        Dra2JniLib.draSetCb(item.liveHandle, 0);
        Dra2JniLib.draLiveSetAvCb(item.liveHandle);
        Dra2JniLib.draLiveSetEventCb(item.liveHandle);
        Dra2JniLib.draLiveSetDecMode(item.liveHandle, 0);

        // start connect
        Dra2JniLib.draLiveStart(item.liveHandle);
    }

    /**
     * Runs on the worker thread. There is no credential check and no login step: the handle is
     * built from the search handle's client id, and draPlayStart takes the search handle.
     * finishConnect reaches play only once searchLoggedIn is true, so the search handle exists by
     * then.
     */
    private void startPlay(final DeviceInfo item) {
        if (item == null) return;

        // check flags
        if (!item.playbackBound) return;
        // Same guards as startLive, except that binding is read from playbackBound, which search
        // and play share.
        if (item.connecting || item.disconnecting) return;
        if (item.liveForceDisconnect) return;
        if (item.playbackForceDisconnect) return;

        // reset failure state
        item.playbackDisconnectRequested = false;

        // register device handle
        if (item.playHandle == 0L) {
            // Created once and reused on later attempts. Only deletePlay sets it back to 0.
            // playEventHandle mirrors the handle: GlobalState.findItemByPlayHandle finds play events by it.
            item.playEventHandle = item.playHandle = Dra2JniLib.draPlayNew(Dra2JniLib.draClientId(item.searchHandle));
        }

        // check if device is already logged in
        if (item.playLoggedIn) return;
        // Cleared by onPlayEvent on EVENT_CONNECTED, whatever the value, or on an unrequested
        // EVENT_DISCONNECTED.
        item.connecting = true;

        if (AppConfig.debug) {
            if (item.connectType == CONNECT_MAGIC_IP)
                Log.i(TAG, "Connect play by magic IP: " + item.magicIp);
            else if (item.connectType == CONNECT_MAGIC_IP_BACKUP)
                Log.i(TAG, "Connect play by magic IP (switched): " + item.magicIp);
            else if (item.connectType == CONNECT_LOCAL_IP)
                Log.i(TAG, "Connect play by local IP: " + item.localIp + ":" + item.localPort);
            else if (item.connectType == CONNECT_PUBLIC_IP)
                Log.i(TAG, "Connect play by public IP: " + item.publicIp + ":" + item.publicPort);
            else if (item.connectType == CONNECT_RELAY)
                Log.i(TAG, "Connect play by relay: " + item.magicIp);
            else if (item.connectType == CONNECT_RELAY_BACKUP)
                Log.i(TAG, "Connect play by relay (switched): " + item.magicIp);
        }

        // setup p2p connection
        switch (item.connectType) {
            // The P2P setup matches startLive but targets playHandle. Local and public IP again
            // get none.
            case CONNECT_MAGIC_IP:
            case CONNECT_RELAY:
                GlobalState.selectHost(0);
                Dra2JniLib.draSetP2PMaster(item.playHandle,
                        GlobalState.getHost(), GlobalState.getPort(), P2P_MASTER_PATH);
                Dra2JniLib.draSetP2PConnectType(item.playHandle,
                        item.connectType == CONNECT_MAGIC_IP ? 1 : 2);
                break;
            case CONNECT_MAGIC_IP_BACKUP:
            case CONNECT_RELAY_BACKUP:
                GlobalState.selectHost(1);
                Dra2JniLib.draSetP2PMaster(item.playHandle,
                        GlobalState.getHost(), GlobalState.getPort(), P2P_MASTER_PATH);
                Dra2JniLib.draSetP2PConnectType(item.playHandle,
                        item.connectType == CONNECT_MAGIC_IP_BACKUP ? 1 : 2);
                break;
        }

        // initialize decoder
        Dra2JniLib.draPlayDecodeInstance(item.playHandle, 1);
        // Callback kind 2 marks the play handle.
        Dra2JniLib.draSetCb(item.playHandle, 2);
        Dra2JniLib.draPlaySetAvCb(item.playHandle);
        Dra2JniLib.draPlaySetEventCb(item.playHandle);
        Dra2JniLib.draPlaySetDecMode(item.playHandle, 0);
        // erecOnly is sent as 1 or 0, the same value startSearch passes to draSearchSetFilterRei,
        // so play and search get the same setting.
        Dra2JniLib.draPlaySetErecOnly(item.playHandle, item.erecOnly ? 1 : 0);

        // start connect
        Dra2JniLib.draPlayStart(item.playHandle, item.searchHandle);
    }

    /**
     * Runs on the worker thread and mirrors startLive, with playback binding and the search handle.
     */
    private void startSearch(final DeviceInfo item) {
        if (item == null) return;

        // check flags
        if (!item.playbackBound) return;
        // The search step is needed only for playback, so it checks playbackBound, like startPlay.
        if (item.connecting || item.disconnecting) return;
        if (item.liveForceDisconnect) return;
        if (item.playbackForceDisconnect) return;

        // reset failure status
        item.playbackDisconnectRequested = false;

        // check account info and address
        if (ensureCredentials(item) || !item.hasAnyAddress()) {
            // Same early exit as startLive: with no user name or no address, MSG_ACCOUNT_REQUIRED
            // is posted and searchHandle is left untouched.
            item.connecting = false;
            final Message message = Message.obtain(mainHandler, MSG_ACCOUNT_REQUIRED);
            message.obj = item;
            message.sendToTarget();
            return;
        }

        // register search handle
        if (item.searchHandle == 0L) {
            // Created once and reused across attempts; only deleteSearch resets it to 0. startPlay
            // builds the play handle from this handle's client id, so search must exist before
            // play.
            item.searchHandle = Dra2JniLib.draSearchNew(0);
        }

        // check if device is already logged in
        if (item.searchLoggedIn) return;
        // Cleared by onSearchEvent on EVENT_CONNECTED, or by the retry and drop branches of
        // EVENT_DISCONNECTED.
        item.connecting = true;

        if (AppConfig.debug) {
            if (item.connectType == CONNECT_MAGIC_IP)
                Log.i(TAG, "Connect search by magic IP: " + item.magicIp);
            else if (item.connectType == CONNECT_MAGIC_IP_BACKUP)
                Log.i(TAG, "Connect search by magic IP (switched): " + item.magicIp);
            else if (item.connectType == CONNECT_LOCAL_IP)
                Log.i(TAG, "Connect search by local IP: " + item.localIp + ":" + item.localPort);
            else if (item.connectType == CONNECT_PUBLIC_IP)
                Log.i(TAG, "Connect search by public IP: " + item.publicIp + ":" + item.publicPort);
            else if (item.connectType == CONNECT_RELAY)
                Log.i(TAG, "Connect search by relay: " + item.magicIp);
            else if (item.connectType == CONNECT_RELAY_BACKUP)
                Log.i(TAG, "Connect search by relay (switched): " + item.magicIp);
        }

        // setup p2p connection
        switch (item.connectType) {
            case CONNECT_MAGIC_IP:
            case CONNECT_RELAY:
                GlobalState.selectHost(0);
                Dra2JniLib.draSetP2PMaster(item.searchHandle,
                        GlobalState.getHost(), GlobalState.getPort(), P2P_MASTER_PATH);
                Dra2JniLib.draSetP2PConnectType(item.searchHandle,
                        item.connectType == CONNECT_MAGIC_IP ? 1 : 2);
                break;
            case CONNECT_MAGIC_IP_BACKUP:
            case CONNECT_RELAY_BACKUP:
                GlobalState.selectHost(1);
                Dra2JniLib.draSetP2PMaster(item.searchHandle,
                        GlobalState.getHost(), GlobalState.getPort(), P2P_MASTER_PATH);
                Dra2JniLib.draSetP2PConnectType(item.searchHandle,
                        item.connectType == CONNECT_MAGIC_IP_BACKUP ? 1 : 2);
                break;
        }

        // send login info
        if (item.encrypted) {
            final byte[] userName = Dra2JniLib.stringToByteArr(item.accountName);
            final byte[] userPass = Dra2JniLib.stringToByteArr(item.accountPassword);
            Dra2JniLib.draSetLoginCrypted(
                    item.searchHandle, item.getAddress(), item.getPort(), userName, userPass, 10);
        } else {
            Dra2JniLib.draSetLogin(item.searchHandle, item.getAddress(), item.getPort(),
                    item.accountName, item.accountPassword, 10);
        }
        // Callback kind 1 marks the search handle.
        Dra2JniLib.draSetCb(item.searchHandle, 1);
        // The result of the connect call that follows is not checked; it comes back as
        // EVENT_CONNECTED in onSearchEvent.
        Dra2JniLib.draSearchSetFilterRei(
                item.searchHandle, item.erecOnly ? 1 : 0);

        // start connect
        Dra2JniLib.draSearchConnect(item.searchHandle);
    }

    /**
     * Runs on the worker thread. It only stops the session; freeing the handle is the separate
     * deleteLive step that finishDisconnect posts afterwards.
     */
    private void stopLive(final DeviceInfo item) {
        if (item == null) return;

        // check flags
        if (item.connecting || item.disconnecting) return;
        // If live is still bound, a live disconnect request is consumed here and acted on only
        // when liveForceDisconnect is set. If live is not bound, the request proceeds. With no
        // request, only liveForceDisconnect lets it proceed.
        if (item.liveDisconnectRequested) {
            if (item.liveBound) {
                item.liveDisconnectRequested = false;
                if (!item.liveForceDisconnect) return;
            }
        } else {
            if (!item.liveForceDisconnect) return;
        }

        // restore display status
        restoreDisplay(item);

        // check if device is already logged in
        if (item.liveLoggedIn) {
            // disconnecting marks the stop as in flight. On a zero return, EVENT_DISCONNECTED in
            // onLiveEvent clears disconnecting and liveLoggedIn later. On a non-zero return, the state
            // is cleared here and MSG_LIVE_DISCONNECT is posted so the sequence still moves on.
            item.disconnecting = true;
            final int ret = Dra2JniLib.draLiveStop(item.liveHandle);
            if (ret != 0) {
                Log.w(TAG, "Failed to disconnect live: " + item.name + " (" + ret + ")");
                item.disconnecting = false;
                item.liveLoggedIn = false;
                item.liveShown = false;
                // This gives finishDisconnect the same MSG_LIVE_DISCONNECT that onLiveEvent posts
                // on EVENT_DISCONNECTED, with arg1 left at 0 by Message.obtain.
                final Message message = Message.obtain(mainHandler, MSG_LIVE_DISCONNECT);
                message.obj = item;
                message.sendToTarget();
            }
        }
    }

    /**
     * Runs on the worker thread with the same guard rules as stopLive, using the playback flags.
     * It also calls restoreDisplay and clears playReady before checking playLoggedIn.
     */
    private void stopPlay(final DeviceInfo item) {
        if (item == null) return;

        // check flags
        if (item.connecting || item.disconnecting) return;
        // For example, a request with playbackBound false goes on. A request with playbackBound
        // true clears the request and goes on only if playbackForceDisconnect is set. No request
        // and no force flag returns at once.
        if (item.playbackDisconnectRequested) {
            if (item.playbackBound) {
                item.playbackDisconnectRequested = false;
                if (!item.playbackForceDisconnect) return;
            }
        } else {
            if (!item.playbackForceDisconnect) return;
        }

        // restore display status
        restoreDisplay(item);
        item.playReady = false;

        // check if device is already logged in
        if (item.playLoggedIn) {
            // On a zero return, onPlayEvent's EVENT_DISCONNECTED later clears disconnecting and
            // playLoggedIn. On a non-zero return, this method clears them and posts
            // MSG_PLAY_DISCONNECT itself.
            item.disconnecting = true;
            final int ret = Dra2JniLib.draPlayStop(item.playHandle);
            if (ret != 0) {
                Log.w(TAG, "Failed to disconnect play: " + item.name + " (" + ret + ")");
                item.disconnecting = false;
                item.playLoggedIn = false;
                item.playReady = false;
                item.playShown = false;
                final Message message = Message.obtain(mainHandler, MSG_PLAY_DISCONNECT);
                message.obj = item;
                message.sendToTarget();
            }
        }
    }

    /**
     * Runs on the worker thread and mirrors stopPlay for search, reading the same
     * playbackDisconnectRequested and playbackForceDisconnect. It does not call restoreDisplay.
     */
    private void stopSearch(final DeviceInfo item) {
        if (item == null) return;

        // check flags
        if (item.connecting || item.disconnecting) return;
        if (item.playbackDisconnectRequested) {
            if (item.playbackBound) {
                item.playbackDisconnectRequested = false;
                if (!item.playbackForceDisconnect) return;
            }
        } else {
            if (!item.playbackForceDisconnect) return;
        }

        // reset playback ready status
        item.playReady = false;

        // check if device is already logged in
        if (item.searchLoggedIn) {
            // On a zero return, onSearchEvent's EVENT_DISCONNECTED finishes the state change. On a
            // non-zero return, the flags are cleared here and MSG_SEARCH_DISCONNECT is posted
            // directly.
            item.disconnecting = true;
            final int ret = Dra2JniLib.draSearchDisconnect(item.searchHandle);
            if (ret != 0) {
                Log.w(TAG, "Failed to disconnect search: " + item.name + " (" + ret + ")");
                item.disconnecting = false;
                item.searchLoggedIn = false;
                item.playReady = false;
                item.playShown = false;
                final Message message = Message.obtain(mainHandler, MSG_SEARCH_DISCONNECT);
                message.obj = item;
                message.sendToTarget();
            }
        }
    }

    // fills missing login info from the stored account; true if no user name is available
    private boolean ensureCredentials(final DeviceInfo item) {
        // A null or empty accountName falls back to user and is written back to the item. For
        // example, accountName "" with user "admin" stores "admin" and returns false.
        if (item.accountName == null || item.accountName.isEmpty())
            item.accountName = item.user;
        // The password is filled the same way but never affects the result, so an empty password
        // still returns false.
        if (item.accountPassword == null || item.accountPassword.isEmpty())
            item.accountPassword = item.password;
        return item.accountName == null || item.accountName.isEmpty();
    }

    /**
     * Runs on the worker thread. It always posts MSG_LIVE_DISCONNECT, even when liveHandle was
     * already 0, so finishDisconnect always gets a reply and moves on.
     */
    private void deleteLive(final DeviceInfo item) {
        if (item == null) return;

        // disconnect device
        item.liveShown = false;

        // unregister device handle
        if (item.liveHandle != 0L)
            Dra2JniLib.draLiveDelete(item.liveHandle);
        // Cleared after the delete so no later call uses the freed handle. The public live calls
        // check liveLoggedIn first, and a 0 handle makes startLive create a new one.
        item.liveLoggedIn = false;
        item.liveHandle = 0L;

        // inform disconnection to main thread
        final Message message = Message.obtain(mainHandler, MSG_LIVE_DISCONNECT);
        message.obj = item;
        message.sendToTarget();
    }

    /**
     * Mirrors deleteLive for play and replies with MSG_PLAY_DISCONNECT.
     */
    private void deletePlay(final DeviceInfo item) {
        if (item == null) return;

        // disconnect device
        item.playReady = false;
        item.playShown = false;

        // unregister device handle
        if (item.playHandle != 0L)
            Dra2JniLib.draPlayDelete(item.playHandle);
        item.playLoggedIn = false;
        // playEventHandle is zeroed together with playHandle, so the two stay equal.
        item.playEventHandle = item.playHandle = 0L;

        // inform disconnection to main thread
        final Message message = Message.obtain(mainHandler, MSG_PLAY_DISCONNECT);
        message.obj = item;
        message.sendToTarget();
    }

    /**
     * Mirrors deleteLive for search. finishDisconnect posts it only after the play branches, since
     * the play handle was built from this search handle's client id.
     */
    private void deleteSearch(final DeviceInfo item) {
        if (item == null) return;

        // disconnect device
        item.playReady = false;
        item.playShown = false;

        // unregister device handle
        if (item.searchHandle != 0L)
            Dra2JniLib.draSearchDelete(item.searchHandle);
        // With searchHandle back at 0, the search-delete branch in finishDisconnect is not taken
        // again when the reply returns.
        item.searchLoggedIn = false;
        item.searchHandle = 0L;

        // inform disconnection to main thread
        final Message message = Message.obtain(mainHandler, MSG_SEARCH_DISCONNECT);
        message.obj = item;
        message.sendToTarget();
    }

    // private functions for main thread
    private void resetConnection(final DeviceInfo item) {
        // Main-thread reset, reached from MSG_CONNECT_TIMEOUT and notifyNetworkBroken. It clears
        // in-flight flags and marks every session logged out without waiting for native replies,
        // so finishDisconnect skips every stop step, since each one needs a logged-in flag.
        if (AppConfig.debug)
            Log.w(TAG, "[CONN] DRA connection forced reset");

        // remove timeout callback
        mainHandler.removeMessages(MSG_CONNECT_TIMEOUT, item);

        // clear pending flags
        item.connecting = false;
        item.disconnecting = false;
        // Both force flags make later ResultHandler messages route to finishDisconnect, and every
        // start method refuses to run until finishDisconnect clears them at its end.
        item.liveForceDisconnect = true;
        item.playbackForceDisconnect = true;

        // clear current connection status
        item.liveLoggedIn = false;
        item.searchLoggedIn = false;
        item.playLoggedIn = false;

        // continue with disconnection
        finishDisconnect(item, 0);
    }

    /**
     * Main-thread step picker for connecting. Each call posts at most one worker step, in the
     * order live, search, play, then returns. The native reply comes back through ResultHandler,
     * which calls this again. onConnected fires only when no step is left.
     */
    private void finishConnect(final DeviceInfo item) {
        // With a null item or no binding, nothing is posted and no callback runs.
        if (item == null || !item.hasBinding()) {
            if (AppConfig.debug)
                Log.w(TAG, "Device has no connect flag");
            return;
        }
        // A pending disconnect wins over a connect. Results arriving while liveForceDisconnect or
        // playbackForceDisconnect is set are routed to finishDisconnect instead.
        if (item.liveForceDisconnect || item.playbackForceDisconnect) {
            if (AppConfig.debug)
                Log.w(TAG, "Device has pre disconnect flag, waiting for");
            return;
        }

        // remove timeout callback
        mainHandler.removeMessages(MSG_CONNECT_TIMEOUT, item);

        // wait while another process is running
        if (item.connecting || item.disconnecting) {
            if (AppConfig.debug)
                Log.i(TAG, item.name + " device process "
                        + (item.connecting ? "connecting" : "disconnecting")
                        + ". Wait for connect.");
            // The wait is a MSG_CONNECT_TIMEOUT 12000 ms later, handled by resetConnection. If no
            // finishConnect or finishDisconnect runs for this device before then, the device is
            // reset and torn down; each of those calls removes the pending timeout first.
            final Message message = Message.obtain();
            message.what = MSG_CONNECT_TIMEOUT;
            message.obj = item;
            mainHandler.sendMessageDelayed(message, 12000);
            return;
        }

        // check device status to connect live
        if (!item.liveLoggedIn && item.liveBound) {
            // Live comes first. On success, onLiveEvent posts MSG_LIVE_CONNECT to mainHandler, and
            // ResultHandler loads the device name and calls this method again.
            final Message message = Message.obtain(workerHandler, MSG_LIVE_CONNECT);
            message.obj = item;
            message.sendToTarget();
            return;
        }

        // check device status to connect search
        if (!item.searchLoggedIn && item.playbackBound) {
            // Search comes before play because startPlay needs searchHandle. On search success,
            // MSG_SEARCH_CONNECT only runs loadSearchInfo; the main-thread MSG_PLAY_CONNECT that
            // brings control back here comes from onSearchEvent's 131075 case.
            final Message message = Message.obtain(workerHandler, MSG_SEARCH_CONNECT);
            message.obj = item;
            message.sendToTarget();
            return;
        }

        // check device status to connect play
        if (!item.playLoggedIn && item.playbackBound) {
            // For example, with liveBound false, playbackBound true, searchLoggedIn true and
            // playLoggedIn false, this posts the worker play step.
            final Message message = Message.obtain(workerHandler, MSG_PLAY_CONNECT);
            message.obj = item;
            message.sendToTarget();
            return;
        }

        // inform connection complete
        item.connecting = false;
        // Clearing both bindings ends the connect phase. A later retry or disconnect message then
        // no longer routes to finishConnect, and the start methods refuse to run.
        item.liveBound = false;
        item.playbackBound = false;
        if (AppConfig.debug)
            Log.v(TAG, item.name + " device connection complete");
        if (callback != null) callback.onConnected(item);
    }

    /**
     * Main-thread step picker for teardown, in the order stop play, delete play, stop search,
     * delete search, stop live, delete live. Each call posts one worker step and returns; the
     * step's reply brings ResultHandler back here.
     */
    private void finishDisconnect(final DeviceInfo item, final int reason) {
        if (item == null || !item.hasDisconnectRequest()) {
            if (AppConfig.debug)
                Log.w(TAG, "Device has no disconnect flag");
            return;
        }

        // remove timeout callback
        mainHandler.removeMessages(MSG_CONNECT_TIMEOUT, item);

        // wait while another process is running
        if (item.connecting || item.disconnecting) {
            if (AppConfig.debug)
                Log.i(TAG, item.name + " device process "
                        + (item.connecting ? "connecting" : "disconnecting")
                        + ". Wait for disconnect.");
            // Same 12000 ms MSG_CONNECT_TIMEOUT wait as finishConnect. If it fires,
            // resetConnection forces the rest of the teardown.
            final Message message = Message.obtain();
            message.what = MSG_CONNECT_TIMEOUT;
            message.obj = item;
            mainHandler.sendMessageDelayed(message, 12000);
            return;
        }

        // check device status to disconnect play
        if (item.playLoggedIn && item.hasPlaybackDisconnectRequest()) {
            // Play goes first because its handle was built from the search handle's client id.
            final Message message = Message.obtain(workerHandler, MSG_PLAY_DISCONNECT);
            message.obj = item;
            message.sendToTarget();
            return;
        }

        // check device status to delete play handle
        if (item.hasPlaybackDisconnectRequest() && item.playHandle != 0L) {
            // Reached once play is logged out, either after its stop reply or because it never
            // logged in. deletePlay's reply returns here with playHandle 0, so this branch is
            // skipped the second time.
            final Message message = Message.obtain(workerHandler, MSG_PLAY_DELETE);
            message.obj = item;
            message.sendToTarget();
            return;
        }

        // check device status to disconnect search
        if (item.searchLoggedIn && item.hasPlaybackDisconnectRequest()) {
            // Search is stopped only after the play handle is gone.
            final Message message = Message.obtain(workerHandler, MSG_SEARCH_DISCONNECT);
            message.obj = item;
            message.sendToTarget();
            return;
        }

        // check device status to delete search handle
        if (item.hasPlaybackDisconnectRequest() && item.searchHandle != 0L) {
            final Message message = Message.obtain(workerHandler, MSG_SEARCH_DELETE);
            message.obj = item;
            message.sendToTarget();
            return;
        }

        // play and search are done
        item.playbackForceDisconnect = false;
        // Reached only when none of the four playback branches posted a step, so the playback side
        // counts as finished while live is still handled.
        item.playbackDisconnectRequested = false;

        // check device status to disconnect live
        if (item.liveLoggedIn && item.hasLiveDisconnectRequest()) {
            // Live is last, so a live-only teardown passes straight through the playback branches
            // above.
            final Message message = Message.obtain(workerHandler, MSG_LIVE_DISCONNECT);
            message.obj = item;
            message.sendToTarget();
            return;
        }

        // check device status to delete live handle
        if (item.hasLiveDisconnectRequest() && item.liveHandle != 0L) {
            final Message message = Message.obtain(workerHandler, MSG_LIVE_DELETE);
            message.obj = item;
            message.sendToTarget();
            return;
        }

        // inform disconnection complete
        item.disconnecting = false;
        item.liveForceDisconnect = false;
        item.liveDisconnectRequested = false;
        if (AppConfig.debug)
            Log.v(TAG, item.name + " device disconnection complete");
        // ResultHandler decides what follows MSG_DISCONNECT_COMPLETE: a device bound again in the
        // meantime goes to finishConnect; otherwise the callback is told.
        final Message message = Message.obtain(mainHandler, MSG_DISCONNECT_COMPLETE);
        message.obj = item;
        message.sendToTarget();
    }

    // public functions
    public void loadModel(DeviceInfo item) {
        // new String uses the platform default charset on the bytes from draGetModel, while other
        // readers in this class use byteArrToString.
        if (item == null) return;
        if (!item.liveLoggedIn) return;
        item.model = new String(Dra2JniLib.draGetModel(item.liveHandle));
    }

    public void loadSearchInfo(DeviceInfo item) {
        // ResultHandler calls this on MSG_SEARCH_CONNECT, right after search logs in. The native
        // return value is ignored.
        if (item == null) return;
        if (!item.searchLoggedIn) return;
        Dra2JniLib.draSearchLoadDataInfo(item.searchHandle);
    }

    /**
     * Builds one ScheduleParser per channel from 24 hourly queries, each filling 60 per-minute
     * record and event marks; for example, 4 channels make 96 native calls. Returns null when
     * search is not logged in, and an empty array for 0 channels.
     */
    public ScheduleParser[] getSearchSchedule(DeviceInfo item) {
        if (item == null) return null;
        if (!item.searchLoggedIn) return null;

        // The two buffers are reused for every hour and channel, so buildSchedule must take what
        // it needs before the next query overwrites them.
        final char[] recordMinutes = new char[60];
        final char[] eventMinutes = new char[60];
        final ScheduleParser[] scheduleParsers = new ScheduleParser[item.getChannelCount()];
        for (int i = 0; i < item.getChannelCount(); ++i) {
            scheduleParsers[i] = new ScheduleParser();
            // The hour j (0 to 23) is passed before the channel i.
            for (int j = 0; j < 24; ++j) {
                Dra2JniLib.draSearchGetReiHour(item.searchHandle, j, i, recordMinutes, eventMinutes);
                scheduleParsers[i].buildSchedule(j, recordMinutes, eventMinutes);
            }
        }
        return scheduleParsers;
    }

    /**
     * Returns the native result when live is logged in, and -1 otherwise, including for a null
     * item.
     */
    public int rebootDvr(final DeviceInfo item) {
        if (item == null) {
            return -1;
        }

        if (item.liveLoggedIn) {
            return Dra2JniLib.draLiveRebootDvr(item.liveHandle);
        }
        return -1;
    }

    /**
     * Nothing is returned. If live is not logged in, the call is skipped without notice.
     */
    public void checkHealth(final DeviceInfo item) {
        if (item == null) {
            return;
        }

        if (item.liveLoggedIn) {
            Dra2JniLib.draLiveCheckHealth(item.liveHandle);
        }
    }

    /**
     * Skipped unless live is logged in. The matching start is startLiveBackup.
     */
    public void stopLiveBackup(final DeviceInfo item) {
        if (item == null) {
            return;
        }

        if (item.liveLoggedIn) {
            Dra2JniLib.draLiveStopBackup(item.liveHandle);
        }
    }

    /**
     * Skipped unless play is logged in. The matching start is startPlayBackup.
     */
    public void stopPlayBackup(final DeviceInfo item) {
        if (item == null) {
            return;
        }

        if (item.playLoggedIn) {
            Dra2JniLib.draPlayStopBackup(item.playHandle);
        }
    }

    /**
     * Clears the audio choice and any shown view. toggleAudio with -1 always leaves audioChannel
     * at -1: -1 toggles to -1, and any other value is replaced by -1. Because it runs before the
     * show flags are cleared, a shown view also gets audio -1 sent natively.
     */
    public void restoreDisplay(final DeviceInfo item) {
        if (item == null) return;

        // reset audio status
        toggleAudio(item, -1);

        // clear live screen
        if (item.liveShown && item.liveLoggedIn) {
            // The show flag is cleared first, and only when live is logged in is the native view
            // reset.
            item.liveShown = false;
            Dra2JniLib.draLiveShowEx(item.liveHandle, 0, 0, 0);
        }

        // clear play screen
        if (item.playShown && item.playLoggedIn) {
            item.playShown = false;
            Dra2JniLib.draPlayShowEx(item.playHandle, 0, 0);
        }
    }

    /**
     * Creates the manager lazily on first call. The constructor starts the worker thread and
     * registers the native listener.
     */
    public static DraConnectionManager getInstance() {
        if (instance == null)
            instance = new DraConnectionManager();
        return instance;
    }

    /**
     * Native events stop reaching this object and its worker thread ends. The next getInstance
     * builds a new manager with its own worker thread.
     */
    public void release() {
        // The listener is removed first, and the worker looper then quits. quitSafely lets
        // messages already due run, and steps posted after that are not delivered.
        Dra2JniLib.resetEventListener(this);
        workerHandler.getLooper().quitSafely();
        instance = null;
        callback = null;
    }

    public void setCallback(final ItemCallback callback) {
        this.callback = callback;
    }

    /**
     * Stores the requested bindings, chooses a first connect type unless a session is already up,
     * and hands off to finishConnect. onConnecting fires even when an early return follows.
     */
    public void connectDevice(final DeviceInfo item, final boolean liveBind, final boolean playbackBind) {
        if (AppConfig.debug) Log.i(TAG, "[CONN] Connect device: " +
                (item == null ? "null" : item.name));
        if (item == null) return;
        if (callback != null) callback.onConnecting(item);

        // reset event status
        item.pendingType = 0;
        // pendingType and lastError hold the last failure recorded by logDisconnectReason; they
        // are cleared for the new attempt.
        item.lastError = null;

        // check binding status and connection preference
        item.liveBound = liveBind;
        item.playbackBound = playbackBind;
        // A device with live or play already logged in keeps its current connect type; only a
        // fresh connect restarts the order.
        if (item.liveLoggedIn || item.playLoggedIn) {
            // do nothing
        } else {
            // connectType is read after resetConnectOrder. A result of 0 ends the attempt with
            // onConnectInfoRequired for a server device, or onConnectFailed otherwise.
            item.resetConnectOrder(item.connectType);
            if (item.connectType == 0) {
                if (callback != null && item.serverDevice)
                    callback.onConnectInfoRequired(item);
                else if (callback != null)
                    callback.onConnectFailed(item);
                return;
            }
        }

        // connect device
        finishConnect(item);
    }

    /**
     * Needs live logged in. Clears any earlier view, keeps the chosen audio channel, and shows the
     * given channel and mask on the live handle.
     */
    public void startLiveView(final DeviceInfo item, int channel, int channelMask) {
        if (item == null) return;
        if (!item.liveLoggedIn) return;

        // start live mode
        final int savedAudio = item.audioChannel;
        // restoreDisplay always sets audioChannel to -1, so the selected audio channel is saved
        // before it and restored after.
        restoreDisplay(item);
        item.liveShown = true;
        item.audioChannel = savedAudio;
        // With highRes1Div off, a positive channel is OR-ed into the mask, e.g. channel 4 and
        // channelMask 2 become channel 0 and channelMask 6. Otherwise both pass through unchanged.
        if (!item.highRes1Div && channel > 0) {
            // fold channel into mask
            channelMask |= channel;
            channel = 0;
        }

        // start live view
        Dra2JniLib.draLiveAudio(item.liveHandle, item.audioChannel);
        // skipEnabled is applied again on each start, so a change made by setSkipEnabled while no
        // view was shown takes effect here. The -1 is passed as it stands.
        Dra2JniLib.draLiveSetSkipp(item.liveHandle, -1, item.skipEnabled ? 1 : 0);
        Dra2JniLib.draLiveSetDecMode(item.liveHandle, 0);
        Dra2JniLib.draLiveShowEx(item.liveHandle, channel, channelMask, 0);
    }

    /**
     * Notifies each logged-in native session with reason, then calls resetConnection. That marks
     * everything logged out and starts teardown at once, without waiting for native replies.
     */
    public void notifyNetworkBroken(final DeviceInfo item, final int reason) {
        if (item == null) return;

        if (item.liveLoggedIn) {
            Dra2JniLib.draLiveNetworkBroken(item.liveHandle, reason);
        }
        if (item.playLoggedIn) {
            Dra2JniLib.draPlayNetworkBroken(item.playHandle, reason);
        }
        resetConnection(item);
    }

    /**
     * Clearing the bindings stops retries. liveDisconnectRequested and
     * playbackDisconnectRequested request teardown of live and of search and play.
     */
    public void disconnectDevice(final DeviceInfo item) {
        if (AppConfig.debug) Log.i(TAG, "[CONN] Disconnect device: " +
                (item == null ? "null" : item.name));
        if (item == null) return;
        // onDisconnecting fires before any flag changes.
        if (callback != null) callback.onDisconnecting(item);

        // reset binding status
        item.liveBound = false;
        item.playbackBound = false;

        // disconnect device
        item.liveDisconnectRequested = true;
        item.playbackDisconnectRequested = true;
        // Starts the teardown chain; ResultHandler re-enters finishDisconnect after each worker
        // step replies.
        finishDisconnect(item, 0);
    }

    /**
     * Sends every request. Unlike setLivePtz, it has no cache and leaves the ptz fields alone. The
     * native call takes channel before direction.
     */
    public void moveLivePtz(final DeviceInfo item, final int channel, final int direction, final int timeout) {
        if (item == null) return;

        if (item.liveLoggedIn) {
            Dra2JniLib.draLivePtz(item.liveHandle, channel, direction, timeout);
        }
    }

    /**
     * Reads dvrName from the live handle. ResultHandler calls this after every MSG_LIVE_CONNECT
     * and MSG_PLAY_CONNECT, so a device whose live is not logged in gets the warning below and
     * false.
     */
    public boolean loadDeviceName(final DeviceInfo item) {
        if (item != null && item.liveLoggedIn) {
            item.dvrName = Dra2JniLib.byteArrToString(Dra2JniLib.draGetDvrName(item.liveHandle));
            return true;
        } else {
            Log.w(TAG, "Failed to set device name: device not logged in");
            return false;
        }
    }

    /**
     * Returns true only when both native calls return 0. A non-zero result from setting the name
     * stops before the start. The null and the 1 are passed as they stand.
     */
    public boolean startPlayBackup(final DeviceInfo item, final String fileName) {
        if (item == null) {
            return false;
        }

        if (item.playLoggedIn) {
            // The backup name must be set before draPlayStartBackup is called.
            if (Dra2JniLib.draPlaySetBackupName(item.playHandle, null, fileName) != 0) {
                return false;
            }

            if (Dra2JniLib.draPlayStartBackup(item.playHandle, 1) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs search and play logged in and playReady set. dateTime needs at least 6 entries, with
     * indices 3 to 5 read as hours, minutes and seconds, e.g. 13, 5, 30 gives 13*3600 + 5*60 + 30
     * = 47130.
     */
    public void startPlayback(final DeviceInfo item, int channel, int channelMask, final int[] dateTime, final double speed) {
        if (item == null) return;
        if (!item.searchLoggedIn) return;
        if (!item.playLoggedIn || !item.playReady) return;

        // build timestamp
        final double timestamp =
                dateTime[3] * 60 * 60 + dateTime[4] * 60 + dateTime[5];

        // start playback mode
        final int savedAudio = item.audioChannel;
        // The same save and restore of audioChannel as startLiveView, since restoreDisplay resets
        // it to -1.
        restoreDisplay(item);
        item.playShown = true;
        item.audioChannel = savedAudio;
        // Channel folding follows startLiveView; with highRes1Div set, channel and mask pass
        // through unchanged.
        if (!item.highRes1Div && channel > 0) {
            // fold channel into mask
            channelMask |= channel;
            channel = 0;
        }

        // query available dates
        final int[] dateId = new int[1];
        // dateId[0] receives the id that draPlaySetDate takes.
        if (Dra2JniLib.draSearchGetDateId(
                item.searchHandle, dateId) != 0) {
            // A non-zero lookup returns after the view was cleared and with playShown already
            // true, so no play setting is sent for this call.
            return;
        }

        // start playback
        Dra2JniLib.draPlayAudio(item.playHandle, item.audioChannel);
        // skipEnabled and skipMode are separate settings, and each is sent as 1 or 0.
        Dra2JniLib.draPlaySetSkipp(
                item.playHandle, -1, item.skipEnabled ? 1 : 0);
        Dra2JniLib.draPlaySetSkipMode(
                item.playHandle, item.skipMode ? 1 : 0);
        Dra2JniLib.draPlaySetDecMode(item.playHandle, 0);
        Dra2JniLib.draPlayShowEx(item.playHandle, channel, channelMask);
        // The date is set before rate and position. draPlayPos takes the seconds within the day,
        // worked out above as an int and widened to double.
        Dra2JniLib.draPlaySetDate(item.playHandle, dateId[0]);
        Dra2JniLib.draPlayRate(item.playHandle, speed);
        Dra2JniLib.draPlayPos(item.playHandle, timestamp);
    }

    /**
     * Skipped unless live is logged in, and then panicRecording is left unchanged too.
     */
    public void setPanicRecord(final DeviceInfo item, final boolean enabled) {
        if (item == null) return;

        if (item.liveLoggedIn) {
            // panicRecording follows the request before the native call, whatever that call returns.
            item.panicRecording = enabled;
            Dra2JniLib.draLivePanicRecord(item.liveHandle, enabled ? 1 : 0);
        }
    }

    /**
     * Same seconds-of-day timestamp as startPlayback; for example, 0, 30, 0 at indices 3 to 5
     * gives 1800. The value is computed before the state check, so dateTime needs 6 entries even
     * when nothing is sent.
     */
    public void seekPlayPosition(final DeviceInfo item, final int[] dateTime) {
        if (item == null) return;

        // build timestamp
        final double timestamp =
                dateTime[3] * 60 * 60 + dateTime[4] * 60 + dateTime[5];

        // seek playback position
        if (item.playShown && item.playLoggedIn) {
            Dra2JniLib.draPlayPos(item.playHandle, timestamp);
        }
    }

    /**
     * Sends the rate only while playShown is set. restoreDisplay, deletePlay and a failed stopPlay
     * clear that flag.
     */
    public void setPlayRate(final DeviceInfo item, final double speed) {
        if (item == null) return;

        if (item.playShown) {
            Dra2JniLib.draPlayRate(item.playHandle, speed);
        }
    }

    /**
     * The month index is looked up first, and a negative index skips the read, leaving buf as the
     * caller passed it.
     */
    public void getSearchMonth(final DeviceInfo item, final int year, final int month, final int[] buf) {
        if (item == null) return;
        if (!item.searchLoggedIn) return;

        final int[] refyear = new int[] { 0 }, refmonth = new int[] { 0 };
        final int id = Dra2JniLib.draSearchMonthIndex(item.searchHandle, year, month);
        if (id > -1)
            Dra2JniLib.draSearchGetMonth(item.searchHandle, id, refyear, refmonth, buf);
    }

    /**
     * Skipped unless search is logged in, and the native return is ignored.
     */
    public void loadSearchRei(final DeviceInfo item, final int year, final int month, final int day, final int id) {
        if (item == null) return;
        if (!item.searchLoggedIn) return;

        Dra2JniLib.draSearchLoadRei(item.searchHandle, year, month, day, id);
    }

    /**
     * The last accepted triple is kept in ptzDirection, ptzChannel and ptzTimeout, and an identical
     * request is skipped. The cache changes only on a 0 return, so a failed call is sent again
     * next time.
     */
    public void setLivePtz(final DeviceInfo item, final int direction, final int channel, final int timeout) {
        if (item == null) return;

        if (item.liveLoggedIn) {
            if (direction == item.ptzDirection && channel == item.ptzChannel && timeout == item.ptzTimeout)
                return;
            if (Dra2JniLib.draLivePtz(item.liveHandle, channel, direction, timeout) == 0) {
                item.ptzDirection = direction;
                item.ptzChannel = channel;
                item.ptzTimeout = timeout;
            }
        }
    }

    /**
     * The native value is index when flag is set and 0 otherwise; for example, index 3 sends 3, 3
     * when true and 3, 0 when false.
     */
    public void setLiveAlarm(final DeviceInfo item, final int index, final boolean flag) {
        if (item == null) return;

        if (item.liveLoggedIn) {
            Dra2JniLib.draLiveAlarm(item.liveHandle, index, flag ? index : 0);
        }
    }

    /**
     * Changes the layout of whichever view is shown, with live checked first; with neither shown,
     * nothing is sent. For example, channel 1 with mask 0 and highRes1Div off becomes channel 0
     * and mask 1.
     */
    public void showVideo(final DeviceInfo item, int channel, int channelMask) {
        if (item == null) return;
        if (!item.highRes1Div && channel > 0) {
            // fold channel into mask
            channelMask |= channel;
            channel = 0;
        }

        // change video status
        if (item.liveShown && item.liveLoggedIn)
            Dra2JniLib.draLiveShowEx(item.liveHandle, channel, channelMask, 0);
        else if (item.playShown && item.playLoggedIn)
            Dra2JniLib.draPlayShowEx(item.playHandle, channel, channelMask);
    }

    /**
     * Choosing the current channel again turns audio off. For example, audioChannel 2 with channel
     * 2 gives -1, and with channel 5 gives 5. The state changes even with no view shown, and
     * startLiveView or startPlayback send it later.
     */
    public void toggleAudio(final DeviceInfo item, final int channel) {
        if (item == null) return;

        // toggle audio status
        if (item.audioChannel == channel) item.audioChannel = -1;
        else item.audioChannel = channel;

        // change live or play settings
        if (item.liveShown && item.liveLoggedIn)
            Dra2JniLib.draLiveAudio(item.liveHandle, item.audioChannel);
        else if (item.playShown && item.playLoggedIn)
            Dra2JniLib.draPlayAudio(item.playHandle, item.audioChannel);
    }

    public boolean startLiveBackup(final DeviceInfo item, final String fileName) {
        if (item == null) {
            return false;
        }

        if (item.liveLoggedIn) {
            if (Dra2JniLib.draLiveSetBackupName(item.liveHandle, null, fileName) != 0) {
                return false;
            }

            if (Dra2JniLib.draLiveStartBackup(item.liveHandle, 1) == 0) {
                return true;
            }
        }

        return false;
    }

    public void setSkipEnabled(final DeviceInfo item, final boolean enabled) {
        if (item == null) return;

        // Stored whether or not a view is shown, so startLiveView and startPlayback apply it
        // later.
        item.skipEnabled = enabled;
        if (item.liveShown && item.liveLoggedIn) {
            Dra2JniLib.draLiveSetSkipp(item.liveHandle, -1, enabled ? 1 : 0);
        } else if (item.playShown && item.playLoggedIn) {
            Dra2JniLib.draPlaySetSkipp(item.playHandle, -1, enabled ? 1 : 0);
        }
    }

    /**
     * Network stream mode, as Main sends it: 1 (mobile data) skips frames, 2 (wifi) shows every
     * frame, 0 (no or unknown network) leaves the stream as it is.
     */
    public void setStreamMode(final DeviceInfo item, final int mode) {
        if (mode != 0) setSkipEnabled(item, mode == 1);
    }

    /**
     * buf and len are passed as they are. The call is skipped unless live is logged in.
     */
    public void requestTalkProtocol(final DeviceInfo item, final int channel, final byte[] buf, final int len) {
        if (item == null) return;

        if (item.liveLoggedIn) {
            Dra2JniLib.draLiveRequestDVRTALKProtocol(item.liveHandle, channel, buf, len);
        }
    }

    /**
     * Reads a packed version int into buf[0] and formats it as four dotted parts. Nothing changes
     * when live is not logged in.
     */
    public void loadDvrVersion(final DeviceInfo item) {
        if (item == null) return;

        if (item.liveLoggedIn) {
            int[] buf = new int[] { 0, 0 };
            Dra2JniLib.draGetData(item.liveHandle, "dvr version", buf);
            item.dvrVersion =
                    ((buf[0] >> 24) & 0xff) + "." + ((buf[0] >> 16) & 0xff) + "." +
                    ((buf[0] >>  8) & 0xff) + "." + ((buf[0])       & 0xff);
        }
    }

    /**
     * Reads from the live handle first, then from play. Returns null when neither is logged in.
     */
    public String getCamName(final DeviceInfo item, final int channel) {
        if (item == null) return null;

        if (item.liveLoggedIn) {
            return Dra2JniLib.byteArrToString(Dra2JniLib.draGetCamName(item.liveHandle, channel));
        } else if (item.playLoggedIn) {
            return Dra2JniLib.byteArrToString(Dra2JniLib.draGetCamName(item.playHandle, channel));
        } else {
            return null;
        }
    }

    /**
     * Needs no device or logged-in session.
     */
    public String getHealthInfo() {
        return Dra2JniLib.byteArrToString(Dra2JniLib.getHealthData());
    }

    /**
     * Records the native reason for a handle in pendingType and lastError. Callers pass the live
     * or search handle from the event that failed.
     */
    public void logDisconnectReason(final DeviceInfo item, final long handle) {
        if (item == null || handle == 0L) return;

        final StringBuffer buffer = new StringBuffer(512);
        // The buffer is sized 512, and the same limit is passed to draGetReason.
        item.pendingType = Dra2JniLib.draGetReason(handle, buffer, 512);
        item.lastError = buffer.toString();

        Log.w(TAG, "DRA reason: (" + item.pendingType + ") " + item.lastError);
        if (AppConfig.debug) Log.v(TAG, item.accountName);

        // A code of 0 becomes -1 with "Unknown", so a recorded failure never looks like the 0 that
        // connectDevice and each success path store.
        if (item.pendingType == 0) {
            item.pendingType = -1;
            item.lastError = "Unknown";
        }
    }

    /**
     * Handles every main-thread message. Notices go to the callback unless that side is being torn
     * down, and step replies are routed to finishConnect or finishDisconnect.
     */
    private class ResultHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Every post in this class sets obj to the device, so the cast matches every message
            // in this class.
            final DeviceInfo item = (DeviceInfo)msg.obj;
            if (item == null) {
                Log.w(TAG, "No device info: " + msg.what);
                return false;
            }
            // Removes other queued messages of the same kind for this device, including delayed
            // ones. For example, a second MSG_CONNECT_RETRY still in its 1000 ms delay is dropped.
            mainHandler.removeMessages(msg.what, msg.obj);

            switch (msg.what) {
                case MSG_NAME_LOADED:
                    // Live notices are dropped once a live disconnect is pending; playback notices
                    // check the playback request instead.
                    if (callback != null && !item.hasLiveDisconnectRequest())
                        callback.onNameLoaded(item);
                    break;

                case MSG_ALARM_STATUS:
                    if (callback != null && !item.hasLiveDisconnectRequest())
                        callback.onAlarmStatusChanged(item);
                    break;

                case MSG_PLAY_NOTIFY:
                    if (callback != null && !item.hasPlaybackDisconnectRequest())
                        callback.onPlayNotify(item);
                    break;

                case MSG_SEARCH_INFO:
                    if (callback != null && !item.hasPlaybackDisconnectRequest())
                        callback.onSearchInfoLoaded(item);
                    break;

                case MSG_PLAY_READY:
                    if (callback != null && !item.hasPlaybackDisconnectRequest())
                        callback.onPlayReady(item);
                    break;

                // Live or play login success. The device name is read, then the shared routing
                // below picks the next step.
                case MSG_LIVE_CONNECT:
                case MSG_PLAY_CONNECT:
                    loadDeviceName(item);
                    // fall through
                case MSG_CONNECT_RETRY:
                    // Any force flag sends control to finishDisconnect. Otherwise a bound device
                    // goes on connecting, and an unbound device with a request goes on
                    // disconnecting. If neither holds, the message does nothing.
                    if (!item.liveForceDisconnect && !item.playbackForceDisconnect) {
                        if (item.liveBound || item.playbackBound)
                            finishConnect(item);
                        else if (item.liveDisconnectRequested || item.playbackDisconnectRequested)
                            finishDisconnect(item, 0);
                    }
                    else
                        finishDisconnect(item, 0);
                    break;

                // A search login only loads search info here. The move to play comes from
                // onSearchEvent's 131075 case.
                case MSG_SEARCH_CONNECT:
                    loadSearchInfo(item);
                    break;

                // After the failure is reported, disconnectDevice clears both bindings and
                // requests teardown of every side, including a side that had connected.
                case MSG_CONNECT_FAILED:
                    if (callback != null)
                        callback.onConnectFailed(item);
                    disconnectDevice(item);
                    break;

                // Stop and delete replies and the completion notice share one routing: force flags
                // or pending requests go on with teardown, a new binding restarts connecting, and
                // only with none of these is the callback told.
                case MSG_LIVE_DISCONNECT:
                case MSG_PLAY_DISCONNECT:
                case MSG_SEARCH_DISCONNECT:
                case MSG_DISCONNECT_COMPLETE:
                    if (!item.liveForceDisconnect && !item.playbackForceDisconnect) {
                        if (item.liveBound || item.playbackBound)
                            finishConnect(item);
                        else if (item.liveDisconnectRequested || item.playbackDisconnectRequested)
                            finishDisconnect(item, msg.arg1);
                        else if (callback != null) {
                            // arg1 is the native disconnect value. The completion posted by
                            // finishDisconnect carries 0, so it ends in onDisconnected.
                            if (msg.arg1 != 0)
                                callback.onDisconnectedByError(item, msg.arg1);
                            else
                                callback.onDisconnected(item);
                        }
                    }
                    else
                        finishDisconnect(item, msg.arg1);
                    break;

                case MSG_RECORD_STATE:
                    if (callback != null && !item.hasPlaybackDisconnectRequest())
                        callback.onRecordStateChanged(item, (msg.arg1 == 1));
                    break;

                case MSG_HEALTH_READY:
                    if (callback != null && !item.hasLiveDisconnectRequest())
                        callback.onHealthReady(item);
                    break;

                case MSG_LIVE_EXPAND:
                    if (callback != null && !item.hasLiveDisconnectRequest())
                        callback.onExpanded(item);
                    break;

                // Fires only when no finishConnect or finishDisconnect ran for this device within
                // 12000 ms, since each of them removes this message first.
                case MSG_CONNECT_TIMEOUT:
                    resetConnection(item);
                    break;

                case MSG_ACCOUNT_REQUIRED:
                    if (callback != null)
                        callback.onConnectInfoRequired(item);
                    break;
            }

            // Returning false lets Handler call its own handleMessage, which a plain Handler
            // leaves empty, so nothing more happens.
            return false;
        }
    }

    /**
     * Maps each step message to its worker method. These methods write DeviceInfo flags on this
     * thread, and ResultHandler reads them on the main thread.
     */
    private class WorkerHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            final DeviceInfo item = (DeviceInfo)msg.obj;
            // Drops duplicate queued steps of the same kind for the device, so a step posted twice
            // runs once.
            workerHandler.removeMessages(msg.what, msg.obj);

            switch (msg.what) {
                case MSG_LIVE_CONNECT:
                    startLive(item);
                    break;

                case MSG_PLAY_CONNECT:
                    startPlay(item);
                    break;

                case MSG_SEARCH_CONNECT:
                    startSearch(item);
                    break;

                case MSG_LIVE_DISCONNECT:
                    stopLive(item);
                    break;

                case MSG_PLAY_DISCONNECT:
                    stopPlay(item);
                    break;

                case MSG_SEARCH_DISCONNECT:
                    stopSearch(item);
                    break;

                case MSG_LIVE_DELETE:
                    deleteLive(item);
                    break;

                case MSG_PLAY_DELETE:
                    deletePlay(item);
                    break;

                case MSG_SEARCH_DELETE:
                    deleteSearch(item);
                    break;
            }

            return false;
        }
    }

    // event listeners
    @Override
    public void onSearchEvent(final long handle, int event, int value) {
        // Events carrying a handle that matches no device are ignored.
        final DeviceInfo item = GlobalState.findItemBySearchHandle(handle);
        if (item == null) return;

        final Message message = Message.obtain();
        message.obj = item;
        switch (event) {
            case EVENT_CONNECTED:
                // Cleared on every connect result, so finishConnect and the stop methods are no
                // longer blocked.
                item.connecting = false;
                // Values 0, 138 and 139 all count as success; any other value is a failure.
                if (value != 0 && value != 138 && value != 139) {
                    // While hasConnectOrder is true, the failure is only recorded and nothing is
                    // posted. advanceConnectType moves to the next type only in the
                    // EVENT_DISCONNECTED branch below.
                    if (item.hasConnectOrder()) {
                        // continue with next connect
                        if (AppConfig.debug)
                            Log.v(TAG, "Failed to connect search by " + item.getTypeName());
                        logDisconnectReason(item, handle);
                        break;
                    }

                    // failed to connect search
                    if (AppConfig.debug)
                        Log.e(TAG, "Failed to connect search: (" + value + ") " + item.name);
                    // Final failure: playbackDisconnectRequested marks search and play for
                    // teardown, which MSG_CONNECT_FAILED starts through disconnectDevice.
                    item.searchLoggedIn = false;
                    item.playbackBound = false;
                    item.playbackDisconnectRequested = true;
                    item.playReady = false;
                    item.playShown = false;

                    // report error
                    logDisconnectReason(item, handle);
                    message.what = MSG_CONNECT_FAILED;
                    mainHandler.sendMessage(message);
                } else {
                    // success
                    item.searchLoggedIn = true;
                    // pendingType 0 and lastError null mark success, matching the reset in
                    // connectDevice.
                    item.pendingType = 0;
                    item.lastError = null;
                    message.what = MSG_SEARCH_CONNECT;
                    mainHandler.sendMessage(message);
                }
                break;

            case EVENT_DISCONNECTED:
                // An unrequested disconnect. If playback is still bound, the device is still
                // connecting, because finishConnect clears the bindings once everything is
                // connected.
                if (!item.hasPlaybackDisconnectRequest()) {
                    if (AppConfig.debug)
                        Log.w(TAG, "Disconnect search without disconnecting flag: (" + value + ") " + item.name);
                    logDisconnectReason(item, handle);

                    if (item.playbackBound) {
                        // continue with next connect
                        if (item.advanceConnectType() != 0) {
                            if (AppConfig.debug)
                                Log.i(TAG, "Retry connect to " + item.getTypeName());
                            // After the 1000 ms delay, MSG_CONNECT_RETRY in ResultHandler calls
                            // finishConnect, which posts the first step whose session is not
                            // logged in.
                            item.connecting = false;
                            message.what = MSG_CONNECT_RETRY;
                            mainHandler.sendMessageDelayed(message, 1000);
                            break;
                        }

                        // failed to connect search
                        if (AppConfig.debug)
                            Log.e(TAG, "Failed to connect search: (" + value + ") " + item.name);
                        item.searchLoggedIn = false;
                        item.playbackBound = false;
                        item.playbackDisconnectRequested = true;
                        item.playReady = false;
                        item.playShown = false;

                        // report error
                        logDisconnectReason(item, handle);
                        message.what = MSG_CONNECT_FAILED;
                        mainHandler.sendMessage(message);
                        break;
                    }

                    // check status to disconnect item
                    item.connecting = false;
                    // The device had finished connecting and then dropped. Playback is unbound and
                    // marked for teardown, so ResultHandler routes the reply below to
                    // finishDisconnect.
                    item.playbackBound = false;
                    item.playbackDisconnectRequested = true;
                }
                // Shared by requested and unrequested disconnects. The stop is no longer in
                // flight, and arg1 carries the native value to ResultHandler.
                item.disconnecting = false;
                item.searchLoggedIn = false;
                message.what = MSG_SEARCH_DISCONNECT;
                message.arg1 = value;
                mainHandler.sendMessage(message);
                break;

            case 131075:
                // If play is already logged in or playback is not bound, this event only reports
                // success. Otherwise it starts the play step.
                if (item.playLoggedIn || !item.playbackBound) {
                    if (value == 0) {
                        // success
                        message.what = MSG_SEARCH_INFO;
                        mainHandler.sendMessage(message);
                    }
                    break;
                }

                // connect to play
                message.what = MSG_PLAY_CONNECT;
                // ResultHandler's MSG_PLAY_CONNECT case runs finishConnect, which then posts the
                // worker play step.
                mainHandler.sendMessage(message);
                break;

            case 131091:
                if (value == 0) {
                    // startPlayback requires playReady; stopPlay, stopSearch, deletePlay,
                    // deleteSearch and the failure paths clear it.
                    item.playReady = true;
                    message.what = MSG_PLAY_READY;
                    mainHandler.sendMessage(message);
                }
                break;
        }
    }

    @Override
    public void onSearchInfo(final long handle, int code, int value, String message) {
        // Only code 1 is forwarded, as onFailed with false for the search side. Other codes are
        // ignored.
        final DeviceInfo item = GlobalState.findItemBySearchHandle(handle);
        if (item == null) return;

        switch (code) {
            case 1:
                if (callback != null)
                    callback.onFailed(item, false, value, message);
                break;
        }
    }

    @Override
    public void onLiveInfo(final long handle, int code, int value, String message) {
        // Info codes call the callback directly from this callback, without passing through
        // mainHandler. Only code 8 reads native state.
        final DeviceInfo item = GlobalState.findItemByLiveHandle(handle);
        if (item == null) return;

        switch (code) {
            case 1:
                if (callback != null) {
                    callback.onStepChanged(item, value);
                }
                break;

            // Code 12 reports both a step change and a retry with the same value.
            case 12:
                if (callback != null) {
                    callback.onStepChanged(item, value);
                    callback.onRetry(item, value);
                }
                break;

            case 3:
                if (callback != null) {
                    callback.onFailed(item, true, value, message);
                }
                break;

            // The value is turned into a bit; for example, 3 becomes 1 << 3 = 8. onPlayEvent's
            // 196611 case passes its value unchanged.
            case 4:
            case 6:
            case 7:
                if (callback != null) {
                    callback.onProgress(item, 1 << value);
                }
                break;

            case 8:
                if (value != 31) {
                    // load enabled alarms
                    int alarmBits = 0;
                    // Has one entry per alarm, sized by alarmCount from the live connect. Entry i
                    // goes to bit i; for example, {1, 0, 1} gives 1 + 0 + 4 = 5.
                    final int[] buf = new int[item.alarmCount];
                    Dra2JniLib.draLiveGetAlarmStatus(handle, buf);
                    for (int i = 0; i < buf.length; ++i)
                        alarmBits += (buf[i] << i);
                    item.alarmStatus = alarmBits;
                    // On the main thread, the notice is dropped if a live disconnect is pending.
                    final Message alarmMessage = Message.obtain(mainHandler, MSG_ALARM_STATUS);
                    alarmMessage.obj = item;
                    alarmMessage.sendToTarget();
                }
                break;

            case 2:
                if (callback != null) {
                    callback.onRetry(item, value);
                }
                break;
        }
    }

    @Override
    public void onLiveEvent(final long handle, int event, int value) {
        final DeviceInfo item = GlobalState.findItemByLiveHandle(handle);
        if (item == null) return;

        final Message message = Message.obtain();
        message.obj = item;
        switch (event) {
            case EVENT_CONNECTED:
                item.connecting = false;
                // Same success rule and connect order handling as onSearchEvent, for the live
                // session.
                if (value != 0 && value != 138 && value != 139) {
                    if (item.hasConnectOrder()) {
                        // continue with next connect
                        if (AppConfig.debug)
                            Log.v(TAG, "Failed to connect live by " + item.getTypeName());
                        logDisconnectReason(item, handle);
                        break;
                    }

                    // failed to connect live
                    if (AppConfig.debug)
                        Log.e(TAG, "Failed to connect live: (" + value + ") " + item.name);
                    // Final failure: liveDisconnectRequested marks live for teardown, which
                    // MSG_CONNECT_FAILED starts through disconnectDevice.
                    item.liveLoggedIn = false;
                    item.liveBound = false;
                    item.liveDisconnectRequested = true;
                    item.liveShown = false;

                    // report error
                    logDisconnectReason(item, handle);
                    message.what = MSG_CONNECT_FAILED;
                    mainHandler.sendMessage(message);
                } else {
                    // get device information
                    item.setChannelCount(Dra2JniLib.draNumCam(handle));
                    // The channel and alarm counts are read before liveLoggedIn is set, so
                    // getSearchSchedule and the alarm reload size their arrays from them.
                    item.alarmCount = Dra2JniLib.draNumAlarm(handle);
                    item.liveConnectType = Dra2JniLib.draGetConnectType(handle);

                    // success
                    item.liveLoggedIn = true;
                    item.pendingType = 0;
                    item.lastError = null;
                    if (AppConfig.debug)
                        Log.i(TAG, "Live connection type: " + item.liveConnectType);
                    // On mainHandler, MSG_LIVE_CONNECT loads the device name and calls
                    // finishConnect for the search or play step.
                    message.what = MSG_LIVE_CONNECT;
                    mainHandler.sendMessage(message);
                }
                break;

            case EVENT_DISCONNECTED:
                if (!item.hasLiveDisconnectRequest()) {
                    if (AppConfig.debug)
                        Log.w(TAG, "Disconnect live without disconnecting flag: (" + value + ") " + item.name);
                    logDisconnectReason(item, handle);

                    // With live still bound, the device is still connecting, so the drop counts as
                    // a failed attempt and the next connect type is tried.
                    if (item.liveBound) {
                        // continue with next connect
                        if (item.advanceConnectType() != 0) {
                            if (AppConfig.debug)
                                Log.i(TAG, "Retry connect to " + item.getTypeName());
                            item.connecting = false;
                            message.what = MSG_CONNECT_RETRY;
                            mainHandler.sendMessageDelayed(message, 1000);
                            break;
                        }

                        // failed to connect live
                        if (AppConfig.debug)
                            Log.e(TAG, "Failed to connect live: (" + value + ") " + item.name);
                        item.liveLoggedIn = false;
                        item.liveBound = false;
                        item.liveDisconnectRequested = true;
                        item.liveShown = false;

                        // report error
                        logDisconnectReason(item, handle);
                        message.what = MSG_CONNECT_FAILED;
                        mainHandler.sendMessage(message);
                        break;
                    }

                    // check status to disconnect item
                    item.connecting = false;
                    item.liveBound = false;
                    item.liveDisconnectRequested = true;
                }
                // Shared by requested and unrequested drops. It clears the in-flight stop and
                // passes the native value in arg1.
                item.disconnecting = false;
                item.liveLoggedIn = false;
                message.what = MSG_LIVE_DISCONNECT;
                message.arg1 = value;
                mainHandler.sendMessage(message);
                break;

            case 458769:
                // These events only post notices to the main thread. 458800 and 458801 become
                // MSG_RECORD_STATE with arg1 1 and 0.
                message.what = MSG_HEALTH_READY;
                mainHandler.sendMessage(message);
                break;

            case 458786:
                message.what = MSG_LIVE_EXPAND;
                mainHandler.sendMessage(message);
                break;

            case 458800:
                message.what = MSG_RECORD_STATE;
                message.arg1 = 1;
                mainHandler.sendMessage(message);
                break;

            case 458801:
                message.what = MSG_RECORD_STATE;
                message.arg1 = 0;
                mainHandler.sendMessage(message);
                break;

            case 458805:
                // The name is read in this callback before the notice is posted, so onNameLoaded
                // sees the new dvrName.
                loadDeviceName(item);
                message.what = MSG_NAME_LOADED;
                mainHandler.sendMessage(message);
                break;
        }
    }

    @Override
    public void onPlayEvent(final long handle, int event, int value) {
        final DeviceInfo item = GlobalState.findItemByPlayHandle(handle);
        if (item == null) return;

        final Message message = Message.obtain();
        message.obj = item;
        switch (event) {
            case EVENT_CONNECTED:
                item.connecting = false;
                // Unlike live and search, a play failure is final at once: there is no connect
                // order check and no retry.
                if (value != 0 && value != 138 && value != 139) {
                    // failed to connect play
                    if (AppConfig.debug)
                        Log.e(TAG, "Failed to connect play: (" + value + ") " + item.name);
                    item.playLoggedIn = false;
                    item.playReady = false;
                    item.playShown = false;
                    item.playbackBound = false;
                    item.playbackDisconnectRequested = true;

                    // report error
                    logDisconnectReason(item, handle);
                    message.what = MSG_CONNECT_FAILED;
                    mainHandler.sendMessage(message);
                } else {
                    // get device information
                    item.setChannelCount(Dra2JniLib.draNumCam(handle));
                    // alarmCount is overwritten with the play handle's value.
                    item.alarmCount = Dra2JniLib.draNumAlarm(handle);

                    // success
                    item.playLoggedIn = true;
                    item.pendingType = 0;
                    item.lastError = null;
                    // Back in ResultHandler, finishConnect finds play logged in and, with the
                    // other sides done, reports onConnected.
                    message.what = MSG_PLAY_CONNECT;
                    mainHandler.sendMessage(message);
                }
                break;

            case EVENT_DISCONNECTED:
                // An unrequested play disconnect never retries: playback is unbound and marked for
                // teardown at once.
                if (!item.hasPlaybackDisconnectRequest()) {
                    if (AppConfig.debug)
                        Log.w(TAG, "Disconnect play without disconnect flag: (" + value + ") " + item.name);
                    logDisconnectReason(item, handle);

                    // check status to disconnect item
                    item.connecting = false;
                    item.playbackBound = false;
                    item.playbackDisconnectRequested = true;
                }
                item.disconnecting = false;
                item.playLoggedIn = false;
                message.what = MSG_PLAY_DISCONNECT;
                message.arg1 = value;
                mainHandler.sendMessage(message);
                break;

            case 196611:
                // The value is passed unchanged, unlike onLiveInfo, which turns it into a bit.
                if (callback != null)
                    callback.onProgress(item, value);
                break;

            case 196612:
                message.what = MSG_PLAY_NOTIFY;
                mainHandler.sendMessage(message);
                break;

            case 196613:
                message.what = MSG_RECORD_STATE;
                message.arg1 = 1;
                mainHandler.sendMessage(message);
                break;

            case 196614:
                message.what = MSG_RECORD_STATE;
                message.arg1 = 0;
                mainHandler.sendMessage(message);
                break;
        }
    }

    // connection types
    private static final int CONNECT_MAGIC_IP = 1;
    /**
     * connectType holds one of these. Types 2 and 3 get no P2P setup in the start methods, while
     * 1, 4, 5 and 6 do, with 5 and 6 on host index 1.
     */
    private static final int CONNECT_PUBLIC_IP = 2;
    private static final int CONNECT_LOCAL_IP = 3;
    private static final int CONNECT_RELAY = 4;
    private static final int CONNECT_MAGIC_IP_BACKUP = 5;
    private static final int CONNECT_RELAY_BACKUP = 6;

    // connection events from the native library
    private static final int EVENT_CONNECTED = 65537;
    /**
     * Shared by the live, search and play event handlers; other event numbers there are matched as
     * literals.
     */
    private static final int EVENT_DISCONNECTED = 65538;

    // handler messages
    private static final int MSG_NAME_LOADED = 43730208;
    private static final int MSG_ALARM_STATUS = 43730224;
    private static final int MSG_PLAY_NOTIFY = 43730240;
    private static final int MSG_SEARCH_INFO = 43730336;
    private static final int MSG_PLAY_READY = 43730337;
    /**
     * The connect, disconnect and delete kinds serve both as worker steps and as main-thread
     * replies, and each handler gives the same number its own meaning.
     */
    private static final int MSG_LIVE_CONNECT = 43730368;
    private static final int MSG_PLAY_CONNECT = 43730369;
    private static final int MSG_SEARCH_CONNECT = 43730370;
    private static final int MSG_CONNECT_RETRY = 43730382;
    private static final int MSG_CONNECT_FAILED = 43730383;
    private static final int MSG_LIVE_DISCONNECT = 43730384;
    private static final int MSG_PLAY_DISCONNECT = 43730385;
    private static final int MSG_SEARCH_DISCONNECT = 43730386;
    private static final int MSG_DISCONNECT_COMPLETE = 43730399;
    private static final int MSG_LIVE_DELETE = 43730400;
    private static final int MSG_PLAY_DELETE = 43730401;
    private static final int MSG_SEARCH_DELETE = 43730402;
    private static final int MSG_RECORD_STATE = 46106112;
    private static final int MSG_HEALTH_READY = 46313984;
    private static final int MSG_LIVE_EXPAND = 46314000;
    /**
     * Posted only to mainHandler, as the 12000 ms wait in finishConnect and finishDisconnect.
     */
    private static final int MSG_CONNECT_TIMEOUT = 48772352;
    private static final int MSG_ACCOUNT_REQUIRED = 48819456;
}
