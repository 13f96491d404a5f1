/*
 * Stateless helpers for the notification action name, the email format check and media file
 * extension checks.
 */
package com.lanvolio.unixbased.utils;

import android.content.Context;

import java.util.regex.Pattern;

public class CommonUtils {
    public static String getNotifyAction(Context context) {
        // For example, package a.b gives a.b.NOTIFY.
        return context.getPackageName() + ".NOTIFY";
    }
    public static boolean isVideoExtension(String ext) {
        // Case-sensitive, with no leading dot: "mp4" matches, but "MP4" and ".mp4" do not; ext
        // must be non-null.
        return ext.equals("mp4") || ext.equals("avi");
    }

    public static boolean isValidEmail(CharSequence target) {
        return Pattern.compile("^([A-Za-z0-9-_.])+@([A-Za-z0-9-_.])+\\.([A-Za-z]){2,}$").
                matcher(target).matches();
    }
    public static boolean isImageExtension(String ext) {
        return ext.equals("png") || ext.equals("jpg");
    }
}
