/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. It does the work over a folder that stands for Box (BoxStore):
 * the sign-in page signs in an account of that folder, and requests act on its files.
 */
package com.box.androidsdk.content;

import java.io.IOException;

/** One API request; send() runs it and returns its result. */
public class BoxRequest<T> {

    /** The work of a request over the store. */
    interface Work<T> {
        T run() throws BoxException, IOException;
    }

    private final Work<T> work;

    BoxRequest(Work<T> work) {
        this.work = work;
    }

    public T send() throws BoxException {
        try {
            return work.run();
        } catch (IOException e) {
            throw new BoxException(e.toString());
        }
    }
}
