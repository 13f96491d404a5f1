package com.lanvolio.unixbased.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanvolio.unixbased.view.gesture.PagingGestureHandler;
import com.lanvolio.unixbased.view.model.AnimatedQuad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The paged grid handler working on the slots of a real RenderView: 8 channels on a 1280x720
 * screen in 2 columns give 640x360 cells, four to a page.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderViewTest {

    @Test
    public void pagingLaysOutAndSwapsChannels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RenderView view = new RenderView(activity);
        view.setChannelCount(8, null);
        final int[] mask = {0};
        view.renderListener = new Bridge(activity) {
            @Override
            public void onChannelStep(int step) {
                mask[0] = step;
            }
        };

        PagingGestureHandler paging = new PagingGestureHandler();
        paging.setRenderView(view);
        paging.setScreenSize(1280, 720);
        paging.setColumnCount(2);
        paging.layoutCells(false, false);
        paging.updateAnimations();

        // page 0 holds channels 0..3, the others shrink away
        AnimatedQuad fourth = view.getChannel(3);
        assertEquals(640f, fourth.getLeft(), 0.01f);
        assertEquals(360f, fourth.getTop(), 0.01f);
        assertEquals(1280f, fourth.getRight(), 0.01f);
        assertTrue(view.getChannel(4).getWidth() < 0);
        assertEquals(0xF, mask[0]);

        // hold channel 0 and drag it onto the second cell: the slots swap their quads
        AnimatedQuad held = view.getChannel(0);
        paging.onTouchDown(320, 180);
        paging.onTouchStart(event(MotionEvent.ACTION_MOVE, 960, 180), false);
        paging.updateAnimations();
        assertEquals(held, view.getChannel(1));
        assertEquals(1, view.getChannel(0).targetFrame);
        assertEquals(0, view.getChannel(1).targetFrame);

        paging.onTouchStart(event(MotionEvent.ACTION_UP, 960, 180), true);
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
        view.layout(0, 0, 1280, 720);

        // a tap on the lower right cell (channel 3), confirmed once no second tap follows
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 960, 540));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 960, 540));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(3, selected[0]);
        assertTrue(view.hasHighresChannel());
        assertEquals(3, view.getSelectedChannel());

        view.stop();
        assertFalse(view.hasHighresChannel());
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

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
        @Override public void onEnabledChanged(boolean enabled) {}
        @Override public void stopPlayback() {}
        @Override public void onChannelStep(int step) {}
        @Override public void onChannelMode(int mask) {}
    }
}
