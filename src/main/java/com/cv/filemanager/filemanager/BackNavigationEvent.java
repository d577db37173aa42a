package com.cv.filemanager.filemanager;

/**
 * EventBus sticky event: the screen showing files should go one step back (pop the back stack).
 */
public class BackNavigationEvent {
}
