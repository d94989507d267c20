// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;

/**
 * A joined player; each message it receives goes to the server's output as plain text.
 */
public final class Player implements CommandSender {

    private final String name;
    private final UUID uuid;
    private final Consumer<String> output;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();

    public Player(final String name, final UUID uuid, final Consumer<String> output) {
        this.name = name;
        this.uuid = uuid;
        this.output = output;
    }

    public UUID getUniqueId() {
        return this.uuid;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void sendMessage(final Component message) {
        this.output.accept(this.name + ": " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(final String permission) {
        // Only granted permissions count; Paper also applies op status and plugin.yml defaults.
        return this.permissions.contains(permission);
    }

    public void grant(final String permission) {
        this.permissions.add(permission);
    }
}
