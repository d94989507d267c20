// Stand-in for the Velocity proxy's scheduler: tasks run off the command threads, at once unless delayed.
package de.telratec.discordlink.stubs;

import java.util.concurrent.TimeUnit;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

final class HostScheduler implements Scheduler {

    private final HostTasks tasks;

    HostScheduler(final HostTasks tasks) {
        this.tasks = tasks;
    }

    /**
     * The plugin argument is ignored here, while Velocity ties each scheduled task to the plug-in
     * passed in.
     */
    @Override
    public TaskBuilder buildTask(final Object plugin, final Runnable task) {
        return new TaskBuilder() {
            private long delayMillis;
            private long repeatMillis;

            @Override
            public TaskBuilder delay(final long time, final TimeUnit unit) {
                this.delayMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(final long time, final TimeUnit unit) {
                this.repeatMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                return HostScheduler.this.tasks.schedule(task, HostScheduler.this.tasks.async(), this.delayMillis, this.repeatMillis)::cancel;
            }
        };
    }
}
