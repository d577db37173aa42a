package com.cv.filemanager.filemanager;

/**
 * EventBus sticky event from the settings: which kind of list option changed, so that file lists re-read their options and redraw.
 */
public class OptionFlags {

    /** Showing hidden files, full names or similar list contents changed. */
    public boolean hidden;
    /** A display option (sizes, dividers) changed. */
    public boolean readOnly;
    /** A selection or icon option changed. */
    public boolean selected;
}
