/*
 * Backs the event log list with the loaded AlertInfo rows and, when more pages may exist, one
 * extra footer row after them. The footer has no item, and drawing it calls the load-more
 * listener, which is how the next page gets fetched. Callers change the data through addItems,
 * clear and setHasMore, and they must call notifyDataSetChanged themselves, since none of these
 * do.
 */
package com.lanvolio.unixbased.scene.eventlog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.AlertInfo;
import com.lanvolio.unixbased.config.Localization;

import java.util.ArrayList;
import java.util.List;

public class EventLogAdapter extends BaseAdapter {

    public interface OnLoadMoreListener {
        public void onLoadMore();
    }

    private ArrayList<AlertInfo> items = new ArrayList<AlertInfo>();
    private Context context = null;
    private OnLoadMoreListener loadMoreListener = null;
    /**
     * Adds the footer row to getCount when true; e.g. 20 items with more pending give 21 rows, and
     * position 20 is the footer.
     */
    private boolean hasMore = false;

    public EventLogAdapter(Context context) {
        this.context = context;
    }

    public void addItems(List<AlertInfo> moreItems) {
        items.addAll(moreItems);
    }

    @Override
    public int getCount() {
        return items.size() + ( hasMore ? 1 : 0 );
    }

    @Override
    public Object getItem(int position) {
        // Positions past the loaded items, i.e. the footer, yield null; getView and the fragment's
        // click handler use this to tell the footer apart.
        if (position < items.size())
            return items.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each branch below sets every visibility explicitly; a row last
        // used as the footer must show its texts again.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_log_list, null);
        }

        AlertInfo item = (AlertInfo)getItem(position);

        TextView messageText = convertView.findViewById(R.id.log_message_text);
        TextView dateText = convertView.findViewById(R.id.log_date_text);

        TextView loadMoreText = convertView.findViewById(R.id.now_loading_text);
        View loadMoreLayer = convertView.findViewById(R.id.load_more_text_layer);

        if (item == null) {
            messageText.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);

            loadMoreLayer.setVisibility(View.VISIBLE);
            loadMoreText.setText(Localization.translate("l10n_load_event"));

            // Binding the load-more row is what requests the next page; it fires each time that
            // row is drawn, and the listener ignores it while a page is loading.
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
        }
        else {
            messageText.setText(item.alertMessage);
            dateText.setText(item.alertTime);

            messageText.setVisibility(View.VISIBLE);
            dateText.setVisibility(View.VISIBLE);

            loadMoreLayer.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void clear() {
        items.clear();
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setHasMore(boolean value) {
        hasMore = value;
    }
}
