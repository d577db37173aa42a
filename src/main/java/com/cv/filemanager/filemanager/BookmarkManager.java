/*
 * Keeps the user's folder bookmarks as one list in the app's preference store under the
 * "FS_BOOKMARK" key, and builds bookmark records from folders and browser tabs. Each change reads
 * the whole list with getBookmarks, edits it in memory, writes the whole list back and posts a
 * BookmarkEvent on the default EventBus so listeners can reload. The methods that take an Activity
 * may also show a snackbar. A bookmark for a local path is built by creating a LocalFileSystem tab
 * over external storage whose history holds one directory entry, then copying that tab's device
 * and history. The icon helpers pick drawables from a device type or from words in a bookmark
 * name, and toJson and fromJson convert a single bookmark with Gson and the list and class adapter
 * factories.
 */
package com.cv.filemanager.filemanager;

import android.app.Activity;
import android.os.Environment;

import com.cv.filemanager.R;
import com.cv.filemanager.smb.ClassTypeAdapter;
import com.cv.filemanager.smb.ListTypeAdapter;
import com.cv.filemanager.smb.PreferenceStore;
import com.cv.filemanager.database.Bookmarks;
import com.cv.filemanager.database.BrowserHistory;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.utils.SFMApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

public class BookmarkManager {
    public static ArrayList<Bookmarks> getBookmarks() {
        PreferenceStore ps = SFMApp.getInstance().getPreferenceStore();
        // The cast through a raw ArrayList only changes the static type, so the elements are
        // whatever getList builds for Bookmarks.class. Callers change the returned list and pass
        // it back to putList.
        return (ArrayList<Bookmarks>) (ArrayList) ps.getList("FS_BOOKMARK", Bookmarks.class);
    }

    // Seeds the default folder bookmarks only once.
    public static void addDefaultBookmarks() {
        PreferenceStore ps = SFMApp.getInstance().getPreferenceStore();
        if (ps.getBoolean("fs_booksadded_new", false)) {
            return;
        }
        // The flag is written before the list, so any later call returns at once, even if this one
        // stops partway.
        ps.putBoolean("fs_booksadded_new", true);

        String sdcard = Environment.getExternalStorageDirectory() + "/";
        ArrayList<Bookmarks> bookmarks = new ArrayList<>();
        // Each default is named after its Environment directory constant. For example, a storage
        // root of "/storage/emulated/0/" gives the path "/storage/emulated/0/Download" with the
        // name "Download".
        bookmarks.add(bookmarkForPath(sdcard + Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DOWNLOADS));
        bookmarks.add(bookmarkForPath(sdcard + Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DCIM));
        bookmarks.add(bookmarkForPath(sdcard + Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MOVIES));
        bookmarks.add(bookmarkForPath(sdcard + Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_PICTURES));

        // This replaces whatever list is stored under the key; it does not append to it.
        ps.putList("FS_BOOKMARK", bookmarks);
    }

    public static Bookmarks defaultDownloadsBookmark() {
        String sdcard = Environment.getExternalStorageDirectory() + "/";
        return bookmarkForPath(sdcard + Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Checks run one after another, and any type not listed, local storage types included, gets
     * the generic open-in-new icon.
     */
    public static int getDeviceIcon(UniqueStorageDevice device) {
        if (device.getType() == SType.GOOGLE_DRIVE) {
            return R.drawable.ic_type_google_drive;
        }
        if (device.getType() == SType.DROP_BOX) {
            return R.drawable.ic_type_drop_box;
        }
        if (device.getType() == SType.BOX_DRIVE) {
            return R.drawable.ic_type_box;
        }
        if (device.getType() == SType.YANDEX) {
            return R.drawable.ic_type_yandex_disk;
        }
        if (device.getType() == SType.SUGAR_SYNC) {
            return R.drawable.ic_type_sugar_sync;
        }

        if (device.getType() == SType.WEB_DAV) {
            return R.drawable.ic_type_webdav;
        }
        if (device.getType() == SType.OWN_CLOUD) {
            return R.drawable.ic_type_owncloud;
        }
        if (device.getType() == SType.ONE_DRIVE) {
            return R.drawable.ic_type_onedrive;
        }
        if (device.getType() == SType.MEDIA_FIRE) {
            return R.drawable.ic_type_mediafire;
        }
        if (device.getType() == SType.MEGA_CLOUD) {
            return R.drawable.ic_type_mega;
        }
        return R.drawable.ic_open_in_new_white_24dp;
    }

    /**
     * Matching is a case-insensitive substring test and the first hit wins. For example, "Old
     * Downloads DCIM" gets the download icon, not the photo icon.
     */
    public static int getBookmarkIcon(Bookmarks bookmarks) {
        if (bookmarks.name.toLowerCase().contains("download")) {
            return R.drawable.ic_action_download;
        }
        if (bookmarks.name.toLowerCase().contains("dcim")) {
            return R.drawable.ic_action_photo;
        }
        if (bookmarks.name.toLowerCase().contains("movies")) {
            return R.drawable.ic_action_movie;
        }
        if (bookmarks.name.toLowerCase().contains("music")) {
            return R.drawable.ic_action_audio;
        }
        if (bookmarks.name.toLowerCase().contains("pictures")) {
            return R.drawable.ic_action_image;
        }
        return R.drawable.ic_bookmark_border_white_24dp;
    }

    public static Bookmarks bookmarkForPath(String path, String name) {
        return bookmarkFromTab(createTab(path, name));
    }

    public static void saveBookmark(Bookmarks bookmarks, Activity activity) {
        PreferenceStore ps = SFMApp.getInstance().getPreferenceStore();
        ArrayList<Bookmarks> bookmarkList = getBookmarks();
        // No duplicate check is made, so saving the same bookmark twice stores it twice.
        bookmarkList.add(bookmarks);
        ps.putList("FS_BOOKMARK", bookmarkList);
        EventBus.getDefault().post(new BookmarkEvent(bookmarks));
        if (activity!=null)StorageDialogs.showErrorSnackbar(activity, activity.getString(R.string.bookmark_added_success), null);
    }

    public static void removeBookmark(Activity context, Bookmarks bookmarks) {
        PreferenceStore ps = SFMApp.getInstance().getPreferenceStore();
        ArrayList<Bookmarks> bookmarkList = getBookmarks();
        // The lookup depends on Bookmarks.equals. When nothing matches, the list is written back
        // unchanged and the event is still posted.
        int index = bookmarkList.indexOf(bookmarks);
        if (index>=0) {
            bookmarkList.remove(index);
        }
        ps.putList("FS_BOOKMARK", bookmarkList);
        EventBus.getDefault().post(new BookmarkEvent(bookmarks));
        if (context!=null)StorageDialogs.showErrorSnackbar(context, context.getString(R.string.bookmark_removed_success), null);
    }

    public static void updateBookmark(Activity activity, Bookmarks bookmarks) {
        PreferenceStore ps = SFMApp.getInstance().getPreferenceStore();
        ArrayList<Bookmarks> bookmarkList = getBookmarks();
        // A bookmark that is not found is not added; the list is stored as it was and the event
        // still fires.
        int index = bookmarkList.indexOf(bookmarks);
        if (index>=0) {
            bookmarkList.set(index, bookmarks);
        }
        ps.putList("FS_BOOKMARK", bookmarkList);
        EventBus.getDefault().post(new BookmarkEvent(bookmarks));
        // Unlike saveBookmark and removeBookmark, this line uses activity without a null check.
        StorageDialogs.showErrorSnackbar(activity, activity.getString(R.string.bookmark_updated_success), null);
    }

    public static Bookmarks bookmarkFromFile(AbstractFileSystem tab, SFile file) {

        BrowserHistory browserHistory = new BrowserHistory();
        // The tab's states are copied into a new history and the file is appended, so the bookmark
        // opens that file while the tab's own history stays as it was.
        browserHistory.state.addAll(tab.history.state);
        browserHistory.addState(file);

        Bookmarks temp = new Bookmarks();
        // The id is the current time in milliseconds, so two bookmarks made in the same
        // millisecond share an id.
        temp.id = System.currentTimeMillis();
        temp.name = file.getName();
        temp.uniqueStorageDevice = tab.device;
        temp.browserHistory = browserHistory;
        return temp;
    }

    public static Bookmarks bookmarkFromTab(AbstractFileSystem tab) {
        SFile file = tab.history.getCurrentFile();
        Bookmarks temp = new Bookmarks();
        temp.id = System.currentTimeMillis();
        temp.name = file.getName();
        temp.uniqueStorageDevice = tab.device;
        // The tab's history object itself is assigned, not a copy, so navigation in that tab also
        // changes this bookmark's history while both are in memory.
        temp.browserHistory = tab.history;
        return temp;
    }

    public static AbstractFileSystem createTab(String path, String name) {
        String sdcard = Environment.getExternalStorageDirectory() + "/";
        UniqueStorageDevice device = new UniqueStorageDevice(SType.INTERNAL, sdcard, null);
        device.setName(SFMApp.getInstance().getString(R.string.app_storage));

        AbstractFileSystem tab = new LocalFileSystem(device);
        SFile file = new SFile();
        // populateSFile fills the entry from whatever is on disk at that path. The setters that
        // follow then override type, name, path and id.
        LocalFileSystem.populateSFile(new File(path), device.getType(), file);
        // These fields are set after populateSFile, so the given name, path and directory type win
        // even when the path does not exist on disk.
        file.setType(SFile.Type.DIRECTORY)
                .setName(name)
                .setPath(path)
                .setId(path);
        // The history ends up with this single directory state, which bookmarkFromTab reads back
        // as the current file.
        tab.history.addState(file);
        return tab;
    }

    public static void addCurrentBookmark(AbstractFileSystem tab, Activity activity) {
        try {
            // Any exception thrown while building or saving the bookmark is caught here, and then
            // no event is posted and no snackbar is shown.
            BookmarkManager.saveBookmark(BookmarkManager.bookmarkFromTab(tab), activity);
        } catch (Exception e) {

        }
    }

    public static Bookmarks fromJson(String bookmarksRaw) {
        try {
            Bookmarks bookmarks;
            // Null input returns null without building Gson, and malformed JSON also ends as null
            // through the catch.
            if (bookmarksRaw == null) return null;
            GsonBuilder builder = new GsonBuilder();
            // These are the same two adapter factories toJson registers, so text written by toJson
            // is read back with matching rules.
            builder.registerTypeAdapterFactory(new ListTypeAdapter());
            builder.registerTypeAdapterFactory(new ClassTypeAdapter());
            Gson gson = builder.create();
            bookmarks = gson.fromJson(bookmarksRaw, Bookmarks.class);
            return bookmarks;
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJson(Bookmarks bookmarks) {
        try {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapterFactory(new ListTypeAdapter());
            builder.registerTypeAdapterFactory(new ClassTypeAdapter());
            Gson gson = builder.create();
            return gson.toJson(bookmarks);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The constructor discards its argument, so the event carries no data. Subscribers learn only
     * that the list changed and must call getBookmarks again.
     */
    public static class BookmarkEvent {
        public BookmarkEvent(Bookmarks bookmarks) {

        }
    }
}
