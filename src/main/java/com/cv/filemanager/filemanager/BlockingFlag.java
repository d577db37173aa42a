/*
 * Lets one thread wait for another's signal; extra signal calls do nothing, and await returns at
 * once after the first.
 */
package com.cv.filemanager.filemanager;

import java.util.concurrent.CountDownLatch;

/**
 * A one-shot latch: await() blocks until signal() has been called once (before or after).
 */
public class BlockingFlag {

    private final CountDownLatch latch = new CountDownLatch(1);

    public void await() throws InterruptedException {
        latch.await();
    }

    public void signal() {
        latch.countDown();
    }
}
