/*
 * Tests DebounceExecutor, built from a task, a delay and a maximum delay. A burst of calls spaced
 * closer than the delay must run the task once, and waitForExecution must return after that run. A
 * steady stream of calls must still lead to runs while it lasts. assertTimeoutPreemptively makes a
 * hanging wait fail the test instead of blocking it.
 */
package de.lanritro.x4.server.shared.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DebounceExecutorTest {

    /**
     * A new counter per test instance that counts every run of the task.
     */
    private final AtomicInteger runs = new AtomicInteger();

    @Test
    void aBurstRunsTheTaskOnceAndWaitingReturnsAfterTheRun() throws InterruptedException {
        // the task fails every time, which must not stop later runs
        DebounceExecutor executor = new DebounceExecutor(() -> {
            runs.incrementAndGet();
            throw new IllegalStateException("failing task");
        }, Duration.ofMillis(40), Duration.ofSeconds(10));
        // With nothing pending, waiting must return at once.
        assertTimeoutPreemptively(Duration.ofSeconds(1), executor::waitForExecution);

        for (int burst = 1; burst <= 2; burst++) {
            // Five calls 5 ms apart span about 25 ms, less than the 40 ms delay, so they should
            // collapse into a single run.
            for (int i = 0; i < 5; i++) {
                executor.debouncedExecute();
                Thread.sleep(5);
            }
            assertTimeoutPreemptively(Duration.ofSeconds(5), executor::waitForExecution);
            // Exactly one run per burst: 1 after the first burst, 2 after the second.
            assertEquals(burst, runs.get());
        }
    }

    @Test
    void aSteadyStreamOfCallsStillRunsByMaxDelay() throws InterruptedException {
        // Calls come every 10 ms, so the 50 ms delay never runs out on its own. Only the 100 ms
        // maximum delay can force runs in the 500 ms loop.
        DebounceExecutor executor = new DebounceExecutor(runs::incrementAndGet, Duration.ofMillis(50), Duration.ofMillis(100));
        long end = System.nanoTime() + Duration.ofMillis(500).toNanos();
        while (System.nanoTime() < end) {
            executor.debouncedExecute();
            Thread.sleep(10);
        }
        // Only one run is required, which leaves room for scheduling jitter.
        assertTrue(runs.get() >= 1, "no run while the calls went on");
    }
}
