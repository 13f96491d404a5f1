package com.lanvolio.unixbased.scene.player;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.utils.SupportBaseActivity;

/**
 * The player opened by an external link (Intro): the selected device, live, or at the extra
 * "dateTime" int[7] {y, M, d, h, m, s, ms}; the extra "selectedIndex" opens that channel alone.
 * It is its own Activity, because the scenes of Main need Main.
 */
public class ExternalView extends SupportBaseActivity {
    private PlayerController player = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Localization.hasStrings()) Localization.initialize(getApplication());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        setContentView(R.layout.fragment_player);
        Intent intent = getIntent();
        player = new PlayerController(this, findViewById(R.id.player_root), GlobalState.getSelected(),
                intent.getIntArrayExtra("dateTime"), intent.getIntExtra("selectedIndex", -1));
        player.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.onPause();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
