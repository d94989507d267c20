// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Loads a plug-in as Paper does: plugin.yml names the main class and the commands.
 */
public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    public static JavaPlugin load(final Server server, final ClassLoader classLoader, final File pluginsFolder, final Map<String, PluginCommand> commands)
            throws IOException, ReflectiveOperationException {
        final PluginDescriptionFile description = new PluginDescriptionFile(classLoader.getResourceAsStream("plugin.yml"));
        description.getCommands().forEach(name -> commands.put(name, new PluginCommand(name)));
        JavaPlugin.LOADING.set(new Object[] {server, description, new File(pluginsFolder, description.getName()), commands});
        try {
            return Class.forName(description.getMain(), true, classLoader).asSubclass(JavaPlugin.class).getConstructor().newInstance();
        } finally {
            JavaPlugin.LOADING.remove();
        }
    }

    public static void enable(final JavaPlugin plugin, final boolean enabled) {
        // Exceptions from onEnable propagate here; Paper logs them and carries on.
        plugin.setEnabled(enabled);
    }
}
