/*
 * Builds two sets of toggle buttons, one for live-view control options and one for playback
 * control options, and records which options the user marks as hidden. Each options list and its
 * hidden count are read from shared preferences, and the first "hide count" entries of the list
 * become the hidden ids. Each button's tag holds its command id, and its selected state means the
 * option is hidden. Click listeners keep the hidden-id lists and the selected state in step.
 * Callers place the buttons into containers by index range, and saveSettings writes the selected
 * state back as a reordered list plus a count.
 */
package com.lanvolio.unixbased.scene.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.common.DataConverter;

import java.util.ArrayList;
import java.util.List;

public class ControlOptionsPanel {
    /**
     * Command ids currently marked hidden, one list per mode; filled from preferences before any
     * button is built, then changed only by the click listeners or reset.
     */
    private ArrayList<Integer> liveHiddenIds = new ArrayList<Integer>();
    private ArrayList<Integer> playHiddenIds = new ArrayList<Integer>();
    /**
     * Buttons in creation order; the attach methods index into these lists, and saveSettings reads
     * each button's selected state and tag.
     */
    private ArrayList<View> liveButtons = new ArrayList<View>();
    private ArrayList<View> playButtons = new ArrayList<View>();

    /**
     * With nothing stored, no playback option is hidden.
     */
    public static int getPlayOptionHideCount(SharedPreferences prefs) {
        return prefs.getInt("playOptionHideCount", 0);
    }

    /**
     * The hidden-id lists must be filled before the buttons are built, because each button's
     * initial selected state is looked up in them.
     */
    public ControlOptionsPanel(Context context) {
        SharedPreferences prefs = Prefs.getPrefs(context);
        List<Integer> liveOptionOrder = getLiveOptionOrder(prefs);
        List<Integer> playOptionOrder = getPlayOptionOrder(prefs);

        int liveOptionHideCount  = getLiveOptionHideCount(prefs);
        int playOptionHideCount = getPlayOptionHideCount(prefs);

        // The first "hide count" entries of each stored order are the hidden options
        for (int i = 0; i < liveOptionHideCount; ++i) {
            // Reads indexes 0 to count-1, so the stored order must hold at least as many entries
            // as the hide count.
            liveHiddenIds.add(liveOptionOrder.get(i));
        }

        for (int i = 0; i < playOptionHideCount; ++i) {
            playHiddenIds.add(playOptionOrder.get(i));
        }
        addLiveButtons(context);
        addPlayButtons(context);
    }

    /**
     * Defaults to an empty string when nothing has been saved yet; this pairs with the playback
     * hide count of 0.
     */
    public static List<Integer> getPlayOptionOrder(SharedPreferences prefs) {
        return DataConverter.toIntegerList(prefs.getString("playOptionOrder", ""));
    }

    public static int getLiveOptionHideCount(SharedPreferences prefs) {
        // Defaults to 1, so on first run the first entry of the default live order is treated as
        // hidden.
        return prefs.getInt("liveOptionHideCount", 1);
    }

    public static List<Integer> getLiveOptionOrder(SharedPreferences prefs) {
        // The default string pairs with the default hide count of 1 above, so the constructor's
        // loop can read index 0 even before anything is saved.
        return DataConverter.toIntegerList(prefs.getString("liveOptionOrder", "10"));
    }

    private void addPlayButtons(Context context) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag set on every button below is its command id; the cast unboxes it to an
                // int.
                int commandId = (Integer)v.getTag();
                // A selected button is currently hidden, so a click on it means "show again", and
                // its id is removed from the list.
                if (v.isSelected()) {
                    // Removes by index, not by value, and steps back after each removal so the
                    // element shifted into slot i is checked too; this clears every duplicate of
                    // the id.
                    for (int i = 0; i < playHiddenIds.size(); ++i) {
                        if (playHiddenIds.get(i) == commandId) {
                            playHiddenIds.remove(i);
                            --i;
                        }
                    }
                } else {
                    playHiddenIds.add(commandId);
                }
                // Flipped after the list update, since the branch above depends on the state
                // before the click.
                v.setSelected(!v.isSelected());
            }
        };

        Button speaker = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        speaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_speaker, 0, 0);
        speaker.setText(Localization.translate("l10n_speaker"));
        speaker.setOnClickListener(onClickListener);
        speaker.setTag(Integer.valueOf(3));
        // A button starts selected when its id was among the first hide-count entries of the
        // stored playback order.
        speaker.setSelected(isPlayHidden((Integer) speaker.getTag()));

        playButtons.add(speaker);


        Button osd = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        osd.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_osd, 0, 0);
        osd.setText(Localization.translate("l10n_osd"));
        osd.setOnClickListener(onClickListener);
        osd.setTag(Integer.valueOf(5));
        osd.setSelected(isPlayHidden((Integer) osd.getTag()));

        playButtons.add(osd);


        Button capture = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        capture.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_capture, 0, 0);
        capture.setText(Localization.translate("l10n_capture"));
        capture.setOnClickListener(onClickListener);
        capture.setTag(Integer.valueOf(6));
        capture.setSelected(isPlayHidden((Integer) capture.getTag()));

        playButtons.add(capture);

        Button record = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        record.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_record, 0, 0);
        record.setText(Localization.translate("l10n_record"));
        record.setOnClickListener(onClickListener);
        record.setTag(Integer.valueOf(7));
        record.setSelected(isPlayHidden((Integer) record.getTag()));

        playButtons.add(record);

        Button iframe = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        iframe.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_iframe, 0, 0);
        iframe.setText(Localization.translate("l10n_iframe"));
        iframe.setOnClickListener(onClickListener);
        iframe.setTag(Integer.valueOf(8));
        iframe.setSelected(isPlayHidden((Integer) iframe.getTag()));

        playButtons.add(iframe);

        Button pos = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        pos.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_pos, 0, 0);
        pos.setText(Localization.translate("l10n_pos"));
        pos.setOnClickListener(onClickListener);
        pos.setTag(Integer.valueOf(11));
        pos.setSelected(isPlayHidden((Integer) pos.getTag()));

        playButtons.add(pos);
    }

    /**
     * Empties all four lists without detaching buttons from any container; afterwards the attach
     * methods add nothing, and saveSettings would store zero counts and empty orders.
     */
    public void reset() {
        liveHiddenIds.clear();
        playHiddenIds.clear();
        liveButtons.clear();
        playButtons.clear();
    }

    private void addLiveButtons(Context context) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the playback listener, but against the live hidden list.
                int commandId = (Integer)v.getTag();
                if (v.isSelected()) {
                    for (int i = 0; i < liveHiddenIds.size(); ++i) {
                        if (liveHiddenIds.get(i) == commandId) {
                            liveHiddenIds.remove(i);
                            --i;
                        }
                    }
                } else {
                    liveHiddenIds.add(commandId);
                }
                v.setSelected(!v.isSelected());
            }
        };

        Button ptzButton = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        ptzButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_ptz, 0, 0);
        ptzButton.setText(Localization.translate("l10n_ptz_control"));
        ptzButton.setOnClickListener(onClickListener);
        // Live buttons are created in the order of their tags 2 through 11, so the live list holds
        // ten buttons, while the playback list holds six.
        ptzButton.setTag(Integer.valueOf(2));
        ptzButton.setSelected(isLiveHidden((Integer) ptzButton.getTag()));

        liveButtons.add(ptzButton);


        Button speaker = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        speaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_speaker, 0, 0);
        speaker.setText(Localization.translate("l10n_speaker"));
        speaker.setOnClickListener(onClickListener);
        speaker.setTag(Integer.valueOf(3));
        speaker.setSelected(isLiveHidden((Integer) speaker.getTag()));

        liveButtons.add(speaker);

        Button talkButton = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        talkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_talk, 0, 0);
        talkButton.setText(Localization.translate("l10n_talk"));
        talkButton.setOnClickListener(onClickListener);
        talkButton.setTag(Integer.valueOf(4));
        talkButton.setSelected(isLiveHidden((Integer) talkButton.getTag()));

        liveButtons.add(talkButton);


        Button osd = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        osd.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_osd, 0, 0);
        osd.setText(Localization.translate("l10n_osd"));
        osd.setOnClickListener(onClickListener);
        osd.setTag(Integer.valueOf(5));
        osd.setSelected(isLiveHidden((Integer) osd.getTag()));

        liveButtons.add(osd);


        Button capture = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        capture.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_capture, 0, 0);
        capture.setText(Localization.translate("l10n_capture"));
        capture.setOnClickListener(onClickListener);
        capture.setTag(Integer.valueOf(6));
        capture.setSelected(isLiveHidden((Integer) capture.getTag()));

        liveButtons.add(capture);

        Button record = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        record.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_record, 0, 0);
        record.setText(Localization.translate("l10n_record"));
        record.setOnClickListener(onClickListener);
        record.setTag(Integer.valueOf(7));
        record.setSelected(isLiveHidden((Integer) record.getTag()));

        liveButtons.add(record);

        Button iframe = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        iframe.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_iframe, 0, 0);
        iframe.setText(Localization.translate("l10n_iframe"));
        iframe.setOnClickListener(onClickListener);
        iframe.setTag(Integer.valueOf(8));
        iframe.setSelected(isLiveHidden((Integer) iframe.getTag()));

        liveButtons.add(iframe);

        Button alarmButton = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_alert, 0, 0);
        alarmButton.setText(Localization.translate("l10n_alarm"));
        alarmButton.setOnClickListener(onClickListener);
        alarmButton.setTag(Integer.valueOf(9));
        alarmButton.setSelected(isLiveHidden((Integer) alarmButton.getTag()));

        liveButtons.add(alarmButton);

        Button panic = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        panic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_panic, 0, 0);
        panic.setText(Localization.translate("l10n_panic"));
        panic.setOnClickListener(onClickListener);
        panic.setTag(Integer.valueOf(10));
        panic.setSelected(isLiveHidden((Integer) panic.getTag()));

        liveButtons.add(panic);

        Button pos = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
        pos.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_pos, 0, 0);
        pos.setText(Localization.translate("l10n_pos"));
        pos.setOnClickListener(onClickListener);
        pos.setTag(Integer.valueOf(11));
        pos.setSelected(isLiveHidden((Integer) pos.getTag()));

        liveButtons.add(pos);
    }

    /**
     * Linear scan; each stored Integer is unboxed for the comparison, so ids match by value.
     */
    private boolean isLiveHidden(int commandId) {
        for (Integer id: liveHiddenIds) {
            if (id == commandId) {
                return true;
            }
        }
        return false;
    }
    private boolean isPlayHidden(int commandId) {
        for (Integer id: playHiddenIds) {
            if (id == commandId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds playButtons[i] up to, but not including, playButtons[count], skipping indexes past the
     * end; for example, a start of 4 and a count of 8 adds only indexes 4 and 5 of the six
     * playback buttons.
     */
    public void attachPlayButtons(ViewGroup container, int i, int count) {
        for (; i < count; ++i) {
            if (i < playButtons.size()) {
                // An Android View can have only one parent, so a button must be removed from its
                // previous container before it is attached again.
                container.addView(playButtons.get(i));
            }
        }
    }

    /**
     * Same range rule as attachPlayButtons; a start of 5 and a count of 10 adds the last five of
     * the ten live buttons.
     */
    public void attachLiveButtons(ViewGroup container, int i, int count) {
        for (; i < count; ++i) {
            if (i < liveButtons.size()) {
                container.addView(liveButtons.get(i));
            }
        }
    }

    /**
     * Rebuilds each order from the buttons' selected state rather than from the hidden-id lists,
     * putting hidden ids first so the constructor's "first hide count entries" rule finds them on
     * the next load.
     */
    public void saveSettings(Context context) {
        List<Integer> playOrder = new ArrayList<Integer>();
        List<Integer> liveOrder = new ArrayList<Integer>();
        int playHidden = 0;
        int liveHidden = 0;
        // Hidden (selected) options go to the front so the hide count marks them
        for (View v: liveButtons) {
            if (v.isSelected()) {
                ++liveHidden;
                // Inserting at index 0 puts hidden ids first in reverse button order: with osd (5)
                // and panic (10) selected, the live order becomes 10, 5, 2, 3, 4, 6, 7, 8, 9, 11
                // with a hide count of 2.
                liveOrder.add(0, (Integer)v.getTag());
            } else {
                // Visible ids keep their creation order after the hidden block.
                liveOrder.add((Integer)v.getTag());
            }
        }

        for (View v: playButtons) {
            if (v.isSelected()) {
                ++playHidden;
                playOrder.add(0, (Integer)v.getTag());
            } else {
                playOrder.add((Integer)v.getTag());
            }
        }

        // The keys match those read by the static getters; apply() commits the edit in memory at
        // once and writes it to disk in the background.
        Prefs.getPrefs(context).edit()
                .putInt("liveOptionHideCount", liveHidden)
                .putInt("playOptionHideCount", playHidden)
                .putString("liveOptionOrder", DataConverter.integerListToString(liveOrder))
                .putString("playOptionOrder", DataConverter.integerListToString(playOrder))
                .apply();
    }
}
