/*
 * Builds the home screen from two RecyclerViews. Storage cards are fed by the MimeTypes volume
 * list, and a three-column grid of category tiles is backed by a list that FileCategoryLoader
 * fills in place. Counting runs as a Bolts task. EventBus progress events redraw the grid while it
 * runs, and the task's UI-thread continuation marks the counts complete. Between attach and detach
 * the fragment sits in the activity's mainFragment field, so it can be reached through the
 * activity. A tile maps its type code to a drawer item; unmapped codes open a Downloads storage
 * directly.
 */
package com.cv.filemanager.browser;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.database.CategoryFileDetails;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.CategoryProgressEvent;
import com.cv.filemanager.smb.FileCategoryLoader;
import com.cv.filemanager.smb.MimeTypes;
import com.cv.filemanager.view.StorageAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import bolts.Continuation;
import bolts.Task;

/**
 * The home screen: a card per storage volume (StorageAdapter) and a tile per file category with
 * its file count (FileCategoryLoader). A card opens its storage; a tile opens the category, as its
 * drawer item does.
 */
public class HomeFragment extends Fragment {

    private StorageAdapter storageAdapter;
    private CategoryAdapter categoryAdapter;
    /**
     * Created with the view; it stays null if no view was ever made, which onDestroy checks.
     */
    private FileCategoryLoader categoryLoader;
    /**
     * The tiles; the loader fills their counts in place.
     */
    private List<CategoryFileDetails> categories;
    /**
     * The loader has counted every category.
     */
    private boolean countsLoaded;

    public HomeFragment() {
    }

    @Override
    public void onAttach(Context context) {
        // The activity field is overwritten here, so the most recently attached home screen wins.
        super.onAttach(context);
        ((MainActivity) context).mainFragment = this;
    }

    @Override
    public void onDetach() {
        MainActivity activity = (MainActivity) getActivity();
        // Clears the field only if it still points here; a newer home screen may have attached
        // since, and it must not be unset.
        if (activity != null && activity.mainFragment == this) {
            activity.mainFragment = null;
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        RecyclerView storageList = root.findViewById(R.id.storage_list);
        storageList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The cards start from the volumes known now; refreshDevices swaps in a new list later.
        storageAdapter = new StorageAdapter(getActivity(), MimeTypes.getStorageVolumes(getActivity()));
        storageList.setAdapter(storageAdapter);

        categoryLoader = new FileCategoryLoader(getActivity());
        // The adapter and the loader share this list object, which is how loaded counts reach the
        // tiles without a copy.
        categories = categoryLoader.defaultCategories();
        RecyclerView grid = root.findViewById(R.id.category_grid);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        categoryAdapter = new CategoryAdapter();
        grid.setAdapter(categoryAdapter);
        // Counting starts each time a view is made, and the task reads and writes the same
        // categories list.
        loadCategoryCounts();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed only while started, so progress redraws happen only then; the task's
        // continuation still redraws once at the end.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        activity.setToolbarTitle(getString(R.string.app_name));
        activity.setSubtitleText(null);
        activity.setBrowserMode(false);
        activity.drawerController.selectDrawerItem(57, false);
    }

    @Override
    public void onDestroy() {
        // A home screen kept on the back stack through a rotation never made its view.
        if (categoryLoader != null) {
            categoryLoader.release();
        }
        super.onDestroy();
    }

    /**
     * Lists the storage volumes again (one was mounted or removed).
     */
    public void refreshDevices() {
        // The volume list is refreshed before it is read, so a mount or removal shows up.
        MimeTypes.refresh();
        // Skipped when no view has been made yet or the fragment is detached; onCreateView reads
        // the fresh list later.
        if (storageAdapter != null && getActivity() != null) {
            storageAdapter.updateItems(MimeTypes.getStorageVolumes(getActivity()));
        }
    }

    /**
     * Opens a storage card's volume in the file browser.
     */
    public void openDevice(UniqueStorageDevice device) {
        ((MainActivity) getActivity()).drawerController.openStorage(device);
    }

    /**
     * Counts the files of each category off the main thread; the tiles show the counts when done.
     * Without a readable media store the tiles keep no count.
     */
    private void loadCategoryCounts() {
        // A failed task leaves countsLoaded false, so only categories that already have a nonzero
        // count show one.
        categoryLoader.loadCategoriesAsync(null, categories).continueWith(
                new Continuation<List<CategoryFileDetails>, Void>() {
                    @Override
                    public Void then(Task<List<CategoryFileDetails>> task) {
                        if (!task.isFaulted() && categoryAdapter != null) {
                            // From now on a zero count is shown as such instead of as a blank.
                            countsLoaded = true;
                            categoryAdapter.notifyDataSetChanged();
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The loader reports counts while it works.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CategoryProgressEvent event) {
        // The event's contents are not used; every tile is redrawn from the shared list.
        if (categoryAdapter != null) {
            categoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The drawer item each category opens (-1: the Downloads folder).
     */
    static int drawerItemOf(int fileType) {
        // Type codes not listed, for example 3, map to -1, which openCategory treats as the
        // Downloads folder; type 6 maps to 60, the Apps screen's drawer item.
        switch (fileType) {
            case 0:
                return 52;
            case 1:
                return 63;
            case 5:
                return 62;
            case 2:
                return 54;
            case 9:
                return 56;
            case 4:
                return 53;
            case 10:
                return 10;
            case 6:
                return 60;
            default:
                return -1;
        }
    }

    /**
     * Uses the same type codes as drawerItemOf; the default name is Downloads, matching its -1
     * case.
     */
    private static int nameOf(int fileType) {
        switch (fileType) {
            case 0:
                return R.string.drawer_audio;
            case 1:
                return R.string.drawer_videos;
            case 5:
                return R.string.drawer_photos;
            case 2:
                return R.string.drawer_apks;
            case 9:
                return R.string.drawer_recent_files;
            case 4:
                return R.string.drawer_documents;
            case 10:
                return R.string.drawer_compressed;
            case 6:
                return R.string.drawer_apps;
            default:
                return R.string.home_downloads;
        }
    }

    /**
     * The default icon belongs to the Downloads tile.
     */
    private static int iconOf(int fileType) {
        switch (fileType) {
            case 0:
                return R.drawable.ic_drawer_audio;
            case 1:
                return R.drawable.ic_drawer_videos;
            case 5:
                return R.drawable.ic_drawer_photos;
            case 2:
                return R.drawable.ic_drawer_apk;
            case 9:
                return R.drawable.ic_drawer_recent;
            case 4:
                return R.drawable.ic_drawer_documents;
            case 10:
                return R.drawable.ic_drawer_compressed;
            case 6:
                return R.drawable.ic_drawer_apps;
            default:
                return R.drawable.ic_drawer_internal_storage;
        }
    }

    private void openCategory(CategoryFileDetails category) {
        MainActivity activity = (MainActivity) getActivity();
        int drawerItem = drawerItemOf(category.fileType);
        // Only positive values are drawer items, so the -1 from drawerItemOf takes the else
        // branch.
        if (drawerItem > 0) {
            activity.drawerController.openDrawerItem(drawerItem, true);
        } else {
            // A Downloads tile has no drawer item, so a temporary internal-storage device with no
            // unique id, rooted at the downloads path, is opened instead.
            UniqueStorageDevice downloads =
                    new UniqueStorageDevice(SType.INTERNAL, FileCategoryLoader.downloadsPath(), null);
            downloads.setName(getString(R.string.home_downloads));
            activity.drawerController.openStorage(downloads);
        }
    }

    /**
     * Reads categories and countsLoaded from the fragment on each bind and holds no data of its
     * own.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.TileHolder> {

        class TileHolder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView name;
            final TextView count;

            TileHolder(View view) {
                super(view);
                icon = view.findViewById(R.id.tile_icon);
                name = view.findViewById(R.id.tile_name);
                count = view.findViewById(R.id.tile_count);
            }
        }

        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TileHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_category, parent, false));
        }

        @Override
        public void onBindViewHolder(TileHolder holder, int position) {
            final CategoryFileDetails category = categories.get(position);
            holder.icon.setImageResource(iconOf(category.fileType));
            holder.name.setText(nameOf(category.fileType));
            // While loading, progress events show the counts filled so far.
            boolean counted = countsLoaded || category.fileCount > 0;
            // The count picks the plural form and fills the first format argument, and the
            // shortened size fills the second. Before loading ends, a zero-count tile stays blank
            // rather than claiming no files.
            holder.count.setText(counted
                    ? getResources().getQuantityString(R.plurals.home_file_count, (int) category.fileCount,
                    (int) category.fileCount, Formatter.formatShortFileSize(getActivity(), category.fileSize))
                    : "");
            // Rebound each time so a recycled tile opens the category it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCategory(category);
                }
            });
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }
}
