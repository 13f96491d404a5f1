/*
 * Shows one page at a time, with a sideways drag revealing the neighbouring page, and settles on a
 * page when the finger lifts or flings. dragOffset is the current page's horizontal shift; onDraw
 * draws the current page at that shift and the neighbour on the revealed side, and startSlide
 * animates the shift back to 0. Bitmaps load on a shared single worker thread into the bitmaps
 * map, and that map and the loading list are guarded by synchronizing on bitmaps. After every page
 * change only the current page and its two neighbours keep their bitmaps. Pages come from addPage,
 * and the caller fills them in before they are drawn.
 */
package com.lanvolio.unixbased.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.unixbased.common.BitmapLoader;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.utils.DeviceSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Full-screen pager over the gallery's images and videos. Each page's image is loaded through the
 * app's DeviceSource by its relative path on a worker thread; a video page shows a frame with a
 * play badge. Dragging sideways moves between pages; a tap on a video page is reported through
 * onPageTapped. onPause stops drawing and touch handling until onResume (while a video plays over
 * the view).
 */
public class GalleryView extends View {
	/**
	 * One static thread for every instance, so page loads run one at a time in request order.
	 */
	private static final ExecutorService loader = Executors.newSingleThreadExecutor();
	/**
	 * Size of the play triangle drawn over video pages.
	 */
	private static final float BADGE_SIZE = UiUtils.dpToPx(48);

	private final List<PageItem> pages = new ArrayList<>();
	/**
	 * Keyed by PageItem object identity, since PageItem does not override equals or hashCode.
	 */
	private final Map<PageItem, Bitmap> bitmaps = new HashMap<>();
	/**
	 * Pages with a load queued, so repeated draws do not queue them twice.
	 */
	private final List<PageItem> loading = new ArrayList<>();
	private final RectF rect = new RectF();
	private final Path playPath = new Path();
	private PageSelectionListener listener = null;
	private GestureDetector gestureDetector;
	private ValueAnimator slideAnimator = null;
	private Paint paint;
	private Paint badgePaint;
	private int currentIndex = 0;
	/**
	 * Positive when the current page is shifted right, showing the previous page on the left;
	 * negative shows the next one.
	 */
	private float dragOffset = 0;
	/**
	 * Set by onPause; onDraw and onTouchEvent do nothing while it is true.
	 */
	private boolean paused = false;

	public static class PageItem {
		/**
		 * "images/<folder>/<file>", relative to the app's store.
		 */
		public String path;
		public long timestamp;
		public boolean isVideo;

		/**
		 * Videos VideoView cannot play (AVI) go to another app.
		 */
		public boolean playsExternally() {
			return isVideo && BitmapLoader.getExtension(path).equals("avi");
		}
	}

	public abstract static class PageSelectionListener {
		protected final Context context;

		public PageSelectionListener(Context context) {
			this.context = context;
		}

		public abstract void onPageSelected(int index);

		/**
		 * Reported for video pages only.
		 */
		public abstract void onPageTapped(float x, float y, PageItem page);
	}

	public GalleryView(Context context) {
		super(context);
		initView();
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		badgePaint.setColor(Color.WHITE);
		badgePaint.setAlpha(200);
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running slide so the finger takes the page where it is; dragOffset keeps
				// its mid-slide value.
				if (slideAnimator != null)
					slideAnimator.cancel();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				PageItem page = getCurrentPage();
				if (page != null && page.isVideo && listener != null)
					listener.onPageTapped(e.getX(), e.getY(), page);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so the offset falls and the
				// page follows the finger.
				dragOffset -= distanceX;
				invalidate();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling decides by speed as well as distance; see endDrag.
				endDrag(velocityX);
				return true;
			}
		});
	}

	public void setOnGalleryViewListener(PageSelectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Appends a page; the caller fills path, isVideo and timestamp.
	 */
	public PageItem addPage() {
		PageItem page = new PageItem();
		pages.add(page);
		return page;
	}

	public PageItem getPage(int index) {
		if (index < 0 || index >= pages.size())
			return null;
		return pages.get(index);
	}

	public PageItem getCurrentPage() {
		return getPage(currentIndex);
	}

	public int getTotalPageCount() {
		return pages.size();
	}

	/**
	 * Jumps to the page (clamped to the pages there are) and reports it selected. Unless immediate,
	 * the page slides in from the side it comes from.
	 */
	public void showPage(int index, boolean immediate) {
		// With no pages this does nothing, and no selection is reported.
		if (pages.isEmpty())
			return;
		index = Math.max(0, Math.min(pages.size() - 1, index));
		if (immediate) {
			dragOffset = 0;
		} else {
			// Keeps the picture still at the switch: at index 2 with offset -300 and width 1080,
			// going to 3 makes the offset 780, so the new page starts at 780 and the old page,
			// drawn at 780 - 1080 = -300, stays put before sliding.
			dragOffset += (index - currentIndex) * getWidth();
			startSlide();
		}
		currentIndex = index;
		// Run after currentIndex changes so the new neighbours are the ones kept.
		dropFarBitmaps();
		invalidate();
		// Reported even when the clamped index equals the current one.
		if (listener != null)
			listener.onPageSelected(currentIndex);
	}

	/**
	 * Removes the current page and shows the next one (the previous one if it was the last).
	 */
	public PageItem removeCurrentPage() {
		PageItem page = getCurrentPage();
		if (page == null)
			return null;
		// Removing then showing min(currentIndex, size - 1): of five pages, removing index 2 shows
		// the former index 3, now at 2; removing index 4 shows index 3.
		pages.remove(currentIndex);
		synchronized (bitmaps) {
			bitmaps.remove(page);
		}
		if (!pages.isEmpty())
			showPage(Math.min(currentIndex, pages.size() - 1), true);
		else
			invalidate();
		return page;
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
		invalidate();
	}

	private void endDrag(float velocity) {
		int width = getWidth();
		int target = currentIndex;
		// Quarter width or 1000 px/s decides: with width 1080 an offset of -300 passes -270 and
		// moves to the next page, even with no velocity.
		if (dragOffset < -width / 4f || velocity < -1000)
			target = currentIndex + 1;
		else if (dragOffset > width / 4f || velocity > 1000)
			target = currentIndex - 1;
		// At the first or last page getPage returns null, so the page slides back to 0 instead.
		if (target != currentIndex && getPage(target) != null)
			showPage(target, false);
		else
			startSlide();
	}

	private void startSlide() {
		if (slideAnimator != null)
			slideAnimator.cancel();
		// Slides from wherever the offset is now to 0 in 200 ms, redrawing on every step.
		slideAnimator = ValueAnimator.ofFloat(dragOffset, 0);
		slideAnimator.setDuration(200);
		slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				dragOffset = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		slideAnimator.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while paused lets touches fall through to whatever lies under the view.
		if (paused)
			return false;
		boolean handled = gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// Handles a release without a fling: if onFling already started a slide the animator is
		// running and this is skipped, otherwise the page settles by distance alone.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& dragOffset != 0 && (slideAnimator == null || !slideAnimator.isRunning()))
			endDrag(0);
		return handled || super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// pages are loaded again at the new size
		synchronized (bitmaps) {
			// Cached bitmaps were scaled for the old size; clearing them makes drawPage request
			// new ones.
			bitmaps.clear();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (paused)
			return;
		int width = getWidth();
		drawPage(canvas, currentIndex, dragOffset);
		// Only the neighbour on the revealed side is drawn, one view width away from the current
		// page.
		if (dragOffset > 0)
			drawPage(canvas, currentIndex - 1, dragOffset - width);
		else if (dragOffset < 0)
			drawPage(canvas, currentIndex + 1, dragOffset + width);
	}

	private void drawPage(Canvas canvas, int index, float offset) {
		PageItem page = getPage(index);
		if (page == null)
			return;
		Bitmap bitmap;
		synchronized (bitmaps) {
			bitmap = bitmaps.get(page);
		}
		if (bitmap != null) {
			// fit inside the view, centred
			float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
			float w = bitmap.getWidth() * scale;
			float h = bitmap.getHeight() * scale;
			rect.set(offset + (getWidth() - w) / 2, (getHeight() - h) / 2,
					offset + (getWidth() + w) / 2, (getHeight() + h) / 2);
			canvas.drawBitmap(bitmap, null, rect, paint);
		} else {
			// Nothing is drawn for the page this frame; the loader's postInvalidate redraws once
			// the bitmap arrives.
			requestBitmap(page);
		}
		// The badge is drawn even while the frame has not loaded.
		if (page.isVideo) {
			float cx = offset + getWidth() / 2f;
			float cy = getHeight() / 2f;
			playPath.reset();
			// Vertices at x offsets -1/3, +2/3 and -1/3 of the size average to 0, so the
			// triangle's centroid sits on the page centre.
			playPath.moveTo(cx - BADGE_SIZE / 3, cy - BADGE_SIZE / 2);
			playPath.lineTo(cx + BADGE_SIZE * 2 / 3, cy);
			playPath.lineTo(cx - BADGE_SIZE / 3, cy + BADGE_SIZE / 2);
			playPath.close();
			canvas.drawPath(playPath, badgePaint);
		}
	}

	/**
	 * Keeps the bitmaps of the current page and its two neighbours only.
	 */
	private void dropFarBitmaps() {
		synchronized (bitmaps) {
			List<PageItem> keep = new ArrayList<>();
			for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
				PageItem page = getPage(i);
				if (page != null)
					keep.add(page);
			}
			// Keeps the current page and its neighbours; at index 0 that is pages 0 and 1 only.
			bitmaps.keySet().retainAll(keep);
		}
	}

	private void requestBitmap(final PageItem page) {
		synchronized (bitmaps) {
			// Checked and marked under the same lock the worker uses to unmark, so one page is
			// never queued twice.
			if (page.path == null || loading.contains(page))
				return;
			loading.add(page);
		}
		final Context context = getContext().getApplicationContext();
		// At least 1 so a view not laid out yet still asks for a valid size.
		final int width = Math.max(1, getWidth());
		final int height = Math.max(1, getHeight());
		loader.execute(new Runnable() {
			@Override
			public void run() {
				// Loaded at the size the view had when the request was made.
				Bitmap bitmap = loadBitmap(context, page, width, height);
				synchronized (bitmaps) {
					loading.remove(page);
					// a page that failed keeps an empty bitmap so it is not asked for again
					bitmaps.put(page, bitmap != null ? bitmap
							: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
				}
				postInvalidate();
			}
		});
	}

	private static Bitmap loadBitmap(Context context, PageItem page, int width, int height) {
		// Images go straight through the store; videos are read through MediaMetadataRetriever for
		// one frame.
		DeviceSource store = GlobalState.getOrCreateAssetStore(context);
		if (!page.isVideo)
			return store.loadBitmap(context, page.path, width, height, 0x2234603);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			DocumentFile entry = store.getEntry(page.path);
			// A missing entry gives null, which the caller turns into the 1x1 placeholder.
			if (entry == null)
				return null;
			retriever.setDataSource(context, entry.getUri());
			// a frame at 1 second, as the thumbnails use
			Bitmap frame = retriever.getFrameAtTime(1000000L);
			return frame == null ? null : BitmapLoader.scaleBitmap(frame, width, height, 0x2234603);
		} catch (Exception e) {
			// Any failure while reading the video is logged and gives null, so the page gets a
			// placeholder.
			e.printStackTrace();
			return null;
		} finally {
			// Released in every case; its own exceptions are swallowed so they cannot replace the
			// result.
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}
}
