package com.cv.filemanager.filemanager;

/**
 * EventBus event: root access was switched on or off in the settings.
 */
public class RootModeChangedEvent {
}
