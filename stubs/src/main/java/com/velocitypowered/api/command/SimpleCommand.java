// Stand-in for the Velocity proxy API (com.velocitypowered.api), written from the calls of VLink and bStats.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    default List<String> suggest(final Invocation invocation) {
        return List.of();
    }

    record Invocation(CommandSource source, String alias, String[] arguments) {
    }
}
