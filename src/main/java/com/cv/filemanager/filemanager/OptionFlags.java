package com.cv.filemanager.filemanager;

/**
 * EventBus sticky event from the settings: which kind of list option changed, so that file lists re-read their options and redraw.
 */
public class OptionFlags {

    /** Showing hidden files, full names or similar list contents changed. */
    public boolean hidden;
    /** A size option (file sizes, folder sizes) changed. */
    public boolean sizes;
    /** The dividers option changed. */
    public boolean dividers;
}
