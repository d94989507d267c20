// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(final Server running) {
        server = running;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Player getPlayer(final UUID uuid) {
        return server.getPlayer(uuid);
    }

    public static Player getPlayerExact(final String name) {
        return server.getPlayerExact(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static boolean getOnlineMode() {
        // Always false in this stub, whereas Bukkit returns the server's online-mode setting.
        return false;
    }

    public static String getName() {
        return "Paper stand-in";
    }

    public static String getVersion() {
        return "stand-in";
    }
}
