/*
 * Lazily creates one process-wide cached thread pool built with a LowPriorityThreadFactory and
 * runs submitted tasks on it; instance is synchronized so concurrent first calls share one
 * executor.
 */
package net.belnetec.androidsdk.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestExecutor
{
    private static RequestExecutor _instance;

    public static synchronized RequestExecutor instance()
    {
        if (_instance == null)
            _instance = new RequestExecutor();
        return _instance;
    }

    private ExecutorService _executor;

    private RequestExecutor()
    {
        _executor = Executors.newCachedThreadPool(new LowPriorityThreadFactory());
    }

    public void execute(Runnable task)
    {
        _executor.submit(task);
    }
}
