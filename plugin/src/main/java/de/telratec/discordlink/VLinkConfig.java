/*
 * Reads config.yml once into a tree of nested maps, first copying the bundled default into the
 * data folder when no file exists there. Every accessor passes a dotted path to one private
 * walker, which steps through the nested maps and returns whatever sits at the end, or null. The
 * accessor then converts that value, and returns its fallback or an empty result when the value is
 * absent or of the wrong kind. An instance never changes after construction, so reading the file
 * again means calling load again.
 */
package de.telratec.discordlink;

import de.telratec.discordlink.libs.snakeyaml.Yaml;
import de.telratec.discordlink.libs.snakeyaml.error.YAMLException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plug-in's config.yml. Paths are dotted, so "discord.bot-token" reads the key bot-token
 * inside discord.
 */
public final class VLinkConfig {

    /**
     * The parsed top-level map; an empty file gives an empty map here, so every lookup ends in its
     * fallback.
     */
    private final Map<?, ?> root;

    private VLinkConfig(final Map<?, ?> root) {
        this.root = root;
    }

    /**
     * Writes the default config.yml from the jar when the data folder has none. A file that can't
     * be read or parsed fails as an IOException.
     */
    public static VLinkConfig load(final Path dataDirectory) throws IOException {
        // Creates the folder, and any missing parents, before the copy below, which needs the
        // parent to exist; an existing folder is no error.
        Files.createDirectories(dataDirectory);
        final Path file = dataDirectory.resolve("config.yml");
        if (Files.notExists(file)) {
            try (InputStream defaults = VLinkConfig.class.getResourceAsStream("/config.yml")) {
                if (defaults == null) {
                    throw new IOException("The default config.yml is missing from the jar.");
                }
                // Reached only when the file is absent, so the copy never overwrites settings; the
                // copied defaults are then parsed like any other file.
                Files.copy(defaults, file);
            }
        }

        final Object loaded;
        try (Reader reader = Files.newBufferedReader(file)) {
            // SnakeYAML returns null for an empty document, which the check below accepts as an
            // empty map.
            loaded = new Yaml().load(reader);
        } catch (final YAMLException exception) {
            throw new IOException("Could not parse " + file + ": " + exception.getMessage(), exception);
        }
        // A document whose top level is a list or a scalar is refused rather than read as having
        // no settings.
        if (loaded != null && !(loaded instanceof Map<?, ?>)) {
            throw new IOException(file + " does not hold a map of settings.");
        }
        return new VLinkConfig(loaded == null ? Map.of() : (Map<?, ?>) loaded);
    }

    private Object value(final String path) {
        Object current = this.root;
        // Each dot starts a new level, e.g. "roles.group-role-map" reads roles and then
        // group-role-map inside it; if any level before the last is not a map, the walk stops with
        // null.
        for (final String key : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(key);
        }
        return current;
    }

    /**
     * Any scalar comes back as its text, so an unquoted Discord id reads the same as a quoted one.
     */
    public String text(final String path, final String fallback) {
        final Object value = this.value(path);
        // An unquoted guild-id: 100000000000000001 parses as a number, and toString gives back the
        // same digits; a map or list at the path gives the fallback instead.
        return value == null || value instanceof Map<?, ?> || value instanceof List<?> ? fallback : value.toString();
    }

    public boolean flag(final String path, final boolean fallback) {
        // Only a value YAML parsed as a boolean counts; a quoted "true" is a String and gives the
        // fallback.
        return this.value(path) instanceof Boolean value ? value : fallback;
    }

    public int number(final String path, final int fallback) {
        // Any numeric type is accepted and narrowed with intValue, so 2.9 reads as 2; a quoted
        // "30" is a String and gives the fallback.
        return this.value(path) instanceof Number value ? value.intValue() : fallback;
    }

    public Map<String, String> stringMap(final String path) {
        // A fresh map in file order on every call; it stays empty when the path is missing or not
        // a map, and entries with a null key or value, such as VIP: with nothing after it, are
        // skipped.
        final Map<String, String> values = new LinkedHashMap<>();
        if (this.value(path) instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                if (key != null && value != null) {
                    values.put(key.toString(), value.toString());
                }
            });
        }
        return values;
    }

    public List<String> stringList(final String path, final List<String> fallback) {
        // Each element becomes text through String.valueOf, so a null element reads as "null"; the
        // stream's toList result is unmodifiable, and a non-list value returns the given fallback
        // list itself.
        return this.value(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : fallback;
    }
}
