/*
 * Backs a RecyclerView of devices where each row can be swiped open to show a delete button,
 * dragged into a new order, or checked while selection mode is on. It keeps two lists: devices,
 * copied from GlobalState's items, and filteredDevices, the subset that matches the current
 * search. Positions from the RecyclerView and positions stored in view tags index filteredDevices.
 * dragMode and selectionMode decide which controls each row shows, and they also set static flags
 * on SwipeTouchListener that affect every row at once. User actions go to an optional
 * DeviceActionListener, and every call to it is skipped while it is null.
 */
package com.lanvolio.unixbased.scene.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.common.SwipeTouchListener;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.view.swipe.DragStateListener;
import com.lanvolio.unixbased.view.swipe.SwipeActionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also receives move and swipe callbacks as a SwipeActionListener.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> implements SwipeActionListener {

    /**
     * Caches one row's views. It also acts as the drag listener, so the order is saved when a drag
     * on this row ends.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder implements DragStateListener {
        ViewGroup slideLayer;
        TextView nameText;
        TextView metaText;
        View dragFakeLayer;
        ImageView dragHandle;
        Button deleteButton;
        ImageButton editButton;
        CheckBox selectCheckBox;
        /**
         * Position from the latest bind. onTap reads it back through the slide layer's tag, set in
         * onBindViewHolder.
         */
        int position = 0;

        private DeviceViewHolder(View view) {
            super(view);
            slideLayer = (ViewGroup) view.findViewById(R.id.slide_cover_layer);
            nameText = (TextView) view.findViewById(R.id.name_text);
            metaText = (TextView) view.findViewById(R.id.meta_text);
            dragHandle = (ImageView) view.findViewById(R.id.drag_handle);
            dragFakeLayer = view.findViewById(R.id.drag_mode_fake_layer);
            editButton = (ImageButton) view.findViewById(R.id.edit_btn);
            deleteButton = (Button) view.findViewById(R.id.delete_btn);
            selectCheckBox = (CheckBox) view.findViewById(R.id.select_checkbox);
        }

        @Override
        public void onDragStarted() {
        }

        @Override
        public void onDragEnded() {
            // Gives sortOrder to every device, stores them and rebuilds the list.
            // notifyDataSetChanged then rebinds each row, because notifyItemMoved during the drag
            // left the position tags from the earlier binds unchanged.
            saveOrderAndReload();
            notifyDataSetChanged();
            if (listener != null)
                listener.onDragFinished();
        }
    }

    /**
     * Callbacks to the screen that owns the list. Nothing is sent unless one has been set with
     * setListener.
     */
    public interface DeviceActionListener {
        void onItemMoved(int fromPosition, int toPosition);
        void onDeleteRequested(DeviceInfo device);
        void onSwipeStateChanged(boolean swiping);
        void onRowLongPressed(boolean filtering);
        void onEditRequested(DeviceInfo device);
        void onDeviceClicked(DeviceInfo device);
        void onDragHandleDown(RecyclerView.ViewHolder holder);
        void onDragFinished();
        void onSelectAllChanged(boolean checked);
    }

    private ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    private ArrayList<DeviceInfo> filteredDevices = new ArrayList<DeviceInfo>();
    private Context context = null;
    private DeviceActionListener listener = null;
    /**
     * null means no filter. It is kept so that reload can apply the same search again, and so that
     * a long press can report whether a filter is active.
     */
    private String filterRegex = null;
    /**
     * Read again from preferences on each reload. The row whose deviceUuid equals it gets a
     * localized suffix after its name.
     */
    private String primaryDeviceId = null;
    /**
     * When false, server devices cannot be checked, show no checkbox, and are left out of the
     * select-all test.
     */
    private boolean includeServerDevices = false;
    private boolean dragMode = false;
    private boolean selectionMode = false;

    /**
     * Reports true only when every selectable filtered device is checked. An empty list reports
     * false. Server devices are ignored unless includeServerDevices is set.
     */
    private void updateSelectAllState() {
        boolean checked = !filteredDevices.isEmpty();
        for(DeviceInfo device : filteredDevices) {
            // A device blocks "all" only when it is unchecked and selectable. For example, with
            // includeServerDevices false, a list of one checked client and one unchecked server
            // device reports true.
            if(device.checked == false && !(!includeServerDevices && device.serverDevice)) {
                checked = false;
                break;
            }
        }
        if(listener != null)
            listener.onSelectAllChanged(checked);
    }

    /**
     * Persists the order of the full list, not only the filtered one. Numbering has to come before
     * addDevices so the stored order matches the list. reload then replaces devices with
     * GlobalState's rebuilt items.
     */
    private void saveOrderAndReload() {
        // sortOrder is 1-based and follows list order; three devices get 1, 2 and 3.
        for(int i = 0; i < devices.size(); i++)
            devices.get(i).sortOrder = i + 1;
        DeviceDatabase.addDevices(devices);
        GlobalState.buildList(false, false);
        reload();
    }

    /**
     * Reflects the filtered list, so it is true when a search matches nothing even though
     * getDeviceCount is above zero.
     */
    public boolean isEmpty() {
        return filteredDevices.isEmpty();
    }

    public DeviceListAdapter(Context context) {
        this.context = context;
        // filterRegex is still null here, so the first load shows every device.
        reload();
    }

    public void reload() {
        primaryDeviceId = Prefs.getPrefs(context).getString("primaryDeviceID", null);

        devices.clear();
        // Rebuilt in full from GlobalState each time. applyFilter then derives filteredDevices
        // from it.
        devices.addAll(GlobalState.getItems());
        applyFilter(filterRegex);
    }

    public int getDeviceCount() {
        return devices.size();
    }

    /**
     * Scans all devices, not only the filtered ones, so checked devices hidden by the current
     * search are still returned.
     */
    public List<DeviceInfo> getSelectedDevices() {
        ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
        for(DeviceInfo device : devices)
            if(device.checked)
                list.add(device);
        return list;
    }

    public boolean isDragMode() {
        return dragMode;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean value, boolean includeUpnp) {
        includeServerDevices = includeUpnp;

        selectionMode = value;
        // Static flag, so it changes touch handling for every SwipeTouchListener instance, not
        // just this list.
        SwipeTouchListener.consumeTouches = selectionMode;
        // All checked flags are cleared both when entering and when leaving selection, so each
        // selection starts empty.
        for(DeviceInfo device : devices)
            device.checked = false;
        notifyDataSetChanged();
    }

    public DeviceInfo getDevice(int index) {
        return filteredDevices.get(index);
    }

    public void setDragMode(boolean value) {
        dragMode = value;
        // Static flag that turns off swiping on all rows while rows are being dragged.
        SwipeTouchListener.disabled = dragMode;
        notifyDataSetChanged();
    }

    @Override
    public DeviceListAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is not attached to parent here, because the RecyclerView attaches it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_device_manager, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {
        // Moves the item by removing and reinserting it. For example, moving 0 to 2 in [A, B, C]
        // gives [B, C, A]. sortOrder is not changed here; saving happens when the drag ends in
        // onDragEnded.
        DeviceInfo target = devices.remove(fromPosition);
        devices.add(toPosition, target);

        filteredDevices.remove(fromPosition);
        filteredDevices.add(toPosition, target);

        notifyItemMoved(fromPosition, toPosition);

        if(listener != null)
            listener.onItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemSwiped(int position) {
    }

    /**
     * Only filtered devices are changed, so devices hidden by the search keep their flags. Each
     * one ends up checked only when selected is true and it is not an excluded server device.
     */
    public void setAllSelected(boolean selected) {
        for(DeviceInfo device : filteredDevices)
            device.checked = filteredDevices.size() == 0 || (!includeServerDevices && device.serverDevice) || !selected ? false : true;
        // Reports the new state back to the listener, which may be false even after selecting all,
        // for example when the filtered list is empty.
        updateSelectAllState();
        notifyDataSetChanged();
    }

    public void setListener(DeviceActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        final DeviceInfo device = getDevice(position);

        // A new touch listener is created on each bind and is given the row's delete button.
        final SwipeTouchListener swipeListener = new SwipeTouchListener(new View[]{holder.deleteButton});
        swipeListener.setCallback(new SwipeTouchListener.SwipeCallback() {
            @Override
            public void onTap(View v) {
                if(v == null)
                    return;

                // The holder is found from the tag set on the slide layer, not from the bind-time
                // variables, so the position comes from the latest bind.
                DeviceViewHolder holder = (DeviceViewHolder) v.getTag();
                if(holder == null)
                    return;

                DeviceInfo device = filteredDevices.get(holder.position);
                // A non-zero translation means the row is slid open. A tap then only slides it
                // closed, with no selection and no click.
                if(v.getTranslationX() != 0.0f) {
                    ViewGroup layer = (ViewGroup) v.getParent();
                    resetSlide(layer);
                }
                else {
                    if(selectionMode) {
                        // Server devices can be toggled only when includeServerDevices is set.
                        if(includeServerDevices || device.serverDevice == false) {
                            device.checked = !device.checked;
                            // setChecked fires checkChangeListener, which writes the flag again
                            // and updates the select-all state.
                            holder.selectCheckBox.setChecked(device.checked);
                        }
                    }
                    else if(listener != null)
                        listener.onDeviceClicked(device);
                }
            }

            @Override
            public void onSwipeAnimating(View view) {
                if(listener != null)
                    listener.onSwipeStateChanged(false);
            }

            @Override
            public void onLongPress() {
                // Long presses are ignored in selection mode. The boolean tells the listener
                // whether a search filter is active.
                if(listener != null && selectionMode == false)
                    listener.onRowLongPressed(filterRegex != null);
            }

            @Override
            public void onSwipeFinished(View v, boolean sliding) {
                if(listener != null)
                    listener.onSwipeStateChanged(sliding);
            }
        });

        holder.position = position;
        // Row backgrounds alternate by whether the position is even or odd.
        int bgResId = (position % 2 == 0) ? R.color.list_light_odd : R.color.list_light_even;
        holder.slideLayer.setBackgroundResource(bgResId);
        holder.slideLayer.setFocusable(false);
        holder.slideLayer.setOnTouchListener(swipeListener);
        // Recycled views may still be slid open from an earlier row, so each bind moves the layer
        // back to zero.
        holder.slideLayer.setTranslationX(0.0f);
        holder.slideLayer.setTag(holder);

        // name
        if(device.deviceUuid.equals(primaryDeviceId)) {
            // The primary device is shown selected and enabled. Server devices are shown disabled,
            // and all other rows are shown enabled but not selected.
            String primaryName = device.name + " (" + Localization.translate("l10n_primary") + ")";
            holder.nameText.setText(primaryName);
            holder.nameText.setSelected(true);
            holder.nameText.setEnabled(true);
        }
        else {
            if(device.serverDevice) {
                holder.nameText.setText(device.name);
                holder.nameText.setSelected(false);
                holder.nameText.setEnabled(false);
            }
            else {
                holder.nameText.setText(device.name);
                holder.nameText.setSelected(false);
                holder.nameText.setEnabled(true);
            }
        }

        // meta
        String metaContent = "";
        // Server devices show a label instead of an address; useMagicIp devices show the host
        // without a port.
        if(device.serverDevice)
            metaContent = Localization.translate("l10n_server_device");
        else if(device.useMagicIp)
            metaContent = device.getPreferredHost();
        else
            metaContent = device.getPreferredHost() + " : " + device.getPreferredPort();
        // For example, a plain device shows its host and port separated by " : ".
        holder.metaText.setText(metaContent);

        // edit button
        holder.editButton.setTag(position);
        holder.editButton.setFocusable(false);
        // The click listeners are shared by all rows. Each finds its device through the position
        // tag, which is why the tag is set again on every bind.
        holder.editButton.setOnClickListener(editClickListener);

        // delete button
        holder.deleteButton.setTag(position);
        holder.deleteButton.setFocusable(false);
        holder.deleteButton.setText(Localization.translate("l10n_delete"));
        holder.deleteButton.setOnClickListener(deleteClickListener);

        // checkbox
        holder.selectCheckBox.setTag(position);
        holder.selectCheckBox.setFocusable(false);
        // The tag was already set to this position, so if a listener from an earlier bind fires
        // here, it writes this row's own value back to this row's device.
        holder.selectCheckBox.setChecked(device.checked);
        holder.selectCheckBox.setOnCheckedChangeListener(checkChangeListener);

        // Gives the overlay a click handler so taps on it go no further, which keeps rows from
        // reacting while drag mode is on.
        holder.dragFakeLayer.setOnClickListener(noOpClickListener);

        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is reported, so the listener can start a drag on this holder.
                // Returning false leaves the event unconsumed.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(listener != null)
                        listener.onDragHandleDown(holder);
                }

                return false;
            }
        });

        if(dragMode) {
            holder.dragHandle.setVisibility(View.VISIBLE);
            holder.dragFakeLayer.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the space the hidden controls take up, so the row layout does not
            // shift between modes. The drag overlay uses GONE instead.
            holder.editButton.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.selectCheckBox.setVisibility(View.INVISIBLE);
        }
        else {
            holder.dragHandle.setVisibility(View.INVISIBLE);
            holder.dragFakeLayer.setVisibility(View.GONE);

            if(selectionMode) {
                holder.editButton.setVisibility(View.INVISIBLE);
                holder.deleteButton.setVisibility(View.INVISIBLE);
                // The checkbox rule here is the same one onTap uses for toggling.
                if(includeServerDevices || device.serverDevice == false)
                    holder.selectCheckBox.setVisibility(View.VISIBLE);
                else
                    holder.selectCheckBox.setVisibility(View.INVISIBLE);
            }
            else {
                holder.editButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.selectCheckBox.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return filteredDevices.size();
    }

    // swallows taps on the drag overlay so they do not reach the row
    private View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the filtered position from the last bind. A null tag is ignored.
            Integer index = (Integer) v.getTag();
            if(index == null)
                return;

            DeviceInfo device = filteredDevices.get(index);
            if(listener != null)
                listener.onEditRequested(device);
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer index = (Integer) v.getTag();
            if(index == null)
                return;

            // The device is only passed on. Removing it is left to the listener.
            DeviceInfo device = filteredDevices.get(index);
            if(listener != null)
                listener.onDeleteRequested(device);
        }
    };

    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Integer index = (Integer) compoundButton.getTag();
            if(index == null)
                return;
            // This also runs when onBindViewHolder or onTap calls setChecked, not only on a user
            // tap.
            DeviceInfo device = filteredDevices.get(index);
            device.checked = isChecked;
            updateSelectAllState();
        }
    };

    /**
     * Turns the search text into a regex. Regex metacharacters are escaped, certain characters are
     * widened to character classes, and the whole result is wrapped in one group. For example,
     * "a.b" becomes "(a\.b)" and "ㄱ" becomes "([ㄱ가-깋])". Empty or null text clears the filter.
     */
    public void setFilter(CharSequence sequence) {
        if(sequence == null || sequence.length() < 1) {
            applyFilter(null);
            updateSelectAllState();
            return;
        }

        StringBuilder regex = new StringBuilder();
        regex.append("(");
        for(int i = 0; i < sequence.length(); i++) {
            char c = sequence.charAt(i);
            switch(c) {
                case '?':
                case '+':
                case '.':
                case '^':
                case '$':
                case '\\':
                case '[':
                case ']':
                case '(':
                case ')':
                case '{':
                case '}':
                case '|':
                case '*':
                    // Only the backslash is added here. The character itself is added after the
                    // second switch, because none of these characters match a case there.
                    regex.append("\\");
                    break;
                default:
                    break;
            }
            // an initial consonant matches itself and every syllable starting with it
            switch(c) {
                case 0x3131: // ㄱ
                    regex.append("[ㄱ가-깋]");
                    // continue skips the plain append at the end of the loop, so the character is
                    // replaced by its class rather than added next to it.
                    continue;
                case 0x3132: // ㄲ
                    regex.append("[ㄲ까-낗]");
                    continue;
                case 0x3134: // ㄴ
                    regex.append("[ㄴ나-닣]");
                    continue;
                case 0x3137: // ㄷ
                    regex.append("[ㄷ다-딯]");
                    continue;
                case 0x3138: // ㄸ
                    regex.append("[ㄸ따-띻]");
                    continue;
                case 0x3139: // ㄹ
                    regex.append("[ㄹ라-맇]");
                    continue;
                case 0x3141: // ㅁ
                    regex.append("[ㅁ마-밓]");
                    continue;
                case 0x3142: // ㅂ
                    regex.append("[ㅂ바-빟]");
                    continue;
                case 0x3143: // ㅃ
                    regex.append("[\u3143\ube60-\uc0ab]");
                    continue;
                case 0x3145: // ㅅ
                    regex.append("[\u3145\uc0ac-\uc2f7]");
                    continue;
                case 0x3146: // ㅆ
                    regex.append("[\u3146\uc2f8-\uc543]");
                    continue;
                case 0x3147: // ㅇ
                    regex.append("[ㅇ아-잏]");
                    continue;
                case 0x3148: // ㅈ
                    regex.append("[ㅈ자-짛]");
                    continue;
                case 0x3149: // ㅉ
                    regex.append("[ㅉ짜-찧]");
                    continue;
                case 0x314a: // ㅊ
                    regex.append("[ㅊ차-칳]");
                    continue;
                case 0x314b: // ㅋ
                    regex.append("[ㅋ카-킿]");
                    continue;
                case 0x314c: // ㅌ
                    regex.append("[ㅌ타-팋]");
                    continue;
                case 0x314d: // ㅍ
                    regex.append("[ㅍ파-핗]");
                    continue;
                case 0x314e: // ㅎ
                    regex.append("[ㅎ하-힣]");
                    continue;
            }
            regex.append(c);
        }
        // The outer group is the reason the matches in applyFilter have one group to count.
        regex.append(")");
        applyFilter(regex.toString());
        updateSelectAllState();
    }

    private void applyFilter(String regex) {
        // Stored before the list is rebuilt, so reload can apply the same pattern again later.
        filterRegex = regex;

        filteredDevices.clear();

        Pattern p = null;
        // "()" would match every name, so it is treated like no filter.
        if(regex != null && regex.isEmpty() == false && regex.equals("()") == false)
            p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        if(p == null) {
            filteredDevices.addAll(devices);
        }
        else {
            for(DeviceInfo device : devices) {
                // The search is case-insensitive and matches anywhere in the text. The name is tried
                // first, and continue keeps a device from being added twice.
                Matcher m = p.matcher(device.name);
                // Patterns built by setFilter always contain one group, so this holds whenever
                // find succeeds.
                if(m.find() && m.groupCount() > 0) {
                    filteredDevices.add(device);
                    continue;
                }

                // Server devices are matched by name only.
                if(device.serverDevice)
                    continue;

                // A missing or empty host is skipped, so such devices can match only by name.
                String host = device.getPreferredHost();
                if(host == null || host.isEmpty())
                    continue;

                m = p.matcher(host);
                if(m.find() && m.groupCount() > 0)
                    filteredDevices.add(device);
            }
        }
    }

    /**
     * Takes the parent of the slide layer and finds the layer inside it. It then animates the
     * layer back to zero over 150 ms. If no layer is found, nothing happens.
     */
    private void resetSlide(View v) {
        ViewGroup layer = (ViewGroup) v.findViewById(R.id.slide_cover_layer);
        if(layer == null)
            return;
        layer.animate().setDuration(150)
                .translationX(0.0f)
                .start();
    }
}
