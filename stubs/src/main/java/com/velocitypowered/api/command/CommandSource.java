// Stand-in for the Velocity proxy API (com.velocitypowered.api), written from the calls of VLink and bStats.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

public interface CommandSource {

    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
