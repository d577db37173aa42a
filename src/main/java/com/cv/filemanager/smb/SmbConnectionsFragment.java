package com.cv.filemanager.smb;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.adapter.ConnectionAdapter;
import com.cv.filemanager.database.Bookmarks;
import com.cv.filemanager.database.SMBConnection;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.files.FileEntry;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.BookmarkManager;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SmbScanThread;
import com.cv.filemanager.utils.StorageType;
import com.cv.filemanager.view.SmbConnectionDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbConnectionsFragment extends Fragment implements SmbConnectionDialog.ConnectionListener {

	boolean darkTheme;
	MainActivity activity;
	ConnectionAdapter adapter;
	RecyclerView recyclerView;
    private RelativeLayout contentLayout;
	private ImageView tintImage;
	/**
	 * Passed by reference to ConnectionAdapter, so every change here must be followed by
	 * notifyDataSetChanged; contains and indexOf rely on SMBConnection equality to match database
	 * entries with scan results.
	 */
	ArrayList<SMBConnection> connections = new ArrayList<>();

    FloatingActionMenu fabMenu;
    FloatingActionButton fabAdd, fabRefresh;

    /**
     * Null until startScan runs in onCreate; a refresh replaces it with a new thread, while the
     * adapter keeps the one it was built with.
     */
    SmbScanThread scanThread;
	/**
	 * Created lazily in three places, each time registering this fragment as its listener.
	 */
	SmbConnectionDialog connectionView;
    private ProgressDialog progressDialog;

	/***
	 * Merge the saved database connections into the list, keeping their availability state
	 */
    private void refreshConnections() {
        for (SMBConnection connection : activity.database.getSMBConnections()) {
            // An entry already listed is replaced by the database copy, so saved edits show, but
            // the copy takes the availability flag the scan set on the old entry.
            if (connections.contains(connection)) {
                int i = connections.indexOf(connection);
                connection.setConnectionAvailable(connections.get(i).isConnectionAvailable());
                connections.set(i, connection);
            } else {
                // Entries that are no longer in the database are not dropped here; onDelete
                // removes them.
                connections.add(connection);
            }
		}
		adapter.notifyDataSetChanged();
	}

    /**
     * Returns the completion source at once, while the root listing runs on the Bolts background
     * pool.
     */
    public TaskCompletionSource<Void> connectAsync(final FileEntry entry) {
        final TaskCompletionSource<Void> task = new TaskCompletionSource<>();
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Listing the share root checks both reachability and login, and any exception
                    // it throws, including an authentication failure, becomes the task's error.
                    entry.open(1000).listFiles();
                    // trySet instead of set, because cancelConnect may already have cancelled this
                    // source; the call then returns false and the outcome is dropped.
                    task.trySetResult(null);
                } catch (Exception ex) {
                    task.trySetError(ex);
                }
                return null;
            }
        });
        return task;
    }

	/***
	 *  Connection dialog call-back to reload the saved connections
	 */
	@Override
	public void onRefresh() {
		refreshConnections();
	}

	public void openConnection(SMBConnection con){
        if (con == null) return;
        // A connection not yet marked favourite is bookmarked, and a favourite one has its
        // bookmark removed; the flag itself is changed only by toggleFavorite.
        if (!con.isFav()){
            UniqueStorageDevice uniqueStorageDevice = getStorageDevice(con);
            if (uniqueStorageDevice == null){
                StorageDialogs.showInfoSnackbar(getActivity(), ResourceUtils.getString(R.string.invalid_smb_login_message2), null);
                return;
            }
            // add/open tab
            AbstractFileSystem abstractFileSystem = StorageTabs.getOrCreateTab(uniqueStorageDevice);
            // The removal branch below finds the bookmark by this device and by the connection
            // name, so the tab's current file is given that name before bookmarking.
            abstractFileSystem.history.getCurrentFile().setName(con.getConName());
			BookmarkManager.addCurrentBookmark(abstractFileSystem, null);

            StorageDialogs.showErrorSnackbar(getActivity(), ResourceUtils.getString(R.string.saved_to_bookmarks),
                    ResourceUtils.getString(R.string.remove_from_bookmarks));
		}
		else {
			// Any exception during lookup or removal is swallowed, so the drawer refresh after the
			// block still runs.
			try {
				ArrayList<Bookmarks> bookmarks = BookmarkManager.getBookmarks();
				UniqueStorageDevice uniqueStorageDevice = getStorageDevice(con);
				for (Bookmarks bookmark : bookmarks) {
					if (bookmark.uniqueStorageDevice.equals(uniqueStorageDevice) &&
							TextUtils.equals(bookmark.name, con.conName)) {
						// Only the first bookmark that matches is removed.
						BookmarkManager.removeBookmark(getActivity(), bookmark);
						break;
					}
				}
			} catch (Exception e){}
		}
		// Reached by both branches, so the drawer shows the added or removed bookmark; the early
		// return for an invalid address skips it.
		activity.drawerController.refreshDrawerItems();
	}

	public void showConnectionView(SMBConnection con){
		// add Connection
		if (connectionView == null){
			connectionView = new SmbConnectionDialog(activity);
			connectionView.setListener(this);
		}
		connectionView.showConnectionDialog(con);
	}

	/**
	 * Guest mode applies only when both username and password are empty; otherwise credentials go
	 * into the URL. connect builds its device from the same URL and address, so bookmarks made
	 * here match tabs opened there. Null for an address the SMB library refuses.
	 */
	public UniqueStorageDevice getStorageDevice(SMBConnection con){
		// Guest is chosen only when both fields are empty; a non-empty username with a null
		// password therefore fails to encode and yields null.
		SmbFile sf = createSmbFile(con.getIpAddr(), con.getUsername(), con.getPwd(),
				con.getDomain(), TextUtils.isEmpty(con.getUsername()) && TextUtils.isEmpty(con.getPwd()));
		if (sf == null) {
			return null;
		}
		// The full URL string, credentials included, so two logins to one host give two distinct
		// devices.
		String url = sf.getPath();
		return new UniqueStorageDevice(SType.SMB, url, con.getIpAddr());
	}

    public void cancelConnect(){
        if (connectTask != null) {
            try {
                // Has no effect when the task has already finished, so it can be called at any
                // time.
                connectTask.trySetCancelled();
            } catch (Exception e) {}
        }
    }

    TaskCompletionSource<Void> connectTask;
	/** Connect to an smb server and open it as a storage tab **/
	public void connect(final SMBConnection con) {

		SmbFile smbFile = createSmbFile(con.getIpAddr(), con.getUsername(), con.getPwd(),
				con.getDomain(), TextUtils.isEmpty(con.getUsername()) && TextUtils.isEmpty(con.getPwd()));
		// an address the SMB library refuses is reported as openConnection does
		if (smbFile == null) {
			StorageDialogs.showInfoSnackbar(getActivity(), ResourceUtils.getString(R.string.invalid_smb_login_message2), null);
			return;
		}
		// Built exactly as in getStorageDevice, so the device created on success equals any
		// bookmark made for this connection.
		final String url = smbFile.getPath();
		final FileEntry fileEntry = new FileEntry(StorageType.SMB, url);

        // The dialog is created once, and only the listener passed on that first call is ever
        // attached.
        showProgressDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelConnect();
                dialog.dismiss();
            }
        });

        // start to list files
        cancelConnect();
        connectTask = connectAsync(fileEntry);
        // Runs on the UI thread because it dismisses the dialog and changes fragments.
        connectTask.getTask().continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                hideProgress();

                if (task.isCancelled()){
                    // cancelled
                }
                else if (!task.isFaulted()){
                    // success
                    UniqueStorageDevice uniqueStorageDevice = new UniqueStorageDevice(SType.SMB, url, con.getIpAddr());
                    addStorageDevice(uniqueStorageDevice);
                }
                else {
                    // failed
                    handleConnectError(task.getError(), con);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
	}

    /** Search for any available smb servers on the network **/
    public void startScan(){
        // Uses getActivity rather than the activity field, which stays null until onCreateView.
        scanThread = new SmbScanThread(getActivity());
        scanThread.setScanListener(new SmbScanThread.ScanListener() {
            @Override
            public void onFound(final SMBConnection con) {
                // Once the fragment is detached, getActivity is null and found servers are
                // dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // A server already in the list only gets its search name and
                            // availability updated; an unknown one is added as available.
                            if (connections.contains(con)) {
                                // get existing smb connection
                                SMBConnection connection = connections.get(connections.indexOf(con));
                                connection.searchName = con.getConName();
                                connection.setConnectionAvailable(true);
                                adapter.notifyDataSetChanged();
                            } else {
                                con.setConnectionAvailable(true);
                                connections.add(con);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }

            @Override
            public void onComplete() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                            // 255 is the maximum set in onCreateView, so the ring fills completely
                            // before it is hidden.
                            fabRefresh.setProgress(255, true);
                            fabRefresh.hideProgress();
                        }
                    });
                }
            }

            @Override
            public void onProgress(final int progress) {
                // Zero is skipped and only multiples of ten are posted, e.g. 10, 20, 30, which
                // limits UI-thread posts.
                if (progress == 0) return;
                if (progress % 10 == 0 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            fabRefresh.setProgress(progress, true);
                        }
                    });
                }
            }
        });
        scanThread.start();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startScan();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_connections,
				container, false);

		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_main);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.content_layout);
        tintImage = (ImageView) rootView.findViewById(R.id.tint_image);

        // A retained instance keeps connections and scanThread when the activity is recreated, so
        // the scan is not restarted.
        setRetainInstance(true);

		// Assigned only here; every method that uses the activity field expects onCreateView to
		// have run.
		activity = (MainActivity) getActivity();
		// set toolbar title
		activity.setToolbarTitle(getResources().getString(
				R.string.title_activity_connections));
		activity.supportInvalidateOptionsMenu();

        // set dark theme
        darkTheme = FileManagerUtils.isDarkTheme();
        if (darkTheme) {
            tintImage.setColorFilter(getResources().getColor(R.color.black_overlay_dark));
        } else {
            tintImage.setColorFilter(getResources().getColor(R.color.white_overlay_light));
        }

        // get the color of accent
        int colorAccent = FileManagerUtils.getAccentColor();

        // set floating action button color
        fabAdd = (FloatingActionButton) rootView.findViewById(R.id.fab_smb_add_connection);
        fabAdd.setColorNormal(colorAccent);
        fabAdd.setColorPressed(colorAccent);

        fabRefresh = (FloatingActionButton) rootView.findViewById(R.id.fab_refresh);
        fabRefresh.setColorNormal(colorAccent);
        fabRefresh.setColorPressed(colorAccent);

        fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.fab_smb_connection_menu);
        fabMenu.setMenuButtonColorNormal(colorAccent);
        fabMenu.setMenuButtonColorPressed(colorAccent);
        fabMenu.setIconAnimated(false);

        fabRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanThread != null) {
                    // A new scan starts only if the previous thread has finished or was
                    // interrupted; otherwise the user is told a scan is running.
                    if (scanThread.isInterrupted() || !scanThread.isAlive()) {
                        startScan();
                    } else {
                        StorageDialogs.showErrorSnackbar(activity, getString(R.string.smb_scan_in_progress), null);
                    }
                } else {
                    startScan();
                    StorageDialogs.showErrorSnackbar(activity, getString(R.string.starting_smb_scan), null);
                }
            }
        });

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add Connection
                if (connectionView == null) {
                    connectionView = new SmbConnectionDialog(activity);
                    connectionView.setListener(SmbConnectionsFragment.this);
                }
                connectionView.showConnectionDialog(null);
            }
        });

        // Matches the 255 that onComplete sets, so progress is measured against this maximum.
        fabRefresh.setMax(255);

		// get recycle view
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_list);
		LinearLayoutManager userLayoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(userLayoutManager);

        // set item animator to DefaultAnimator
        recyclerView.setItemAnimator(new DefaultItemAnimator());

		// The adapter receives this fragment for its callbacks, the shared list and the scan
		// thread started in onCreate.
		adapter = new ConnectionAdapter(this, connections, scanThread, contentLayout);
		recyclerView.setAdapter(adapter);

		// populate connection list
		// A fragment restored after its process ended has none yet.
		if (savedInstanceState == null || connections.isEmpty()) refreshConnections();

		// disable drawer
		activity.setDrawerEnabled(false);
		return rootView;
	}

    public void hideProgress(){
        if (progressDialog != null &&  progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

	public void addStorageDevice(UniqueStorageDevice uniqueStorageDevice){
		activity.drawerController.openStorage(uniqueStorageDevice);
		// Runs the pending fragment transaction now, so the storage view exists before the options
		// menu is rebuilt.
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.supportInvalidateOptionsMenu();
	}

	public SmbFile createSmbFile(String ipAddress, String username, String password, String domain, boolean guest){
        try {
            String smbUrl = "smb://";
            // URLEncoder writes a space as '+', which is replaced with %20; the ';' separating
            // domain from user is encoded too, becoming %3B.
            smbUrl += TextUtils.isEmpty(domain) ? "" : URLEncoder.encode(domain + ";", "UTF-8").replace("+", "%20");
            smbUrl += guest ? "" : (URLEncoder.encode(username, "UTF-8").replace("+", "%20") + ":" + URLEncoder.encode(password, "UTF-8").replace("+", "%20") + "@");
            smbUrl += ipAddress + "/";
            return new SmbFile(smbUrl);
        } catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
	}

	/***
	 *  Connection dialog call-back on connection delete
	 */
	@Override
	public void onDelete(SMBConnection con) {
		// Removed by equality, so a scan-found entry equal to the deleted connection goes too.
		connections.remove(con);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// stop any ongoing scans
		if (scanThread != null) scanThread.interrupt();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/** on connection save **/
	@Override
	public void onSave(SMBConnection con) {
		// Saving a connection also connects to it at once.
		connect(con);
	}

	public void toggleFavorite(SMBConnection con){
		con.setFav(!con.isFav());
		// Saves the flipped flag; neither the list nor the bookmarks are refreshed here.
		activity.database.addEditSMBConnection(con);
	}

    /**
     *  Handle error messages from connection
     * @param error
     * @param con
     */
    public void handleConnectError(Exception error, SMBConnection con) {
        if (error == null) {
            StorageDialogs.showInfoSnackbar(getActivity(), ResourceUtils.getString(R.string.smb_connection_failed_message), null);
        }

        // SmbAuthException is a subclass of SmbException in jcifs, so it has to be tested first or
        // bad logins would get the generic SMB message.
        if (error instanceof SmbAuthException) {
            // invalid login, show the connection dialog again
            StorageDialogs.showInfoSnackbar(getActivity(), ResourceUtils.getString(R.string.invalid_smb_login_message),
                    error.getMessage());

            if (connectionView == null) {
                connectionView = new SmbConnectionDialog(activity);
                connectionView.setListener(this);
            }

            // show connection dialog
            connectionView.showConnectionInfo(con);
        }
        else if (error instanceof SmbException){
            // smb error
            StorageDialogs.showInfoSnackbar(getActivity(), ResourceUtils.getString(R.string.smb_connection_failed_message),
                    error.getMessage());
        }
        else if (error instanceof MalformedURLException){
            // invalid url
            StorageDialogs.showInfoSnackbar(getActivity(), ResourceUtils.getString(R.string.smb_connection_failed_message),
                    error.getMessage());
        }
        else {
            // unknown smb error, give a general message
            StorageDialogs.showInfoSnackbar(getActivity(), ResourceUtils.getString(R.string.smb_connection_failed_general_message), null);
        }
    }

    public void showProgressDialog(DialogInterface.OnClickListener cancelClickListener){
        if (progressDialog == null){
            progressDialog = new ProgressDialog(activity);
            // Not cancelable, so the dialog closes only through its stop button or hideProgress.
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.connecting_with_dots);
            // Without a listener the dialog has no button, and because the dialog is reused, a
            // later call cannot add one.
            if (cancelClickListener != null)
                progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.stop), cancelClickListener);
        }
        progressDialog.show();
    }
}
