/*
 * Shows a scrolling list of eighteen manual page images, decoded on a background task and added
 * one by one as each finishes. initViews creates the adapter and starts the load. Each decoded
 * bitmap reaches the UI thread through publishProgress, where it is appended and the list is
 * refreshed. The shared destroyed flag is set by onLeave, which also recycles the adapter's
 * bitmaps, and it makes later progress and completion callbacks return at once.
 */
package com.lanvolio.unixbased.scene.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.common.BitmapLoader;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.utils.BaseFragment;

public class ManualFragment extends BaseFragment {
    private ManualAdapter adapter;

    @Override
    public boolean onLeave(BaseFragment fragment) {
        destroyed = true;
        adapter.recycleAll();
        return true;
    }

    @Override
    protected void initViews(ViewGroup root) {
        TextView titleText = root.findViewById(R.id.title_text);
        titleText.setText(Localization.translate("l10n_contents_title_manual"));

        final Context context = getContext();
        // Without a context neither the adapter nor the task is created, so the list stays empty.
        if (context == null) {
            return;
        }

        adapter = new ManualAdapter(context);

        ListView listView = root.findViewById(R.id.listview);
        listView.setAdapter(adapter);

        asyncTask = new ImageLoadTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    private class ImageLoadTask extends AsyncTask<Integer, Bitmap, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            // Pages are decoded in this array order, so the list shows them in the same order.
            int[] images = {
                    R.drawable.manual_01,
                    R.drawable.manual_02,
                    R.drawable.manual_03,
                    R.drawable.manual_04,
                    R.drawable.manual_05,
                    R.drawable.manual_06,
                    R.drawable.manual_07,
                    R.drawable.manual_08,
                    R.drawable.manual_09,
                    R.drawable.manual_10,
                    R.drawable.manual_11,
                    R.drawable.manual_12,
                    R.drawable.manual_13,
                    R.drawable.manual_14,
                    R.drawable.manual_15,
                    R.drawable.manual_16,
                    R.drawable.manual_17,
                    R.drawable.manual_18,
            };
            int size = images.length;
            for (int i = 0; i < size; i++) {
                // Publishing after each decode lets the first pages appear before the rest are
                // loaded.
                publishProgress(BitmapLoader.loadBitmap(images[i]));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // After onLeave has recycled the adapter's bitmaps, a bitmap that arrives late is
            // dropped instead of being added.
            if (destroyed) {
                return;
            }
            adapter.addBitmap(values[0]);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (destroyed) {
                return;
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getMenuResId() {
        return 6;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_manual;
    }
}
