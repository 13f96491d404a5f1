/*
 * Opens ExternalView with the extras an external link carries and checks whether it shows live
 * view or playback. open() adds dateTime and selectedIndex only when given, and the tests wait on
 * the flags the connection sets on the device. tearDown releases the shared connection manager and
 * clears GlobalState.
 */
package com.lanvolio.unixbased.scene.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.callback.DraConnectionManager;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.view.RenderView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The external-link player (as Intro opens it) against the recorder stand-in (see RecorderSupport).
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalViewTest {

    @After
    public void tearDown() {
        DraConnectionManager.getInstance().release();
        GlobalState.setSelected(null);
        GlobalState.setItems(null);
    }

    /**
     * A null dateTime or a channel below zero leaves that extra out, so a test can send one
     * without the other.
     */
    private static ExternalView open(int[] dateTime, int channel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExternalView.class);
        if (dateTime != null) intent.putExtra("dateTime", dateTime);
        if (channel > -1) intent.putExtra("selectedIndex", channel);
        return Robolectric.buildActivity(ExternalView.class, intent).setup().get();
    }

    @Test
    public void linkOpensLiveViewOfItsChannel() {
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        ExternalView activity = open(null, 2);
        RenderView render = activity.findViewById(R.id.player_render);

        // Four is the recorder's channel count; once it is reported, the connection is up.
        RecorderSupport.waitFor(() -> render.getChannelCount() == 4);
        assertTrue(device.liveShown);
        assertTrue(render.hasHighresChannel());
        // The channel from selectedIndex, 2, is the focused one in high resolution, and live view
        // hides the timeline.
        assertEquals(2, render.getSelectedChannel());
        assertEquals(View.GONE, activity.findViewById(R.id.player_timeline).getVisibility());
    }

    @Test
    public void linkWithDateTimePlaysBackFromThere() {
        DeviceInfo device = RecorderSupport.selectDevice("1234");
        // 22:10 on the 15th lies in the recorded hours 22-23, so playback starts and the status
        // line stays hidden.
        ExternalView activity = open(new int[]{2026, 12, 15, 22, 10, 0, 0}, -1);
        TextView time = activity.findViewById(R.id.player_time);

        RecorderSupport.waitFor(() -> device.playShown);
        assertEquals("2026-12-15 22:10:00", time.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.player_status).getVisibility());
    }
}
