// Stand-in for the host program's driver executor: tasks with the same key run one after another, in order;
// tasks with a null key run on any thread.
package z9.drivers.apisync;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import org.apache.logging.log4j.Logger;

public class KeyedExecutor {
    private final ExecutorService pool;
    private final Logger logger;
    private final Map<Integer, CompletableFuture<Void>> tails = new HashMap<>();

    public KeyedExecutor(int numThreads, ThreadGroup threadGroup, Logger logger) {
        this.pool = Executors.newFixedThreadPool(numThreads, r -> new Thread(threadGroup, r));
        this.logger = logger;
    }

    public void submit(Integer key, Runnable task) {
        submit(key, "", task);
    }

    public synchronized void submit(Integer key, String logPrefix, Runnable task) {
        Runnable safeTask = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                logger.warn(logPrefix + "task failed: " + t, t);
            }
        };
        try {
            if (key == null) {
                pool.execute(safeTask);
            } else {
                tails.put(key, tails.getOrDefault(key, CompletableFuture.completedFuture(null)).thenRunAsync(safeTask, pool));
            }
        } catch (RejectedExecutionException e) {
            logger.info(logPrefix + "executor stopped, task dropped");
        }
    }

    public void shutdown() {
        pool.shutdownNow();
    }
}
