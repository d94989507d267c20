package de.telratec.discordlink;

import static org.junit.jupiter.api.Assertions.fail;

import de.telratec.discordlink.stubs.DiscordStandIn;
import de.telratec.discordlink.stubs.Host;
import de.telratec.discordlink.stubs.LuckPermsStandIn;
import de.telratec.discordlink.stubs.VelocityProxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;

/**
 * Starts a plug-in in the Paper or the Velocity stand-in, as its host loads it, with the LuckPerms
 * stand-in and, when asked, the Discord stand-in. Every chat line, reply and Discord change goes
 * into one list that the tests wait on.
 */
final class Harness implements AutoCloseable {

    /**
     * Selects both the host class that start creates and the data folder name.
     */
    enum Platform { PAPER, VELOCITY }

    /**
     * These ids match the entries of GUILD_FILE: the guild, the members steve and alice, and the
     * Linked, VIP and Admin roles.
     */
    static final String GUILD = "100000000000000001";
    static final String STEVE = "500000000000000001";
    static final String ALICE = "500000000000000002";
    static final String LINKED_ROLE = "300000000000000002";
    static final String VIP_ROLE = "300000000000000003";
    static final String ADMIN_ROLE = "300000000000000004";
    /**
     * Tests edit this text with String.replace, for example "roles:" to "old-roles:" or "VIP" to
     * "Gold", so the exact spelling and indentation matter to them.
     */
    static final String DISCORD_CONFIG = """
            discord:
              bot-token: test-token
              guild-id: 100000000000000001
              invite-url: https://discord.gg/example
            roles:
              linked-role-id: "300000000000000002"
              group-role-map:
                VIP: "300000000000000003"
            nickname-sync:
              enabled: true
            discord-logs:
              enabled: true
              channel-id: "400000000000000001"
            """;
    /**
     * The %d is filled by formatted with the bot role's permissions; the bot's role sits at
     * position 5 while Admin sits at 9, and only alice holds Admin.
     */
    static final String GUILD_FILE = """
            guild-id: "100000000000000001"
            guild-name: Test Guild
            bot-token: test-token
            bot: {id: "200000000000000001", name: VLinkBot, roles: ["300000000000000001"]}
            roles:
              - {id: "300000000000000001", name: Bot, position: 5, permissions: %d}
              - {id: "300000000000000002", name: Linked, position: 2}
              - {id: "300000000000000003", name: VIP, position: 1}
              - {id: "300000000000000004", name: Admin, position: 9}
            channels: {"400000000000000001": vlink-log}
            members:
              - {id: "500000000000000001", name: steve}
              - {id: "500000000000000002", name: alice, roles: ["300000000000000004"]}
            """;
    /**
     * The value discord() uses when no other is given; syncExplainsWhyNot passes 3072 instead to
     * make a sync fail.
     */
    static final long BOT_PERMISSIONS = 402656256L;
    /**
     * Resolved against the working directory once when the class loads, so the trust store
     * property below holds an absolute path.
     */
    private static final Path DISCORD_FOLDER = Path.of("target", "discord").toAbsolutePath();
    /**
     * Chosen once per JVM, so the proxy properties and every DiscordStandIn created later use the
     * same port.
     */
    private static final int PROXY_PORT = freePort();

    static {
        // These properties are JVM-wide and set before any harness exists, so every HTTPS
        // connection in the test JVM, JDA's included, goes through the proxy on 127.0.0.1.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(PROXY_PORT));
        System.setProperty("javax.net.ssl.trustStore", DISCORD_FOLDER.resolve("truststore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", DiscordStandIn.STORE_PASSWORD);
    }

    final Platform platform;
    final Path folder;
    final Path dataFolder;
    final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Index into lines where the latest join, run or slash began; start does not move it.
     */
    private int mark;
    DiscordStandIn discord;
    LuckPermsStandIn luckPerms;
    Host host;

    Harness(final Platform platform, final Path folder) {
        this.platform = platform;
        this.folder = folder;
        // The Paper data folder is named "VLink", the Velocity one "vlink".
        this.dataFolder = folder.resolve("plugins").resolve(platform == Platform.PAPER ? "VLink" : "vlink");
    }

    /**
     * Binding to port 0 lets the system pick an unused port; the socket is closed again and only
     * the number is kept.
     */
    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (final IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Overwrites config.yml; used both before start and before a /vlink reload.
     */
    Harness config(final String yaml) throws IOException {
        Files.createDirectories(this.dataFolder);
        Files.writeString(this.dataFolder.resolve("config.yml"), yaml);
        return this;
    }

    /**
     * A link stored before the start, as one made at an earlier run.
     */
    Harness stored(final String player, final String discordId) throws IOException {
        // Loading first means a second stored call adds to links.yml instead of replacing it,
        // unless it reuses the same player or Discord id, in which case LinkStore.link replaces
        // the older link.
        final LinkStore store = new LinkStore(this.dataFolder);
        store.load();
        store.link(Host.uuidOf(player), player, discordId);
        return this;
    }

    Harness discord() throws Exception {
        return this.discord(BOT_PERMISSIONS);
    }

    Harness discord(final long botPermissions) throws Exception {
        final Path guildFile = this.folder.resolve("guild.yml");
        Files.createDirectories(this.folder);
        Files.writeString(guildFile, GUILD_FILE.formatted(botPermissions));
        this.discord = new DiscordStandIn(guildFile, PROXY_PORT, DISCORD_FOLDER, this.lines::add);
        return this;
    }

    Harness start() throws Exception {
        return this.start(true);
    }

    Harness start(final boolean withLuckPerms) throws Exception {
        // LuckPerms is registered before the host starts so the plug-in can find it at enable;
        // start(false) leaves it absent for the "LuckPerms was not found" case.
        this.luckPerms = withLuckPerms ? LuckPermsStandIn.register() : null;
        if (this.platform == Platform.PAPER) {
            final Server server = new Server(this.folder.toFile(), this.lines::add);
            this.host = server;
            // Paper is given this class loader to load the plug-in from, while Velocity is given
            // the plug-in class.
            server.enable(Harness.class.getClassLoader());
        } else {
            final VelocityProxy proxy = new VelocityProxy(this.folder, this.lines::add);
            this.host = proxy;
            proxy.enable(VLinkPlugin.class);
        }
        if (this.discord != null) {
            // Registered /unlink is the line the tests wait for after the bot connects, so slash
            // commands can be sent as soon as start returns; lines are searched from the previous
            // mark, which is 0 on a first start.
            this.await("Registered /unlink");
        }
        return this;
    }

    Harness join(final String player) {
        // The mark is taken before the action, so even a line written during the call counts for
        // the next await.
        this.mark = this.lines.size();
        this.host.join(player);
        return this;
    }

    Harness run(final String sender, final String line) {
        this.mark = this.lines.size();
        this.host.command(sender, line);
        return this;
    }

    Harness slash(final String where, final String member, final String command, final String option) {
        this.mark = this.lines.size();
        this.discord.command(where, member, command, option);
        return this;
    }

    Harness slash(final String member, final String command) {
        return this.slash("guild", member, command, null);
    }

    List<String> complete(final String sender, final String line) {
        return this.host.complete(sender, line);
    }

    /**
     * Waits for a line, since the last action, that contains the text.
     */
    String await(final String text) {
        // Polls for up to 20 seconds, every 20 ms; each pass scans all lines since the mark in
        // order, so the earliest match is returned, not the newest.
        final long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            for (final String line : this.since()) {
                if (line.contains(text)) {
                    return line;
                }
            }
            sleep(20);
        }
        // fail always throws; its generic return type lets it stand as this method's String
        // result.
        return fail("No line with '" + text + "' in " + this.since());
    }

    private List<String> since() {
        // Copying first gives a fixed snapshot, so the subList view is not disturbed by lines
        // added while it is read.
        final List<String> all = List.copyOf(this.lines);
        return all.subList(this.mark, all.size());
    }

    Harness awaitAll(final String... texts) {
        for (final String text : texts) {
            this.await(text);
        }
        return this;
    }

    /**
     * Gives the quiet time in which an unwanted line would have come, then checks that none did.
     */
    void never(final String text) {
        // Waits 1.5 seconds after the last action, then scans the lines since its mark.
        sleep(1500);
        this.since().stream().filter(line -> line.contains(text)).findFirst()
                .ifPresent(line -> fail("Unexpected line: " + line));
    }

    String code(final String player) {
        // run sets the mark, so only this /link's output is searched; for "Your code is ABC234."
        // the greedy \S+ first takes the final dot too, then gives it back to match the literal
        // dot, leaving group 1 as ABC234.
        final Matcher code = Pattern.compile("Your code is (\\S+)\\.").matcher(this.run(player, "/link").await("Your code is"));
        return code.find() ? code.group(1) : fail("no code");
    }

    /**
     * Links the player through Discord as the member, and waits for the sync that follows.
     */
    Harness linkOnDiscord(final String player, final String member) {
        // The code is fetched before slash is called, so the mark lands on the slash command and
        // the awaits below see the link reply and the role sync it starts.
        this.slash("guild", member, "link", this.code(player));
        this.await("Linked with Minecraft account " + player);
        this.await("Roles of " + member);
        return this;
    }

    String show(final String member) {
        return this.discord.show(member);
    }

    static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException exception) {
            // Restores the interrupt flag instead of throwing, so await's loop keeps running until
            // its own deadline.
            Thread.currentThread().interrupt();
        }
    }

    void stopHost() {
        if (this.host != null) {
            // Clearing host makes a later close after stopHost skip a second stop; LuckPerms is
            // unregistered either way so the next start can register it again.
            this.host.stop();
            this.host = null;
        }
        LuckPermsStandIn.unregister();
    }

    @Override
    public void close() throws Exception {
        this.stopHost();
        if (this.discord != null) {
            this.discord.close();
        }
    }
}
