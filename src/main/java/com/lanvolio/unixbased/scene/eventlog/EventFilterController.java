/*
 * Shows the event types returned by the server as a checklist and keeps the comma-separated event
 * codes used in the log query. applyEvents fills the list with every type checked and stores all
 * codes at once; commitSelection later replaces them with the adapter's checked values. The
 * select-all box and the adapter update each other, and allowCheckEvents suppresses the echo
 * between them.
 */
package com.lanvolio.unixbased.scene.eventlog;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.adapter.CheckListAdapter;
import com.lanvolio.unixbased.cloud.AlertInfo;
import com.lanvolio.unixbased.config.Localization;

import java.util.List;

public class EventFilterController {
    private CheckBox selectAllBox;
    private CheckListAdapter adapter;
    /**
     * Null until applyEvents or commitSelection runs; getSelectedIds returns it as is.
     */
    private String selectedIds = null;
    private boolean allowCheckEvents = true;

    EventFilterController(Context context, ViewGroup parent) {
        this.selectAllBox = parent.findViewById(R.id.select_event_all_checkbox);

        selectAllBox.setText(Localization.translate("l10n_select_all"));
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (allowCheckEvents) {
                    adapter.setAllChecked(isChecked);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        adapter = new CheckListAdapter(context);
        adapter.setListener(new CheckListAdapter.SelectionListener() {
            @Override
            public void onAllCheckedChanged(boolean checked) {
                allowCheckEvents = false;
                selectAllBox.setChecked(checked);
                allowCheckEvents = true;
            }

            @Override
            public void onLockedTapped() {
                // no action needed
            }
        });

        ListView eventFilterList = parent.findViewById(R.id.event_event_filter_list);
        eventFilterList.setAdapter(adapter);
    }

    public String getSelectedIds() {
        return selectedIds;
    }

    /**
     * Replaces the type's label with the translation of "l10n_event_filter_" plus its code, e.g.
     * code X looks up l10n_event_filter_X. An empty result, or one equal to the key, counts as no
     * translation, and the server label is kept. The change is written into the AlertInfo object
     * itself.
     */
    private void localizeFilterName(AlertInfo each) {
        if (each.alertCode == null)
            return;

        String keyName = "l10n_event_filter_" + each.alertCode;
        String localizedName = Localization.translate(keyName);
        if (localizedName.isEmpty() || localizedName.equals(keyName))
            return;

        each.alertParam = localizedName;
    }

    public void applyEvents(List<AlertInfo> eventList) {
        if (eventList == null)
            return;

        for (AlertInfo each : eventList) {
            // Types with a server label show that label, localized where possible, and the others
            // show their raw code; in both cases the code is the stored value.
            if (each.alertParam != null) {
                localizeFilterName(each);
                adapter.addItem(each.alertParam, each.alertCode, true);
                continue;
            }
            adapter.addItem(each.alertCode, each.alertCode, true);
        }
        // Fires the box's listener, which rechecks every item in the adapter.
        selectAllBox.setChecked(true);

        // Built from the full list rather than from the adapter, so the first query covers every
        // type.
        StringBuilder csvBuilder = new StringBuilder();
        for (AlertInfo each : eventList) {
            if (csvBuilder.length() > 0) {
                csvBuilder.append(",");
            }
            csvBuilder.append(each.alertCode);
        }
        selectedIds = csvBuilder.toString();
    }

    public void commitSelection() {
        selectedIds = adapter.getSelectedValues(false);
    }
}
