/*
 * A RecyclerView adapter that shows one card per FolderScope storage volume, with its name, icon,
 * capacity, used-of-total text and a usage bar. Tapping a card asks MainActivity's main fragment
 * to open the matching device. updateItems swaps in a whole new list and rebinds every row, while
 * the view holder caches its child views so that binding does no lookups.
 */
package com.cv.filemanager.view;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.adapter.FolderScope;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.StorageTabs;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.util.List;

public class StorageAdapter extends RecyclerView.Adapter<StorageAdapter.StorageViewHolder> {
    /**
     * Storage volumes shown in the list.
     */
    private List<FolderScope> items;
    /**
     * Used both for formatting sizes and for the click action, which does anything only when this
     * is a MainActivity.
     */
    Context context;

    @Override
    public void onBindViewHolder(StorageViewHolder holder, int position) {

        // Reads the holder's current adapter position rather than the position argument.
        final FolderScope folder = items.get(holder.getAdapterPosition());

        // Byte counts are divided by 10000 before the int cast so they fit the bar's int range
        // while keeping their ratio. For example, 64,000,000,000 bytes becomes 6,400,000, whereas
        // the raw value would overflow Integer.MAX_VALUE (about 2.1e9).
        int div = 10000;
        int used_size_for_visual = (int) (folder.getUsedSize()/div);
        int total_size_for_visual = (int) (folder.getTotalSize()/div);

        holder.nameText.setText(folder.getName());
        holder.usageBar.setMax( total_size_for_visual );
        holder.usageBar.setProgress( used_size_for_visual );
        // Capacity and total size come from separate getters, so this line and the "used of total"
        // line below can show different figures.
        holder.capacityText.setText(""+ ResourceUtils.getString(R.string.s_capacity)+ " " + Formatter.formatFileSize(context, folder.getCapacity()));
        holder.sizeText.setText(Formatter.formatFileSize(context,folder.getUsedSize())+" "+ResourceUtils.getString(R.string.s_of)+" "+
                Formatter.formatFileSize(context,folder.getTotalSize()));
        holder.iconView.setImageResource(folder.getIconResId());

        // The listener is replaced on every bind and captures this row's folder, so a recycled
        // view never opens a stale volume.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any other context makes the tap do nothing. If opening the device throws, the
                // user sees a snackbar saying the volume is being mounted, and the error and stack
                // trace are logged to Crashlytics.
                if(context instanceof MainActivity)
                    try {
                        ((MainActivity)context).mainFragment.openDevice(StorageTabs.deviceFromVolume(folder));
                    }catch (Exception e){
                        StorageDialogs.showInfoSnackbar((MainActivity)context, context.getString(R.string.cannot_view_volume_as_it_is_being_mounted), null);
                        Crashlytics.log("MainFrag storage device click did not workd \n"+e.getMessage()+"\n"+Log.getStackTraceString(e));
                    }

            }
        });

    }

    /**
     * Keeps the given list by reference and redraws all rows, since no finer change notification
     * is given.
     */
    public void updateItems(List<FolderScope> newList) {
        items = newList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // items must be non-null, because neither the constructor nor updateItems checks it.
        return items.size();
    }

    @Override
    public StorageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view;
        // Passing false lets RecyclerView attach the view itself while still using the parent's
        // layout params.
        view = layoutInflater.inflate(R.layout.list_item_storage, parent, false );

        return new StorageViewHolder(view);
    }

    public static class StorageViewHolder extends RecyclerView.ViewHolder {
        TextView sizeText, capacityText, nameText;
        ImageView iconView;
        NumberProgressBar usageBar;
        View rootView;

        public StorageViewHolder(View view) {
            super(view);

            rootView = view;
            sizeText = view.findViewById(R.id.size_text);
            capacityText = view.findViewById(R.id.capacity_text);
            usageBar = view.findViewById(R.id.progress_usage);
            CardView cardView = view.findViewById(R.id.card_view);
            nameText = view.findViewById(R.id.name_text);
            iconView = view.findViewById(R.id.icon);
        }
    }

    public StorageAdapter(Context context, List<FolderScope> items) {
        this.context=context;
        this.items=items;
    }
}
