package com.cv.filemanager.filemanager;

/**
 * EventBus event: the counts of a file category (images, videos ...) were updated.
 */
public class CategoryProgressEvent {
}
