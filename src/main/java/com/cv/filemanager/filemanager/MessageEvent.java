package com.cv.filemanager.filemanager;

/**
 * EventBus event telling that a file operation ran into a problem with the files; the FTP screen
 * shows a "please wait" error on it.
 */
public class MessageEvent {
}
