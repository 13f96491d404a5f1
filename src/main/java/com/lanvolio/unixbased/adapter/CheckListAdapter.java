/*
 * Shows a list of labelled checkboxes, one per CheckItem, each row's CheckBox tagged with its item
 * so checkListener can write a tap back into it. A tap on an enabled item flips its checked flag,
 * sets the changed flag and tells the SelectionListener whether every enabled item is now checked.
 * A tap on a locked item is reverted to unchecked and reported through onLockedTapped instead.
 * getSelectedValues turns the checked items into a comma-separated string of their values.
 */
package com.lanvolio.unixbased.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanvolio.magicviewer.R;

import java.util.ArrayList;

public class CheckListAdapter extends BaseAdapter {

  private Context context = null;
  private ArrayList<CheckItem> items = new ArrayList<>();
  private SelectionListener listener = null;

  /**
   * Set by setAllChecked and by any tap on an enabled item; addItem does not set it, and only
   * clearItems resets it.
   */
  private boolean changed = false;

  public CheckListAdapter(Context context) {
    super();
    this.context = context;
  }

  /**
   * Locked items are skipped, so an empty list or one with only locked items reports true here,
   * unlike isAllChecked.
   */
  private void notifyAllChecked() {
    boolean allChecked = true;

    for (CheckItem item : items) {
      if (item.enabled && !item.checked) {
        allChecked = false;
        break;
      }
    }

    if (listener != null) {
      listener.onAllCheckedChanged(allChecked);
    }
  }

  public boolean isChanged() {
    return changed;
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
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = View.inflate(context, R.layout.item_simple_check, null);
    }

    CheckItem item = (CheckItem)getItem(position);
    // The inflated layout's root must itself be a CheckBox, since the row view is cast directly.
    CheckBox chkSelect = (CheckBox)convertView;

    // detach the listener so that setting the state below does not fire it
    chkSelect.setOnCheckedChangeListener(null);

    chkSelect.setTag(item);
    chkSelect.setText(item.name);
    chkSelect.setChecked(item.checked);

    chkSelect.setOnCheckedChangeListener(checkListener);

    // Locked rows are only dimmed and can still be tapped; checkListener undoes the tap.
    if (item.enabled) {
      chkSelect.setAlpha(1f);
    } else {
      chkSelect.setAlpha(0.3f);
    }

    return convertView;
  }

  /**
   * Locked items keep their unchecked state, and the listener receives the requested value rather
   * than a recount.
   */
  public void setAllChecked(boolean checked) {
    for (CheckItem item : items) {
      if (item.enabled) {
        item.checked = checked;
      }
    }

    changed = true;

    if (listener != null) {
      listener.onAllCheckedChanged(checked);
    }
  }

  public void addItem(String name, String value, boolean checked) {
    CheckItem item = new CheckItem(name, value, checked);
    items.add(item);
  }

  /**
   * Add a locked item in check-list, this item will always *unchecked*
   * @param name   show text
   * @param value  value of this item
   */
  public void addLockedItem(String name, String value) {
    CheckItem item = new CheckItem(name, value, false);
    item.enabled = false;
    items.add(item);
  }

  public void clearItems() {
    items.clear();
    changed = false;
  }

  /**
   * Locked items are ignored, so two checked enabled items plus one locked item gives true.
   */
  public boolean isAllChecked() {
    if (items.isEmpty()) {
      return false;
    }

    for (CheckItem item : items) {
      if (item.enabled && !item.checked) {
        return false;
      }
    }

    return true;
  }

  public void setListener(SelectionListener listener) {
    this.listener = listener;
  }

  /**
   * Get selected items in check list
   * @param removeDashes if to remove the char '-' in every result item
   * @return values separated with comma, or null if every item is checked
   */
  public String getSelectedValues(boolean removeDashes) {
    StringBuilder builder = new StringBuilder();

    // Locked items count as unselected here, so any locked item means a non-null result. Examples:
    // no items gives null; items present but none checked gives an empty string.
    boolean allSelected = true;
    for (CheckItem item : items) {
      if (item.checked) {
        if (builder.length() > 0) {
          builder.append(",");
        }
        builder.append(item.value);
      } else {
        allSelected = false;
      }
    }

    String selectList = builder.toString();

    // Checked values "a-1" and "b" with one item left unchecked give "a-1,b", or "a1,b" with
    // removeDashes.
    if (removeDashes) {
      selectList = selectList.replaceAll("-", "");
    }

    if (allSelected) {
      selectList = null;
    }

    return selectList;
  }

  private CompoundButton.OnCheckedChangeListener checkListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          CheckItem item = (CheckItem)buttonView.getTag();
          if (item != null && item.enabled) {
            item.checked = isChecked;
            changed = true;
            notifyAllChecked();
          } else {
            // Also covers a row with no tag, keeping locked and untagged boxes unchecked.
            buttonView.setChecked(false);
            if (listener != null) {
              listener.onLockedTapped();
            }
          }

        }
      };

  public interface SelectionListener {
    void onLockedTapped();
    void onAllCheckedChanged(boolean allChecked);
  }

  /**
   * enabled false marks an item as locked; only addLockedItem sets it.
   */
  private static class CheckItem {
    String name;
    String value;
    boolean checked;
    boolean enabled = true;

    private CheckItem(String name, String value, boolean checked) {
      this.name = name;
      this.value = value;
      this.checked = checked;
    }
  }
}
