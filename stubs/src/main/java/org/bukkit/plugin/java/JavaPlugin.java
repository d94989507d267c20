// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plug-in's main class. The loader hands its server, description and commands over before the
 * class is made, as Paper's plugin class loader does.
 */
public abstract class JavaPlugin implements Plugin {

    static final ThreadLocal<Object[]> LOADING = new ThreadLocal<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Map<String, PluginCommand> commands;
    private final Logger logger;
    private volatile boolean enabled;

    @SuppressWarnings("unchecked")
    protected JavaPlugin() {
        // Null outside JavaPluginLoader.load, so construction then fails.
        final Object[] loading = LOADING.get();
        this.server = (Server) loading[0];
        this.description = (PluginDescriptionFile) loading[1];
        this.dataFolder = (File) loading[2];
        this.commands = (Map<String, PluginCommand>) loading[3];
        this.logger = Logger.getLogger(this.description.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    void setEnabled(final boolean enabled) {
        // Runs the hook even when unchanged; Bukkit acts only on a change.
        this.enabled = enabled;
        if (enabled) {
            this.onEnable();
        } else {
            this.onDisable();
        }
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public File getDataFolder() {
        return this.dataFolder;
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return this.description;
    }

    public Server getServer() {
        return this.server;
    }

    public PluginCommand getCommand(final String name) {
        return this.commands.get(name);
    }
}
