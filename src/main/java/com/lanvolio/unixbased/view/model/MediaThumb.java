/*
 * Holds one media item's thumbnail and its animated on-screen rectangle. loadThumbnail fills the
 * bitmap from a cache, from an image file, or, when durationText is set, from a video frame. It
 * marks the item failed on any error and stores successful loads back into the cache. The
 * rectangle is driven either by update, which interpolates from the from-values to the to-values
 * over duration milliseconds, or by applySwipe, which blends from the from-values toward one of
 * two swipe targets.
 */
package com.lanvolio.unixbased.view.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.BitmapLoader;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.utils.DeviceSource;

public class MediaThumb {
    public Bitmap thumbnail;
    
    public String durationText;
    public String filePath;
    
    /**
     * Set on any load error. loadThumbnail never reads this flag, so a later call tries the load
     * again.
     */
    public boolean failed;
    public boolean selected;
	
	public float left;
	public float top;
	public float width;
	public float height;
	public float fromLeft;
	public float fromTop;
	public float fromWidth;
	public float fromHeight;
	public float toLeft;
	public float toTop;
	public float toWidth;
	public float toHeight;
	public float swipeRightLeft;
	public float swipeRightTop;
	public float swipeRightWidth;
	public float swipeRightHeight;
	public float swipeLeftLeft;
	public float swipeLeftTop;
	public float swipeLeftWidth;
	public float swipeLeftHeight;
	public long duration;
	public long startTime;

	public MediaThumb() {
		thumbnail = null;

		durationText = null;
		filePath = null;
		failed = false;
		selected = false;

		left = 0.f;
		top = 0.f;
		width = 0.f;
		height = 0.f;
		fromLeft = 0.f;
		fromTop = 0.f;
		fromWidth = 0.f;
		fromHeight = 0.f;
		toLeft = 0.f;
		toTop = 0.f;
		toWidth = 0.f;
		toHeight = 0.f;
		swipeRightLeft = 0.f;
		swipeRightTop = 0.f;
		swipeRightWidth = 0.f;
		swipeRightHeight = 0.f;
		swipeLeftLeft = 0.f;
		swipeLeftTop = 0.f;
		swipeLeftWidth = 0.f;
		swipeLeftHeight = 0.f;
		// A negative duration means no animation is running, so update snaps straight to the
		// to-values.
		duration = -1L;
		startTime = 0L;
	}

	public void loadThumbnail(Context context) {
		Bitmap bmp;

		if (isThumbnailValid()) {
			// already valid
			return;
		}

		String assetPath = filePath;
		if (assetPath == null) {
			// no valid path
			return;
		}

		// The cache lookup comes first, so a thumbnail loaded or extracted earlier skips file
		// access.
		bmp = DeviceDatabase.getThumbnail(assetPath);

		if (bmp != null) {
			// loaded thumbnail
			thumbnail = bmp;
			return;
		}

		DeviceSource assets = GlobalState.getOrCreateAssetStore(context);

		// A non-null durationText is what selects the video path; images are requested directly at
		// 480 by 270.
		if (durationText == null) {
			// load from image
			bmp = assets.loadBitmap(context, assetPath, 480, 270, 0x2234603);
			if (bmp == null) {
				if (AppConfig.DEBUG) {
					Log.w("3R_ThumbData","Failed to load thumbnail from file: " + assetPath);
				}
				failed = true;
				return;
			}
		} else {
			// extract from video
			try {
				DocumentFile asset = assets.getEntry(assetPath);
				if (asset == null) {
					throw new Exception("No document file");
				}
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				try {
					mmr.setDataSource(context, asset.getUri());
					// getFrameAtTime takes microseconds, so this asks for the frame near the
					// one-second mark. The finally block releases the retriever even when
					// setDataSource throws.
					bmp = mmr.getFrameAtTime(1000000L);
				} finally {
					mmr.release();
				}
				if (bmp == null) {
					if (AppConfig.DEBUG) {
						Log.w("3R_ThumbData","Failed to load thumbnail from file: " + assetPath);
					}
					failed = true;
					return;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				failed = true;
				return;
			}
			// Video frames are brought here to the same 480 by 270 target used for images, with
			// the same flag value.
			bmp = BitmapLoader.scaleBitmap(bmp, 480, 270, 0x2234603);
			if (bmp == null) {
				if (AppConfig.DEBUG) {
					Log.w("3R_ThumbData", "Failed to scale thumbnail");
				}
				failed = true;
				return;
			}
		}

		DeviceDatabase.addThumbnail(assetPath, bmp);
		thumbnail = bmp;
	}
	
	public boolean isThumbnailValid() {
		return thumbnail != null && !thumbnail.isRecycled();
	}
	
	public float getLeft() {
		return left;
	}
	
	public void recycleThumbnail() {
		if (thumbnail != null) {
			thumbnail.recycle();
			thumbnail = null;
		}
	}

	public float getRight() {
		return left + width;
	}
	
	public float getTop() {
		return top;
	}

	private void interpolate(float factor) {
		left = fromLeft + (toLeft - fromLeft) * factor;
		top = fromTop + (toTop - fromTop) * factor;
		width = fromWidth + (toWidth - fromWidth) * factor;
		height = fromHeight + (toHeight - fromHeight) * factor;
	}

	public float getBottom() {
		return top + height;
	}

	public void getRect(RectF result, float dy) {
		// Insets the rectangle by one pixel on every side, making it 2 smaller in each dimension,
		// and shifts it down by dy.
		result.left = left + 1;
		result.right = left + width - 1;
		result.top = top + 1 + dy;
		result.bottom = result.top + height - 2;
	}
	
	public void update(long timeMs) {
		if (duration < 0) {
			// animation has ended
			left = toLeft;
			top = toTop;
			width = toWidth;
			height = toHeight;
		} else if (startTime < 0) {
			// animation has not started
			startTime = timeMs;
			left = fromLeft;
			top = fromTop;
			width = fromWidth;
			height = fromHeight;
		} else {
			long timePos = timeMs - startTime;
			// Once past the duration, marking it ended and recursing once lands on the to-values.
			// A timePos equal to duration still interpolates, with factor 1.
			if (duration < timePos) {
				duration = -1;
				update(timeMs);
			} else {
				float factor = (float)timePos / duration;
				interpolate(factor);
			}
		}
	}
	
	public void applySwipe(float swipePos) {
		// Positive swipes blend toward the right target and negative swipes toward the left one,
		// each clamped to a magnitude of 1. Zero takes the else branch with factor 0 and restores
		// the from-values. For example, fromLeft 100, swipeRightLeft 300 and swipePos 0.5 give
		// left 200.
		if (swipePos > 0) {
			if (swipePos > 1.f) swipePos = 1.f;
			left = fromLeft + (swipeRightLeft - fromLeft) * swipePos;
			top = fromTop + (swipeRightTop - fromTop) * swipePos;
			width = fromWidth + (swipeRightWidth - fromWidth) * swipePos;
			height = fromHeight + (swipeRightHeight - fromHeight) * swipePos;
		} else {
			if (swipePos < -1.f) swipePos = -1.f;
			left = fromLeft + (swipeLeftLeft - fromLeft) * (-swipePos);
			top = fromTop + (swipeLeftTop - fromTop) * (-swipePos);
			width = fromWidth + (swipeLeftWidth - fromWidth) * (-swipePos);
			height = fromHeight + (swipeLeftHeight - fromHeight) * (-swipePos);
		}
	}
}
