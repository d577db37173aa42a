package com.cv.filemanager.filemanager;

/**
 * EventBus event: the app language was changed in the settings.
 */
public class LocaleChangedEvent {
}
