// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * What plugin.yml says: name, version, main class and commands.
 */
public final class PluginDescriptionFile {

    private final Map<String, Object> values;

    public PluginDescriptionFile(final InputStream pluginYml) throws IOException {
        if (pluginYml == null) {
            throw new IOException("plugin.yml is missing");
        }
        try (pluginYml) {
            this.values = new Yaml().load(pluginYml);
        }
    }

    public String getName() {
        // A missing key gives "null"; Paper rejects such a plugin.yml.
        return String.valueOf(this.values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(this.values.get("version"));
    }

    public String getMain() {
        return String.valueOf(this.values.get("main"));
    }

    public List<String> getCommands() {
        return this.values.get("commands") instanceof Map<?, ?> commands ? commands.keySet().stream().map(String::valueOf).toList() : List.of();
    }
}
