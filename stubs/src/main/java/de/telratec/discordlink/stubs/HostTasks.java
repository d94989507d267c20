// Stand-in helper shared by the Paper server and Velocity proxy stand-ins: the host's timed tasks.
package de.telratec.discordlink.stubs;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs delayed and repeating tasks for real; {@link #runTimedNow()} lets a test or the console run
 * every pending timed task at once instead of waiting for it.
 */
public final class HostTasks {

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("host-timer"));
    private final ExecutorService async = Executors.newCachedThreadPool(daemon("host-async"));
    private final Set<Timed> timed = ConcurrentHashMap.newKeySet();

    public static java.util.concurrent.ThreadFactory daemon(final String name) {
        return runnable -> {
            final Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public Executor async() {
        return this.async;
    }

    /**
     * A period of 0 runs the task once after the delay.
     */
    public Timed schedule(final Runnable task, final Executor runOn, final long delayMillis, final long periodMillis) {
        final Timed entry = new Timed(task, runOn, periodMillis);
        this.timed.add(entry);
        entry.future = periodMillis > 0
                ? this.timer.scheduleAtFixedRate(entry::due, delayMillis, periodMillis, TimeUnit.MILLISECONDS)
                : this.timer.schedule(entry::due, delayMillis, TimeUnit.MILLISECONDS);
        return entry;
    }

    public void runTimedNow() {
        List.copyOf(this.timed).forEach(Timed::due);
    }

    public void shutdown() {
        this.timer.shutdownNow();
        this.async.shutdownNow();
    }

    public final class Timed {
        private final Runnable task;
        private final Executor runOn;
        private final long periodMillis;
        private volatile ScheduledFuture<?> future;

        private Timed(final Runnable task, final Executor runOn, final long periodMillis) {
            this.task = task;
            this.runOn = runOn;
            this.periodMillis = periodMillis;
        }

        private void due() {
            // A one-shot task runs once, whether the timer or runTimedNow comes first.
            if (this.periodMillis <= 0 && !HostTasks.this.timed.remove(this)) {
                return;
            }
            this.runOn.execute(this.task);
        }

        public void cancel() {
            HostTasks.this.timed.remove(this);
            if (this.future != null) {
                this.future.cancel(false);
            }
        }
    }
}
