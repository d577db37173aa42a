/*
 * Base adapter that holds a list of items and answers the count and item lookups from it;
 * subclasses only create and bind the view holders.
 */
package com.cv.filemanager.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items of type T.
 */
public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> items = new ArrayList<>();

    /**
     * Shows the given items (null shows none).
     */
    public void setItems(List<T> items) {
        // The caller's list is kept as is, not copied.
        this.items = items == null ? new ArrayList<T>() : items;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
