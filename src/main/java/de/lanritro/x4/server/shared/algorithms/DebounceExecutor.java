/*
 * Each call cancels the pending future and schedules a new one tagged with the call counter; the
 * worker runs the task only for the latest tag. All fields are guarded by the instance monitor,
 * and waitForExecution waits on that same monitor until run signals the end.
 */
package de.lanritro.x4.server.shared.algorithms;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collapses a burst of calls into one run of the task: it runs delay after the last call, but no
 * later than maxDelay after the first call of the burst. Runs happen one at a time on a single
 * daemon thread; a call during a run starts a new burst. A failing run is logged.
 */
public class DebounceExecutor {

	private static final Logger LOGGER = LoggerFactory.getLogger(DebounceExecutor.class);

	private final Runnable task;
	private final Duration delay;
	private final Duration maxDelay;

	/**
	 * One thread, so runs never overlap; being a daemon, it does not keep the JVM alive.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "debounce-executor");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * The scheduled run of the current burst; null when none is pending.
	 */
	private ScheduledFuture<?> pending;

	/**
	 * Counts the calls; a scheduled run that is no longer the latest one does nothing.
	 */
	private long callCount;

	/**
	 * Time of the first call of the current burst, the base for the maxDelay cap.
	 */
	private long burstStartNanos;

	/**
	 * True while task.run executes; waitForExecution waits on it.
	 */
	private boolean running;

	public DebounceExecutor(Runnable task, Duration delay, Duration maxDelay) {
		this.task = task;
		this.delay = delay;
		this.maxDelay = maxDelay;
	}

	public synchronized void debouncedExecute() {
		long now = System.nanoTime();
		// pending is cleared when a run starts, so a call during a run opens a new burst here.
		if (pending == null) {
			burstStartNanos = now;
		} else {
			// cancel(false) does not stop a run already taken by the thread; one still waiting for
			// the lock is stopped by the callCount check.
			pending.cancel(false);
		}
		long call = ++callCount;
		// With delay 100 ms and maxDelay 500 ms and a burst begun at 0, a call at 100 ms gives
		// min(200, 500) = 200, a call at 450 ms gives min(550, 500) = 500, so it is scheduled 50
		// ms ahead.
		long runAt = Math.min(now + delay.toNanos(), burstStartNanos + maxDelay.toNanos());
		pending = executor.schedule(() -> run(call), runAt - now, TimeUnit.NANOSECONDS);
	}

	/**
	 * Blocks until the pending or running run has finished; returns at once when there is none.
	 */
	public synchronized void waitForExecution() {
		try {
			while (pending != null || running) {
				// wait releases the monitor, so debouncedExecute and run can go on while this
				// caller waits.
				wait();
			}
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set and returns without the run having finished.
			Thread.currentThread().interrupt();
		}
	}

	private void run(long call) {
		synchronized (this) {
			// A run scheduled before a later call is stale; it leaves pending alone, since pending
			// now holds the newer run.
			if (call != callCount) {
				return;
			}
			pending = null;
			// Both fields are set under one lock, so waitForExecution never sees neither set while
			// the task is yet to run.
			running = true;
		}
		try {
			task.run();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			synchronized (this) {
				running = false;
				// Wakes every caller blocked in waitForExecution so it can check the fields again.
				notifyAll();
			}
		}
	}
}
