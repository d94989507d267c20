// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit.command;

public class Command {

    private final String name;

    protected Command(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
