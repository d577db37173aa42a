/*
 * Keeps a LinkedList used as a stack whose head is the current folder: addState pushes, while
 * popHistory and removeUpToPath pop. The same list is written to a Parcel and read back in the
 * same order. getAllHistory hands out copies, so callers cannot change the stored history.
 */
package com.cv.filemanager.database;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;

import java.util.LinkedList;

/**
 * The folders visited in one file system, as a stack: the first element of {@link #state} is the
 * current folder, the last one the folder browsing started from. Gson stores it in bookmarks and
 * it is parcelled with each tab.
 */
public class BrowserHistory implements Parcelable {

    /**
     * The visited folders, newest first.
     */
    public LinkedList<SFile> state = new LinkedList<>();

    public BrowserHistory() {
    }

    /**
     * Makes file the current folder. Loading the current folder again only replaces the entry.
     */
    public void addState(SFile file) {
        // The check uses SFile.equals. For example, with [B, A], adding B again gives [B, A]
        // holding the new B object, while adding C gives [C, B, A].
        if (!state.isEmpty() && state.getFirst().equals(file)) {
            state.removeFirst();
        }
        state.addFirst(file);
    }

    public void clearState() {
        state.clear();
    }

    public int getStateSize() {
        return state.size();
    }

    /**
     * The current folder, or null when the history is empty.
     */
    public SFile getCurrentFile() {
        return state.peekFirst();
    }

    /**
     * Steps back: drops the current folder and returns the one before it, which is now current;
     * null when no folder is left.
     */
    public SFile popHistory() {
        // pollFirst and peekFirst return null instead of throwing on an empty list, so stepping
        // back past the start yields null.
        state.pollFirst();
        return state.peekFirst();
    }

    /**
     * Steps back until file is the current folder. Nothing changes when file is not in the
     * history.
     */
    public void removeUpToPath(SFile file) {
        // The contains check guarantees the loop stops at file, e.g. [C, B, A] with B becomes [B,
        // A]. Without it, the loop would empty the list and getFirst would throw
        // NoSuchElementException.
        if (!state.contains(file)) {
            return;
        }
        while (!state.getFirst().equals(file)) {
            state.removeFirst();
        }
    }

    /**
     * A copy of the history, newest first.
     */
    public LinkedList<SFile> getAllHistory() {
        return new LinkedList<>(state);
    }

    /**
     * The paths of the history for error logs, newest first.
     */
    public JSONArray getLogInfo() {
        JSONArray json = new JSONArray();
        for (SFile file : state) {
            // Null entries stay as JSON null, so positions stay aligned with the history.
            json.put(file == null ? null : file.getLogInfo());
        }
        return json;
    }

    protected BrowserHistory(Parcel in) {
        // Fills the field's existing list in the order writeToParcel wrote it, so the head is
        // still the current folder.
        in.readTypedList(state, SFile.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BrowserHistory> CREATOR = new Creator<BrowserHistory>() {
        @Override
        public BrowserHistory createFromParcel(Parcel in) {
            return new BrowserHistory(in);
        }

        @Override
        public BrowserHistory[] newArray(int size) {
            return new BrowserHistory[size];
        }
    };
}
