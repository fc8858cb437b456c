package com.weldelix.freenewplaylistmanager.libraries;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Cursor: one row per cursor row. Binding moves the cursor to the
 * row's position and hands it to bindView; subclasses create their holders in onCreateViewHolder.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;

    public CursorRecyclerAdapter() {
    }

    public CursorRecyclerAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Binds the holder to the cursor, which is already on the holder's row.
     */
    public abstract void bindView(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // A row past the end of the cursor (or no cursor) is not bound.
        if (cursor != null && cursor.moveToPosition(position)) {
            bindView(holder, cursor);
        }
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Returns the cursor moved to the given row, or null when there is no such row.
     */
    public Cursor getItem(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor;
        }
        return null;
    }

    /**
     * Shows the new cursor and closes the old one.
     */
    public void changeCursor(Cursor newCursor) {
        Cursor old = swapCursor(newCursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Shows the new cursor and returns the old one, unclosed (null if it is the same cursor).
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    /**
     * Sets the cursor without closing the old one.
     */
    public void setCursor(Cursor newCursor) {
        swapCursor(newCursor);
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }
}
