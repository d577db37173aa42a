package com.cv.filemanager.filemanager;

import com.cv.filemanager.database.SFile;

/**
 * Event that is posted by a file system upon a change in the state of a file or folder.
 */

public class FileEvent {
    private SFile file;
    private SFile destination;
    /**
     * Set once in the constructor and never changed. AbstractFileSystem leaves the destination
     * null for CREATED and DELETED, and sets it for MODIFIED after a rename.
     */
    private FileEvent.FileEventType type;

    /**
     * Creates an event.
     *
     * @param source file system that posts the event.
     * @param file file that has changed
     * @param destination destination of the change, may be null.
     * @param type the type of an event
     */
    public FileEvent(AbstractFileSystem source, SFile file, SFile destination, FileEvent
            .FileEventType type) {
        this.file = file;
        this.destination = destination;
        this.type = type;
    }

    /**
     * Returns the destination file.
     *
     * @return destination file
     */
    public SFile getDestination() {
        return destination;
    }

    /**
     * Returns the main file for which the event was triggered for.
     *
     * @return file which was changed
     */
    public SFile getFile() {
        return file;
    }

    /**
     * Returns the type of the event.
     *
     * @return type of the event
     */
    public FileEvent.FileEventType getType() {
        return type;
    }

    /***
     * Type of operation the event represents.
     */
    public enum FileEventType {
        /**
         * Within these files, AbstractFileSystem creates CREATED, MODIFIED and DELETED events.
         */
        CREATED, MODIFIED, DELETED, MOVED, REOPEN
    }
}
