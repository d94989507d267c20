// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
