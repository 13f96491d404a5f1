/*
 * Backs a settings list with an in-memory list of SettingItem entries, each drawn as a label row
 * with an optional meta line below it. getView recycles rows and hides the meta text when it is
 * null. Neither addItem nor clear notifies observers, so callers must call notifyDataSetChanged
 * for an attached list to refresh.
 */
package com.lanvolio.unixbased.scene.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolio.magicviewer.R;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SettingItem> items = new ArrayList();

    public SettingAdapter(Context context) {
        this.context = context;
    }

    public void addItem(SettingItem item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items have no stable ids, so the position is returned and ids shift after clear or
        // reordering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_setting, null);
        }

        SettingAdapter.SettingItem item = (SettingAdapter.SettingItem) getItem(position);
        TextView labelText = convertView.findViewById(R.id.label_text);
        labelText.setText(item.label);
        TextView metaText = convertView.findViewById(R.id.meta_text);
        // Recycled rows may have hidden meta text, so visibility is set explicitly in both
        // branches.
        if (item.meta != null) {
            metaText.setText(item.meta);
            metaText.setVisibility(View.VISIBLE);
        } else {
            metaText.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void clear() {
        items.clear();
    }

    public static class SettingItem {

        /**
         * kind is stored for callers; this adapter never reads it when drawing rows.
         */
        public int kind;
        public String label;
        public String meta;

        public SettingItem(int kind) {
            this.kind = kind;
        }
    }
}
