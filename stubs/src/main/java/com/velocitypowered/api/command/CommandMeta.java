// Stand-in for the Velocity proxy API (com.velocitypowered.api), written from the calls of VLink and bStats.
package com.velocitypowered.api.command;

import java.util.List;

public record CommandMeta(String name, List<String> aliases, Object plugin) {

    public static final class Builder {
        private final String name;
        private List<String> aliases = List.of();
        private Object plugin;

        Builder(final String name) {
            this.name = name;
        }

        public Builder aliases(final String... aliases) {
            // Each call replaces the aliases, unlike Velocity's builder, which adds to them.
            this.aliases = List.of(aliases);
            return this;
        }

        public Builder plugin(final Object plugin) {
            this.plugin = plugin;
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(this.name, this.aliases, this.plugin);
        }
    }
}
