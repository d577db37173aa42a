/*
 * Binds each SMB connection in the fragment's list to a row showing its display name, address and
 * availability. Taps on the row go back to the fragment: the row itself connects, the pencil opens
 * the connection form, and the star handles bookmarking and the favourite flag. The list is
 * shared, not copied, so the fragment changes it and then notifies this adapter. The scan thread
 * is read only to tell whether a search is still running.
 */
package com.cv.filemanager.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SMBConnection;
import com.cv.filemanager.smb.SmbConnectionsFragment;
import com.cv.filemanager.utils.SmbScanThread;

import java.util.ArrayList;

/**
 * The rows of the SMB connections screen: saved servers and servers a network scan found. A tap
 * connects; the star bookmarks (or un-bookmarks) the server and flips its favourite flag; the
 * pencil opens the connection form. The list is the fragment's own, which tells of its changes
 * through notifyDataSetChanged.
 */
public class ConnectionAdapter extends RecyclerView.Adapter<ConnectionAdapter.ConnectionHolder> {

    private final SmbConnectionsFragment fragment;
    private final ArrayList<SMBConnection> connections;
    /**
     * May be null; stateText then never shows the searching text.
     */
    private final SmbScanThread scanThread;
    /**
     * Used only as the source of a Context for string lookups.
     */
    private final RelativeLayout contentLayout;

    public ConnectionAdapter(SmbConnectionsFragment fragment, ArrayList<SMBConnection> connections,
                             SmbScanThread scanThread, RelativeLayout contentLayout) {
        this.fragment = fragment;
        this.connections = connections;
        this.scanThread = scanThread;
        this.contentLayout = contentLayout;
    }

    @Override
    public ConnectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_connection, parent, false);
        return new ConnectionHolder(view);
    }

    @Override
    public void onBindViewHolder(final ConnectionHolder holder, int position) {
        // The listeners below capture this connection. They are set anew on every bind, so a
        // recycled row never acts on the connection it showed before.
        final SMBConnection con = connections.get(position);
        holder.nameText.setText(displayName(con));
        holder.ipText.setText(con.getIpAddr());
        holder.stateText.setText(stateText(con));
        // A filled star marks a favourite; an outlined star marks a server that is not one.
        holder.favButton.setImageResource(con.isFav() ? R.drawable.ic_star_24dp : R.drawable.ic_star_border_24dp);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.connect(con);
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showConnectionView(con);
            }
        });
        holder.favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openConnection bookmarks a server that is not a favourite yet and removes the
                // bookmark of one that is, so it runs before the flag flips.
                fragment.openConnection(con);
                fragment.toggleFavorite(con);
                // Rebinds just this row so the star icon follows the new favourite state.
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
    }

    /** The saved name, else the name the scan reported, else the address. */
    static String displayName(SMBConnection con) {
        // TextUtils.isEmpty treats null and the empty string alike, so either one falls through to
        // the next source.
        if (!TextUtils.isEmpty(con.getConName())) {
            return con.getConName();
        }
        if (!TextUtils.isEmpty(con.searchName)) {
            return con.searchName;
        }
        return con.getIpAddr();
    }

    /**
     * Availability wins over the scan: an available server shows as available even while the scan
     * runs. Otherwise the searching text shows only while the thread is alive, and once it ends
     * the field is left blank.
     */
    private String stateText(SMBConnection con) {
        if (con.isConnectionAvailable()) {
            return contentLayout.getContext().getString(R.string.smb_available);
        }
        if (scanThread != null && scanThread.isAlive()) {
            return contentLayout.getContext().getString(R.string.smb_searching);
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return connections.size();
    }

    static class ConnectionHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView ipText;
        final TextView stateText;
        final ImageView favButton;
        final ImageView editButton;

        ConnectionHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.name_text);
            ipText = view.findViewById(R.id.ip_text);
            stateText = view.findViewById(R.id.state_text);
            favButton = view.findViewById(R.id.fav_button);
            editButton = view.findViewById(R.id.edit_button);
        }
    }
}
