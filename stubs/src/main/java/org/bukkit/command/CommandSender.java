// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    void sendMessage(Component message);

    boolean hasPermission(String permission);

    String getName();
}
