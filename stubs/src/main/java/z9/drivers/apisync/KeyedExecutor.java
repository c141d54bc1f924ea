// Stand-in for the Z9 platform: a driver's worker pool; tasks of one key run in order, one at a time.
package z9.drivers.apisync;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.logging.log4j.Logger;

public class KeyedExecutor {
    private final Logger logger;
    private final ThreadPoolExecutor pool;
    private final ScheduledThreadPoolExecutor timer;
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private final Map<Object, Deque<Task>> queues = new HashMap<>();

    private static final class Task {
        final String logPrefix;
        final Runnable runnable;

        Task(String logPrefix, Runnable runnable) {
            this.logPrefix = logPrefix;
            this.runnable = runnable;
        }
    }

    public KeyedExecutor(String name, ThreadGroup group, int numThreads, Logger logger) {
        this.logger = logger;
        this.pool = new ThreadPoolExecutor(numThreads, numThreads, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), factory(group, name + "-worker-", true));
        this.timer = new ScheduledThreadPoolExecutor(1, factory(group, name + "-timer-", false));
        pool.prestartAllCoreThreads();
    }

    private ThreadFactory factory(ThreadGroup group, String prefix, boolean listed) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(group, r, prefix + n.incrementAndGet());
            t.setDaemon(true);
            if (listed) threads.add(t);
            return t;
        };
    }

    public void submit(Object key, Runnable task) {
        submit(key, null, task);
    }

    public void submit(Integer key, String logPrefix, Runnable task) {
        submit((Object) key, logPrefix, task);
    }

    private void submit(Object key, String logPrefix, Runnable runnable) {
        Task task = new Task(logPrefix, runnable);
        try {
            if (key == null) {
                pool.execute(() -> runSafely(task));
                return;
            }
            synchronized (queues) {
                Deque<Task> q = queues.get(key);
                if (q != null) {
                    q.add(task);
                    return;
                }
                q = new ArrayDeque<>();
                q.add(task);
                queues.put(key, q);
                pool.execute(() -> runNext(key));
            }
        } catch (RejectedExecutionException e) {
            logger.debug(prefix(task) + "task dropped, executor shut down");
        }
    }

    public void schedule(Object key, Runnable task, int delay, TimeUnit unit) {
        try {
            timer.schedule(() -> submit(key, task), delay, unit);
        } catch (RejectedExecutionException e) {
            logger.debug("scheduled task dropped, executor shut down");
        }
    }

    private void runNext(Object key) {
        Task task;
        synchronized (queues) {
            task = queues.get(key).peek();
        }
        runSafely(task);
        synchronized (queues) {
            Deque<Task> q = queues.get(key);
            q.poll();
            if (q.isEmpty()) {
                queues.remove(key);
                return;
            }
            try {
                pool.execute(() -> runNext(key));
            } catch (RejectedExecutionException e) {
                queues.remove(key);
            }
        }
    }

    private void runSafely(Task task) {
        try {
            task.runnable.run();
        } catch (Throwable t) {
            logger.error(prefix(task) + "task " + task.runnable + " failed: " + t, t);
        }
    }

    private static String prefix(Task task) {
        return task.logPrefix == null ? "" : task.logPrefix;
    }

    public void shutdown() {
        timer.shutdownNow();
        pool.shutdown();
    }

    public void shutdownNow() {
        timer.shutdownNow();
        pool.shutdownNow();
    }

    public boolean awaitTermination(long millis) throws InterruptedException {
        return pool.awaitTermination(millis, TimeUnit.MILLISECONDS);
    }

    public List<Thread> getThreads() {
        return new ArrayList<>(threads);
    }
}
