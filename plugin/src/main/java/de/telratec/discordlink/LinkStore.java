package de.telratec.discordlink;

import de.telratec.discordlink.libs.snakeyaml.DumperOptions;
import de.telratec.discordlink.libs.snakeyaml.Yaml;
import de.telratec.discordlink.libs.snakeyaml.error.YAMLException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The linked accounts, kept in links.yml in the data folder. Every change is written at once. One
 * Minecraft account holds at most one link and so does one Discord account. The methods are
 * synchronized because command threads and JDA threads use the store at the same time.
 */
public final class LinkStore {

    private final Path file;
    /**
     * Keyed by Minecraft UUID and kept in insertion order, which is also the order of links.yml
     * and all(). A put under a key that is already present keeps that key's place.
     */
    private final Map<UUID, LinkEntry> links = new LinkedHashMap<>();

    public LinkStore(final Path dataDirectory) {
        this.file = dataDirectory.resolve("links.yml");
    }

    /**
     * No file yet is an empty store.
     */
    public synchronized void load() throws IOException {
        this.links.clear();
        if (Files.notExists(this.file)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(this.file)) {
            // An empty file loads as null. A top-level value that is not a map is ignored. Both
            // leave the store empty.
            if (new Yaml().load(reader) instanceof Map<?, ?> stored) {
                for (final Map.Entry<?, ?> entry : stored.entrySet()) {
                    // A value that is not a map fails this cast, and a key that is not a UUID
                    // fails fromString. Both end up as the IOException below.
                    final Map<?, ?> fields = (Map<?, ?>) entry.getValue();
                    final UUID uuid = UUID.fromString(entry.getKey().toString());
                    // A missing field is stored as the text "null", not as a null reference.
                    this.links.put(uuid, new LinkEntry(uuid, String.valueOf(fields.get("name")),
                            String.valueOf(fields.get("discord-id")), String.valueOf(fields.get("linked-at"))));
                }
            }
        } catch (final YAMLException | ClassCastException | IllegalArgumentException exception) {
            throw new IOException("Could not read " + this.file + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * A new link replaces the older links of the same Minecraft account and of the same Discord
     * account.
     */
    public synchronized void link(final UUID minecraftUuid, final String playerName, final String discordId) throws IOException {
        // Taken before any change, so save() can put it back if writing fails.
        final Map<UUID, LinkEntry> before = new LinkedHashMap<>(this.links);
        // Drops this Discord account's link to any other Minecraft account. A link already held
        // under minecraftUuid is replaced by the put below.
        this.links.values().removeIf(entry -> entry.discordId().equals(discordId));
        this.links.put(minecraftUuid, new LinkEntry(minecraftUuid, playerName, discordId, Instant.now().toString()));
        this.save(before);
    }

    public synchronized Optional<LinkEntry> unlink(final UUID minecraftUuid) throws IOException {
        return this.remove(entry -> entry.minecraftUuid().equals(minecraftUuid));
    }

    public synchronized Optional<LinkEntry> unlinkDiscord(final String discordId) throws IOException {
        return this.remove(entry -> entry.discordId().equals(discordId));
    }

    public synchronized Optional<LinkEntry> byMinecraft(final UUID minecraftUuid) {
        return Optional.ofNullable(this.links.get(minecraftUuid));
    }

    public synchronized Optional<LinkEntry> byDiscord(final String discordId) {
        return this.find(entry -> entry.discordId().equals(discordId));
    }

    /**
     * Minecraft names are compared without case.
     */
    public synchronized Optional<LinkEntry> byLastName(final String name) {
        return this.find(entry -> entry.lastName().equalsIgnoreCase(name));
    }

    public synchronized List<LinkEntry> all() {
        // Returns a copy, so callers can iterate without holding the lock while links change.
        return new ArrayList<>(this.links.values());
    }

    private Optional<LinkEntry> find(final Predicate<LinkEntry> filter) {
        // First match in insertion order. After renames, several entries can share a last name.
        return this.links.values().stream().filter(filter).findFirst();
    }

    private Optional<LinkEntry> remove(final Predicate<LinkEntry> filter) throws IOException {
        final Optional<LinkEntry> removed = this.find(filter);
        // Nothing is written when no entry matches.
        if (removed.isPresent()) {
            final Map<UUID, LinkEntry> before = new LinkedHashMap<>(this.links);
            this.links.remove(removed.get().minecraftUuid());
            this.save(before);
        }
        return removed;
    }

    /**
     * Writes a temporary file and moves it over the old one. When that fails, the links in memory
     * go back to the state before the change, so they keep matching the file.
     */
    private void save(final Map<UUID, LinkEntry> before) throws IOException {
        final Map<String, Map<String, String>> stored = new LinkedHashMap<>();
        this.links.forEach((uuid, entry) -> stored.put(uuid.toString(),
                Map.of("name", entry.lastName(), "discord-id", entry.discordId(), "linked-at", entry.linkedAt())));
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

        try {
            Files.createDirectories(this.file.getParent());
            final Path temporary = this.file.resolveSibling(this.file.getFileName() + ".tmp");
            Files.writeString(temporary, new Yaml(options).dump(stored));
            // The old file is only replaced once the new content has been fully written to the
            // temporary one.
            Files.move(temporary, this.file, StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException exception) {
            this.links.clear();
            this.links.putAll(before);
            throw exception;
        }
    }

    /**
     * linkedAt is the time of linking as ISO-8601 instant text.
     */
    public record LinkEntry(UUID minecraftUuid, String lastName, String discordId, String linkedAt) {
    }
}
