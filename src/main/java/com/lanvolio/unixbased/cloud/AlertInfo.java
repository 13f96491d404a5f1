package com.lanvolio.unixbased.cloud;

import android.os.Bundle;

/**
 * One event of the event log, or the event a push notification tells of.
 */
public class AlertInfo {
    public static final String KEY_DEVICE = "device_name";
    public static final String KEY_CODE = "event_code";
    public static final String KEY_TIME = "event_time";
    public static final String KEY_PARAM = "event_param";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "body";

    public String deviceIndex;
    public String alertCode;
    public String alertTime;
    public String alertParam;
    public String alertTitle;
    public String alertMessage;

    public AlertInfo() {
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString(KEY_DEVICE, deviceIndex);
        b.putString(KEY_CODE, alertCode);
        b.putString(KEY_TIME, alertTime);
        b.putString(KEY_PARAM, alertParam);
        b.putString(KEY_TITLE, alertTitle);
        b.putString(KEY_MESSAGE, alertMessage);
        return b;
    }

    /** Returns false when the bundle names no device or no event. */
    public boolean fromBundle(Bundle b) {
        deviceIndex = b.getString(KEY_DEVICE);
        alertCode = b.getString(KEY_CODE);
        alertTime = b.getString(KEY_TIME);
        alertParam = b.getString(KEY_PARAM);
        alertTitle = b.getString(KEY_TITLE);
        alertMessage = b.getString(KEY_MESSAGE);
        return deviceIndex != null && alertCode != null;
    }
}
