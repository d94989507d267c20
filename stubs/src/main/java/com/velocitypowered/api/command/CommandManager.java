// Stand-in for the Velocity proxy API (com.velocitypowered.api), written from the calls of VLink and bStats.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

/**
 * A typed command reaches its SimpleCommand by the command's name or one of its aliases.
 */
public final class CommandManager {

    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    public CommandMeta.Builder metaBuilder(final String name) {
        return new CommandMeta.Builder(name);
    }

    public void register(final CommandMeta meta, final Command command) {
        // Only SimpleCommand is accepted here: any other command type fails the cast, unlike
        // Velocity, which also registers Brigadier and raw commands.
        this.commands.put(meta.name().toLowerCase(Locale.ROOT), (SimpleCommand) command);
        meta.aliases().forEach(alias -> this.commands.put(alias.toLowerCase(Locale.ROOT), (SimpleCommand) command));
    }

    private SimpleCommand.Invocation invocation(final CommandSource source, final String line) {
        final String[] words = line.substring(1).split(" ", -1);
        return new SimpleCommand.Invocation(source, words[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(words, 1, words.length));
    }

    public void execute(final CommandSource source, final String line) {
        final SimpleCommand.Invocation invocation = this.invocation(source, line.trim());
        final SimpleCommand command = this.commands.get(invocation.alias());
        if (command == null) {
            source.sendMessage(Component.text("Unknown command."));
        } else {
            command.execute(invocation);
        }
    }

    public List<String> suggest(final CommandSource source, final String line) {
        final SimpleCommand.Invocation invocation = this.invocation(source, line);
        final SimpleCommand command = this.commands.get(invocation.alias());
        return command == null ? List.of() : command.suggest(invocation);
    }
}
