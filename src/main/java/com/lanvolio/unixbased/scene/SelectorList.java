/*
 * Shows the main menu as a portrait list backed by SelectorAdapter; tapping a row opens Main with
 * the row's id as the "selectedIndex" extra. addMenuItems appends the entries in order, adding the
 * event log entry only when a cloud profile exists. reloadMenu clears and refills the adapter on
 * every resume and after a session reset. onCreate starts the native library, closes the intro
 * screen and opens Main at once for a default device or a pending alert, and onDestroy exits the
 * library and the app. Back must be pressed twice within two seconds to leave.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.adapter.SelectorAdapter;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.callback.Dra2JniLib;
import com.lanvolio.unixbased.utils.BaseActivity;

public class SelectorList extends BaseActivity {
    /**
     * Created in initViews; addMenuItems and reloadMenu need it non-null, so they work only after
     * that.
     */
    private SelectorAdapter adapter = null;
    /**
     * True for two seconds after a first back press. A second press in that window reaches the
     * default key handling.
     */
    private boolean exitPending = false;

    /**
     * Appends five or six entries without clearing the adapter, so any fill after the first must
     * clear it first, as reloadMenu does.
     */
    private void addMenuItems() {
        CloudConnectInfo profile = GlobalState.getProfile();

        final int typeLive = 1;
        // Each SelectorItem's type is one of the indices 1 to 6 that Main's openInitialScene
        // accepts.
        SelectorAdapter.SelectorItem liveItem = new SelectorAdapter.SelectorItem(typeLive);
        liveItem.title = Localization.translate("l10n_selector_live_menu");
        liveItem.description = Localization.translate("l10n_selector_live_desc");
        liveItem.iconRes = R.drawable.selection_live_image;
        adapter.addItem(liveItem);

        final int typePlayback = 2;
        SelectorAdapter.SelectorItem playbackItem = new SelectorAdapter.SelectorItem(typePlayback);
        playbackItem.title = Localization.translate("l10n_selector_playback_menu");
        playbackItem.description = Localization.translate("l10n_selector_playback_desc");
        playbackItem.iconRes = R.drawable.selection_playback_image;
        adapter.addItem(playbackItem);

        // Without a cloud profile, the list has five rows and the event log entry is left out.
        if (profile != null) {
            final int typeEventLog = 3;
            SelectorAdapter.SelectorItem eventLogItem = new SelectorAdapter.SelectorItem(typeEventLog);
            eventLogItem.title = Localization.translate("l10n_selector_eventlog_menu");
            eventLogItem.description = Localization.translate("l10n_selector_eventlog_desc");
            eventLogItem.iconRes = R.drawable.selection_log_image;
            adapter.addItem(eventLogItem);
        }

        final int typeGallery = 4;
        SelectorAdapter.SelectorItem galleryItem = new SelectorAdapter.SelectorItem(typeGallery);
        galleryItem.title = Localization.translate("l10n_selector_gallery_menu");
        galleryItem.description = Localization.translate("l10n_selector_gallery_desc");
        galleryItem.iconRes = R.drawable.selection_gallery_image;
        adapter.addItem(galleryItem);

        final int typeSetting = 5;
        SelectorAdapter.SelectorItem settingItem = new SelectorAdapter.SelectorItem(typeSetting);
        settingItem.title = Localization.translate("l10n_selector_setting_menu");
        settingItem.description = Localization.translate("l10n_selector_setting_desc");
        settingItem.iconRes = R.drawable.selection_setting_image;
        adapter.addItem(settingItem);

        final int typeManual = 6;
        SelectorAdapter.SelectorItem manualItem = new SelectorAdapter.SelectorItem(typeManual);
        manualItem.title = Localization.translate("l10n_selector_manual_menu");
        manualItem.description = Localization.translate("l10n_selector_manual_desc");
        manualItem.iconRes = R.drawable.selection_manual_image;
        adapter.addItem(manualItem);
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

        // The adapter is filled before it is attached to the list view.
        adapter = new SelectorAdapter(getBaseContext());
        addMenuItems();

        ListView listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent selectIntent = new Intent(getBaseContext(), Main.class);
                // The adapter's row id, cast to int, becomes the menu index. Main opens a scene
                // only for 1 to 6 and finishes for any other value.
                selectIntent.putExtra("selectedIndex", (int) id);
                startActivity(selectIntent);
            }
        });
    }

    private void reloadMenu() {
        // Clearing first stops entries from piling up; without it, each resume would add another
        // full set.
        adapter.clear();
        addMenuItems();
        // Tells the list view to redraw with the rebuilt rows.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSessionReset() {
        // Leaves fake mode and refills the list, so the event log row is checked again against the
        // current profile.
        GlobalState.setFakeMode(false);
        reloadMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector_list);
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

        // With a default device or a pending push alert set, Main opens at once with index 1 and no
        // visible transition.
        DeviceInfo defaultItem = GlobalState.getDefaultItem();
        if (defaultItem != null || GlobalState.getPendingAlert() != null) {
            Intent selectIntent = new Intent(getBaseContext(), Main.class);
            selectIntent.putExtra("selectedIndex", 1);
            startActivity(selectIntent);
            overridePendingTransition(R.anim.stay, R.anim.stay);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the native library started in onCreate, then lets the app object finish its exit.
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
                // The delayed message ends the exit window after 2000 ms; until then the next back
                // press reaches the default handling.
                handler.sendEmptyMessageDelayed(33541376, 2000L);
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so the rows added in initViews are cleared and rebuilt
        // once at first resume.
        reloadMenu();
    }
}
