/*
 * Holds process-wide app state in one lazily created instance: saved devices, the device list
 * shown to the user, the selected, default and pending devices, cloud profile, push token, chosen
 * P2P server and fake-image bitmaps. Every public method is static and reaches this state through
 * getInstance. Display lists come from DeviceDatabase.getDevices through buildList or
 * resetFromStore, or are passed in through setItems. upsertItem merges one device into both
 * savedItems and displayItems and writes a copy back through DeviceDatabase.addDevice. Lookups by
 * UUID or by one of three native handles search displayItems, and the handle lookups check the
 * selected device first.
 */
package com.lanvolio.unixbased.config;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.unixbased.cloud.AlertInfo;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.BitmapLoader;
import com.lanvolio.unixbased.utils.DeviceSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GlobalState {
    /**
     * Created on the first getInstance call; isCreated reports whether that has happened yet.
     */
    private static GlobalState instance;
    private Bundle extras;

    /**
     * Devices merged in by upsertItem and emptied by reloadItems; buildList keeps a serverDevice
     * entry only when a device with the same deviceUuid is here.
     */
    private List<DeviceInfo> savedItems = new ArrayList<>();
    /**
     * The list returned by getItems; every rebuild clears and refills this same list object, so a
     * caller holding the reference sees the new contents.
     */
    private List<DeviceInfo> displayItems = new ArrayList<>();
    /**
     * setItems re-points this at the displayItems entry with the same deviceUuid, or sets it to
     * null when no entry matches.
     */
    private DeviceInfo selected = null;
    private DeviceInfo defaultItem = null;
    private DeviceInfo pendingItem = null;
    private CloudConnectInfo profile = null;
    private String pushToken = null;

    /**
     * null host and 0 port mean none chosen; getHost and getPort then fall back to index 0 of
     * ServerConfig.
     */
    private String host = null;
    private int port = 0;
    private boolean fakeMode = false;
    /**
     * Y, U and V bitmaps stored in groups of three per channel by loadFakeImages.
     */
    private Bitmap[] fakeImages = null;
    /**
     * Built by getOrCreateAssetStore from the first Context passed to it.
     */
    private DeviceSource assetStore = null;

    private AlertInfo pendingAlert;

    /**
     * Builds the display list from DeviceDatabase.getDevices(). It can sort by lower-cased
     * name, drops UPnP entries with no saved counterpart, and can group UPnP entries first. The
     * result also replaces displayItems. Returns null when the database list is null.
     */
    public static List<DeviceInfo> buildList(boolean sort, boolean group) {
        List<DeviceInfo> list = DeviceDatabase.getDevices();
        if (list == null) {
            return null;
        }

        if (sort) {
            // A single entry keeps its existing sortOrder; renumbering to 0..n-1 happens only
            // when two or more entries are sorted.
            if (list.size() > 1) {
                // Sorting, and the removals below, act on the list object returned by
                // DeviceDatabase.getDevices() itself.
                Collections.sort(list, new Comparator<DeviceInfo>() {
                    @Override
                    public int compare(DeviceInfo item1, DeviceInfo item2) {
                        return item1.name.toLowerCase().compareTo(item2.name.toLowerCase());
                    }
                });
                // Example: names "b", "A", "c" sort to A, b, c and get sortOrder 0, 1, 2.
                for (int i=0; i<list.size(); i++) {
                    DeviceInfo item = list.get(i);
                    item.sortOrder = i;
                }
            }
        }

        // A UPnP entry survives only if savedItems holds the same deviceUuid. The saved copy then
        // takes this entry's sortOrder so both agree.
        for (int i=0; i<list.size(); i++) {
            DeviceInfo item = list.get(i);
            if (item.serverDevice) {
                boolean found = false;
                for (DeviceInfo saved : getInstance().savedItems) {
                    if (saved.deviceUuid.equals(item.deviceUuid)) {
                        saved.sortOrder = item.sortOrder;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    list.remove(i);
                    // Stepping back re-checks the element that shifted into slot i; without it the
                    // entry after each removed one would be skipped.
                    i--;
                }
            }
        }

        if (group) {
            ArrayList<DeviceInfo> upnp = new ArrayList<>();
            ArrayList<DeviceInfo> general = new ArrayList<>();
            // Drains the list into two buckets, each keeping its order, then refills the same list
            // object; e.g. [G1, U1, G2] becomes [U1, G1, G2] with sortOrder 0, 1, 2.
            while (0 < list.size()) {
                DeviceInfo item = list.remove(0);
                if (item.serverDevice) {
                    upnp.add(item);
                } else {
                    general.add(item);
                }
            }
            list.addAll(upnp);
            list.addAll(general);

            for (int i=0; i<list.size(); i++) {
                DeviceInfo item = list.get(i);
                item.sortOrder = i;
                // The saved copy follows, as it did above.
                for (DeviceInfo saved : getInstance().savedItems)
                    if (saved.deviceUuid.equals(item.deviceUuid)) saved.sortOrder = i;
            }
        }

        // The returned list is the database's list object, while displayItems gets a copy of its
        // entries.
        getInstance().displayItems.clear();
        getInstance().displayItems.addAll(list);
        return list;
    }

    /**
     * With savedItems emptied, the ungrouped rebuild drops every serverDevice entry until
     * upsertItem adds it back.
     */
    public static void reloadItems() {
        getInstance().savedItems.clear();

        rebuildList();
    }

    public static DeviceInfo getSelected() {
        return getInstance().selected;
    }

    public static List<DeviceInfo> getItems() {
        return getInstance().displayItems;
    }

    public static String getPushToken() {
        return getInstance().pushToken;
    }

    public static GlobalState getInstance() {
        if (instance == null) {
            instance = new GlobalState();
        }
        return instance;
    }

    public static Bitmap[] getFakeImages() {
        return getInstance().fakeImages;
    }

    /**
     * Returns the largest sortOrder in displayItems with 0 as the floor, so an empty list and a
     * list with only 0 or negative orders both give 0.
     */
    public static int getMaxIndex() {
        int max = 0;
        for (DeviceInfo item : getInstance().displayItems) {
            int index = item.sortOrder;
            if (index > max) {
                max = index;
            }
        }
        return max;
    }

    public static int getPort() {
        if (getInstance().port == 0) {
            getInstance().port = ServerConfig.ports[0];
        }
        return getInstance().port;
    }

    /**
     * Returns -1 when the current host is not in ServerConfig.hosts; getHost runs first, so an
     * unset host becomes hosts[0] and gives 0.
     */
    public static int findHostIndex() {
        String host = getHost();
        for (int i=0; i<ServerConfig.hosts.length; i++) {
            String item = ServerConfig.hosts[i];
            if (item.equals(host)) {
                return i;
            }
        }
        return -1;
    }

    public static String getHost() {
        if (getInstance().host == null) {
            getInstance().host = ServerConfig.hosts[0];
        }
        return getInstance().host;
    }

    public static boolean isFakeMode() {
        return getInstance().fakeMode;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    /**
     * Copies the database list into displayItems without buildList's sorting, filtering or
     * renumbering, and leaves selected alone; a null list leaves displayItems untouched.
     */
    public static void resetFromStore() {
        List<DeviceInfo> list = DeviceDatabase.getDevices();
        if (list == null) {
            return;
        }

        getInstance().displayItems.clear();
        getInstance().displayItems.addAll(list);
    }

    public static DeviceInfo getDefaultItem() {
        return getInstance().defaultItem;
    }

    public static List<DeviceInfo> rebuildList() {
        return buildList(false, false);
    }

    public static void resetDefaults() {
        getInstance().host = ServerConfig.hosts[0];
        getInstance().port = ServerConfig.ports[0];

        if (AppConfig.debug) {
            Log.i("VendorA_GlobalVar", "Options for OEM");
            Log.v("VendorA_GlobalVar", "P2P server: " + getInstance().host + ":" + getInstance().port);
        }
    }

    public static DeviceInfo getPendingItem() {
        return getInstance().pendingItem;
    }

    public static void setPendingItem(DeviceInfo pendingItem) {
        getInstance().pendingItem = pendingItem;
    }

    /**
     * Matches by deviceUuid in savedItems and displayItems, updates or adds in each, then persists
     * one copy through DeviceDatabase.addDevice.
     */
    public static void upsertItem(DeviceInfo item) {
        DeviceInfo saved = null;
        boolean updated = false;
        for (DeviceInfo info : getInstance().savedItems) {
            if (info.deviceUuid.equals(item.deviceUuid)) {
                saved = info;
                updated = true;

                // Only connection fields and credentials are copied; name, sortOrder and other
                // fields of the saved copy stay as they were.
                saved.model = item.model;
                saved.localIp = item.localIp;
                saved.publicIp = item.publicIp;
                saved.magicIp = item.magicIp;
                saved.localPort = item.localPort;
                saved.publicPort = item.publicPort;
                saved.user = item.user;
                saved.password = item.password;
                break;
            }
        }

        if (!updated) {
            if (!getInstance().displayItems.isEmpty()) {
                // A new item goes after the last displayed one: if that has sortOrder 4, the new
                // item gets 5.
                item.sortOrder = getInstance().displayItems.get(getInstance().displayItems.size() - 1).sortOrder + 1;
            } else {
                // With nothing displayed, numbering uses the saved count plus one, e.g. two saved
                // devices give sortOrder 3.
                item.sortOrder = getInstance().savedItems.size() + 1;
            }

            // For a new device this same object may also be added to displayItems below, so edits
            // through either list reach both.
            getInstance().savedItems.add(item);
        }

        DeviceInfo displayed = findItemByUuid(item.deviceUuid);
        if (displayed != null) {
            displayed.model = item.model;
            displayed.localIp = item.localIp;
            displayed.publicIp = item.publicIp;
            displayed.magicIp = item.magicIp;
            displayed.localPort = item.localPort;
            displayed.publicPort = item.publicPort;
            displayed.user = item.user;
            displayed.password = item.password;
        } else {
            // When the device was not displayed, item itself is added; displayed becomes the
            // matched saved copy, or null for a new device.
            getInstance().displayItems.add(item);
            displayed = saved;
        }

        // Persists the displayed copy if there was one, else the updated saved copy, else item for
        // a brand-new device.
        DeviceDatabase.addDevice(displayed != null ? displayed : item);
    }

    /**
     * Searches displayItems only, returning the first match; a null uuid matches nothing, since
     * equals(null) is false.
     */
    public static DeviceInfo findItemByUuid(String uuid) {
        for (DeviceInfo item : getInstance().displayItems) {
            if (item.deviceUuid.equals(uuid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Only the low 31 bits of handle and searchHandle are compared, so 0x80000005 and 5 match. The
     * selected item is checked before displayItems and wins when both match.
     */
    public static DeviceInfo findItemBySearchHandle(long handle) {
        handle &= 0x7fffffff;
        DeviceInfo selected = getSelected();
        if (selected != null && (selected.searchHandle & 0x7fffffff) == handle) {
            return selected;
        }

        for (DeviceInfo item : getInstance().displayItems) {
            if ((item.searchHandle & 0x7fffffff) == handle) {
                return item;
            }
        }
        return null;
    }

    public static void setDefaultItem(DeviceInfo item) {
        getInstance().defaultItem = item;
    }

    /**
     * An index out of range, including -1 from findHostIndex, leaves host and port unchanged; a
     * valid index sets both from the same slot.
     */
    public static void selectHost(int index) {
        if (-1 < index && index < ServerConfig.hosts.length) {
            getInstance().host = ServerConfig.hosts[index];
            getInstance().port = ServerConfig.ports[index];
        }
    }

    /**
     * Same low-31-bit match as findItemBySearchHandle, against playEventHandle.
     */
    public static DeviceInfo findItemByPlayHandle(long handle) {
        handle &= 0x7fffffff;
        DeviceInfo selected = getSelected();
        if (selected != null && (selected.playEventHandle & 0x7fffffff) == handle) {
            return selected;
        }

        for (DeviceInfo item : getInstance().displayItems) {
            if ((item.playEventHandle & 0x7fffffff) == handle) {
                return item;
            }
        }
        return null;
    }

    /**
     * Each channel needs all three planes, fake/NNy.png, NNu.png and NNv.png, from the asset
     * store; the first missing or undecodable file ends the loop, and a channel with only some
     * planes loaded is dropped.
     */
    public static void loadFakeImages(Context context) {
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return;
        }

        ArrayList<Bitmap> images = new ArrayList<>();
        DeviceSource assets = GlobalState.getOrCreateAssetStore(context);

        String fileName;
        Log.i("VendorA_GlobalVar", "Try to load fake images");
        // Starts from 01, continuous
        for (int i=0; i<32; i++) {
            Bitmap bitmapY = null;
            Bitmap bitmapU = null;
            Bitmap bitmapV = null;

            // For i = 0 the name is fake/01y.png; for i = 11 it is fake/12y.png.
            fileName = String.format(Locale.getDefault(), "fake/%02dy.png", i+1);
            DocumentFile entry = assets.getEntry(fileName);
            if (entry != null && entry.exists()) {
                // try-with-resources closes the stream even when decoding throws; any failure is
                // printed and leaves the bitmap null, which ends the loop below.
                try (InputStream input = resolver.openInputStream(entry.getUri())) {
                    if (input == null) {
                        throw new Exception("No input stream");
                    }

                    bitmapY = BitmapLoader.decode(input);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bitmapY == null || bitmapY.isRecycled()) {
                Log.v("VendorA_GlobalVar", fileName + " not found, stop sequence");
                break;
            }

            fileName = String.format(Locale.getDefault(), "fake/%02du.png", i+1);
            entry = assets.getEntry(fileName);
            if (entry != null && entry.exists()) {
                try (InputStream input = resolver.openInputStream(entry.getUri())) {
                    if (input == null) {
                        throw new Exception("No input stream");
                    }

                    bitmapU = BitmapLoader.decode(input);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bitmapU == null || bitmapU.isRecycled()) {
                Log.v("VendorA_GlobalVar", fileName + " not found, stop sequence");
                break;
            }

            fileName = String.format(Locale.getDefault(), "fake/%02dv.png", i+1);
            entry = assets.getEntry(fileName);
            if (entry != null && entry.exists()) {
                try (InputStream input = resolver.openInputStream(entry.getUri())) {
                    if (input == null) {
                        throw new Exception("No input stream");
                    }

                    bitmapV = BitmapLoader.decode(input);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bitmapV == null || bitmapV.isRecycled()) {
                Log.v("VendorA_GlobalVar", fileName + " not found, stop sequence");
                break;
            }

            Log.v("VendorA_GlobalVar", (i+1) + "ch fake image found");
            // Bitmaps are stored only after all three planes load, so the array length is a
            // multiple of three.
            images.add(bitmapY);
            images.add(bitmapU);
            images.add(bitmapV);
        }

        // When no channel loaded completely, fakeImages keeps its previous value.
        if (!images.isEmpty()) {
            getInstance().fakeImages = new Bitmap[images.size()];
            getInstance().fakeImages = images.toArray(getInstance().fakeImages);
        }
    }

    /**
     * A null list just empties displayItems; selected is then looked up again by UUID in the new
     * entries.
     */
    public static void setItems(List<DeviceInfo> items) {
        getInstance().displayItems.clear();
        if (items != null) {
            getInstance().displayItems.addAll(items);
        }

        if (getInstance().selected != null) {
            getInstance().selected = findItemByUuid(getInstance().selected.deviceUuid);
        }
    }

    public static void setSelected(DeviceInfo item) {
        getInstance().selected = item;
    }

    /**
     * A negative index means the current host's index; with two hosts in ServerConfig that yields
     * 0, 1 or -1, and -1 or any index above 4 gives Unknown.
     */
    public static String getProtocolName(int index) {
        if (index < 0) {
            index = findHostIndex();
        }
        switch (index) {
            case 0:
                return "VendorA";
            case 1:
                return "VendorB";
            case 2:
                return "VendorC";
            case 3:
                return "VendorD";
            case 4:
                return "VendorE";
        }
        return "Unknown";
    }

    /**
     * Same low-31-bit match, against liveHandle.
     */
    public static DeviceInfo findItemByLiveHandle(long handle) {
        handle &= 0x7fffffff;
        DeviceInfo selected = getSelected();
        if (selected != null && (selected.liveHandle & 0x7fffffff) == handle) {
            return selected;
        }

        for (DeviceInfo item : getInstance().displayItems) {
            if ((item.liveHandle & 0x7fffffff) == handle) {
                return item;
            }
        }
        return null;
    }

    public static void setProfile(CloudConnectInfo profile) {
        getInstance().profile = profile;
    }

    public static CloudConnectInfo getProfile() {
        return getInstance().profile;
    }

    public static void setPushToken(String token) {
        getInstance().pushToken = token;
    }

    public static void setExtras(Bundle extras) {
        getInstance().extras = extras;
    }

    public static void setPendingAlert(AlertInfo pendingAlert) {
        getInstance().pendingAlert = pendingAlert;
    }

    public static AlertInfo getPendingAlert() {
        return getInstance().pendingAlert;
    }

    public static void setFakeMode(boolean fakeMode) {
        getInstance().fakeMode = fakeMode;
    }

    /**
     * Later calls return the store built from the first Context and ignore the one passed.
     */
    public static DeviceSource getOrCreateAssetStore(Context context) {
        if (getInstance().assetStore == null) {
            getInstance().assetStore = new DeviceSource(context);
        }
        return getInstance().assetStore;
    }
}
