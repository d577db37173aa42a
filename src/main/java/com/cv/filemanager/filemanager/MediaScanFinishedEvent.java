package com.cv.filemanager.filemanager;

/**
 * EventBus event: a media scan or a change of many files ended; an open file list reloads.
 */
public class MediaScanFinishedEvent {
}
