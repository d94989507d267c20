package de.telratec.discordlink;

import static de.telratec.discordlink.Harness.DISCORD_CONFIG;
import static de.telratec.discordlink.Harness.STEVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telratec.discordlink.Harness.Platform;
import de.telratec.discordlink.stubs.Host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The rules the jobs rest on: codes, the role plan, lookups, the config and the link store.
 */
class RulesTest extends HarnessTest {

    @ParameterizedTest
    @EnumSource(Platform.class)
    void codesHaveMinimumLengthAndOnePerPlayer(final Platform platform) throws Exception {
        // A configured code length of 2 still yields four-character codes, and a zero cooldown
        // lets Alex ask twice in a row.
        this.harness = this.host(platform)
                .config(DISCORD_CONFIG + "linking: {code-length: 2, command-cooldown-seconds: 0}\n").discord().start().join("Alex");
        final String first = this.harness.code("Alex");
        // Asking again replaces Alex's pending code, so the first one stops working.
        final String second = this.harness.code("Alex");
        // The character class leaves out characters that look alike, such as 0, O, 1 and I.
        assertTrue(first.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}"), first);
        this.harness.slash("guild", "steve", "link", first).await("Reply to steve: The code is invalid or expired.");
        this.harness.slash("guild", "steve", "link", second).await("Reply to steve: Linked with Minecraft account Alex.");
        // The first link uses up a code, so alice cannot reuse it.
        this.harness.slash("guild", "alice", "link", second).await("Reply to alice: The code is invalid or expired.");
    }

    @Test
    void pendingCodeExpiresAtItsTime() {
        // Expiry is judged against the current instant: one second past is expired, sixty seconds
        // ahead is not.
        assertTrue(new PendingLink("ABCD", UUID.randomUUID(), "Alex", Instant.now().minusSeconds(1)).expired());
        assertFalse(new PendingLink("ABCD", UUID.randomUUID(), "Alex", Instant.now().plusSeconds(60)).expired());
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void managedRolesGoOnlyWhenThatOptionIsOn(final Platform platform) throws Exception {
        this.harness = this.host(platform).config(DISCORD_CONFIG).stored("Alex", STEVE).discord().start();
        final UUID alex = Host.uuidOf("Alex");
        this.harness.luckPerms.setGroups(alex, List.of("default", "vip"));
        // The expected line shows Linked coming with the link itself and VIP coming from the vip
        // group under DISCORD_CONFIG's mapping.
        this.harness.run(Host.CONSOLE, "/vlink sync Alex").await("Roles of steve: added [Linked, VIP], removed []");
        this.harness.luckPerms.setGroups(alex, List.of("default"));
        // Losing vip takes VIP away while Linked stays, as long as unmapped managed roles are
        // still removed.
        this.harness.run(Host.CONSOLE, "/vlink sync Alex").await("Roles of steve: added [], removed [VIP]");

        // Inserts the option as the first key under roles and reloads, then waits for the
        // registration line so the next sync runs against the reloaded config.
        this.harness.config(DISCORD_CONFIG.replace("roles:", "roles:\n  remove-unmapped-managed-roles: false"))
                .run(Host.CONSOLE, "/vlink reload").await("Registered /unlink");
        this.harness.luckPerms.setGroups(alex, List.of("vip"));
        this.harness.run(Host.CONSOLE, "/vlink sync Alex").await("Roles of steve: added [VIP], removed []");
        this.harness.luckPerms.setGroups(alex, List.of("default"));
        this.harness.run(Host.CONSOLE, "/vlink sync Alex").await("console: Discord roles were synchronized.");
        assertEquals("steve: roles [Linked, VIP], nickname Alex", this.harness.show("steve"));
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void lookupTriesDiscordIdThenUuidThenName(final Platform platform) throws Exception {
        // Steve is linked to a Discord id, and another account is named by those same digits, so
        // the argument fits both a Discord id and a name.
        this.harness = this.host(platform).stored("Steve", "1234567890123456").stored("1234567890123456", STEVE).start();
        // The Discord id wins: the digits find Steve, not the player with that name.
        this.harness.run(Host.CONSOLE, "/vlink lookup 1234567890123456").await("console: Steve (");
        // A UUID finds the account by its Minecraft UUID even though its name is numeric.
        this.harness.run(Host.CONSOLE, "/vlink lookup " + Host.uuidOf("1234567890123456")).await("console: 1234567890123456 (");
        // Names match regardless of case.
        this.harness.run(Host.CONSOLE, "/vlink lookup steve").await("console: Steve (");
        // A mention is accepted as input, and an unknown id gives the not-found reply.
        this.harness.run(Host.CONSOLE, "/vlink lookup <@999999999999999999>").await("No linked account was found");
    }

    @Test
    void configReadsDottedPathsAndUnquotedIds() throws IOException {
        Files.writeString(this.folder.resolve("config.yml"), """
                discord: {guild-id: 100000000000000001, flag: true}
                linking: {code-length: 8}
                roles: {group-role-map: {vip: 300000000000000003}}
                messages: {en: {link-overview: [a, b]}}
                """);
        final VLinkConfig config = VLinkConfig.load(this.folder);
        // An unquoted 18-digit id comes back as text with all its digits.
        assertEquals("100000000000000001", config.text("discord.guild-id", ""));
        assertEquals("fallback", config.text("discord.missing.deeper", "fallback"));
        // A path that ends on a map, not a value, gives the fallback.
        assertEquals("fallback", config.text("discord", "fallback"));
        assertTrue(config.flag("discord.flag", false));
        assertEquals(8, config.number("linking.code-length", 6));
        // A path that runs through a value (guild-id) gives the default 6.
        assertEquals(6, config.number("discord.guild-id.x", 6));
        assertEquals(Map.of("vip", "300000000000000003"), config.stringMap("roles.group-role-map"));
        assertEquals(Map.of(), config.stringMap("roles.absent"));
        assertEquals(List.of("a", "b"), config.stringList("messages.en.link-overview", null));
        // A missing list gives the caller's default, here null.
        assertEquals(null, config.stringList("messages.de.link-overview", null));
    }

    @Test
    void configWritesDefaultsAndRefusesBrokenFile() throws IOException {
        final Path data = this.folder.resolve("new");
        // Loading from a folder that does not exist writes a default config.yml there, whose bot
        // token holds a placeholder.
        assertEquals("PUT_TOKEN_HERE", VLinkConfig.load(data).text("discord.bot-token", ""));
        assertTrue(Files.exists(data.resolve("config.yml")));
        // An unclosed flow sequence is a parse error, reported as IOException.
        Files.writeString(data.resolve("config.yml"), "discord: [broken\n");
        assertThrows(IOException.class, () -> VLinkConfig.load(data));
        // A file that parses to a plain string instead of a map is refused too.
        Files.writeString(data.resolve("config.yml"), "just text\n");
        assertThrows(IOException.class, () -> VLinkConfig.load(data));
    }

    @Test
    void storeKeepsOneLinkPerAccountAcrossRestarts() throws IOException {
        final UUID alex = UUID.randomUUID();
        final UUID bob = UUID.randomUUID();
        final LinkStore store = new LinkStore(this.folder);
        store.load();
        store.link(alex, "Alex", "1");
        // Relinking alex replaces his link to Discord 1.
        store.link(alex, "Alex", "2");
        // Bob taking Discord 2 removes alex's link, since each Discord id and each Minecraft
        // account holds one link, so the reloaded store keeps only bob.
        store.link(bob, "Bob", "2");
        final LinkStore reloaded = new LinkStore(this.folder);
        reloaded.load();
        assertEquals(List.of(bob), reloaded.all().stream().map(LinkStore.LinkEntry::minecraftUuid).toList());
        // Lookup by last name ignores case.
        assertEquals("2", reloaded.byLastName("bOB").orElseThrow().discordId());
        // linkedAt is kept as ISO-8601 text no later than now.
        assertTrue(Instant.parse(reloaded.byDiscord("2").orElseThrow().linkedAt()).isBefore(Instant.now().plusSeconds(1)));
        assertEquals("Bob", reloaded.unlinkDiscord("2").orElseThrow().lastName());
        // Unlinking an id that has no link gives an empty result, not an error.
        assertTrue(reloaded.unlinkDiscord("2").isEmpty());
        // Reloading the first instance picks up the unlink saved through the second.
        store.load();
        assertTrue(store.all().isEmpty());
    }

    @Test
    void storeReportsFailedSaveAndKeepsOldState() throws IOException {
        // No load is needed before the first link.
        final LinkStore store = new LinkStore(this.folder);
        store.link(UUID.randomUUID(), "Alex", "1");
        // The test relies on saves going through links.yml.tmp, and a non-empty directory at that
        // path makes the save fail.
        Files.createDirectories(this.folder.resolve("links.yml.tmp"));
        Files.writeString(this.folder.resolve("links.yml.tmp").resolve("blocker"), "x");
        assertThrows(IOException.class, () -> store.link(UUID.randomUUID(), "Bob", "1"));
        // The failed link left memory as it was: Discord 1 still belongs to Alex.
        assertEquals("Alex", store.byDiscord("1").orElseThrow().lastName());
        // A links.yml that does not parse makes load throw.
        Files.writeString(this.folder.resolve("links.yml"), "- not: [a map\n");
        assertThrows(IOException.class, store::load);
    }
}
