package com.iab.omid.library.microsoft.jsexecutor.jsengine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Tracks scheduled JS timers (setTimeout / setInterval) so they can be
 * cancelled on session release.
 */
public class TimerScheduler {

    /**
     * One thread, so timer callbacks never run concurrently with each other.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Maps timer id to its ScheduledFuture; guarded by this.
     */
    private final Map<Integer, ScheduledFuture<?>> futures = new HashMap<>();

    // Schedules `task` for execution after `delayMs`. If `repeat` is true, each execution is
    // scheduled at a fixed delay of `delayMs` (at least 1 ms) from the previous completion;
    // otherwise the timer fires once and auto-unregisters. Replaces any prior timer bound to `id`.
    synchronized void schedule(int id, long delayMs, boolean repeat, Runnable task) {
        // Once cancelAll has shut the scheduler down, new timers are ignored instead of being
        // rejected.
        if (scheduler.isShutdown()) return;
        cancel(id);
        ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        Runnable r =
                () -> {
                    // A one-shot timer removes its own entry, never a newer one under the same id,
                    // before running the task.
                    if (!repeat) synchronized (TimerScheduler.this) {
                        futures.remove(id, self[0]);
                    }
                    task.run();
                };
        ScheduledFuture<?> future =
                repeat
                        ? scheduler.scheduleWithFixedDelay(
                        r, delayMs, Math.max(delayMs, 1L), TimeUnit.MILLISECONDS)
                        : scheduler.schedule(r, delayMs, TimeUnit.MILLISECONDS);
        self[0] = future;
        futures.put(id, future);
    }

    synchronized void cancel(int id) {
        ScheduledFuture<?> future = futures.remove(id);
        if (future != null) {
            future.cancel(true);
        }
    }

    synchronized void cancelAll() {
        if (scheduler.isShutdown()) return;
        for (ScheduledFuture<?> future : futures.values()) {
            future.cancel(true);
        }
        futures.clear();
        scheduler.shutdown();
    }
}
