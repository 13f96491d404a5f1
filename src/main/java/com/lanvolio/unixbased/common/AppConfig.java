package com.lanvolio.unixbased.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

/**
 * The app's debug switch and a few debug-only helpers. The files read the one switch under several
 * names; all of them are the same value, off in a normal run.
 */
public class AppConfig {

	public static final boolean debug = false;
	public static final boolean DEBUG = debug;
	public static final boolean debugMode = debug;
	public static final boolean debugEnabled = debug;
	public static final boolean logEnabled = debug;

	/**
	 * Quick taps on the title needed before the listener hears the key "fake".
	 */
	private static final int TITLE_TAP_COUNT = 7;
	private static final long TITLE_TAP_GAP_MS = 600;

	public interface OnTitleClickListener {
		boolean onTitleClick(String key);
	}

	public static boolean isDebugMode(Context context) {
		return debug;
	}

	/**
	 * Header lines for an uploaded log: app, version, device and OS.
	 */
	public static String getAppInfo(Context context) {
		String version = "?";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName + "." + ColorResources.getVersionCode(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "App : " + context.getPackageName() + " " + version + "\n"
				+ "Device : " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "OS : Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";
	}

	/**
	 * A hidden gesture on the title: TITLE_TAP_COUNT quick taps report the key "fake".
	 */
	public static void setTitleListener(TextView title, final OnTitleClickListener listener) {
		title.setOnClickListener(new View.OnClickListener() {
			private int taps = 0;
			private long lastTap = 0;

			@Override
			public void onClick(View v) {
				long now = SystemClock.uptimeMillis();
				taps = (now - lastTap <= TITLE_TAP_GAP_MS) ? taps + 1 : 1;
				lastTap = now;
				if (taps >= TITLE_TAP_COUNT) {
					taps = 0;
					listener.onTitleClick("fake");
				}
			}
		});
	}
}
