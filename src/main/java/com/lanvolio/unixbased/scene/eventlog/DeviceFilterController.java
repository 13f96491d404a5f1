/*
 * Builds the device checklist for the event log filter from the device list in GlobalState and
 * keeps the comma-separated device ids used in the log query. Devices whose serverDevice flag is
 * set become checkable items. The rest are appended after them as locked items, and tapping one
 * shows an information dialog. A select-all checkbox and the adapter update each other, with
 * allowCheckEvents breaking the loop between them. The query ids change only when commitSelection
 * copies the checked values from the adapter or selectAllDevices rebuilds them from the flagged
 * devices.
 */
package com.lanvolio.unixbased.scene.eventlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.adapter.CheckListAdapter;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;

import java.util.List;

public class DeviceFilterController {
    private Context context;
    private CheckBox selectAllBox;
    private CheckListAdapter adapter;
    /**
     * Comma-separated device uuids for the query; stays null until commitSelection or
     * selectAllDevices runs.
     */
    private String selectedIds = null;
    /**
     * Cleared while the adapter pushes its all-checked state into the box, so the box's change
     * listener does not write that state back to every item.
     */
    private boolean allowCheckEvents = true;

    DeviceFilterController(Context context, ViewGroup parent) {
        this.context = context;
        this.selectAllBox = parent.findViewById(R.id.select_device_all_checkbox);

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

        List<DeviceInfo> devices = GlobalState.getItems();
        List<String> selectedItems = DataConverter.toStringList(selectedIds);

        adapter = new CheckListAdapter(context);
        adapter.setListener(new CheckListAdapter.SelectionListener() {
            @Override
            public void onAllCheckedChanged(boolean checked) {
                // Without the flag, unchecking a single item would clear the box, and its listener
                // would then uncheck all items.
                allowCheckEvents = false;
                selectAllBox.setChecked(checked);
                allowCheckEvents = true;
            }

            @Override
            public void onLockedTapped() {
                showNoEventDialog();
            }
        });

        // Only checkable devices count here, since locked ones are skipped before this flag is
        // updated.
        boolean isCompleteSelected = true;
        for (DeviceInfo device : devices) {
            // With no stored selection every device starts checked
            boolean isChecked = selectedItems.isEmpty();
            if (!selectedItems.isEmpty()) {
                for (String uuid : selectedItems) {
                    if (device.deviceUuid.equals(uuid)) {
                        isChecked = true;
                        break;
                    }
                }
            }
            // Devices without the flag are only listed as locked items below
            if (device.serverDevice == false)
                continue;

            adapter.addItem(device.name, device.deviceUuid, isChecked);

            // If at least one exists that is not selected, it is not full selection.
            if (!isChecked)
                isCompleteSelected = false;
        }
        // A second pass, so every locked device appears after all the checkable ones in the list.
        for (DeviceInfo device : devices) {
            // Devices without the flag cannot be selected
            if (device.serverDevice == true)
                continue;
            adapter.addLockedItem(device.name, device.deviceUuid);
        }

        ListView deviceFilterList = parent.findViewById(R.id.event_device_filter_list);
        deviceFilterList.setAdapter(adapter);

        // Setting the box fires its listener, which marks all items checked; this matches the
        // items already added, since each of them was checked.
        if (isCompleteSelected)
            selectAllBox.setChecked(true);
    }

    private void showNoEventDialog() {
        new AlertDialog.Builder(context)
            .setTitle(Localization.translate("l10n_info"))
            .setMessage(Localization.translate("l10n_local_device_has_no_event"))
            .setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setCancelable(true)
            .show();
    }

    /**
     * Strips hyphens from the stored uuids for the query, e.g. "ab-cd,ef-01" becomes "abcd,ef01";
     * returns null while no selection has been stored.
     */
    public String getSelectedIdsForQuery() {
        if (selectedIds != null) {
            return selectedIds.replaceAll("-", "");
        }
        return null;
    }

    /**
     * Builds the query list from flagged devices only, in GlobalState order, and leaves the
     * adapter's check marks as they are. When no device is flagged, the result is an empty string
     * rather than null.
     */
    public void selectAllDevices() {
        List<DeviceInfo> devices = GlobalState.getItems();

        StringBuilder csv = new StringBuilder();
        for (DeviceInfo device : devices) {
            if (device.serverDevice == false) {
                continue;
            }

            if (csv.length() > 0) {
                csv.append(",");
            }
            csv.append(device.deviceUuid);
        }
        selectedIds = csv.toString();
    }

    /**
     * Replaces the query ids with whatever the adapter reports as checked at this moment.
     */
    public void commitSelection() {
        selectedIds = adapter.getSelectedValues(false);
    }
}
