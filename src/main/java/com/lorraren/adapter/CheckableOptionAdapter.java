package com.lorraren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.lorraren.pojo.ContactGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter that shows each item's label in a row with a check mark; tapping a row toggles the
 * item's selected flag. The adapter works on the caller's list itself.
 */
public class CheckableOptionAdapter extends BaseAdapter {

    private final Context context;
    private final List<ContactGroup.GroupMember> items;

    public CheckableOptionAdapter(Context context, List<ContactGroup.GroupMember> items) {
        this.context = context;
        this.items = items;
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
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        final ContactGroup.GroupMember item = items.get(position);
        final CheckedTextView row = (CheckedTextView) convertView;
        row.setText(item.getLabel());
        row.setChecked(item.isSelected());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSelected(!item.isSelected());
                row.setChecked(item.isSelected());
            }
        });
        return convertView;
    }

    /**
     * The labels of the selected items, in list order.
     */
    public List<String> getSelectedItems() {
        List<String> selected = new ArrayList<>();
        for (ContactGroup.GroupMember item : items) {
            if (item.isSelected()) {
                selected.add(item.getLabel());
            }
        }
        return selected;
    }

    public void clearSelection() {
        for (ContactGroup.GroupMember item : items) {
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }
}
