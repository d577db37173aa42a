/*
 * Shows every installed application in a RecyclerView. The apps are read from the PackageManager
 * on a background Bolts task, sorted by locale-aware label, and handed back to the UI thread. The
 * fragment is its own ActivityHost: it builds a PackageChangeReceiver in onCreate, reloads through
 * loadApps whenever the receiver reports a change, and unregisters it in onDestroy. The shared
 * apps list is replaced only on the UI thread, and the adapter reads it on every bind. Taps go to
 * openApp, which falls back from the launch intent to the system details page.
 */
package com.cv.filemanager.browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.apps.core.ActivityHost;
import com.cv.filemanager.utils.PackageChangeReceiver;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import bolts.Continuation;
import bolts.Task;

/**
 * The Apps screen (drawer item 60): the installed apps by name, with package name and APK size.
 * The list is read again whenever a package is added, removed or changed. A tap starts the app,
 * or shows its system details when it has no launcher entry.
 */
public class AppFragment extends Fragment implements ActivityHost {

    /**
     * Backing list of the adapter. It is cleared and refilled only in the loadApps continuation on
     * the UI thread, so a bind never sees a half-filled list.
     */
    private final List<AppEntry> apps = new ArrayList<>();
    private AppAdapter adapter;
    private TextView emptyView;
    private PackageChangeReceiver packageReceiver;

    public AppFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, which runs once per instance, so each fragment has one receiver to
        // match the single unregister in onDestroy. The receiver gets this fragment as its host.
        packageReceiver = new PackageChangeReceiver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_apps, container, false);
        RecyclerView list = root.findViewById(R.id.app_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new AppAdapter();
        list.setAdapter(adapter);
        emptyView = root.findViewById(R.id.app_empty);
        // Each new view starts a fresh load; the list stays empty until the task finishes.
        loadApps();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) requireActivity();
        activity.setToolbarTitle(getString(R.string.drawer_apps));
        activity.setSubtitleText(null);
    }

    @Override
    public void onDestroy() {
        // one call drops both of the receiver's registrations
        getHostContext().unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    @Override
    public Context getHostContext() {
        // requireActivity throws IllegalStateException when the fragment is not attached, so
        // callers must run between attach and detach.
        return requireActivity();
    }

    @Override
    public void onPackagesChanged() {
        loadApps();
    }

    /**
     * Reads the installed apps off the main thread; the list shows them when done.
     */
    private void loadApps() {
        // Fetched here on the calling thread while the fragment is attached, so the background
        // task never touches the fragment or its activity.
        final PackageManager pm = getHostContext().getPackageManager();
        Task.callInBackground(new Callable<List<AppEntry>>() {
            @Override
            public List<AppEntry> call() {
                List<AppEntry> entries = new ArrayList<>();
                for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                    // The size is the APK file's length on disk. A null sourceDir counts as 0
                    // bytes, and File.length also gives 0 for a file that does not exist.
                    long size = info.sourceDir == null ? 0 : new File(info.sourceDir).length();
                    entries.add(new AppEntry(info, String.valueOf(info.loadLabel(pm)), size));
                }
                // Collator compares by the default locale's rules rather than raw char codes, so
                // case and accents do not push labels out of alphabetical order.
                final Collator collator = Collator.getInstance();
                Collections.sort(entries, new Comparator<AppEntry>() {
                    @Override
                    public int compare(AppEntry a, AppEntry b) {
                        return collator.compare(a.label, b.label);
                    }
                });
                return entries;
            }
        }).continueWith(new Continuation<List<AppEntry>, Void>() {
            @Override
            public Void then(Task<List<AppEntry>> task) {
                // A failed load keeps the previous list. A fragment that has no view yet or no
                // longer has an activity drops the result, since there is nothing to show it in.
                if (task.isFaulted() || adapter == null || getActivity() == null) {
                    return null;
                }
                apps.clear();
                apps.addAll(task.getResult());
                adapter.notifyDataSetChanged();
                // The empty message shows only when the load returned no apps at all.
                emptyView.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void openApp(AppEntry app) {
        Context context = getHostContext();
        // Null when the package has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(app.info.packageName);
        if (intent == null) {
            // Falls back to the system's app details page, addressed by a URI of the form
            // package:<packageName>.
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", app.info.packageName, null));
        }
        // startActivity throws when no activity resolves the intent; the exception is dropped so a
        // tap never crashes the list.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // no app to show it
        }
    }

    /**
     * One row's data. Label and size are worked out once on the background thread, so binding does
     * not repeat those reads.
     */
    static class AppEntry {
        final ApplicationInfo info;
        final String label;
        final long size;

        AppEntry(ApplicationInfo info, String label, long size) {
            this.info = info;
            this.label = label;
            this.size = size;
        }
    }

    class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppHolder> {

        class AppHolder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView name;
            final TextView details;

            AppHolder(View view) {
                super(view);
                icon = view.findViewById(R.id.app_icon);
                name = view.findViewById(R.id.app_name);
                details = view.findViewById(R.id.app_details);
            }
        }

        @Override
        public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_app, parent, false));
        }

        @Override
        public void onBindViewHolder(AppHolder holder, int position) {
            final AppEntry app = apps.get(position);
            PackageManager pm = holder.itemView.getContext().getPackageManager();
            // The icon is loaded on every bind, on the UI thread, and is not cached in AppEntry.
            holder.icon.setImageDrawable(app.info.loadIcon(pm));
            holder.name.setText(app.label);
            // Details read as the package name, three spaces, then the size shortened by Formatter
            // with its unit.
            holder.details.setText(app.info.packageName + "   "
                    + Formatter.formatShortFileSize(holder.itemView.getContext(), app.size));
            // The listener is reset on each bind so a recycled row opens the entry now bound to
            // it, not the one it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openApp(app);
                }
            });
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }
}
