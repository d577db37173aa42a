package com.cv.filemanager.database;

/**
 * What an {@link FSBehavior} row remembers for a folder or a location type.
 */
public enum BehaviorType {
    /** Sort order (value and attribute). */
    SORTING,
    /** List, grid or gallery view. */
    VIEW_MODES
}
