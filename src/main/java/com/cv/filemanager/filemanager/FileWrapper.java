/*
 * Carries the created SFile to EventBus subscribers in a final field that is set once, when the
 * event is made.
 */
package com.cv.filemanager.filemanager;

import com.cv.filemanager.database.SFile;

/**
 * EventBus event: a file was created (FileActions' new-file and new-folder dialogs).
 */
public class FileWrapper {

    public final SFile file;

    public FileWrapper(SFile file) {
        this.file = file;
    }
}
