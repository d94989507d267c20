// Stand-in for the Velocity proxy API (com.velocitypowered.api), written from the calls of VLink and bStats.
package com.velocitypowered.api.proxy;

import java.util.Optional;
import java.util.UUID;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.scheduler.Scheduler;

public interface ProxyServer {

    CommandManager getCommandManager();

    Scheduler getScheduler();

    PluginManager getPluginManager();

    Optional<Player> getPlayer(UUID uuid);

    Optional<Player> getPlayer(String username);
}
