/*
 * Binds name and value rows from a list of ProBean to a RecyclerView for the properties dialog.
 * The list belongs to the caller, which may add rows directly or through addItem. Neither path
 * notifies the view, so the caller must call notifyDataSetChanged.
 */
package com.cv.filemanager.filemanager.properties;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cv.filemanager.R;
import com.cv.filemanager.database.ProBean;

import java.util.List;

class PropertyAdapter extends RecyclerView.Adapter<PropertyAdapter.PropertyViewHolder> {

    /**
     * The caller's list is kept, not copied, so the caller's later additions show up in
     * getItemCount.
     */
    List<ProBean> items;

    public PropertyAdapter(Context context, List<ProBean> list) {
        items = list;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull PropertyViewHolder propertyViewHolder, int i) {
        // The row is chosen by the holder's adapter position, not by the parameter i.
        propertyViewHolder.nameView.setText(items.get(propertyViewHolder.getAdapterPosition()).getNameField());
        propertyViewHolder.valueView.setText(items.get(propertyViewHolder.getAdapterPosition()).getValueField());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public PropertyAdapter.PropertyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_properties, viewGroup, false);
        return new PropertyViewHolder(v, this);
    }

    public void addItem(ProBean bean) {
        // With a null list the bean is dropped without any error.
        if (items != null) {
            items.add(bean);
        }
    }

    /**
     * The holder registers itself as the click listener for the whole row. Because onClick is
     * empty, tapping a row does nothing.
     */
    static class PropertyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameView;
        final TextView valueView;

        PropertyViewHolder(View itemView, PropertyAdapter mAdapter) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvListItemPropertyName);
            valueView = itemView.findViewById(R.id.tvListItemPropertyValue);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
