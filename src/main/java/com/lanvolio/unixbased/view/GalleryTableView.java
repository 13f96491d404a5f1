/*
 * Draws a scrollable grid of thumbnail cells grouped under header rows, doing its own layout,
 * scrolling, hit testing and lazy thumbnail loading. Callers add sections and cells, then call
 * refresh so layoutItems works out each header's and cell's rectangle from the view width and
 * column count and stores it in the model objects. onDraw, the tap path and the long-press path
 * then read those rectangles shifted by scrollOffset. The sections list is the lock for all model
 * access, so a worker can append cells while drawing reads them. A visible cell without a valid
 * thumbnail queues a background load on one shared thread, which redraws the view when it
 * finishes.
 */
package com.lanvolio.unixbased.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.view.model.MediaThumb;
import com.lanvolio.unixbased.view.model.RowAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sectioned thumbnail grid: one RowAnimator per section (a title row), each holding its
 * MediaThumb cells laid out in columnCount columns. addSection and addThumbnail may be called
 * from a worker thread; every access to the model is synchronized on it. Thumbnails load on a
 * worker thread when their cell first becomes visible. A tap reports the item with its flat index
 * over all sections (or toggles it in edit mode), a long press reports it as selected, and a pinch
 * changes the column count.
 */
public class GalleryTableView extends View {
	/**
	 * Bounds enforced by setColumnCount, so a pinch can never go below one column or past six.
	 */
	private static final int MIN_COLUMNS = 1;
	private static final int MAX_COLUMNS = 6;
	private static final float HEADER_HEIGHT = UiUtils.dpToPx(32);
	/**
	 * One static thread shared by every instance, so thumbnail loads run one after another in
	 * request order.
	 */
	private static final ExecutorService loader = Executors.newSingleThreadExecutor();

	private final List<RowAnimator> sections = new ArrayList<>();
	/**
	 * Cells with a load already pending, so repeated redraws do not queue the same cell twice; it
	 * is synchronized because the UI thread adds and the worker removes.
	 */
	private final Set<MediaThumb> queued = Collections.synchronizedSet(new HashSet<MediaThumb>());
	/**
	 * Scratch rectangle reused by hit testing and drawing; drawThumb draws into whatever onDraw
	 * last put here, so the two must stay in step.
	 */
	private final RectF rect = new RectF();
	private final Path playPath = new Path();
	private OnGalleryListener listener = null;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private Paint headerPaint;
	private Paint textPaint;
	private Paint cellPaint;
	private Paint selectPaint;
	private Paint badgePaint;
	/**
	 * Always kept within MIN_COLUMNS..MAX_COLUMNS by setColumnCount.
	 */
	private int columnCount = 3;
	private boolean editMode = false;
	/**
	 * How far the content is shifted up, in pixels; scrollBy keeps it between 0 and contentHeight
	 * minus the view height.
	 */
	private float scrollOffset = 0;
	/**
	 * Total height of all headers and cell rows from the last layoutItems.
	 */
	private float contentHeight = 0;
	/**
	 * Scale factor accumulated since the pinch began or since the last column change.
	 */
	private float pinchScale = 1;

	public interface OnGalleryListener {
		void onItemSelected(MediaThumb item);

		void onItemClick(MediaThumb item, int index);

		void onColumnCountChanged(int columnCount);
	}

	public GalleryTableView(Context context) {
		super(context);
		initView();
	}

	public GalleryTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		headerPaint = new Paint();
		headerPaint.setColor(0xFFE0E0E0);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xFF212121);
		textPaint.setTextSize(UiUtils.dpToPx(14));
		cellPaint = new Paint();
		cellPaint.setColor(0xFF9E9E9E);
		selectPaint = new Paint();
		selectPaint.setColor(0x801565C0);
		badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		badgePaint.setColor(Color.WHITE);
		badgePaint.setTextSize(UiUtils.dpToPx(12));

		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector go on to report taps, scrolls and long
				// presses for this gesture.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// A long press only reports the item; it does not change its selected flag.
				MediaThumb item = findItem(e.getX(), e.getY());
				if (item != null && listener != null) {
					listener.onItemSelected(item);
					invalidate();
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is positive when the finger moves up, which raises scrollOffset and
				// brings lower content into view.
				scrollBy(distanceY);
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Each pinch starts from 1 so an earlier pinch's leftover scale does not carry
				// over.
				pinchScale = 1;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// 0.77 is about 1/1.3, so both directions need a similar amount of pinching; for
				// example three factors of 1.1 reach 1.331 and remove one column, then the scale
				// restarts at 1.
				pinchScale *= detector.getScaleFactor();
				// spreading the fingers makes the cells larger (fewer columns)
				if (pinchScale > 1.3f) {
					pinchScale = 1;
					changeColumnCount(columnCount - 1);
				} else if (pinchScale < 0.77f) {
					pinchScale = 1;
					changeColumnCount(columnCount + 1);
				}
				return true;
			}
		});
	}

	public void setOnGalleryListener(OnGalleryListener listener) {
		this.listener = listener;
	}

	public void setColumnCount(int count) {
		// Out-of-range counts are clamped, for example 9 becomes 6 and 0 becomes 1; the layout is
		// redone even when the count did not change.
		columnCount = Math.max(MIN_COLUMNS, Math.min(MAX_COLUMNS, count));
		refresh();
	}

	private void changeColumnCount(int count) {
		// The listener hears only of a real change: pinching out at six columns asks for 7, which
		// clamps back to 6 and reports nothing.
		int old = columnCount;
		setColumnCount(count);
		if (columnCount != old && listener != null)
			listener.onColumnCountChanged(columnCount);
	}

	/**
	 * Leaving edit mode clears the selection.
	 */
	public void setEditMode(boolean edit) {
		editMode = edit;
		if (!edit) {
			// Locked on sections like every other model access, since cells may be appended from a
			// worker.
			synchronized (sections) {
				for (RowAnimator section : sections)
					for (MediaThumb thumb : section.items)
						thumb.selected = false;
			}
		}
		invalidate();
	}

	public boolean hasSelection() {
		// Builds the whole selected list just to test it, so the cost grows with the number of
		// cells.
		return !getSelectedList().isEmpty();
	}

	/**
	 * filePath of every selected thumbnail, in grid order.
	 */
	public List<String> getSelectedList() {
		List<String> list = new ArrayList<>();
		synchronized (sections) {
			for (RowAnimator section : sections)
				for (MediaThumb thumb : section.items)
					if (thumb.selected && thumb.filePath != null)
						list.add(thumb.filePath);
		}
		return list;
	}

	public void clear() {
		synchronized (sections) {
			sections.clear();
		}
		// Scroll goes back to the top; refresh then lays out nothing, leaving contentHeight at 0.
		scrollOffset = 0;
		refresh();
	}

	public void addSection(String title) {
		// Only adds to the model; the caller must call refresh before the new section is laid out
		// or drawn.
		RowAnimator section = new RowAnimator();
		section.title = title;
		synchronized (sections) {
			sections.add(section);
		}
	}

	/**
	 * Appends a cell to the last section; null when no section was added yet.
	 */
	public MediaThumb addThumbnail() {
		synchronized (sections) {
			// Checked and appended under one lock so the last section cannot change between the
			// check and the add.
			if (sections.isEmpty())
				return null;
			MediaThumb thumb = new MediaThumb();
			sections.get(sections.size() - 1).items.add(thumb);
			return thumb;
		}
	}

	public int getThumbnailCount() {
		int count = 0;
		synchronized (sections) {
			for (RowAnimator section : sections)
				count += section.items.size();
		}
		return count;
	}

	/**
	 * Lays the cells out again and redraws; call on the UI thread after adding items.
	 */
	public void refresh() {
		layoutItems();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Cell sizes derive from the view width, so every resize needs a new layout.
		layoutItems();
	}

	/**
	 * Example: width 1080 and 3 columns give cells 360 by 202.5; a section of 7 cells fills 3
	 * rows, adding 607.5 below its header. Each object's current and target fields are set to the
	 * same values.
	 */
	private void layoutItems() {
		float width = getWidth();
		float cellWidth = width / columnCount;
		float cellHeight = cellWidth * 9 / 16;
		float y = 0;
		synchronized (sections) {
			for (RowAnimator section : sections) {
				section.left = section.toLeft = 0;
				section.right = section.toRight = width;
				section.top = section.toTop = y;
				section.height = section.toHeight = HEADER_HEIGHT;
				section.duration = -1;
				y += HEADER_HEIGHT;
				int i = 0;
				for (MediaThumb thumb : section.items) {
					thumb.left = thumb.toLeft = (i % columnCount) * cellWidth;
					thumb.top = thumb.toTop = y + (i / columnCount) * cellHeight;
					thumb.width = thumb.toWidth = cellWidth;
					thumb.height = thumb.toHeight = cellHeight;
					thumb.duration = -1;
					i++;
				}
				// Ceiling division: 7 cells in 3 columns is (7 + 2) / 3 = 3 rows, and an empty
				// section adds no height.
				y += ((section.items.size() + columnCount - 1) / columnCount) * cellHeight;
			}
		}
		contentHeight = y;
		// Clamps the old scrollOffset against the new content height, which may have shrunk after
		// adding columns, and also invalidates.
		scrollBy(0);
	}

	private void scrollBy(float dy) {
		// When the content is shorter than the view, max is 0 and the offset stays 0.
		float max = Math.max(0, contentHeight - getHeight());
		scrollOffset = Math.max(0, Math.min(max, scrollOffset + dy));
		invalidate();
	}

	/**
	 * Linear search returning the first cell under the point; header rows never match.
	 */
	private MediaThumb findItem(float x, float y) {
		synchronized (sections) {
			for (RowAnimator section : sections)
				for (MediaThumb thumb : section.items) {
					// Uses the same scroll shift as onDraw, so a touch hits the cell drawn at that
					// spot.
					thumb.getRect(rect, -scrollOffset);
					if (rect.contains(x, y))
						return thumb;
				}
		}
		return null;
	}

	private void onTap(float x, float y) {
		MediaThumb found = null;
		// Flat index over all sections: with sections of 4 and 5 cells, tapping the second cell of
		// the second section gives 5.
		int index = 0;
		synchronized (sections) {
			for (RowAnimator section : sections) {
				for (MediaThumb thumb : section.items) {
					thumb.getRect(rect, -scrollOffset);
					if (rect.contains(x, y)) {
						found = thumb;
						break;
					}
					// Counted only for cells before the hit, so index ends as the hit cell's
					// position.
					index++;
				}
				if (found != null)
					break;
			}
		}
		if (found == null)
			return;
		// In edit mode a tap only toggles selection; the listener is not told.
		if (editMode) {
			found.selected = !found.selected;
			invalidate();
		} else if (listener != null) {
			listener.onItemClick(found, index);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first; while a pinch is in progress the gesture
		// detector gets nothing, so no scroll or tap fires mid-pinch.
		scaleDetector.onTouchEvent(event);
		if (scaleDetector.isInProgress())
			return true;
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		synchronized (sections) {
			for (RowAnimator section : sections) {
				section.getRect(rect, -scrollOffset);
				// A header is drawn only if it overlaps the visible height.
				if (rect.bottom >= 0 && rect.top <= height) {
					canvas.drawRect(rect, headerPaint);
					if (section.title != null)
						canvas.drawText(section.title, rect.left + RowAnimator.ICON_INSET * 2,
								rect.centerY() + textPaint.getTextSize() / 3, textPaint);
				}
				for (MediaThumb thumb : section.items) {
					thumb.getRect(rect, -scrollOffset);
					// Off-screen cells are skipped entirely, so their thumbnails are never
					// requested until they scroll into view.
					if (rect.bottom < 0 || rect.top > height)
						continue;
					drawThumb(canvas, thumb);
				}
			}
		}
	}

	private void drawThumb(Canvas canvas, final MediaThumb thumb) {
		if (thumb.isThumbnailValid()) {
			canvas.drawBitmap(thumb.thumbnail, null, rect, null);
		} else {
			canvas.drawRect(rect, cellPaint);
			// A cell whose load failed stays grey and is not requested again.
			if (!thumb.failed)
				requestThumbnail(thumb);
		}
		if (thumb.durationText != null) {
			// play badge in the top-left corner, duration text at the bottom
			float size = RowAnimator.SMALL_ICON_SIZE;
			float left = rect.left + RowAnimator.ICON_INSET;
			float top = rect.top + RowAnimator.ICON_INSET;
			playPath.reset();
			playPath.moveTo(left, top);
			playPath.lineTo(left + size, top + size / 2);
			playPath.lineTo(left, top + size);
			playPath.close();
			canvas.drawPath(playPath, badgePaint);
			canvas.drawText(thumb.durationText, left, rect.bottom - RowAnimator.ICON_INSET, badgePaint);
		}
		// Drawn last so the translucent overlay covers the image and the badge.
		if (thumb.selected)
			canvas.drawRect(rect, selectPaint);
	}

	private void requestThumbnail(final MediaThumb thumb) {
		// add returns false when the cell is already queued; a cell with no filePath is never
		// queued.
		if (thumb.filePath == null || !queued.add(thumb))
			return;
		final Context context = getContext().getApplicationContext();
		loader.execute(new Runnable() {
			@Override
			public void run() {
				thumb.loadThumbnail(context);
				// Removed only after the load, so a redraw meanwhile does not queue it again;
				// postInvalidate because this runs on the worker.
				queued.remove(thumb);
				postInvalidate();
			}
		});
	}
}
