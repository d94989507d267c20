// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A flat YAML file (top-level keys only, which is all bStats uses), read and written by SnakeYAML.
 */
public final class YamlConfiguration {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(final File file) {
        final YamlConfiguration configuration = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                if (new Yaml().load(reader) instanceof Map<?, ?> loaded) {
                    loaded.forEach((key, value) -> configuration.values.put(String.valueOf(key), value));
                }
            } catch (final IOException | RuntimeException exception) {
                System.err.println("Could not load " + file + ": " + exception.getMessage());
            }
        }
        return configuration;
    }

    public boolean isSet(final String path) {
        return this.values.containsKey(path);
    }

    public void addDefault(final String path, final Object value) {
        this.defaults.put(path, value);
    }

    public YamlConfigurationOptions options() {
        return this.options;
    }

    public boolean getBoolean(final String path, final boolean fallback) {
        return this.get(path) instanceof Boolean value ? value : fallback;
    }

    public String getString(final String path) {
        final Object value = this.get(path);
        return value == null ? null : value.toString();
    }

    /**
     * Paths are looked up as literal top-level keys, whereas Bukkit's configuration treats dots as
     * section separators, so a path such as a.b reaches a nested value there but not here.
     */
    private Object get(final String path) {
        return this.values.containsKey(path) ? this.values.get(path) : this.defaults.get(path);
    }

    public void save(final File file) throws IOException {
        final Map<String, Object> saved = new LinkedHashMap<>();
        if (this.options.copyDefaults) {
            saved.putAll(this.defaults);
        }
        saved.putAll(this.values);
        final DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        final String header = this.options.header == null ? "" : "# " + this.options.header.replace("\n", "\n# ") + "\n\n";
        Files.createDirectories(file.toPath().toAbsolutePath().getParent());
        Files.writeString(file.toPath(), header + new Yaml(dumper).dump(saved));
    }
}
