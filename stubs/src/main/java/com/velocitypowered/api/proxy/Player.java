// Stand-in for the Velocity proxy API (com.velocitypowered.api), written from the calls of VLink and bStats.
package com.velocitypowered.api.proxy;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.velocitypowered.api.command.CommandSource;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * A joined player; each message it receives goes to the proxy's output as plain text.
 */
public final class Player implements CommandSource {

    private final String username;
    private final UUID uuid;
    private final Consumer<String> output;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();

    public Player(final String username, final UUID uuid, final Consumer<String> output) {
        this.username = username;
        this.uuid = uuid;
        this.output = output;
    }

    public UUID getUniqueId() {
        return this.uuid;
    }

    public String getUsername() {
        return this.username;
    }

    /**
     * Messages go to the shared output as "name: text", not to any client connection.
     */
    @Override
    public void sendMessage(final Component message) {
        this.output.accept(this.username + ": " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(final String permission) {
        return this.permissions.contains(permission);
    }

    public void grant(final String permission) {
        this.permissions.add(permission);
    }
}
