/* Stand-in for the Bukkit server API, written for this project: only the members the plugin and the stand-in server call. */
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * One main thread runs tasks in order; asynchronous tasks and timers run on a pool. A tick is
 * 50 ms.
 */
public class BukkitScheduler {
    
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4);
    private final Map<Integer, Future<?>> timers = new ConcurrentHashMap<>();
    private final AtomicInteger nextTaskId = new AtomicInteger(1);
    
    public void runTask(JavaPlugin plugin, Runnable task) {
        mainThread.execute(task);
    }
    
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        pool.execute(task);
    }
    
    /**
     * Runs the task on the pool after delay ticks, then every period ticks, until it is cancelled.
     */
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        int taskId = nextTaskId.getAndIncrement();
        timers.put(taskId, pool.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS));
        return () -> taskId;
    }
    
    public void cancelTask(int taskId) {
        Future<?> timer = timers.remove(taskId);
        if (timer != null) {
            timer.cancel(false);
        }
    }
    
    /**
     * Runs the task on the main thread and waits until it is done.
     */
    public void runOnMain(Runnable task) throws Exception {
        mainThread.submit(task).get();
    }
    
    /**
     * Ends the threads once the queued tasks are done; timers stop.
     */
    public void shutdown() {
        mainThread.shutdown();
        pool.shutdown();
    }
}
