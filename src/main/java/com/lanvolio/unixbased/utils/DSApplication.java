/*
 * Keeps app-wide state on the Application object: a list of loaded data objects, a weak reference
 * to the current activity and a count of active users. onCreate loads the data; beginUse refuses
 * while the list is null, and endUse shuts the process down through exitApp once the count falls
 * below 1. exitApp finishes the task's activities, clears the data and UiUtils, then calls
 * System.exit.
 */
package com.lanvolio.unixbased.utils;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.lanvolio.unixbased.common.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DSApplication extends Application {
    private ArrayList<Object> dataObjects = null;

    /**
     * Weak, so a stored activity can still be garbage-collected after it is destroyed.
     */
    private WeakReference<Activity> currentActivity = null;
    private int activeUsers = 0;

    public void exitApp(Activity current) {
        if (current != null) androidx.core.app.ActivityCompat.finishAffinity(current);
        activeUsers = 0;
        currentActivity = null;
        clearData();
        UiUtils.releaseAll();
        try {
            System.exit(0);
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity != null ? new WeakReference<>(currentActivity) : null;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity != null ? this.currentActivity.get() : null;
    }

    public boolean beginUse() {
        // A null list means the data was never loaded or was cleared, so no user is counted.
        if (dataObjects == null) {
            Log.wtf("DS_App", "Invalid start: application data cleared by system with some unknown reason!");
            new Exception().printStackTrace();
            return false;
        }
        activeUsers++;
        return true;
    }

    public boolean isDataLoaded() {
        return dataObjects != null;
    }

    public void restoreData() {
        if (dataObjects == null) {
            addData(UiUtils.loadData(this));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        restoreData();
    }

    public void endUse() {
        // Example: after one beginUse the count is 1, and endUse brings it to 0 and exits; an
        // endUse without a matching beginUse takes it to -1 and also exits.
        activeUsers--;
        if (activeUsers < 1) exitApp(null);
    }

    public void addData(Object data) {
        if (dataObjects == null) {
            dataObjects = new ArrayList<>();
        }
        // Removing first keeps one entry per equal object and moves it to the end: [A, B] with A
        // added again becomes [B, A].
        dataObjects.remove(data);
        dataObjects.add(data);
    }

    public void clearData() {
        if (dataObjects != null) {
            dataObjects.clear();
            dataObjects = null;
        }
    }
}
