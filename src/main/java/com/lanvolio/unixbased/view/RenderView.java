/*
 * Runs as a GLSurfaceView that is its own renderer, drawing every slot as a textured quad plus
 * channel labels, POS text and the PTZ pad with one shader. Host calls and touch handling change
 * state on the UI thread and onDrawFrame reads it on the GL thread; both sides synchronize on the
 * view, and frames are drawn only on requestRender or while the active gesture handler reports an
 * animation. The active handler is one of three, chosen by view orientation and by whether a
 * single channel is open, and useHandler copies the old handler's state into the new one. Bitmaps
 * become textures lazily through textureOf; setting texturesDirty makes the next frame delete them
 * all so changed bitmaps are uploaded again. Slots can be swapped, while each slot keeps its
 * channelIndex, and tiles and labels are looked up by channel.
 */
package com.lanvolio.unixbased.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.view.gesture.BaseGestureHandler;
import com.lanvolio.unixbased.view.gesture.FreeFormGesture;
import com.lanvolio.unixbased.view.gesture.GridGesture;
import com.lanvolio.unixbased.view.gesture.PagingGestureHandler;
import com.lanvolio.unixbased.view.gesture.PtzPad;
import com.lanvolio.unixbased.view.model.AnimatedQuad;
import com.lanvolio.unixbased.view.model.LabelRenderer;
import com.lanvolio.unixbased.view.model.QuadBuffer;
import com.lanvolio.unixbased.view.model.TextLineCache;

import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The player's channel view: 50 channel slots drawn as textured quads, moved by the gesture
 * handlers (a paged grid when wide, a scrolling grid when tall, one channel at a time), with the
 * PTZ pad, the OSD names and the POS lines on top. Slots keep their channel in channelIndex; a
 * slot whose channelIndex is at or past the channel count is a placeholder. The recorder sends no
 * pixels to Java, so a tile shows the fake-mode Y/U/V images in fake mode, otherwise a plain
 * placeholder with the channel label.
 */
public class RenderView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * Fixed number of slots; channel counts above it are clamped in setChannelCount.
	 */
	public static final int SLOT_COUNT = 50;

	/**
	 * Listener of the PTZ pad: the direction bits of PtzPad, 0 when released.
	 */
	public interface OnPtzListener {
		void onPtzDirection(int direction);
	}

	/** Slot of the focused channel. */
	public int selectedIndex = 0;
	/** The host's callbacks; a null listener disables page swipes. */
	public ActivityBridge renderListener = null;

	/**
	 * Slot order changes through swapChannels; each quad keeps its channelIndex through swaps.
	 */
	private final AnimatedQuad[] slots = new AnimatedQuad[SLOT_COUNT];
	/**
	 * Indexed by channel, not by slot, as drawChannel shows.
	 */
	private final LabelRenderer[] labels = new LabelRenderer[SLOT_COUNT];
	/**
	 * Indexed by channel; null at every channel from channelCount on.
	 */
	private final Bitmap[] tiles = new Bitmap[SLOT_COUNT];
	private final TextLineCache posLines = new TextLineCache();
	private final PagingGestureHandler pageHandler = new PagingGestureHandler();
	private final GridGesture gridHandler = new GridGesture();
	private final FreeFormGesture singleHandler = new FreeFormGesture();
	/**
	 * The handler that receives touches and lays out cells; starts as the paged grid.
	 */
	private BaseGestureHandler handler = pageHandler;
	private final PtzPad ptzPad = new PtzPad();
	private final GestureDetector detector;
	/**
	 * Drawn after all other slots so it appears on top.
	 */
	private AnimatedQuad floatingChannel = null;
	private OnPtzListener ptzListener = null;
	private int channelCount = 0;
	/**
	 * Set by a long press; until the finger lifts, moves and the release go to handler.onDrag.
	 */
	private boolean lifted = false;
	private boolean ptzMode = false;
	private boolean osdEnabled = true;
	private boolean posEnabled = false;
	/**
	 * Where the current PTZ touch went down; directions are measured from here.
	 */
	private float ptzDownX = 0;
	private float ptzDownY = 0;
	/**
	 * Copied in onSizeChanged so the GL thread can read the size under the lock.
	 */
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Colours read once from preferences at construction; later preference changes need a new
	 * view.
	 */
	private final int backgroundColor;
	private final int osdColor;
	private final int posColor;

	// GL thread state
	private final HashMap<Bitmap, Integer> textures = new HashMap<>();
	/**
	 * Written by host methods and cleared on the GL thread, which then deletes every cached
	 * texture.
	 */
	private volatile boolean texturesDirty = true;
	private int program = 0;
	private int aPosition;
	private int aTexCoord;
	private int uScreen;
	private int uTint;

	/**
	 * Maps view pixels to clip space with y flipped: in a 1080-wide view x = 540 becomes 0, and y
	 * = 0 becomes the top edge at 1.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"uniform vec2 uScreen;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = vec4(aPosition.x / uScreen.x * 2.0 - 1.0, 1.0 - aPosition.y / uScreen.y * 2.0, 0.0, 1.0);\n" +
			"  vTexCoord = aTexCoord;\n" +
			"}\n";
	/**
	 * The tint multiplies the texture: white leaves tiles unchanged, while OSD and POS text take
	 * their colour from it.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D uTexture;\n" +
			"uniform vec4 uTint;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(uTexture, vTexCoord) * uTint;\n" +
			"}\n";

	public RenderView(Context context) {
		this(context, null);
	}

	public RenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < SLOT_COUNT; i++) {
			slots[i] = new AnimatedQuad();
			// Every slot starts showing the channel equal to its position.
			slots[i].channelIndex = i;
			labels[i] = new LabelRenderer();
		}
		SharedPreferences prefs = Prefs.getPrefs(context);
		backgroundColor = prefs.getInt("viewerBackgroundColor", 0xFFE7F2FE);
		osdColor = prefs.getInt("viewerOsdColor", Color.WHITE);
		posColor = prefs.getInt("viewerPosColor", Color.WHITE);
		posLines.setTextScale(prefs.getInt("viewerPosSize", 70));

		// Each gesture handler needs the view to read slots and request layouts.
		pageHandler.setRenderView(this);
		gridHandler.setRenderView(this);
		singleHandler.setRenderView(this);
		ptzPad.setRenderView(this);
		detector = new GestureDetector(context, new TouchListener());

		setEGLContextClientVersion(2);
		// Asks to keep the EGL context through pause; if it is lost anyway, onSurfaceCreated
		// builds the program again and forgets old textures.
		setPreserveEGLContextOnPause(true);
		setRenderer(this);
		// Frames are drawn only on request, so every state change must call requestRender.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	//<editor-fold desc="host">
	/**
	 * Sets the recorder's channel count and lays the grid out so that one page holds them all.
	 * fakeYuv: the fake-mode Y, U, V images (three per channel), or null for the placeholders.
	 */
	public synchronized void setChannelCount(int count, Bitmap[] fakeYuv) {
		if (count > SLOT_COUNT) count = SLOT_COUNT;
		channelCount = count;
		AnimatedQuad selected = getChannel(selectedIndex);
		// Focus moves back to slot 0 when the focused slot now holds a placeholder.
		if (selected == null || selected.channelIndex >= count) selectedIndex = 0;
		// All tiles are cleared first so channels past the new count have none.
		for (int ch = 0; ch < SLOT_COUNT; ch++) tiles[ch] = null;
		for (int ch = 0; ch < count; ch++) tiles[ch] = createTile(ch, fakeYuv);
		// The old textures belong to replaced bitmaps; the next frame deletes them.
		texturesDirty = true;
		handler.setColumnCount(BaseGestureHandler.gridSizeFor(count));
		handler.layoutCells(true, false);
		requestRender();
	}

	/**
	 * The OSD names over the channels, indexed by channel.
	 */
	public synchronized void setChannelNames(String[] names) {
		for (int ch = 0; ch < SLOT_COUNT; ch++) {
			// Channels past the end of names, or all of them for a null array, get no label.
			labels[ch].text = (names != null && ch < names.length) ? names[ch] : null;
			labels[ch].renderText();
		}
		texturesDirty = true;
		requestRender();
	}

	public synchronized void setOsdEnabled(boolean enabled) {
		osdEnabled = enabled;
		requestRender();
	}

	public synchronized void setPosEnabled(boolean enabled) {
		posEnabled = enabled;
		// POS lines are rendered again only when turned on.
		if (enabled) posLines.renderLines();
		texturesDirty = true;
		requestRender();
	}

	/**
	 * PTZ mode shows the pad over the focused channel and turns drags into pad directions.
	 */
	public synchronized void setPtzMode(boolean enabled, OnPtzListener listener) {
		ptzMode = enabled;
		ptzListener = listener;
		ptzPad.reset();
		// Turning PTZ on opens the focused channel alone if the grid is showing.
		if (enabled && handler != singleHandler) openSelectedChannel();
		requestRender();
	}

	/**
	 * The play position in seconds of the day, from any thread. A jump sets the time; otherwise
	 * the time advances (the timeline ignores advances just after the user touched it).
	 */
	public void updateTime(int seconds, boolean jump) {
		// Read once so the null check and the calls use the same listener.
		ActivityBridge listener = renderListener;
		if (listener == null) return;
		// Example: 45296 seconds gives 12, 34 and 56.
		if (jump) listener.setTimeOnUi(seconds / 3600, (seconds / 60) % 60, seconds % 60);
		else listener.advanceTimeOnUi(seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/**
	 * Moves the single channel view to the next (or previous) real channel, wrapping.
	 */
	public synchronized void stepChannel(boolean forward) {
		int last = lastChannelIndex();
		// No slot holds a real channel, so there is nothing to step to.
		if (last < 0) return;
		int index = selectedIndex;
		for (int i = 0; i <= last; i++) {
			// Wraps within slots 0..last: with last 3, forward from 3 goes to 0; the loop gives up
			// after last + 1 steps.
			index = forward ? (index + 1 > last ? 0 : index + 1) : (index - 1 < 0 ? last : index - 1);
			// Placeholder slots are skipped.
			if (slots[index].channelIndex < channelCount) break;
		}
		selectedIndex = index;
		openSelectedChannel();
	}

	/**
	 * The picture a channel shows, or null.
	 */
	public synchronized Bitmap getChannelImage(int channel) {
		// Out-of-range channels give null.
		return channel >= 0 && channel < channelCount ? tiles[channel] : null;
	}

	/**
	 * The channel shown in the focused slot, or -1.
	 */
	public int getSelectedChannel() {
		AnimatedQuad quad = getChannel(selectedIndex);
		return quad != null && quad.channelIndex < channelCount ? quad.channelIndex : -1;
	}
	//</editor-fold>

	//<editor-fold desc="gesture handlers">
	public AnimatedQuad getChannel(int slot) {
		if (slot < 0 || slot >= SLOT_COUNT) return null;
		return slots[slot];
	}

	public int getChannelCount() {
		return channelCount;
	}

	/**
	 * Highest slot that holds a real channel, or -1 when channelCount is 0.
	 */
	public int lastChannelIndex() {
		for (int i = SLOT_COUNT - 1; i >= 0; i--) {
			if (slots[i].channelIndex < channelCount) return i;
		}
		return -1;
	}

	/**
	 * Each slot keeps its channel (swaps stay); the grid size is noted on every slot.
	 */
	public void setGridSize(int columnCount) {
		for (AnimatedQuad quad : slots) {
			quad.columns = columnCount;
			// Rows are set equal to columns, so the grid is always square.
			quad.rows = columnCount;
		}
	}

	public void swapChannels(int a, int b) {
		// Out-of-range slots are ignored; the quads move with their channelIndex, so the channels
		// trade places.
		if (a < 0 || b < 0 || a >= SLOT_COUNT || b >= SLOT_COUNT) return;
		AnimatedQuad quad = slots[a];
		slots[a] = slots[b];
		slots[b] = quad;
	}

	public void setFloatingChannel(AnimatedQuad quad) {
		floatingChannel = quad;
	}

	public void notifyChannelOrder() {
		// Ends a drag: the floating slot goes back to normal draw order.
		floatingChannel = null;
		requestRender();
	}

	/**
	 * A tap on a real channel in the grid opens it alone.
	 */
	public void notifyChannelTouched(MotionEvent event, AnimatedQuad quad) {
		// Ignored when one channel is already open; the slot is found by identity, and a quad not
		// in slots changes nothing.
		if (handler == singleHandler) return;
		for (int i = 0; i < SLOT_COUNT; i++) {
			if (slots[i] == quad) {
				selectedIndex = i;
				openSelectedChannel();
				return;
			}
		}
	}

	public boolean hasHighresChannel() {
		return handler == singleHandler;
	}

	/**
	 * Pinch in on the single channel: back to the grid.
	 */
	public void showGrid() {
		if (handler != singleHandler) return;
		// Same orientation rule as onSizeChanged: the scrolling grid when taller than wide, pages
		// otherwise.
		useHandler(viewWidth < viewHeight ? gridHandler : pageHandler);
		handler.layoutCells(true, false);
		requestRender();
	}

	/**
	 * Pinch out at the largest cells: open the focused channel alone.
	 */
	public void showSelectedChannel() {
		openSelectedChannel();
	}

	/**
	 * Draws a bitmap at x, y, w, h in view pixels. GL thread only, inside the frame.
	 */
	public void drawBitmap(Bitmap bitmap, QuadBuffer quad, float x, float y, float w, float h) {
		if (bitmap == null || quad == null) return;
		// Corners are in view pixels; the vertex shader converts them.
		quad.setVertices(x, y, x + w, y + h);
		drawQuad(textureOf(bitmap), quad, Color.WHITE);
	}
	//</editor-fold>

	private void openSelectedChannel() {
		AnimatedQuad quad = getChannel(selectedIndex);
		// A placeholder slot cannot be opened.
		if (quad == null || quad.channelIndex >= channelCount) return;
		if (handler != singleHandler) useHandler(singleHandler);
		// Lays out again even when the single view is already active, as stepChannel needs.
		handler.layoutCells(true, true);
		requestRender();
		// The host hears of the channel after the layout is queued.
		if (renderListener != null) renderListener.selectChannelOnUi(quad.channelIndex);
	}

	private void useHandler(BaseGestureHandler next) {
		if (next == handler) return;
		// The new handler takes over the old one's state; a long press or drag in progress is
		// dropped rather than carried over.
		next.copyFrom(handler);
		handler = next;
		lifted = false;
		floatingChannel = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Locked because the GL thread reads the size and layout.
		synchronized (this) {
			viewWidth = w;
			viewHeight = h;
			if (handler != singleHandler) useHandler(w < h ? gridHandler : pageHandler);
			handler.setScreenSize(w, h);
			// Every handler gets the size, so later switches need no resize.
			pageHandler.setScreenSize(w, h);
			gridHandler.setScreenSize(w, h);
			singleHandler.setScreenSize(w, h);
			// A column count under 1 means none was set yet.
			if (handler.getColumnCount() < 1) handler.setColumnCount(BaseGestureHandler.gridSizeFor(channelCount));
			handler.layoutCells(true, false);
		}
		requestRender();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		synchronized (this) {
			if (ptzMode) {
				handlePtzTouch(event);
			} else {
				// The swipe handler and the detector both see every event.
				handler.onSwipe(event);
				detector.onTouchEvent(event);
				int action = event.getActionMasked();
				// After a long press, moves and the release go to the drag instead.
				if (lifted && action == MotionEvent.ACTION_MOVE) {
					handler.onDrag(event, false);
				} else if (lifted && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
					lifted = false;
					handler.onDrag(event, true);
				}
			}
		}
		requestRender();
		// Every touch is consumed and triggers a frame.
		return true;
	}

	private void handlePtzTouch(MotionEvent event) {
		// Kept to report only changes of direction.
		int before = ptzPad.direction;
		ptzPad.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			ptzDownX = event.getX();
			ptzDownY = event.getY();
		} else if (action == MotionEvent.ACTION_MOVE) {
			// one finger steers, two fingers drawn up or down zoom
			if (event.getPointerCount() > 1) ptzPad.setScrollDirection(event.getY() - ptzDownY);
			else ptzPad.computeDirection(event.getX() - ptzDownX, event.getY() - ptzDownY);
		}
		// Each change is reported once, not every move event.
		if (ptzPad.direction != before && ptzListener != null) ptzListener.onPtzDirection(ptzPad.direction);
	}

	private class TouchListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			synchronized (RenderView.this) {
				// onSingleTapUp fires at once; onSingleTapConfirmed below comes later, only once
				// no double tap follows.
				handler.onTouchRelease(e);
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			synchronized (RenderView.this) {
				handler.onCellTap(e);
			}
			requestRender();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			synchronized (RenderView.this) {
				// Set before the handler runs so the following moves go to onDrag.
				lifted = true;
				handler.onLongPress(e.getX(), e.getY());
			}
			requestRender();
		}
	}

	//<editor-fold desc="tiles">
	private Bitmap createTile(int channel, Bitmap[] fake) {
		if (fake != null && fake.length >= 3) {
			// Planes come in threes and channels wrap around them: six bitmaps make two groups, so
			// channel 5 uses group 1, starting at index 3.
			int base = (channel % (fake.length / 3)) * 3;
			return yuvToRgb(fake[base], fake[base + 1], fake[base + 2]);
		}
		// Placeholder tile 320x180 with a 1-based label near its middle.
		Bitmap tile = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
		tile.eraseColor(0xFF263238);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(36);
		paint.setTextAlign(Paint.Align.CENTER);
		new Canvas(tile).drawText(String.format(Locale.getDefault(), "CH %d", channel + 1), 160, 102, paint);
		return tile;
	}

	/**
	 * The fake planes are grey images: Y at full size, U and V at any size.
	 */
	private static Bitmap yuvToRgb(Bitmap yPlane, Bitmap uPlane, Bitmap vPlane) {
		// Output takes the Y plane's size; U and V are sampled at the nearest matching position.
		int w = yPlane.getWidth(), h = yPlane.getHeight();
		int uw = uPlane.getWidth(), uh = uPlane.getHeight();
		int vw = vPlane.getWidth(), vh = vPlane.getHeight();
		int[] ys = new int[w * h], us = new int[uw * uh], vs = new int[vw * vh];
		yPlane.getPixels(ys, 0, w, 0, 0, w, h);
		uPlane.getPixels(us, 0, uw, 0, 0, uw, uh);
		vPlane.getPixels(vs, 0, vw, 0, 0, vw, vh);
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Planes are grey, so the red component is taken as the sample value.
				float luma = Color.red(ys[y * w + x]);
				// Chroma sampling by scaling: with w 640 and uw 320, x = 101 reads column 50.
				float u = Color.red(us[(y * uh / h) * uw + x * uw / w]) - 128;
				float v = Color.red(vs[(y * vh / h) * vw + x * vw / w]) - 128;
				// Standard full-range YCbCr to RGB coefficients; with u = v = 0 a luma of 100
				// gives grey 100.
				out[y * w + x] = Color.rgb(clamp(luma + 1.402f * v),
						clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
			}
		}
		return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(float value) {
		// Clamped to 0..255, truncating any fraction.
		return value < 0 ? 0 : (value > 255 ? 255 : (int)value);
	}
	//</editor-fold>

	//<editor-fold desc="GL thread">
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		aPosition = GLES20.glGetAttribLocation(program, "aPosition");
		aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
		uScreen = GLES20.glGetUniformLocation(program, "uScreen");
		uTint = GLES20.glGetUniformLocation(program, "uTint");
		// Old texture names belonged to the previous context, so the map is emptied without
		// deleting them.
		textures.clear();
		texturesDirty = false;
		ptzPad.loadBitmaps(getContext());
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		boolean animating;
		synchronized (this) {
			// Animations step under the lock, so UI-thread changes cannot interleave with a frame.
			handler.updateAnimations();
			animating = handler.isAnimating();

			if (texturesDirty) {
				// Deletes every cached texture; textureOf uploads the current bitmaps on demand as
				// they are drawn.
				texturesDirty = false;
				int[] names = new int[textures.size()];
				int n = 0;
				for (Integer name : textures.values()) names[n++] = name;
				if (n > 0) GLES20.glDeleteTextures(n, names, 0);
				textures.clear();
			}

			GLES20.glClearColor(Color.red(backgroundColor) / 255f, Color.green(backgroundColor) / 255f,
					Color.blue(backgroundColor) / 255f, 1f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glUseProgram(program);
			// At least 1 so the shader never divides by zero before the first size is known.
			GLES20.glUniform2f(uScreen, viewWidth > 0 ? viewWidth : 1, viewHeight > 0 ? viewHeight : 1);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA); // bitmaps are premultiplied
			GLES20.glEnableVertexAttribArray(aPosition);
			GLES20.glEnableVertexAttribArray(aTexCoord);

			// Slots draw in slot order, the floating one last, then POS text, then the PTZ pad on
			// top.
			for (AnimatedQuad quad : slots) {
				if (quad != floatingChannel) drawChannel(quad);
			}
			if (floatingChannel != null) drawChannel(floatingChannel);

			AnimatedQuad selected = getChannel(selectedIndex);
			// POS text is placed over the focused slot only once that slot has a width.
			if (posEnabled && posLines.getBitmap() != null && selected != null && selected.getWidth() > 0) {
				posLines.layoutQuad(selected, 0.1f);
				drawQuad(textureOf(posLines.getBitmap()), posLines.quad, posColor);
			}
			if (ptzMode && selected != null) ptzPad.draw(selected, viewWidth, viewHeight, false);
		}
		// Checked outside the lock; while animating, each frame asks for the next.
		if (animating) requestRender();
	}

	private void drawChannel(AnimatedQuad quad) {
		// Slots with no area are not drawn.
		if (quad.getWidth() <= 0 || quad.getHeight() <= 0) return;
		int channel = quad.channelIndex;
		// Placeholder slots draw nothing, leaving the background colour.
		if (channel < 0 || channel >= channelCount) return;
		if (tiles[channel] != null) drawQuad(textureOf(tiles[channel]), quad.quad, Color.WHITE);
		LabelRenderer label = labels[channel];
		// Labels are placed over their slot and tinted with the OSD colour.
		if (osdEnabled && label.getTextBitmap() != null) {
			label.layoutQuad(quad, 0f);
			drawQuad(textureOf(label.getTextBitmap()), label.quad, osdColor);
		}
	}

	private void drawQuad(int texture, QuadBuffer quad, int tint) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform4f(uTint, Color.red(tint) / 255f, Color.green(tint) / 255f, Color.blue(tint) / 255f,
				Color.alpha(tint) / 255f);
		// Three floats per vertex, four vertices drawn as a strip of two triangles.
		GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 0, quad.getVertexBuffer());
		GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, quad.getTexCoordBuffer());
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * One texture per Bitmap object, kept until the next dirty frame or new surface.
	 */
	private int textureOf(Bitmap bitmap) {
		Integer name = textures.get(bitmap);
		if (name != null) return name;
		int[] names = new int[1];
		GLES20.glGenTextures(1, names, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, names[0]);
		// Linear filtering and edge clamping, with no mipmaps.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		textures.put(bitmap, names[0]);
		return names[0];
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
	//</editor-fold>
}
