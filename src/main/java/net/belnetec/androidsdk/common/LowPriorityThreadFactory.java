package net.belnetec.androidsdk.common;

import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads of the lowest priority for the SDK's background work.
 */
public class LowPriorityThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "belnetec-background");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}
