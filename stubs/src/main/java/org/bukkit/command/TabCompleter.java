// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
