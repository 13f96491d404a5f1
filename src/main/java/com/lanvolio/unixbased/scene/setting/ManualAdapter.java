/*
 * Holds bitmaps in memory and shows each one as a row in a list. Callers append with addBitmap and
 * must call notifyDataSetChanged themselves. recycleAll frees each bitmap it holds and empties the
 * list, after which the adapter reports zero rows.
 */
package com.lanvolio.unixbased.scene.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvolio.magicviewer.R;

import java.util.ArrayList;

public class ManualAdapter extends BaseAdapter {
    private Context context;
    /**
     * Rows follow insertion order: the nth bitmap added is shown at position n.
     */
    private ArrayList<Bitmap> bitmaps;

    public ManualAdapter(Context context) {
        this.context = context;
        bitmaps = new ArrayList<>();
    }

    public void addBitmap(Bitmap bitmap) {
        bitmaps.add(bitmap);
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end yields null instead of throwing.
        if (position < bitmaps.size()) {
            return bitmaps.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_manual, null);
        }

        Bitmap bitmap = (Bitmap) getItem(position);

        ImageView imageView = (ImageView) convertView;
        imageView.setImageBitmap(bitmap);

        return convertView;
    }

    /**
     * Each bitmap is recycled before the list is cleared, so none is dropped while still holding
     * pixel memory; these bitmaps may not be drawn afterwards.
     */
    public void recycleAll() {
        for (Bitmap bitmap : bitmaps) {
            bitmap.recycle();
        }
        bitmaps.clear();
    }
}
