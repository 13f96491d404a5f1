package com.lanvolio.unixbased.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Bitmap decoding and scaling, and file name extensions.
 */
public class BitmapLoader {

	public static Bitmap decode(InputStream input) {
		return BitmapFactory.decodeStream(input);
	}

	/**
	 * Decodes a drawable with the application context, so it needs none from the caller.
	 */
	public static Bitmap loadBitmap(int resId) {
		return BitmapFactory.decodeResource(UiUtils.getAppContext().getResources(), resId);
	}

	/**
	 * The text after the last dot of the name, as written; "" when there is none.
	 */
	public static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	/**
	 * Scales the bitmap to fit inside width x height, keeping its aspect ratio. The app passes one
	 * mode only (0x2234603, fit inside).
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, int mode) {
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
