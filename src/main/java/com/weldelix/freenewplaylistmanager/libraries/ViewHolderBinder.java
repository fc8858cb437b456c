package com.weldelix.freenewplaylistmanager.libraries;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by items that fill a RecyclerView holder themselves.
 */
public interface ViewHolderBinder {
    /**
     * Bind the data to view
     * @param holder the RecyclerView Holder
     */
    void bindViewHolder(RecyclerView.ViewHolder holder);
}
