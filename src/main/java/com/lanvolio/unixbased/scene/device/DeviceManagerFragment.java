/*
 * Shows the stored device list in a RecyclerView and lets the user open a device in PlaybackScene,
 * edit it, add devices by hand, by QR scan or by import, export a chosen subset as a shared .pion
 * file, delete one or many, and sort by name. initViews builds the adapter and its swipe/drag
 * touch helper, then binds the toolbar controls, and the adapter reports row events back through
 * its DeviceActionListener. Mode state is split between selectMode here and the adapter's
 * selection and drag modes. updateLayers derives the visibility of the search and select bars from
 * those adapter modes and the device count, so it runs after each mode change. Child activities
 * answer through onActivityResult with request code 1 (edit, manual add, import) or 2 (QR scan),
 * and the camera permission answer comes through onPermissionResult.
 */
package com.lanvolio.unixbased.scene.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.common.EscapedSplitter;
import com.lanvolio.unixbased.common.FileUtils;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.scene.player.PlaybackScene;
import com.lanvolio.unixbased.utils.BaseFragment;
import com.lanvolio.unixbased.utils.DeviceCodec;
import com.lanvolio.unixbased.utils.DeviceSource;
import com.lanvolio.unixbased.view.swipe.SwipeCallback;

import java.io.File;
import java.util.List;

public class DeviceManagerFragment extends BaseFragment
{
    private RecyclerView recyclerView;
    private DeviceListAdapter adapter;
    private ItemTouchHelper itemTouchHelper;

    private ViewGroup searchLayer;
    private ViewGroup selectLayer;

    private EditText searchInput;
    private EditText filenameInput;

    private ImageButton cancelButton;
    private ImageButton exportButton;
    private ImageButton deleteButton;

    private CheckBox selectAllCheckBox;

    /**
     * True while select, export or delete mode is active; the three enter methods set it and
     * exitSelectMode clears it, and shouldShowTitleBar returns it.
     */
    private boolean selectMode = false;
    /**
     * Set in initViews from the launch arguments; when true, a tapped device opens PlaybackScene
     * with playback arguments attached.
     */
    private boolean playbackMode = false;
    /**
     * While false, changes to the select-all checkbox are not passed on to the adapter.
     */
    private boolean selectAllListening = true;
    /**
     * Set in initViews from BarcodeDetector.isOperational; when false the QR menu entry is
     * disabled and addQrCodeDevice returns at once.
     */
    private boolean barcodeAvailable = true;

    /**
     * Asks for confirmation, then deletes this one device from DeviceDatabase, rebuilds
     * GlobalState's list and reloads the adapter; setCancelable(false) means only the two buttons
     * close the dialog.
     */
    private void removeDevice(DeviceInfo info)
    {
        String message = Localization.format("l10n_remove_device", info.name);

        new AlertDialog.Builder(getActivity())
                .setTitle(Localization.translate("l10n_info"))
                .setMessage(message)
                .setPositiveButton(Localization.translate("l10n_delete"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceDatabase.removeDevice(info);
                        GlobalState.rebuildList();
                        refreshList();
                        dialog.dismiss();
                    }
                }).setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * Finds the search bar, the select bar and their buttons and attaches their listeners;
     * rightButton comes from BaseFragment and opens the overflow menu. initViews calls this after
     * setupList, because several listeners use adapter.
     */
    private void bindControls(ViewGroup view)
    {
        this.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showOverflowMenu();
            }
        });

        this.searchLayer = view.findViewById(R.id.search_layer);
        this.searchInput = view.findViewById(R.id.search_input);
        this.searchInput.setHint(Localization.translate("l10n_search_keyword"));
        // Filtering runs on every keystroke, so the search button only reapplies the keyword
        // already in the field.
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Method stub only.
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applySearchFilter();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Method stub only.
            }
        });

        ImageButton searchButton = view.findViewById(R.id.search_btn);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySearchFilter();
            }
        });

        this.selectLayer = view.findViewById(R.id.select_layer);

        this.filenameInput = view.findViewById(R.id.filename_input);
        this.filenameInput.setHint(Localization.translate("l10n_export_filename"));
        this.filenameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Both the send and the done IME actions export; returning true consumes every
                // editor action, including those that do not export.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    exportDevices();
                }

                return true;
            }
        });

        this.selectAllCheckBox = view.findViewById(R.id.select_all_checkbox);
        this.selectAllCheckBox.setText(Localization.translate("l10n_select_all"));
        this.selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (selectAllListening)
                {
                    adapter.setAllSelected(isChecked);
                }
            }
        });

        this.cancelButton = view.findViewById(R.id.cancel_btn);

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both adapter modes are turned off first, because exitSelectMode only resets
                // views and its updateLayers reads those modes.
                adapter.setSelectionMode(false, false);
                adapter.setDragMode(false);

                // After the adapter modes are off, exitSelectMode restores the toolbar and clears
                // the checkbox, and onRefresh runs hideKeyboard.
                exitSelectMode();
                onRefresh();
            }
        });

        this.exportButton = view.findViewById(R.id.export_btn);

        this.exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportDevices();
            }
        });

        this.deleteButton = view.findViewById(R.id.delete_btn);

        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteSelected();
            }
        });
    }

    /**
     * Creates the adapter and routes its row events: swipe, long press, select-all, click, edit,
     * delete and drag. Returns without building anything if the fragment has no context yet, which
     * leaves adapter null; refreshList checks for that case.
     */
    private void setupList(ViewGroup view)
    {
        final Context ctx = getContext();

        if (ctx == null)
        {
            return;
        }

        this.adapter = new DeviceListAdapter(ctx);
        this.adapter.setListener(new DeviceListAdapter.DeviceActionListener()
        {
            @Override
            public void onSwipeStateChanged(boolean swiping)
            {
                // While a row is being swiped, the RecyclerView asks its parents not to intercept
                // touches, so an outer scroll cannot take the gesture over.
                recyclerView.requestDisallowInterceptTouchEvent(swiping);
            }

            @Override
            public void onRowLongPressed(boolean filtering)
            {
                // Long press cannot start select mode while the list is filtered; a toast is shown
                // instead.
                if (filtering)
                {
                    showToast(Localization.translate("l10n_filter_sort_not_support"), Toast.LENGTH_SHORT);
                }
                else
                {
                    enterSelectMode();
                }
            }

            @Override
            public void onSelectAllChanged(boolean selected)
            {
                // Turning the listener off around setChecked keeps this programmatic update from
                // calling adapter.setAllSelected, which would overwrite the rows picked one by one.
                selectAllListening = false;
                selectAllCheckBox.setChecked(selected);
                selectAllListening = true;
            }

            @Override
            public void onDeviceClicked(DeviceInfo info)
            {
                // The device is stored in GlobalState first, then PlaybackScene is added;
                // arguments are attached only in playback mode and only if addPage returned a
                // fragment.
                GlobalState.setSelected(info);

                Fragment fragment = addPage(PlaybackScene.class);

                if (fragment != null && playbackMode)
                {
                    // The current time is split into date fields and passed as the dateTime int
                    // array.
                    int[] dateTime = DataConverter.toDateFields(System.currentTimeMillis());
                    Bundle body = new Bundle();

                    body.putBoolean("isPlayback", true);
                    body.putIntArray("dateTime", dateTime);

                    fragment.setArguments(body);
                }
            }

            @Override
            public void onEditRequested(DeviceInfo info)
            {
                // EditDevice opens with this device as the pending item; request code 1 makes
                // onActivityResult refresh the list on RESULT_OK.
                GlobalState.setPendingItem(info);

                Intent intent = new Intent(getContext(), EditDevice.class);
                startActivityForResult(intent, 1);
            }

            @Override
            public void onDeleteRequested(DeviceInfo info)
            {
                removeDevice(info);
            }

            /* Drag/Drop actions */
            @Override
            public void onDragHandleDown(RecyclerView.ViewHolder holder)
            {
                // itemTouchHelper is assigned further down in setupList, and this callback only
                // fires after setup has finished.
                itemTouchHelper.startDrag(holder);
            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition)
            {
                return;
            }

            @Override
            public void onDragFinished() {
                return;
            }
        });

        // Initialize the recyclerview
        this.recyclerView = view.findViewById(R.id.listview);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself on each notifyDataSetChanged.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.setAdapter(adapter);

        // SwipeCallback receives the adapter; ItemTouchHelper attaches it to the list and also
        // serves startDrag from onDragHandleDown.
        SwipeCallback callback = new SwipeCallback(this.adapter);

        this.itemTouchHelper = new ItemTouchHelper(callback);
        this.itemTouchHelper.attachToRecyclerView(this.recyclerView);
    }

    /* BaseFragment overrides */

    @Override
    protected int getLayoutResId()
    {
        return R.layout.fragment_device_manager;
    }

    @Override
    public void onPrepare()
    {
        // Reloads the list each time BaseFragment prepares the page.
        refreshList();
    }

    @Override
    public void onRelease()
    {
        // Leaving the page runs the cancel button's handler, so any select, export or delete mode
        // is ended and both adapter modes are turned off.
        this.cancelButton.performClick();
    }

    @Override
    public void onRefresh()
    {
        // Used by several paths only to run hideKeyboard; it is skipped when the fragment has no
        // activity.
        final FragmentActivity activity = getActivity();

        if (activity != null)
        {
            EscapedSplitter.hideKeyboard(activity);
        }
    }

    @Override
    public boolean shouldShowTitleBar()
    {
        // The title bar is shown only in select, export or delete mode.
        return this.selectMode == true;
    }

    @Override
    public boolean isBackAllowed()
    {
        // A back press reloads the list, which also leaves select mode when no devices remain; the
        // answer is false in every case.
        refreshList();
        return false;
    }

    /**
     * Reads the launch arguments, builds the list, binds the controls and sets the layer
     * visibility, in that order because updateLayers reads both the adapter and the layer views.
     */
    @Override
    protected void initViews(ViewGroup view)
    {
        Bundle arguments = this.getArguments();

        if (arguments != null)
        {
            // Only selectedIndex 2 sets playbackMode; a missing key gives -1, so it stays false.
            this.playbackMode = (arguments.getInt("selectedIndex", -1) == 2);
        }

        this.titleText.setText(Localization.translate("l10n_contents_title_device_list"));
        this.setupList(view);
        this.bindControls(view);
        this.updateLayers();

        // A separate detector is built only to ask isOperational and is released at once; the
        // answer gates the QR menu entry.
        BarcodeDetector detector = new BarcodeDetector.Builder(getActivity()).build();
        this.barcodeAvailable = detector.isOperational();
        detector.release();
    }

    /* Result callbacks */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 1: device edit or import, 2: QR code scan
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            refreshList();
        }
        else if (requestCode == 2 && resultCode == Activity.RESULT_OK)
        {
            // QRScanner has stored the parsed device as the pending item, so EditDevice opens with
            // it, and EditDevice's own result returns as request code 1.
            this.launching = false;

            Intent intent = new Intent(getContext(), EditDevice.class);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onPermissionResult(String name, boolean granted)
    {
        // Only the camera permission, requested by addQrCodeDevice through requestPermission, is handled
        // here.
        if (Manifest.permission.CAMERA.equals(name) == false)
        {
            return;
        }

        if (granted)
        {
            // The pending item is cleared before scanning; QRScanner sets it again only when a
            // code parses.
            GlobalState.setPendingItem(null);

            Intent intent = new Intent(getContext(), QRScanner.class);
            startActivityForResult(intent, 2);
        }
        else
        {
            showToast(Localization.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
        }
    }

    /* Public methods */

    public void refreshList()
    {
        // Does nothing before setupList has created the adapter.
        if (this.adapter == null)
        {
            return;
        }

        // Order matters: reload first, then filter, then updateLayers, which may clear the
        // filter again when fewer than 20 devices remain.
        this.adapter.reload();
        this.applySearchFilter();
        this.updateLayers();

        // With no devices left, selection is turned off and the page leaves select mode, so an
        // emptied list does not stay in export or delete mode.
        if (this.adapter.getDeviceCount() < 1)
        {
            this.adapter.setSelectionMode(false, false); // Cancel select mode
            this.exitSelectMode();
        }
    }

    /* Internal implementation */

    private void enterSelectMode()
    {
        // Drag-reorder mode, entered by a long press: the toolbar buttons give way to cancel, and
        // no export or delete button is shown.
        this.selectMode = true;
        // Drag mode is set before updateLayers, so that call hides the search bar and drops
        // the filter.
        adapter.setDragMode(true);

        this.leftButton.setVisibility(View.INVISIBLE);
        this.rightButton.setVisibility(View.INVISIBLE);
        this.cancelButton.setVisibility(View.VISIBLE);

        updateLayers();
    }

    private void exitSelectMode()
    {
        this.selectMode = false;

        this.leftButton.setVisibility(View.VISIBLE);
        this.rightButton.setVisibility(View.VISIBLE);
        this.cancelButton.setVisibility(View.INVISIBLE);
        this.exportButton.setVisibility(View.INVISIBLE);
        this.deleteButton.setVisibility(View.INVISIBLE);

        // setChecked(false) fires the checkbox listener while selectAllListening is true, so the
        // adapter also receives setAllSelected(false).
        this.selectAllCheckBox.setChecked(false);

        updateLayers();
    }

    private void enterExportMode()
    {
        // Selection mode with the adapter's second flag false, unlike delete mode; updateLayers
        // then shows the select bar, and the filename field is shown and emptied after it.
        this.selectMode = true;
        adapter.setSelectionMode(true, false);

        this.leftButton.setVisibility(View.INVISIBLE);
        this.rightButton.setVisibility(View.INVISIBLE);
        this.cancelButton.setVisibility(View.VISIBLE);
        this.exportButton.setVisibility(View.VISIBLE);

        updateLayers();

        this.filenameInput.setVisibility(View.VISIBLE);
        // Emptied so exportDevices falls back to the name export when nothing is typed.
        this.filenameInput.setText(null);
    }

    private void enterDeleteMode()
    {
        this.selectMode = true;
        // Same steps as export mode, but with the adapter's second selection flag true and the
        // filename field hidden.
        adapter.setSelectionMode(true, true);

        this.leftButton.setVisibility(View.INVISIBLE);
        this.rightButton.setVisibility(View.INVISIBLE);
        this.cancelButton.setVisibility(View.VISIBLE);
        this.deleteButton.setVisibility(View.VISIBLE);

        updateLayers();

        this.filenameInput.setVisibility(View.INVISIBLE);
    }

    private void applySearchFilter()
    {
        // The keyword is read from the field on each call, so calling this after reload reapplies
        // the current search.
        CharSequence keyword = this.searchInput.getText().toString();

        this.adapter.setFilter(keyword);
        // Every row is redrawn after the filter changes.
        this.adapter.notifyDataSetChanged();
    }

    private void showOverflowMenu()
    {
        // The menu is built again on each press, so its enabled states follow the current device
        // count.
        PopupMenu menu = new PopupMenu(getActivity(), this.rightButton);
        menu.inflate(R.menu.device_manager);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Manual add, QR add and import open activities; export and delete enter a mode;
                // the sort entries open a warning dialog first. Import shares request code 1 with
                // edit, so both end in refreshList on success.
                switch (item.getItemId())
                {
                    case R.id.menu_add_manual:
                        addManualDevice();
                        break;
                    case R.id.menu_add_qr_code:
                        addQrCodeDevice();
                        break;
                    case R.id.menu_export:
                        enterExportMode();
                        break;
                    case R.id.menu_delete:
                        enterDeleteMode();
                        break;
                    case R.id.menu_sort_by_name:
                        confirmSortByName();
                        break;
                    case R.id.menu_sort_by_type:
                        confirmSortByType();
                        break;
                    case R.id.menu_import:
                        Intent intent = new Intent(getContext(), ImportDevice.class);
                        startActivityForResult(intent, 1);
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

        final Menu menuItems = menu.getMenu();

        // Titles are set by position, so the menu resource must keep this order: manual add, QR,
        // export, import, delete, sort by name, sort by type.
        menuItems.getItem(0).setTitle(Localization.translate("l10n_add_device_manual"));
        menuItems.getItem(1).setTitle(Localization.translate("l10n_add_device_qr"));
        menuItems.getItem(2).setTitle(Localization.translate("l10n_export_device"));
        menuItems.getItem(3).setTitle(Localization.translate("l10n_import_device"));
        menuItems.getItem(4).setTitle(Localization.translate("l10n_delete_device"));
        menuItems.getItem(5).setTitle(Localization.translate("l10n_sort_by_name"));
        menuItems.getItem(6).setTitle(Localization.translate("l10n_sort_by_type"));

        // Hide the "sort by type" function
        menuItems.getItem(6).setVisible(false);

        // Export and delete need at least one device; sorting needs at least two. Example: with
        // one device, items 2 and 4 are enabled and items 5 and 6 are disabled.
        menuItems.getItem(2).setEnabled(adapter.isEmpty() == false);
        menuItems.getItem(4).setEnabled(adapter.isEmpty() == false);
        menuItems.getItem(5).setEnabled(adapter.getDeviceCount() > 1);
        menuItems.getItem(6).setEnabled(adapter.getDeviceCount() > 1);

        if (this.barcodeAvailable == false)
        {
            menuItems.getItem(1).setEnabled(false);
        }

        // Runs hideKeyboard before the popup appears.
        onRefresh();
        menu.show();
    }

    /**
     * Derives layer visibility from the adapter state. In drag mode the filter is dropped, the
     * search bar is hidden, and the select bar is left as it was. Otherwise search is offered only
     * from 20 devices up: with 19 devices the filter and search text are cleared and the bar
     * hidden, and with 20 it is shown. The select bar follows the adapter's selection mode.
     */
    private void updateLayers()
    {
        int deviceCount = this.adapter.getDeviceCount();
        boolean selectOrDeleteMode = this.adapter.isSelectionMode();

        if (this.adapter.isDragMode())
        {
            this.adapter.setFilter(null);
            this.searchLayer.setVisibility(View.GONE);
        }
        else
        {
            if (deviceCount < 20)
            {
                this.adapter.setFilter(null);
                // Clearing the text fires the TextWatcher if the field held a keyword, which calls
                // applySearchFilter with an empty keyword.
                this.searchInput.setText("");
                this.searchLayer.setVisibility(View.GONE);

                this.onRefresh();
            }
            else
            {
                this.searchLayer.setVisibility(View.VISIBLE);
            }

            if (selectOrDeleteMode)
            {
                this.selectLayer.setVisibility(View.VISIBLE);
            }
            else
            {
                this.selectLayer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On OK, sortByName writes the reordered list back to DeviceDatabase, so the user is warned
     * first; the dialog cannot be dismissed without choosing a button.
     */
    private void confirmSortByName()
    {
        new AlertDialog.Builder(getActivity())
                .setTitle(Localization.translate("l10n_warning"))
                .setMessage(Localization.translate("l10n_sort_by_name_warning"))
                .setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sortByName();
                        dialog.dismiss();
                    }
                }).setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    private void confirmSortByType()
    {
        new AlertDialog.Builder(getActivity())
                .setTitle(Localization.translate("l10n_warning"))
                .setMessage(Localization.translate("l10n_sort_by_type_warning"))
                .setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sortByType();
                        dialog.dismiss();
                    }
                }).setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * Asks GlobalState for a list with the first flag set, stores it through
     * DeviceDatabase.addDevices and reloads the adapter; a null list leaves everything unchanged.
     */
    private void sortByName()
    {
        List<DeviceInfo> deviceList = GlobalState.buildList(true, false);

        if (deviceList == null)
        {
            return;
        }

        DeviceDatabase.addDevices(deviceList);
        this.adapter.reload();
        this.adapter.notifyDataSetChanged();
    }

    private void sortByType()
    {
        // Same steps as sortByName, with the second flag of buildList set instead of the first.
        List<DeviceInfo> deviceList = GlobalState.buildList(false, true);

        if (deviceList == null)
        {
            return;
        }

        DeviceDatabase.addDevices(deviceList);
        this.adapter.reload();
        this.adapter.notifyDataSetChanged();
    }

    private void addManualDevice()
    {
        // A null pending item makes EditDevice open with no device handed over; request code 1
        // refreshes the list on success.
        GlobalState.setPendingItem(null);

        Intent intent = new Intent(getContext(), EditDevice.class);
        startActivityForResult(intent, 1);
    }

    /**
     * The camera permission request goes through BaseFragment, and its answer arrives in
     * onPermissionResult, which then starts QRScanner.
     */
    private void addQrCodeDevice()
    {
        if (this.barcodeAvailable == false)
        {
            return;
        }

        final String permission = Manifest.permission.CAMERA;
        final String message = Localization.translate("l10n_permission_desc_camera");

        this.requestPermission(permission, message, "permissionCamera");
    }

    /**
     * Writes the selected devices as a JSON list to a .pion file in the asset store, then offers
     * the file through a share chooser. Example: if the filename field is empty or sanitize
     * returns an empty string, the file is export.pion. An empty selection only shows a toast.
     */
    private void exportDevices()
    {
        final List<DeviceInfo> deviceList = adapter.getSelectedDevices();

        if (deviceList.isEmpty())
        {
            showToast(Localization.translate("l10n_no_selected_device"), Toast.LENGTH_SHORT);
            return;
        }

        Context ctx = getContext();

        if (ctx == null)
        {
            return;
        }

        String filename = FileUtils.sanitize(this.filenameInput.getText().toString());

        if (filename.isEmpty())
        {
            filename = "export";
        }

        filename += ".pion";

        DeviceSource source = GlobalState.getOrCreateAssetStore(ctx);
        source.save(ctx, DeviceCodec.toJsonList(deviceList), filename);

        // The file is looked up again after saving to confirm it exists; if it does not, export
        // stops with no message to the user and logs only when debugEnabled is set.
        DocumentFile asset = source.getEntry(filename);

        if (asset == null || asset.exists() == false)
        {
            if (AppConfig.debugEnabled)
            {
                Log.e("3R_MngDevice", "Failed to save export list file");
            }
            return;
        }

        Uri fileUri = asset.getUri();

        // file: URIs are turned into FileProvider content URIs under the authority packageName +
        // ".provider", because Android 7 and later do not allow raw file URIs to be shared with
        // other apps; content URIs are passed through unchanged.
        if (fileUri.toString().startsWith("file"))
        {
            File file = DeviceSource.toFile(fileUri.toString());

            if (file == null)
            {
                UiUtils.showToast(ctx, Localization.translate("l10n_error"), Toast.LENGTH_SHORT);
                Log.e("3R_MngDevice", "Failed to get export list file");
                return;
            }

            final String authority = ctx.getPackageName() + ".provider";
            fileUri = FileProvider.getUriForFile(ctx, authority, file);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        // A generic binary type, so any app that accepts files can appear in the chooser.
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);

        String title = Localization.translate("l10n_share_title");
        startActivity(Intent.createChooser(intent, title));
    }

    /**
     * An empty selection shows a toast and opens no dialog. The count in the message is taken when
     * the dialog opens, and the OK handler asks the adapter for the selection again.
     */
    private void confirmDeleteSelected()
    {
        final List<DeviceInfo> deviceList = this.adapter.getSelectedDevices();

        if (deviceList.isEmpty())
        {
            showToast(Localization.translate("l10n_no_selected_device"), Toast.LENGTH_SHORT);
            return;
        }

        String message = Localization.format("l10n_remove_device_list", deviceList.size());

        new AlertDialog.Builder(getActivity())
                .setTitle(Localization.translate("l10n_info"))
                .setMessage(message)
                .setPositiveButton(Localization.translate("l10n_delete"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceDatabase.removeDevices(adapter.getSelectedDevices());
                        GlobalState.rebuildList();
                        refreshList();
                        dialog.dismiss();
                    }
                }).setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }
}
