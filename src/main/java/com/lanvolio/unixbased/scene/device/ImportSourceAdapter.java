/*
 * Builds a flat list of importable device files for a list view, grouped by where they were found:
 * the app's folder, a second named folder, downloads, and a messenger's file folder. Each group
 * starts with a header row stored with a leading "+", and a header is removed again when its group
 * has no matching files. Other rows hold document URI strings and are shown by display name. The
 * list is built once, in the constructor.
 */
package com.lanvolio.unixbased.scene.device;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.common.BitmapLoader;
import com.lanvolio.unixbased.common.ColorResources;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.utils.DeviceSource;

import java.util.ArrayList;
import java.util.Collections;

public class ImportSourceAdapter extends BaseAdapter {
    private ArrayList<String> items = new ArrayList<String>();
    private Context context;
    private boolean includeNetworkFiles = false;

    public ImportSourceAdapter(Context context) {
        this.context = context;

        // With this false, only the db3, pion and exp extensions are accepted by addMatchingFiles.
        includeNetworkFiles = false;

        DeviceSource source = GlobalState.getOrCreateAssetStore(context);

        DocumentFile[] entries;

        // app folder

        entries = source.getAppFiles();
        if(entries != null) {
            // The header is added first so the sorted files follow it. For example, a folder
            // holding only text files leaves neither a header nor rows.
            items.add("+" + context.getString(R.string.app_name));
            if(addMatchingFiles(entries) < 1)
                items.remove(items.size() - 1);
        }

        entries = source.getMrPatrolEntries();
        if(entries != null) {
            items.add("+" + context.getString(R.string.folder_mrpatrol));
            if(addMatchingFiles(entries) < 1)
                items.remove(items.size() - 1);
        }

        // downloads

        entries = source.getDownloadFiles();
        if(entries != null) {
            items.add("+" + Localization.translate("l10n_import_from_downloads"));
            if(addMatchingFiles(entries) < 1)
                items.remove(items.size() - 1);
        }

        // kakaotalk

        entries = source.getKakaoTalkFiles();
        if(entries != null) {
            items.add("+" + Localization.translate("l10n_import_from_kakaotalk"));
            if(addMatchingFiles(entries) < 1)
                items.remove(items.size() - 1);
        }
    }

    /**
     * Returns the number of names added. Entries that are not files or have a null name are skipped.
     * Names are sorted only within one source, after its header.
     */
    private int addMatchingFiles(DocumentFile[] entries) {
        ArrayList<String> found = new ArrayList<String>();
        int count = 0;

        for(DocumentFile entry : entries) {
            // Directories and other non-file entries are skipped.
            if(!entry.isFile())
                continue;

            String name = entry.getName();
            if(name == null)
                continue;

            // Extensions are compared without regard to case, so "DB3" counts the same as "db3".
            String extension = BitmapLoader.getExtension(name);
            if(extension.equalsIgnoreCase("db3") || extension.equalsIgnoreCase("pion") || extension.equalsIgnoreCase("exp")) {
                // The full URI string is stored, not the name, so getView can resolve the display
                // name later.
                found.add(entry.getUri().toString());
                count++;
            }
            else if(includeNetworkFiles && (extension.equalsIgnoreCase("dns") || extension.equalsIgnoreCase("ipt"))) {
                found.add(entry.getUri().toString());
                count++;
            }
        }

        // Sorted by URI string, which need not match the order of the display names.
        Collections.sort(found);
        items.addAll(found);

        return count;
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
        // Item ids are just the positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list view passes one in. Otherwise the row layout is
        // inflated.
        TextView view = (TextView) convertView;
        if(view == null)
            view = (TextView) View.inflate(context, R.layout.item_import_device, null);

        String text = (String) getItem(position);
        // Header rows show the text without the "+" on a section background and are drawn
        // disabled.
        if(text.startsWith("+")) {
            view.setBackgroundColor(ColorResources.getColor(context, R.color.section_bg_color));
            view.setText(text.substring(1));
            view.setEnabled(false);
        }
        else {
            // File rows turn the stored URI into a display name.
            text = DeviceSource.getDisplayName(context, text);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setText(text);
            view.setEnabled(true);
        }

        return view;
    }
}
