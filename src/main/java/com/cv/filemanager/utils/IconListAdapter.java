/*
 * Shows a list of intents in a RecyclerView, one row per intent with an icon and a label. Tapping
 * a row closes the attached dialog, if one is showing, and starts that row's intent. The intents
 * are kept by the base adapter, while the labels and icons come from two separate lists that are
 * read at the same position. Any exception thrown while binding a row is logged to Crashlytics
 * instead of being thrown.
 */
package com.cv.filemanager.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.cv.filemanager.adapter.BaseRecyclerAdapter;

import java.util.ArrayList;

import com.cv.filemanager.R;

/**
 * list adapter that shows an icon and a label for each intent
 */

public class IconListAdapter extends BaseRecyclerAdapter<Intent, IconListAdapter.ItemViewHolder> {
    private Context context;
    /**
     * Read at the same index as the intents, so each list must be at least as long as the intent
     * list for every row to bind.
     */
    private ArrayList<String> names;
    private ArrayList<Drawable> icons;
    private MaterialDialog dialog;

    public IconListAdapter(final Context context, final ArrayList<Intent> intents, final ArrayList<String> names, final ArrayList<Drawable> icons) {
        setItems(intents);
        this.context = context;
        this.names = names;
        this.icons = icons;
    }

    /**
     * The dialog is read when a row is tapped, not when the row is bound, so it can be set at any
     * time before a tap.
     */
    public void setDialog(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list_item, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The position bound here is known even while a layout after a data change is pending.
        holder.bind(position);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private View root;
        private TextView label;
        private ImageView icon;

        ItemViewHolder(View view) {
            super(view);
            this.root = view;
            this.label = view.findViewById(R.id.label);
            this.icon = view.findViewById(R.id.icon);
        }

        /**
         * Reads the icon, the label and the click target at one position, so all three lists must
         * line up at that index.
         */
        void bind(final int position) {
            try {
                // A null icon clears whatever drawable the recycled view showed before.
                icon.setImageDrawable(icons.get(position));
                this.label.setVisibility(View.VISIBLE);
                this.label.setText(names.get(position));

                this.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        // Uses the position captured when the row was bound. An exception thrown
                        // here happens later, inside the listener, so the catch below never sees
                        // it.
                        context.startActivity(getItem(position));
                    }
                });
            } catch (Exception e) {
                // Reached when a list is shorter than the item count, because get() then throws.
                // The row keeps whatever the earlier steps had already set.
                Crashlytics.log("Index out of bound exception position " + getAdapterPosition() + " | " + getItemCount() + " | " + e.getMessage());
            }

        }
    }
}
