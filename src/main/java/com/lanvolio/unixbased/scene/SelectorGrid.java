/*
 * Shows the main menu as a fixed portrait grid of six buttons, each of which opens Main with its
 * menu type in the "selectedIndex" extra. buildMenu fills the buttons in order through
 * bindMenuItem, which advances buttonIndex, and hides any left over. buildMenu runs on every
 * resume and after a session reset, so the event log entry follows whether a cloud profile exists.
 * onCreate starts the native library, closes the intro screen and opens Main at once when a
 * default device is set, and onDestroy exits the library and the app. Back must be pressed twice
 * within two seconds to leave.
 */
package com.lanvolio.unixbased.scene;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.callback.Dra2JniLib;
import com.lanvolio.unixbased.utils.BaseActivity;

public class SelectorGrid extends BaseActivity {
    /**
     * Six grid slots in fill order. bindMenuItem indexes this array with buttonIndex, so at most
     * six entries can be bound.
     */
    private static final int[] buttonIds = {
        R.id.selector_grid_btn_11, R.id.selector_grid_btn_12,
        R.id.selector_grid_btn_21, R.id.selector_grid_btn_22,
        R.id.selector_grid_btn_31, R.id.selector_grid_btn_32,
    };

    /**
     * Next free slot in buttonIds, reset to 0 at the start of each buildMenu.
     */
    private int buttonIndex = 0;
    /**
     * True for two seconds after a first back press. A second press in that window passes to the
     * default key handling.
     */
    private boolean exitPending = false;
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set by bindMenuItem is the menu type, which Main's openInitialScene maps to
            // a scene.
            final int itemType = (Integer)v.getTag();
            final Intent selectIntent = new Intent(getBaseContext(), Main.class);
            selectIntent.putExtra("selectedIndex", itemType);
            startActivity(selectIntent);
        }
    };

    private void buildMenu() {
        int totalButtons = buttonIds.length;
        CloudConnectInfo cloudInfo = GlobalState.getProfile();
        final int typeLive = 1;
        final int typePlayback = 2;
        final int typeEventLog = 3;
        final int typeGallery = 4;
        final int typeSetting = 5;
        final int typeManual = 6;

        buttonIndex = 0;

        bindMenuItem(R.drawable.selection_live_image,
                        typeLive,
                        "l10n_selector_live_menu",
                        "l10n_selector_live_desc");

        bindMenuItem(R.drawable.selection_playback_image,
                typePlayback,
                "l10n_selector_playback_menu",
                "l10n_selector_playback_desc");

        // The event log entry exists only with a cloud profile; without one, the later entries
        // each move up one slot.
        if (cloudInfo != null) {
            bindMenuItem(R.drawable.selection_log_image,
                    typeEventLog,
                    "l10n_selector_eventlog_menu",
                    "l10n_selector_eventlog_desc");
        }

        bindMenuItem(R.drawable.selection_gallery_image,
                typeGallery,
                "l10n_selector_gallery_menu",
                "l10n_selector_gallery_desc");

        bindMenuItem(R.drawable.selection_setting_image,
                typeSetting,
                "l10n_selector_setting_menu",
                "l10n_selector_setting_desc");

        bindMenuItem(R.drawable.selection_manual_image,
                typeManual,
                "l10n_selector_manual_menu",
                "l10n_selector_manual_desc");

        // Hide the grid buttons left without a menu entry
        while (buttonIndex < totalButtons) {
            // Without a profile, five entries fill slots 0 to 4, buttonIndex is 5, and one pass
            // hides the last slot. With a profile all six slots are used and the loop does not
            // run. Each pass binds the slot, which advances buttonIndex.
            bindMenuItem(0, 0, "", "").setVisibility(View.INVISIBLE);
        }
    }

    private void initViews() {
        TextView mainTitle = (TextView) findViewById(R.id.title_text);
        mainTitle.setText(Localization.translate("l10n_selector_title"));
        AppConfig.setTitleListener(mainTitle, new AppConfig.OnTitleClickListener() {
            @Override
            public boolean onTitleClick(String key) {
                // The title key "fake" loads fake images; any other key does nothing, and false is
                // returned either way.
                if (key.equals("fake")) {
                    GlobalState.loadFakeImages(getBaseContext());
                }
                return false;
            }
        });
        buildMenu();
    }

    @Override
    public void onSessionReset() {
        // Leaves fake mode and rebuilds the menu, so the event log entry is checked again against
        // the current profile.
        GlobalState.setFakeMode(false);
        buildMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector_grid);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);
        UiUtils.setKeepScreenOn(this, false);
        // With invalid state, the app restarts and this screen closes before the native library is
        // started.
        if (!isStateValid()) {
            restartApp();
            finish();
            return;
        }

        Dra2JniLib.draInit();

        // End Intro Activity
        if (app != null) {
            // Closes the intro activity, but only if it is still the app's current activity.
            Activity introActivity = app.getCurrentActivity();
            if (introActivity instanceof Intro)
                introActivity.finish();
        }

        // The delayed message sent by onKeyUp clears exitPending, which ends the double-press
        // window.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if ( msg.what == 33541376 ){
                    exitPending = false;
                }
                return false;
            }
        });

        initViews();

        // A default device opens Main at once with index 1, the device manager, with the stay
        // animation on both sides. Main's onResume then pushes playback for that device.
        DeviceInfo defaultItem = GlobalState.getDefaultItem();
        if (defaultItem != null) {
            Intent selectIntent = new Intent(getBaseContext(), Main.class);
            selectIntent.putExtra("selectedIndex", 1);
            startActivity(selectIntent);
            overridePendingTransition(R.anim.stay, R.anim.stay);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Dra2JniLib.draExit();

        if (app != null)
            app.exitApp(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // User wants exit
            if (!exitPending) {
                exitPending = true;
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_press_back_for_exit"), Toast.LENGTH_SHORT);
                handler.sendEmptyMessageDelayed(33541376, 2000L);
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume, which also rebinds the click listeners and tags.
        buildMenu();
    }

    /**
     * Binds the next slot's tag, click listener, visibility, icon, name and description. Calling
     * it more times than there are slots throws, since buttonIndex runs past the end of buttonIds.
     */
    private View bindMenuItem(int imageId, int itemType, String nameKey, String descKey) {
        View childView = findViewById(buttonIds[buttonIndex++]);
        childView.setTag(itemType);
        childView.setOnClickListener(itemClickListener);
        childView.setVisibility(View.VISIBLE);
        ((ImageView) childView.findViewById(R.id.icon_image)).setImageResource(imageId);
        ((TextView) childView.findViewById(R.id.name_text)).setText(Localization.translate(nameKey));
        ((TextView) childView.findViewById(R.id.desc_text)).setText(Localization.translate(descKey));

        return childView;
    }
}
