/*
 * Carries the file that the open file list is asked to scroll to, sent as an event.
 */
package com.cv.filemanager.filemanager;

import com.cv.filemanager.database.SFile;

/**
 * EventBus event: the open file list should scroll to this file (e.g. one just created).
 */
public class ScrollToFileEvent {

    public final SFile file;

    public ScrollToFileEvent(SFile file) {
        this.file = file;
    }
}
