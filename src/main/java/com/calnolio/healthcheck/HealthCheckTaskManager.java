/*
 * Runs health-check tasks on a shared scheduled thread pool, either once after a delay or
 * repeatedly at a fixed rate. Repeating tasks are recorded with their futures in a map, and every
 * access to it synchronizes on that map, so stopTask can find and cancel them later. One-off tasks
 * are not recorded, so stopTask cannot cancel them. Tasks are matched by name, because
 * HealthCheckTask equality compares names only.
 */
package com.calnolio.healthcheck;

import com.calnolio.healthcheck.model.HealthCheckTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import ln.base_data.text.Text;
import ln.base_log.Logger;

public final class HealthCheckTaskManager {
    private final ScheduledExecutorService executor;
    /**
     * Holds only repeating tasks; each key maps to the future that scheduleAtFixedRate returned
     * for it.
     */
    private final Map<HealthCheckTask, ScheduledFuture> repeatingTasks;

    public HealthCheckTaskManager(ThreadFactory threadFactory) {
        // Keeps five core threads, so at most five tasks run at the same moment; the threads come
        // from the caller's factory.
        this.executor = Executors.newScheduledThreadPool(5, threadFactory);
        this.repeatingTasks = new HashMap<>();
    }

    public void scheduleTask(HealthCheckTask task, long delayMillis) {
        Logger.debug(Text.safeValueOf(String.format(
                "Scheduling task \"%s\" with a delay of %d ms",
                task.getName(),
                delayMillis
        )));

        executor.schedule(task.getRunnable(), delayMillis, TimeUnit.MILLISECONDS);
    }

    public void scheduleTask(HealthCheckTask task) {
        scheduleTask(task, 0);
    }

    public void scheduleRepeatingTask(HealthCheckTask task, long intervalMillis, long initialDelayMillis) {
        synchronized (repeatingTasks) {
            // A task whose name is already registered is ignored, so a second call keeps the first
            // schedule with its original interval and runnable.
            if (!repeatingTasks.containsKey(task)) {
                Logger.debug(
                        this.getClass().getName(),
                        Text.safeValueOf(String.format(
                                "Scheduling task \"%s\" with an interval of %d ms and a delay of %d ms",
                                task.getName(),
                                intervalMillis,
                                initialDelayMillis
                        )),
                        null
                );

                // Runs after initialDelayMillis and then every intervalMillis. A non-positive
                // interval makes the executor throw, and a run that throws suppresses all later
                // runs.
                ScheduledFuture task_execution = executor.scheduleAtFixedRate(
                        task.getRunnable(),
                        initialDelayMillis,
                        intervalMillis,
                        TimeUnit.MILLISECONDS
                );

                repeatingTasks.put(task, task_execution);
            }
        }
    }

    public void stopTask(HealthCheckTask task) {
        synchronized (repeatingTasks) {
            Optional.ofNullable(repeatingTasks.remove(task))
                    .ifPresent(task_execution -> {
                        Logger.debug(
                                this.getClass().getName(),
                                Text.safeValueOf(String.format(
                                        "Stopping task \"%s\"",
                                        task.getName()
                                )),
                                null
                        );

                        // Passing true interrupts a run that is in progress, not just future runs.
                        task_execution.cancel(true);
                    });
        }
    }
}
