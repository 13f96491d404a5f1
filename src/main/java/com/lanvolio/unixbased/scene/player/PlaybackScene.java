package com.lanvolio.unixbased.scene.player;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.AlertInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.utils.BaseFragment;
import com.lanvolio.unixbased.utils.SupportBaseActivity;

/**
 * The player scene of Main: live view of the selected device, or playback when the arguments say
 * so. Arguments: none (live); "isPlayback" and "dateTime" int[7] {y, M, d, h, m, s, ms}; or an
 * event's AlertInfo bundle, which plays back the event's device at the event's time.
 */
public class PlaybackScene extends BaseFragment {
    private PlayerController player = null;

    public PlaybackScene() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_player;
    }

    @Override
    public int getSceneId() {
        return 10;
    }

    @Override
    public int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    protected void initViews(ViewGroup parent) {
        DeviceInfo device = GlobalState.getSelected();
        int[] dateTime = null;
        Bundle args = getArguments();
        if (args != null) {
            AlertInfo alert = new AlertInfo();
            if (alert.fromBundle(args)) {
                DeviceInfo item = GlobalState.findItemByUuid(alert.deviceIndex);
                if (item != null) {
                    device = item;
                    GlobalState.setSelected(item);
                }
                long time = alert.alertTime != null ? DataConverter.parseDateTime(alert.alertTime, 33536546)
                        : System.currentTimeMillis();
                dateTime = DataConverter.toDateFields(time);
            } else if (args.getBoolean("isPlayback", false)) {
                dateTime = args.getIntArray("dateTime");
                if (dateTime == null) dateTime = DataConverter.toDateFields(System.currentTimeMillis());
            }
        }
        player = new PlayerController((SupportBaseActivity) getActivity(), parent, device, dateTime, -1);
        player.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) player.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) player.onPause();
    }

    @Override
    public void onDestroyView() {
        if (player != null) player.release();
        player = null;
        super.onDestroyView();
    }
}
