package de.telratec.discordlink;

import static de.telratec.discordlink.Harness.ADMIN_ROLE;
import static de.telratec.discordlink.Harness.DISCORD_CONFIG;
import static de.telratec.discordlink.Harness.STEVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telratec.discordlink.Harness.Platform;
import de.telratec.discordlink.stubs.Host;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * One test for each job of shared/JOBS.md, each run on Paper and on Velocity.
 */
class JobsTest extends HarnessTest {

    /**
     * Discord, LuckPerms and the usual config, with Alex online.
     */
    private Harness connected(final Platform platform) throws Exception {
        // Alex joins last, so the mark starts after his join and the startup lines are not
        // searched.
        return this.host(platform).config(DISCORD_CONFIG).discord().start().join("Alex");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void linkGivesCodeThenCooldown(final Platform platform) throws Exception {
        final Harness host = this.host(platform).start().join("Alex");
        // No config or Discord here; the character class leaves out I, O, 0 and 1, and the code
        // must be exactly six of the rest.
        assertTrue(host.code("Alex").matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{6}"));
        // A second /link straight after the first hits the 30-second cooldown of this config.
        host.run("Alex", "/link").await("Please wait 30s before creating another link code.");
        host.run(Host.CONSOLE, "/link").await("console: Only players can use /link.");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void linkShowsOverviewOrNotLinked(final Platform platform) throws Exception {
        final Harness host = this.connected(platform);
        host.run("Alex", "/link status").await("Alex: This account is not linked.");
        host.linkOnDiscord("Alex", "steve").await("Nickname of steve: Alex");
        // The overview prints each field as its own line; "Alex (@steve)" pairs the synced
        // nickname with the member name.
        host.run("Alex", "/link").awaitAll("Minecraft: Alex", "Minecraft UUID: " + Host.uuidOf("Alex"),
                "Discord: Alex (@steve)", "Discord ID: " + STEVE, "Linked since: ");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void linkSyncGivesFeedback(final Platform platform) throws Exception {
        final Harness host = this.connected(platform);
        // Sync is refused before any link exists, then accepted after linkOnDiscord.
        host.run("Alex", "/link sync").await("Alex: You are not linked yet. Use /link.");
        host.linkOnDiscord("Alex", "steve");
        host.run("Alex", "/link sync").await("Alex: Discord roles were synchronized.");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void syncExplainsWhyNot(final Platform platform) throws Exception {
        // A config with roles but no discord section leaves the bot disconnected, so that is the
        // reason reported.
        this.host(platform).config("roles: {linked-role-id: \"1\"}\n").stored("Alex", STEVE).start().join("Alex")
                .run("Alex", "/link sync").await("Alex: Discord bot is not connected. Check token/guild-id in the config.");
        this.harness.stopHost();
        this.harness.config(DISCORD_CONFIG.replace("roles:", "old-roles:")).discord().start().join("Alex")
                .run("Alex", "/link sync").await("Alex: No roles are mapped in the config.");
        // The new harness uses the same temporary folder, so stored replaces Alex's link with a
        // Discord id no guild member has, and start(false) runs without LuckPerms, which is the
        // reason reported first.
        this.harness.close();
        this.host(platform).config(DISCORD_CONFIG).stored("Alex", "599999999999999999").discord().start(false).join("Alex")
                .run("Alex", "/link sync").await("Alex: LuckPerms was not found.");
        this.harness.stopHost();
        // With LuckPerms back, the check reaches the member lookup, which fails for that id.
        this.harness.start().join("Alex").run("Alex", "/link sync").await("Alex: Discord member was not found.");
        this.harness.close();
        // Alex is linked to steve again, but the bot's role gets 3072 as its permissions; the
        // failure shows both in game and in the log channel.
        this.host(platform).config(DISCORD_CONFIG).stored("Alex", STEVE).discord(3072).start().join("Alex")
                .run("Alex", "/link sync").awaitAll("Alex: Discord roles could not be synchronized.", "#vlink-log: **VLink sync-failure**");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void unlinkRemovesLinkAndRoles(final Platform platform) throws Exception {
        // A cooldown of 0 lets a second /link code be made within this test.
        final Harness host = this.host(platform).config(DISCORD_CONFIG + "linking: {command-cooldown-seconds: 0}\n").discord().start().join("Alex");
        // Unlinking takes back the Linked role the first link added.
        host.linkOnDiscord("Alex", "steve").run("Alex", "/unlink").awaitAll("Alex: Link removed.", "Roles of steve: added [], removed [Linked]");
        // The same removal through the /link unlink subcommand.
        host.linkOnDiscord("Alex", "steve").run("Alex", "/link unlink").await("Alex: Link removed.");
        host.run("Alex", "/link status").await("This account is not linked.");
        host.run(Host.CONSOLE, "/unlink").await("console: Only players can use /unlink.");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void discordShowsInvite(final Platform platform) throws Exception {
        final Harness host = this.host(platform).start().join("Alex");
        host.run("Alex", "/discord").await("Alex: No Discord invite is configured yet.");
        // The config is replaced with one holding only the invite, and reload makes it take effect
        // without a restart.
        host.config("discord: {invite-url: https://discord.gg/example}\n").run(Host.CONSOLE, "/vlink reload").await("reloaded");
        host.run("Alex", "/link discord").await("Alex: Join our Discord: https://discord.gg/example");
        host.run(Host.CONSOLE, "/discord").await("console: Join our Discord: https://discord.gg/example");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void tabCompletes(final Platform platform) throws Exception {
        // No player joins, so names offered below can only come from the two stored links.
        final Harness host = this.host(platform).stored("Alex", STEVE).stored("Bob", "599999999999999999").start();
        assertEquals(List.of("sync", "status"), host.complete("console", "/link s"));
        assertEquals(List.of("sync", "status"), host.complete("console", "/vlink s"));
        // "all" comes first, then linked names whose start matches "a" regardless of case.
        assertEquals(List.of("all", "Alex"), host.complete("console", "/vlink sync a"));
        assertEquals(List.of("Alex", "Bob"), host.complete("console", "/vlink preview "));
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void reloadLoadsAgainOrLeavesConfigUnloaded(final Platform platform) throws Exception {
        final Harness host = this.host(platform).config(DISCORD_CONFIG).stored("Alex", STEVE).discord().start();
        // The bot starts connected, before any reload.
        host.run(Host.CONSOLE, "/vlink debug").await("JDA: OK (CONNECTED)");
        // Changing the config and reloading disconnects the bot and registers the commands again.
        host.config(DISCORD_CONFIG.replace("VIP", "Gold")).run(Host.CONSOLE, "/vlink reload")
                .awaitAll("console: VLink was reloaded.", "Bot disconnected", "Registered /unlink");
        // Broken YAML; the next reload still says it reloaded, but the debug output then shows the
        // config as not loaded.
        Files.writeString(host.dataFolder.resolve("config.yml"), "discord: [broken\n");
        host.run(Host.CONSOLE, "/vlink reload").await("console: VLink was reloaded.");
        // With no config loaded the bot connection and links remain, while guild, invite, log
        // channel and role mappings report their not-configured states.
        host.run(Host.CONSOLE, "/vlink debug").awaitAll("Config: not loaded", "JDA: OK", "Guild: not found",
                "LuckPerms: OK", "Links: OK (1)", "Invite: not configured", "Log channel: disabled", "Role mappings: config missing");
        // Slash commands are refused while no config is loaded, yet the console unlink below still
        // works on the stored link.
        host.slash("steve", "status").await("Reply to steve: This command is not active on this server.");
        host.run(Host.CONSOLE, "/vlink unlink Alex").await("console: Link removed.");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void debugShowsEachPart(final Platform platform) throws Exception {
        // Two role mappings: the linked role and the VIP group.
        this.connected(platform).run(Host.CONSOLE, "/vlink debug").awaitAll("console: VLink debug", "Config: OK",
                "Bot token: OK", "Guild ID: OK", "JDA: OK (CONNECTED)", "Guild: OK (Test Guild)", "LuckPerms: OK",
                "Links: OK (0)", "Invite: OK", "Log channel: OK", "Role mappings: OK (2)");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void adminSyncOneOrAll(final Platform platform) throws Exception {
        final Harness host = this.host(platform).config(DISCORD_CONFIG).stored("Alex", STEVE).discord().start();
        // Alex has no extra groups yet, so only Linked is added.
        host.run(Host.CONSOLE, "/vlink sync Alex").awaitAll("console: Discord roles were synchronized.", "Roles of steve: added [Linked]");
        host.run(Host.CONSOLE, "/vlink sync Nobody").await("No linked account was found for this player.");
        // Giving Alex the vip group makes the next sync add VIP as well.
        host.luckPerms.setGroups(Host.uuidOf("Alex"), List.of("default", "vip"));
        host.run(Host.CONSOLE, "/vlink sync all").awaitAll("Sync started for all linked accounts.", "Roles of steve: added [VIP]");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void adminUnlink(final Platform platform) throws Exception {
        final Harness host = this.connected(platform).linkOnDiscord("Alex", "steve");
        // The lower-case "alex" still finds the link made as Alex; the second unlink finds none.
        host.run(Host.CONSOLE, "/vlink unlink alex").awaitAll("console: Link removed.", "removed [Linked]", "**VLink unlink**");
        host.run(Host.CONSOLE, "/vlink unlink Alex").await("No linked account was found for this player.");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void adminStatus(final Platform platform) throws Exception {
        final Harness host = this.host(platform).stored("Alex", STEVE).start();
        host.run(Host.CONSOLE, "/vlink status Alex").await("console: Alex is linked with Discord ID " + STEVE + ".");
        host.run(Host.CONSOLE, "/vlink status Bob").await("console: This account is not linked.");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void adminLookup(final Platform platform) throws Exception {
        final Harness host = this.host(platform).stored("Alex", STEVE).start();
        // The lookup takes a Discord mention in the <@!id> form, not only a bare id.
        host.run(Host.CONSOLE, "/vlink lookup <@!" + STEVE + ">").await("Alex (" + Host.uuidOf("Alex") + ") is linked with Discord ID " + STEVE);
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void adminPreviewChangesNothing(final Platform platform) throws Exception {
        // Maps a staff group to the Admin role, which sits at position 9, above the bot role's 5
        // in GUILD_FILE; the preview is expected to list Linked and VIP.
        final Harness host = this.host(platform).config(DISCORD_CONFIG.replace("VIP: \"300000000000000003\"",
                "VIP: \"300000000000000003\"\n    staff: \"" + ADMIN_ROLE + "\"")).stored("Alex", STEVE).discord().start();
        host.luckPerms.setGroups(Host.uuidOf("Alex"), List.of("default", "vip", "staff"));
        host.run(Host.CONSOLE, "/vlink preview Alex").awaitAll("Role preview for Alex:", "Would add: @Linked, @VIP");
        // After the preview, steve still has no roles and no nickname.
        assertEquals("steve: roles [], nickname null", host.show("steve"));
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void adminNeedsPermissionAndShowsUsage(final Platform platform) throws Exception {
        final Harness host = this.host(platform).start().join("Alex");
        // Without vlink.admin the command is refused; granting it shows the usage for no
        // subcommand and for an unknown one.
        host.run("Alex", "/vlink debug").await("Alex: You do not have permission to do that.");
        host.host.grant("Alex", "vlink.admin");
        host.run("Alex", "/vlink").await("Alex: Use /vlink reload|sync|unlink|status|lookup|preview|debug");
        host.run("Alex", "/vlink what").await("Alex: Use /vlink reload|sync|unlink|status|lookup|preview|debug");
        // The /discordlink alias is checked on Velocity only.
        if (platform == Platform.VELOCITY) {
            host.run("Alex", "/discordlink debug").await("Alex: Config: OK");
        }
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void botStartsOnlyWithToken(final Platform platform) throws Exception {
        final Harness host = this.host(platform).start().discord();
        host.run(Host.CONSOLE, "/vlink debug").awaitAll("Bot token: missing", "JDA: not connected");
        host.config(DISCORD_CONFIG).run(Host.CONSOLE, "/vlink reload").awaitAll("Bot VLinkBot connected",
                "Registered /link", "Registered /sync", "Registered /status", "Registered /unlink");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void discordLinkLinksAndSyncs(final Platform platform) throws Exception {
        final Harness host = this.connected(platform);
        host.luckPerms.setGroups(Host.uuidOf("Alex"), List.of("default", "vip"));
        // A wrong code is refused; the right code typed in lower case is accepted, and the link
        // also adds VIP from Alex's groups.
        host.slash("guild", "steve", "link", "nope").await("Reply to steve: The code is invalid or expired.");
        host.slash("guild", "steve", "link", host.code("Alex").toLowerCase()).awaitAll("Reply to steve: Linked with Minecraft account Alex.",
                "Alex: Discord account linked. Syncing roles...", "Roles of steve: added [Linked, VIP]");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void discordSyncStarts(final Platform platform) throws Exception {
        final Harness host = this.host(platform).config(DISCORD_CONFIG).stored("Alex", STEVE).discord().start();
        host.slash("steve", "sync").awaitAll("Reply to steve: Sync started.", "Roles of steve: added [Linked]");
        // alice holds no link, so her sync is refused.
        host.slash("alice", "sync").await("Reply to alice: You are not linked yet. Use /link ingame.");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void discordStatus(final Platform platform) throws Exception {
        final Harness host = this.host(platform).config(DISCORD_CONFIG).stored("Alex", STEVE).discord().start();
        host.slash("steve", "status").await("Reply to steve: Linked with Minecraft account Alex.");
        host.slash("alice", "status").await("Reply to alice: You are currently not linked.");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void discordUnlink(final Platform platform) throws Exception {
        final Harness host = this.connected(platform).linkOnDiscord("Alex", "steve");
        host.slash("steve", "unlink").awaitAll("Reply to steve: Link removed.", "Alex: Link removed.", "removed [Linked]");
        host.slash("steve", "unlink").await("Reply to steve: You are currently not linked.");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void discordRefusesOtherPlaces(final Platform platform) throws Exception {
        final Harness host = this.host(platform).config(DISCORD_CONFIG).stored("Alex", STEVE).discord().start();
        // Status is refused in a guild other than the configured one and in a direct message.
        host.slash("other", "steve", "status", null).await("Reply to steve: This command is not active on this server.");
        host.slash("dm", "steve", "status", null).await("Reply to steve: This command is not active on this server.");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void leavingMemberLosesLink(final Platform platform) throws Exception {
        final Harness host = this.connected(platform).linkOnDiscord("Alex", "steve");
        // steve leaving the guild removes the link, tells Alex and posts to the log channel.
        host.discord.leave("steve");
        host.awaitAll("Alex: Link removed because the Discord member left the server.", "**VLink discord-leave**");
        host.run("Alex", "/link status").await("This account is not linked.");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void joinSyncs(final Platform platform) throws Exception {
        final Harness host = this.host(platform).config(DISCORD_CONFIG).stored("Alex", STEVE).discord().start();
        // The join alone starts the sync that adds Linked.
        host.join("Alex").await("Roles of steve: added [Linked]");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void periodicSyncRuns(final Platform platform) throws Exception {
        final Harness host = this.host(platform).config(DISCORD_CONFIG).stored("Alex", STEVE).discord().start();
        // never waits first to show that no sync runs by itself; runTimedNow then runs the
        // repeating tasks at once.
        host.never("Roles of steve");
        host.host.tasks().runTimedNow();
        host.await("Roles of steve: added [Linked]");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void logChannelGetsEvents(final Platform platform) throws Exception {
        final Harness host = this.connected(platform).linkOnDiscord("Alex", "steve");
        host.await("#vlink-log: **VLink link**");
        host.slash("steve", "unlink").await("#vlink-log: **VLink unlink**");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void nicknameFollowsFormat(final Platform platform) throws Exception {
        // The replace inserts a format line under nickname-sync only, since that enabled line is
        // the one followed by discord-logs.
        final String config = DISCORD_CONFIG.replace("  enabled: true\ndiscord-logs", "  enabled: true\n  format: \"[Member of the realm] {player}\"\ndiscord-logs");
        final Harness host = this.host(platform).config(config).stored("Alex_The_Great_Builder", STEVE).stored("Alex", "500000000000000002")
                .discord().start();
        // The expected nickname is 32 characters: the whole prefix and the first ten letters of
        // the player name.
        host.run(Host.CONSOLE, "/vlink sync Alex_The_Great_Builder").await("Nickname of steve: [Member of the realm] Alex_The_G");
        host.run(Host.CONSOLE, "/vlink sync Alex").await("console: Discord roles were synchronized.");
        // Alex is linked to alice's id, and alice holds Admin, which sits above the bot's role; no
        // nickname change for her may appear.
        host.never("Nickname of alice");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void messagesComeFromConfig(final Platform platform) throws Exception {
        // German is chosen, so a text missing from de comes from en, a text placed directly under
        // messages is used as it is, and the prefix comes before each message.
        final Harness host = this.host(platform).config("""
                language: de
                messages:
                  prefix: "[VL] "
                  de: {players-only-link: Nur Spieler.}
                  en: {players-only-unlink: English only., players-only-link: English.}
                  discord-invite-not-configured: Flat text.
                """).start();
        host.run(Host.CONSOLE, "/link").await("console: [VL] Nur Spieler.");
        host.run(Host.CONSOLE, "/unlink").await("console: [VL] English only.");
        host.run(Host.CONSOLE, "/discord").await("console: [VL] Flat text.");
        // The usage text also gets the configured prefix.
        host.run(Host.CONSOLE, "/vlink").await("console: [VL] Use /vlink reload");
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void linksSurviveRestart(final Platform platform) throws Exception {
        final Harness host = this.connected(platform).linkOnDiscord("Alex", "steve");
        host.stopHost();
        // After the restart the overview still shows steve's id, read back from links.yml.
        host.start().join("Alex").run("Alex", "/link").await("Discord ID: " + STEVE);
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void metricsStartWithSendingOff(final Platform platform) throws Exception {
        this.host(platform).start();
        // bStats writes a YAML file on Paper and a properties-style file on Velocity, so key
        // spelling and separator differ.
        final String bStats = Files.readString(this.folder.resolve(platform == Platform.PAPER ? "plugins/bStats/config.yml" : "plugins/bStats/config.txt"));
        assertTrue(bStats.contains(platform == Platform.PAPER ? "serverUuid" : "server-uuid"), bStats);
        assertTrue(bStats.contains(platform == Platform.PAPER ? "enabled: false" : "enabled=false"), bStats);
    }

    @ParameterizedTest
    @EnumSource(Platform.class)
    void stopShutsBotAndSyncDown(final Platform platform) throws Exception {
        final Harness host = this.host(platform).config(DISCORD_CONFIG).stored("Alex", STEVE).discord().start();
        // The task scheduler is kept before stopHost, which clears host.
        final var tasks = host.host.tasks();
        host.stopHost();
        host.await("Bot disconnected");
        // Running the timed tasks after the stop must not start a sync.
        tasks.runTimedNow();
        host.never("Roles of steve");
    }
}
