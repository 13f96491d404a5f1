package com.lanvolio.unixbased.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

/**
 * Static UI helpers: toasts, dp conversion, status bar and window setup, and the application
 * context holder that DSApplication fills at start-up.
 */
public class UiUtils {

	private static final String TAG = "UiUtils";

	private static Context appContext = null;

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	/**
	 * Needs no Context (it runs in static initialisers), so it uses the system display metrics.
	 */
	public static float dpToPx(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * Pixels per millisecond of a swipe animation: one dp per millisecond.
	 */
	public static float getAnimationScale() {
		return dpToPx(1F);
	}

	/**
	 * Lets the window draw the system bar background, so that the colour calls take effect.
	 */
	public static void setupWindow(Activity activity) {
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	}

	/**
	 * Mode 0 is the normal window with the status bar; any other mode is full screen.
	 */
	public static void applyScreenMode(Activity activity, int mode) {
		if (mode == 0) {
			setupWindow(activity);
		} else {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public static void setStatusBarColor(Activity activity, int colorRes) {
		activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
	}

	public static void setLightStatusBar(Activity activity, boolean light) {
		View decor = activity.getWindow().getDecorView();
		int flags = decor.getSystemUiVisibility();
		if (light) {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		decor.setSystemUiVisibility(flags);
	}

	public static void setKeepScreenOn(Activity activity, boolean keepOn) {
		if (keepOn) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * The application context, or null before loadData and after releaseAll.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Keeps the application context for the helpers that have none. The returned object is the
	 * data DSApplication holds while the app runs; it is never null.
	 */
	public static Object loadData(Application application) {
		appContext = application.getApplicationContext();
		return appContext;
	}

	public static void releaseAll() {
		appContext = null;
	}

	/**
	 * Called when an activity could not join the running application.
	 */
	public static void handleStartupError(Context context) {
		Log.e(TAG, "Application start failed");
	}
}
