/*
 * Adapts a list of sort-criterion strings to one-line rows. The row count comes from count rather
 * than the list's size, so the owner can show only a prefix of the list. Rows are reused through
 * convertView and given the string at their position.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldelix.freenewplaylistmanager.R;

import java.util.List;

/**
 * The rows of SortOptionsDialog's list: one sort criterion per row. The list shows as many rows
 * as setCount gives (0 until it is called).
 */
public class SortItemAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> items;
    /**
     * Must not exceed items.size(), since getItem indexes the list directly and would throw
     * IndexOutOfBoundsException.
     */
    private int count;

    public SortItemAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public void setCount(int count) {
        this.count = count;
        // Makes the list ask getCount again and redraw its rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the row's place, not its string.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Passing parent with attachToRoot false applies the layout's params without adding
            // the row to the parent.
            row = LayoutInflater.from(context).inflate(R.layout.sort_item_adapter, parent, false);
        }
        ((TextView) row.findViewById(R.id.sort_item_text)).setText(getItem(position));
        return row;
    }
}
