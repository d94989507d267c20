// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;

import de.telratec.discordlink.stubs.HostTasks;
import org.bukkit.plugin.Plugin;

/**
 * runTask runs on the server's main thread, in order; timers count in ticks of 50 ms.
 */
public final class BukkitScheduler {

    private final ExecutorService mainThread;
    private final HostTasks tasks;

    public BukkitScheduler(final ExecutorService mainThread, final HostTasks tasks) {
        this.mainThread = mainThread;
        this.tasks = tasks;
    }

    public BukkitTask runTask(final Plugin plugin, final Runnable task) {
        // The plugin is ignored; Bukkit refuses tasks from a disabled plugin.
        final var future = this.mainThread.submit(task);
        return () -> future.cancel(false);
    }

    public BukkitTask runTaskTimerAsynchronously(final Plugin plugin, final Runnable task, final long delayTicks, final long periodTicks) {
        return this.tasks.schedule(task, this.tasks.async(), delayTicks * 50, periodTicks * 50)::cancel;
    }
}
