/*
 * Fills a list with rows that show an icon, a title and a description taken from SelectorItem
 * entries, kept in the order they were added. Row ids come from each item's own id rather than
 * from its position, so a click handler can tell choices apart by id.
 */
package com.lanvolio.unixbased.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolio.magicviewer.R;

import java.util.ArrayList;

public class SelectorAdapter extends BaseAdapter {

  private Context    context    = null;
  private ArrayList<SelectorItem> items = new ArrayList<>();

  public SelectorAdapter(Context context) {
    super();
    this.context = context;
  }

  public void addItem(SelectorItem item) {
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
    // Two items built with the same id report the same row id.
    return items.get(position).itemId;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // All three fields are rewritten on every call, so a recycled row keeps nothing from its
    // earlier item.
    if (convertView == null) {
      convertView = View.inflate(context, R.layout.item_selector_list, null);
    }

    SelectorItem item = (SelectorItem)getItem(position);

    ImageView imgIcon = convertView.findViewById(R.id.icon_image);
    TextView  txtName = convertView.findViewById(R.id.name_text);
    TextView  txtDesc = convertView.findViewById(R.id.desc_text);

    imgIcon.setImageResource(item.iconRes);
    txtName.setText(item.title);
    txtDesc.setText(item.description);

    return convertView;
  }

  public void clear() {
    items.clear();
  }

  public static class SelectorItem {

    public String title;
    public String description;
    public int    iconRes;
    private int   itemId;

    /**
     * The id is fixed when the item is built and can only be read back through getItemId.
     */
    public SelectorItem(int id) {
      itemId = id;
    }
  }
}
