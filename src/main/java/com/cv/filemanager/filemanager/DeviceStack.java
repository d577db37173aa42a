/*
 * Thread-safe stack of the file systems the browser has visited, held in an ArrayList whose end is
 * the top. Every method locks on the stack. push ignores null, so a null from peek or pop always
 * means the stack is empty. find searches from the top for the same object or the same device, and
 * remove deletes an entry by equality.
 */
package com.cv.filemanager.filemanager;

import java.util.ArrayList;

/**
 * The file systems the browser has visited, the current one on top. Unlike java.util.Stack,
 * {@link #peek()} and {@link #pop()} give null when the stack is empty.
 */
public class DeviceStack {

    private final ArrayList<AbstractFileSystem> states = new ArrayList<>();

    public DeviceStack() {
    }

    /**
     * The current file system, or null when none is left.
     */
    public synchronized AbstractFileSystem peek() {
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    public synchronized void push(AbstractFileSystem state) {
        // Nulls are never stored, so peek and pop can use null to mean empty.
        if (state != null) {
            states.add(state);
        }
    }

    /**
     * Removes and returns the current file system, or null when none is left.
     */
    public synchronized AbstractFileSystem pop() {
        return states.isEmpty() ? null : states.remove(states.size() - 1);
    }

    /**
     * The entry for the same storage device as state (the same object, or one with an equal
     * device), or null.
     */
    public synchronized AbstractFileSystem find(AbstractFileSystem state) {
        if (state == null) {
            return null;
        }
        // Searched from the top, so the most recently visited match is returned.
        for (int i = states.size() - 1; i >= 0; i--) {
            AbstractFileSystem s = states.get(i);
            // A stored entry without a device matches only by identity.
            if (s == state || (s.getDevice() != null && s.getDevice().equals(state.getDevice()))) {
                return s;
            }
        }
        return null;
    }

    public synchronized void remove(AbstractFileSystem state) {
        // ArrayList removes the first entry equal to state, counting from the bottom; an absent
        // entry changes nothing.
        states.remove(state);
    }

    public synchronized void clear() {
        states.clear();
    }
}
