/*
 * Carries one user message to EventBus subscribers in a final field set at construction.
 */
package com.cv.filemanager.filemanager;

/**
 * EventBus event carrying a message for the user about a file (e.g. "no app can open it").
 */
public class PathWrapper {

    public final String message;

    public PathWrapper(String message) {
        this.message = message;
    }
}
