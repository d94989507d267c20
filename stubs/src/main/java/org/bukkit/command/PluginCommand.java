// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit.command;

import java.util.List;

/**
 * A command that plugin.yml declares.
 */
public final class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(final String name) {
        super(name);
    }

    public void setExecutor(final CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(final TabCompleter completer) {
        this.completer = completer;
    }

    public void execute(final CommandSender sender, final String[] args) {
        // Unlike Paper, no fallback to the plugin's onCommand here.
        if (this.executor != null) {
            this.executor.onCommand(sender, this, this.getName(), args);
        }
    }

    public List<String> complete(final CommandSender sender, final String[] args) {
        return this.completer == null ? List.of() : this.completer.onTabComplete(sender, this, this.getName(), args);
    }
}
