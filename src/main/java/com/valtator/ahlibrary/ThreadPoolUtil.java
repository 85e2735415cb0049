/*
 * Shares one cached pool that reuses idle threads and creates new ones whenever all are busy.
 */
package com.valtator.ahlibrary;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ThreadPoolUtil {
    private static final ExecutorService NORMAL = Executors.newCachedThreadPool();

    /**
     * Runs each Runnable it is given on a pooled thread.
     */
    static ExecutorService getNormalThreadPoolProxy() {
        return NORMAL;
    }
}
