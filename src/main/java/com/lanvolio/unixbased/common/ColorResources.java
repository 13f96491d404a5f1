package com.lanvolio.unixbased.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.DocumentsContract;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.documentfile.provider.DocumentFile;

/**
 * Compatibility helpers: colours, permissions, notifications, the package version and opening or
 * removing documents.
 */
public class ColorResources {

	/**
	 * The only permission request code the activities handle.
	 */
	public static final int PERMISSION_REQUEST_CODE = 214;

	public static long getVersionCode(PackageInfo packageInfo) {
		return PackageInfoCompat.getLongVersionCode(packageInfo);
	}

	public static int getColor(Context context, int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}

	/**
	 * 0 (PERMISSION_GRANTED) when granted; 1 when denied and a rationale should be shown; -1 when
	 * denied otherwise.
	 */
	public static int checkPermission(Activity activity, String permission) {
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			return PackageManager.PERMISSION_GRANTED;
		}
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ? 1 : -1;
	}

	public static void requestPermissions(Activity activity, String[] permissions) {
		ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
	}

	public static boolean isNotificationAllowed(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/**
	 * Opens the document in another app that can view it.
	 */
	public static void open(Context context, DocumentFile file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(file.getUri(), file.getType());
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes a document that is still there after the storage delete.
	 */
	public static void removeDocument(Context context, DocumentFile file) {
		if (file.delete()) return;
		try {
			DocumentsContract.deleteDocument(context.getContentResolver(), file.getUri());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
