/*
 * Tests RenderView's channel quads under the gesture handlers by calling their layout, animation
 * and input methods directly. It then reads the resulting quad edges, channel indices and
 * callbacks. A Bridge subclass with no-op callbacks stands in for the activity link, and a test
 * overrides only the callback whose value it records into a one-element array. Positions are final
 * only after layoutCells is followed by updateAnimations, and drags need further updateAnimations
 * calls to move quads. The PTZ pad, overlay and timeline tests use their own views and check one
 * derived position or time each.
 */
package com.lanvolio.unixbased.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.view.gesture.GridGesture;
import com.lanvolio.unixbased.view.gesture.PagingGestureHandler;
import com.lanvolio.unixbased.view.gesture.PtzPad;
import com.lanvolio.unixbased.view.model.AnimatedQuad;
import com.lanvolio.unixbased.view.model.QuadBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The paged grid handler working on the slots of a real RenderView: 8 channels on a 1280x720
 * screen in 2 columns give 640x360 cells, four to a page. Also the scrolling grid, the PTZ pad,
 * the overlay menu and the live timeline on their own.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderViewTest {

    @Test
    public void pagingLaysOutAndSwapsChannels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RenderView view = new RenderView(activity);
        view.setChannelCount(8, null);
        final int[] mask = {0};
        // The visible-channel callback reports a mask; 0xF, the low four bits, matches channels 0
        // to 3 shown on page 0.
        view.renderListener = new Bridge(activity) {
            @Override
            public void onVisibleChannels(int step) {
                mask[0] = step;
            }
        };

        PagingGestureHandler paging = new PagingGestureHandler();
        paging.setRenderView(view);
        paging.setScreenSize(1280, 720);
        paging.setColumnCount(2);
        paging.layoutCells(false, false);
        // layoutCells sets the targets and updateAnimations moves the quads to them, so the edges
        // read below are final only after this call.
        paging.updateAnimations();

        // page 0 holds channels 0..3, the others shrink away
        AnimatedQuad fourth = view.getChannel(3);
        // Channel 3 is the second cell of the second row: left 640, top 360, right 1280 in a
        // 640x360 grid.
        assertEquals(640f, fourth.getLeft(), 0.01f);
        assertEquals(360f, fourth.getTop(), 0.01f);
        assertEquals(1280f, fourth.getRight(), 0.01f);
        // Channels on later pages get a negative width, shrinking away rather than being placed
        // off screen.
        assertTrue(view.getChannel(4).getWidth() < 0);
        assertEquals(0xF, mask[0]);

        // hold channel 0 and drag it onto the second cell: the slots swap their quads
        AnimatedQuad held = view.getChannel(0);
        // 320,180 is the centre of cell 0 and 960,180 the centre of cell 1. The long press picks
        // up channel 0, and the move over cell 1 swaps the two slots once the animation step runs.
        paging.onLongPress(320, 180);
        paging.onDrag(event(MotionEvent.ACTION_MOVE, 960, 180), false);
        paging.updateAnimations();
        // The held quad object now sits in slot 1 and each quad's channelIndex travels with it, so
        // slot 0 reports channel 1 and slot 1 reports channel 0.
        assertEquals(held, view.getChannel(1));
        assertEquals(1, view.getChannel(0).channelIndex);
        assertEquals(0, view.getChannel(1).channelIndex);

        paging.onDrag(event(MotionEvent.ACTION_UP, 960, 180), true);
        // After release the same four channels are still on page 0, so the mask stays 0xF.
        assertEquals(0xF, mask[0]);
    }

    @Test
    public void tapOpensTheChannelAloneAndPinchInReturnsToTheGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RenderView view = new RenderView(activity);
        view.setChannelCount(4, null);
        final int[] selected = {-1};
        view.renderListener = new Bridge(activity) {
            @Override
            public void onSelect(int ch) {
                selected[0] = ch;
            }
        };
        // Four channels on 1280x720 form a 2x2 grid of 640x360 cells, so 960,540 lies in the lower
        // right cell, channel 3.
        view.layout(0, 0, 1280, 720);

        // a tap on the lower right cell (channel 3), confirmed once no second tap follows
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 960, 540));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 960, 540));
        // 400 ms of looper time passes the wait for a second tap; the single tap is then confirmed
        // and the channel opened alone in high resolution.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(3, selected[0]);
        assertTrue(view.hasHighresChannel());
        assertEquals(3, view.getSelectedChannel());

        // showGrid goes back to the grid and drops the high-resolution channel.
        view.showGrid();
        assertFalse(view.hasHighresChannel());
    }

    @Test
    public void pagingLayoutWithoutASelectionHitsThePageItShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RenderView view = new RenderView(activity);
        view.setChannelCount(8, null);
        PagingGestureHandler paging = new PagingGestureHandler();
        paging.setRenderView(view);
        paging.setScreenSize(1280, 720);
        paging.setColumnCount(2);

        // page 0 is laid out, so a release on its lower right cell selects channel 3
        view.selectedIndex = -1;
        paging.layoutCells(false, false);
        paging.onTouchRelease(event(MotionEvent.ACTION_UP, 960, 540));
        assertEquals(3, view.selectedIndex);
    }

    @Test
    public void gridDraggedSlowlySnapsToTheNearestRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RenderView view = new RenderView(activity);
        view.setChannelCount(20, null);
        // 2 columns on 720x1280: rows 202.5 high
        GridGesture grid = new GridGesture();
        grid.setRenderView(view);
        grid.setScreenSize(720, 1280);
        grid.setColumnCount(2);
        // Channel 2 opens the second row, whose top starts at 202.5.
        grid.layoutCells(false, false);
        grid.updateAnimations();

        // drag up 150, hold still until the motion is gone, then lift
        grid.onSwipe(event(MotionEvent.ACTION_DOWN, 360, 700));
        // The move is repeated at the same point with an animation step between, giving the
        // handler several still frames, so the release carries no fling speed.
        for (int i = 0; i < 6; i++) {
            grid.onSwipe(event(MotionEvent.ACTION_MOVE, 360, 550));
            grid.updateAnimations();
        }
        grid.onSwipe(event(MotionEvent.ACTION_UP, 360, 550));
        // Ten animation steps let the snap settle. After the 150 drag, the second row's top sits
        // at 52.5 and the first row's at -150, so the second row is nearest 0 and snaps there.
        for (int i = 0; i < 10; i++) grid.updateAnimations();

        // the second row (channel 2) is nearest the top and lands there
        assertEquals(0f, view.getChannel(2).getTop(), 0.01f);
    }

    @Test
    public void ptzArrowIsCenteredOnAPadAwayFromTheLeftEdge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final float[] drawn = new float[2];
        // Records the x and width passed to drawBitmap; each call overwrites them, so only the
        // last bitmap drawn is checked.
        RenderView view = new RenderView(activity) {
            @Override
            public void drawBitmap(Bitmap bitmap, QuadBuffer quad, float x, float y, float w, float h) {
                drawn[0] = x;
                drawn[1] = w;
            }
        };
        PtzPad ptz = new PtzPad();
        ptz.setRenderView(view);
        ptz.loadBitmaps(activity);

        // a 200x200 pad from x 100 to 300, steered up
        AnimatedQuad pad = view.getChannel(0);
        pad.endX = 200;
        pad.endY = 100;
        pad.endWidth = 200;
        pad.endHeight = 200;
        // jumpToEnd puts the quad at its end values at once, with no animation frames.
        pad.jumpToEnd(0, 0, 1);
        // Twice the dead zone straight up is outside the dead zone, so a direction is set and an
        // arrow is drawn.
        ptz.computeDirection(0, -PtzPad.DEAD_ZONE * 2);
        ptz.draw(pad, 1280, 720, false);

        // The arrow's left edge plus half its width must be 200, the centre of a pad spanning x
        // 100 to 300.
        assertEquals(200f, drawn[0] + drawn[1] / 2, 0.01f);
    }

    @Test
    public void overlayPutsButtonsPastTheTenthInAnotherColumn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OverlayButton overlay = new OverlayButton(activity);
        Button[] buttons = new Button[12];
        for (int i = 0; i < buttons.length; i++) buttons[i] = new Button(activity);
        // Twelve upper buttons are more than ten, so the layout needs a second column.
        overlay.setUpperButtons(buttons);
        overlay.setAnchor(new View(activity));
        overlay.show();

        // buttons 0 and 10 both sit first above the anchor, so they take columns 160dp apart
        assertEquals(UiUtils.dpToPx(160), buttons[0].getTranslationX() - buttons[10].getTranslationX(), 0.01f);
    }

    @Test
    public void liveTimelineTapNearTheStartOfTheDayStaysInTheDay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimelineView timeline = new TimelineView(activity);
        timeline.setLiveMode(true);
        // A 1000 px wide live timeline, with the time set to 00:30:00.
        timeline.layout(0, 0, 1000, 50);
        timeline.setTime(0, 30, 0);

        // a 4-hour window: x 100 is 96 minutes before 00:30
        timeline.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 10));
        timeline.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 10));
        int[] picked = new int[6];
        timeline.getTime(picked);
        // 96 minutes before 00:30 would be 22:54 on the previous day. Fields 3 and 4 of the picked
        // time must both read 0, so the pick is held at 00:00 of the same day.
        assertEquals(0, picked[3]);
        assertEquals(0, picked[4]);
    }

    private static MotionEvent event(int action, float x, float y) {
        // Down time and event time are both the current uptime, and no meta state is set.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /**
     * Overrides every callback listed here with a no-op, so a test can override only the one it
     * records.
     */
    private static class Bridge extends ActivityBridge {
        Bridge(Activity activity) {
            super(activity);
        }

        @Override public void onRefresh() {}
        @Override public void onTimeSet(int h, int m, int s) {}
        @Override public void onTimeAdvance(int h, int m, int s) {}
        @Override public void onDataReceived(byte[] data) {}
        @Override public void onSelect(int ch) {}
        @Override public void onClear() {}
        @Override public void onValues(int min, float value, int color) {}
        @Override public void onRangeChanged(int maxTimeSpan, int channelCount) {}
        @Override public void onChannelSwipe(boolean forward) {}
        @Override public void stopPlayback() {}
        @Override public void onVisibleChannels(int mask) {}
        @Override public void onChannelMode(int mask) {}
    }
}
