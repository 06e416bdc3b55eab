/*
 * Checks the task manager's naming rules. A repeating task runs until a task with the same name is
 * stopped, and a second task scheduled under a name already in use never runs.
 */
package com.calnolio.healthcheck;

import com.calnolio.healthcheck.model.HealthCheckTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HealthCheckTaskManagerTest {

    @Test
    void repeatingTaskRunsUntilStoppedAndASecondOfTheSameNameIsIgnored() throws Exception {
        final HealthCheckTaskManager taskManager = new HealthCheckTaskManager(runnable -> {
            final Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        final CountDownLatch firstRuns = new CountDownLatch(3);
        final AtomicInteger runs = new AtomicInteger();
        final AtomicInteger secondRuns = new AtomicInteger();
        taskManager.scheduleRepeatingTask(new HealthCheckTask("task", () -> {
            runs.incrementAndGet();
            firstRuns.countDown();
        }), 10, 0);
        taskManager.scheduleRepeatingTask(new HealthCheckTask("task", secondRuns::incrementAndGet), 10, 0);

        assertTrue(firstRuns.await(5, TimeUnit.SECONDS));
        // A new task with an empty body stops the first one, since only the name counts.
        taskManager.stopTask(new HealthCheckTask("task", () -> { }));
        // The pause lets a run already under way finish before the count is taken. The later 200
        // ms wait would reveal any further run.
        Thread.sleep(50);
        final int runsAfterStop = runs.get();
        Thread.sleep(200);

        assertEquals(runsAfterStop, runs.get());
        assertEquals(0, secondRuns.get());
    }
}
