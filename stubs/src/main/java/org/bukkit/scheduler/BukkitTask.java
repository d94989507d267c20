// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
