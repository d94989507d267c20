// Stand-in for Discord: a small server that the real JDA talks to unchanged. It is an HTTPS proxy that
// answers CONNECT discord.com:443 and serves the REST calls VLink makes, and the gateway WebSocket
// (wss://gateway.discord.gg, which the hosts file it writes points at this machine). It keeps one
// guild's state, read from a file the user writes.
package de.telratec.discordlink.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.yaml.snakeyaml.Yaml;

/**
 * Console lines act as Discord users: {@code steve /link CODE} runs a slash command in the guild,
 * {@code other steve /status} in another guild, {@code dm steve /status} in a direct message;
 * {@code leave steve} makes a member leave; {@code show steve} prints roles and nickname.
 */
public final class DiscordStandIn implements AutoCloseable {

    public static final String STORE_PASSWORD = "discord-stand-in";
    private static final int GATEWAY_PORT = 443;
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String guildId;
    private final String guildName;
    private final String token;
    private final Map<String, Object> bot;
    private final Map<String, Role> roles = new LinkedHashMap<>();
    private final Map<String, String> channels = new LinkedHashMap<>();
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final Map<String, String> interactionUsers = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1_300_000_000_000_000_000L);
    private final AtomicLong sequence = new AtomicLong();
    private final Consumer<String> output;
    private final Path folder;
    private final ServerSocket proxy;
    private final Gateway gateway;
    private final SSLContext tls;
    private volatile WebSocket session;

    private record Role(String id, String name, int position, long permissions) {
    }

    private static final class Member {
        private final String id;
        private final String name;
        private final Set<String> roles = new LinkedHashSet<>();
        private volatile String nick;

        private Member(final String id, final String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Reads the guild file, makes the certificate and trust store, the hosts file, and starts the
     * proxy on proxyPort (0 picks a free port) and the gateway on port 443.
     */
    @SuppressWarnings("unchecked")
    public DiscordStandIn(final Path guildFile, final int proxyPort, final Path folder, final Consumer<String> output) throws Exception {
        this.output = output;
        this.folder = folder.toAbsolutePath();
        final Map<String, Object> guild;
        try (Reader reader = Files.newBufferedReader(guildFile)) {
            guild = new Yaml().load(reader);
        }
        this.guildId = String.valueOf(guild.get("guild-id"));
        this.guildName = String.valueOf(guild.get("guild-name"));
        this.token = String.valueOf(guild.get("bot-token"));
        this.roles.put(this.guildId, new Role(this.guildId, "@everyone", 0, 0));
        for (final Map<String, Object> role : (List<Map<String, Object>>) guild.get("roles")) {
            final String id = String.valueOf(role.get("id"));
            this.roles.put(id, new Role(id, String.valueOf(role.get("name")), ((Number) role.get("position")).intValue(),
                    ((Number) role.getOrDefault("permissions", 0)).longValue()));
        }
        ((Map<Object, Object>) guild.getOrDefault("channels", Map.of()))
                .forEach((id, name) -> this.channels.put(String.valueOf(id), String.valueOf(name)));
        final Map<String, Object> botEntry = (Map<String, Object>) guild.get("bot");
        this.bot = user(String.valueOf(botEntry.get("id")), String.valueOf(botEntry.get("name")), true);
        this.addMember(botEntry);
        for (final Map<String, Object> member : (List<Map<String, Object>>) guild.getOrDefault("members", List.of())) {
            this.addMember(member);
        }

        Files.createDirectories(this.folder);
        this.tls = this.certificate();
        Files.writeString(this.folder.resolve("hosts"), "127.0.0.1 gateway.discord.gg localhost\n");
        this.proxy = new ServerSocket();
        this.proxy.setReuseAddress(true);
        this.proxy.bind(new InetSocketAddress("127.0.0.1", proxyPort));
        final Thread acceptor = new Thread(this::acceptProxy, "discord-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
        this.gateway = new Gateway();
        this.gateway.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(this.tls));
        this.gateway.setReuseAddr(true);
        this.gateway.setDaemon(true);
        this.gateway.start();
    }

    @SuppressWarnings("unchecked")
    private void addMember(final Map<String, Object> entry) {
        final Member member = new Member(String.valueOf(entry.get("id")), String.valueOf(entry.get("name")));
        ((List<Object>) entry.getOrDefault("roles", List.of())).forEach(role -> member.roles.add(String.valueOf(role)));
        this.members.put(member.id, member);
    }

    /**
     * The certificate for discord.com and gateway.discord.gg is made by the JDK's keytool into a
     * PKCS12 file that is both this server's key store and the hosts' trust store.
     */
    private SSLContext certificate() throws Exception {
        final Path store = this.folder.resolve("truststore.p12");
        // A certificate made at an earlier start is kept, so hosts that trust it need no restart.
        if (Files.notExists(store)) {
            final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "discord", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com,dns:gateway.discord.gg",
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            final String keytoolOutput = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + keytoolOutput);
            }
        }
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(store)) {
            keys.load(input, STORE_PASSWORD.toCharArray());
        }
        final KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, STORE_PASSWORD.toCharArray());
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    public int proxyPort() {
        return this.proxy.getLocalPort();
    }

    /**
     * The JVM flags that point a host at this stand-in.
     */
    public List<String> hostFlags() {
        return List.of("-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + this.proxyPort(),
                "-Djavax.net.ssl.trustStore=" + this.folder.resolve("truststore.p12"),
                "-Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD,
                "-Djdk.net.hosts.file=" + this.folder.resolve("hosts"));
    }

    @Override
    public void close() throws Exception {
        this.proxy.close();
        this.gateway.stop(1000);
    }

    // ---- the guild's state as Discord shows it ----

    private static Map<String, Object> object(final Object... pairs) {
        final Map<String, Object> object = new LinkedHashMap<>();
        for (int index = 0; index < pairs.length; index += 2) {
            object.put((String) pairs[index], pairs[index + 1]);
        }
        return object;
    }

    private static Map<String, Object> user(final String id, final String name, final boolean isBot) {
        return object("id", id, "username", name, "discriminator", "0", "global_name", null, "avatar", null,
                "bot", isBot, "system", false, "public_flags", 0);
    }

    private Map<String, Object> userOf(final Member member) {
        return member.id.equals(this.bot.get("id")) ? this.bot : user(member.id, member.name, false);
    }

    private Map<String, Object> memberJson(final Member member) {
        // Every member gets the same fixed joined_at, where Discord gives each member's own join
        // time.
        return object("user", this.userOf(member), "nick", member.nick, "roles", List.copyOf(member.roles),
                "joined_at", "2024-01-01T00:00:00.000000+00:00", "deaf", false, "mute", false, "flags", 0,
                "pending", false, "avatar", null, "premium_since", null, "communication_disabled_until", null);
    }

    private Map<String, Object> guildJson() {
        final List<Object> roleList = new ArrayList<>();
        this.roles.values().forEach(role -> roleList.add(object("id", role.id(), "name", role.name(), "color", 0,
                "hoist", false, "position", role.position(), "permissions", String.valueOf(role.permissions()),
                "managed", false, "mentionable", false, "flags", 0, "icon", null, "unicode_emoji", null)));
        final List<Object> channelList = new ArrayList<>();
        this.channels.forEach((id, name) -> channelList.add(object("id", id, "type", 0, "name", name, "position", channelList.size(),
                "parent_id", null, "topic", null, "nsfw", false, "permission_overwrites", List.of(), "rate_limit_per_user", 0,
                "last_message_id", null, "guild_id", this.guildId)));
        return object("id", this.guildId, "name", this.guildName, "icon", null, "owner_id", "1",
                "roles", roleList, "channels", channelList, "threads", List.of(), "emojis", List.of(), "stickers", List.of(),
                "members", List.of(this.memberJson(this.members.get((String) this.bot.get("id")))),
                "member_count", this.members.size(), "voice_states", List.of(), "presences", List.of(), "features", List.of(),
                "large", false, "unavailable", false, "verification_level", 0, "default_message_notifications", 0,
                "explicit_content_filter", 0, "mfa_level", 0, "premium_tier", 0, "premium_subscription_count", 0,
                "preferred_locale", "en-US", "nsfw_level", 0, "afk_timeout", 300, "system_channel_flags", 0,
                "guild_scheduled_events", List.of(), "stage_instances", List.of(), "joined_at", "2024-01-01T00:00:00.000000+00:00");
    }

    private int topPosition(final Member member) {
        return member.roles.stream().map(this.roles::get).filter(Objects::nonNull).mapToInt(Role::position).max().orElse(0);
    }

    private Member member(final String nameOrId) {
        return this.members.values().stream()
                .filter(member -> member.id.equals(nameOrId) || member.name.equalsIgnoreCase(nameOrId))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No member " + nameOrId));
    }

    private String roleNames(final Collection<String> ids) {
        return ids.stream().map(id -> this.roles.containsKey(id) ? this.roles.get(id).name() : id).toList().toString();
    }

    // ---- what users do ----

    /**
     * Runs a slash command as a member: in the guild ("guild"), in another guild ("other") or in a
     * direct message ("dm"). The option, when given, is the command's first option.
     */
    public void command(final String where, final String memberName, final String name, final String option) {
        final Member member = this.member(memberName);
        final String interactionId = String.valueOf(this.ids.incrementAndGet());
        final String interactionToken = "token-" + interactionId;
        this.interactionUsers.put(interactionId, member.name);
        // The option is always a string option named code, whatever options the command
        // registered, while Discord sends the registered option's name and type.
        final List<Object> options = option == null ? List.of() : List.of(object("name", "code", "type", 3, "value", option));
        final Map<String, Object> interaction = object("id", interactionId, "application_id", this.bot.get("id"),
                "type", 2, "token", interactionToken, "version", 1, "locale", "en-US",
                "authorizing_integration_owners", object("0", this.guildId),
                "data", object("id", String.valueOf(this.ids.incrementAndGet()), "name", name, "type", 1, "options", options));
        if (where.equals("dm")) {
            final String channelId = String.valueOf(this.ids.incrementAndGet());
            interaction.putAll(object("context", "1", "user", this.userOf(member), "channel_id", channelId,
                    "channel", object("id", channelId, "type", 1, "recipients", List.of(this.userOf(member)))));
        } else {
            final boolean here = where.equals("guild");
            final String guild = here ? this.guildId : String.valueOf(this.ids.incrementAndGet());
            final String channelId = here ? this.channels.keySet().iterator().next() : String.valueOf(this.ids.incrementAndGet());
            final Map<String, Object> memberJson = this.memberJson(member);
            // Member permissions are always "0" here, where Discord sends the member's computed
            // permissions in that channel.
            memberJson.put("permissions", "0");
            interaction.putAll(object("context", "0", "guild_id", guild, "member", memberJson,
                    "guild", object("id", guild, "locale", "en-US", "features", List.of()),
                    "channel_id", channelId,
                    "channel", object("id", channelId, "type", 0, "name", here ? this.channels.get(channelId) : "general",
                            "guild_id", guild, "position", 0, "permissions", "0")));
        }
        this.output.accept(member.name + " runs /" + name + (option == null ? "" : " " + option) + " (" + where + ")");
        this.dispatch("INTERACTION_CREATE", interaction);
    }

    public void leave(final String memberName) {
        final Member member = this.members.remove(this.member(memberName).id);
        this.output.accept(member.name + " left the guild");
        // This event goes out whatever intents the bot identified with, since identify's intents
        // are never read; Discord sends member removals only with the GUILD_MEMBERS intent.
        this.dispatch("GUILD_MEMBER_REMOVE", object("guild_id", this.guildId, "user", this.userOf(member)));
    }

    public String show(final String memberName) {
        final Member member = this.member(memberName);
        return member.name + ": roles " + this.roleNames(member.roles) + ", nickname " + member.nick;
    }

    // ---- the gateway ----

    private void dispatch(final String type, final Object data) {
        this.send(object("op", 0, "t", type, "s", this.sequence.incrementAndGet(), "d", data));
    }

    private void send(final Map<String, Object> payload) {
        final WebSocket socket = this.session;
        if (socket == null || !socket.isOpen()) {
            this.output.accept("(no bot is connected to the gateway)");
            return;
        }
        try {
            socket.send(JSON.writeValueAsString(payload));
        } catch (final IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private final class Gateway extends WebSocketServer {

        private Gateway() {
            super(new InetSocketAddress("127.0.0.1", GATEWAY_PORT));
        }

        @Override
        public void onOpen(final WebSocket connection, final ClientHandshake handshake) {
            DiscordStandIn.this.session = connection;
            DiscordStandIn.this.send(object("op", 10, "s", null, "t", null, "d", object("heartbeat_interval", 41250)));
        }

        @Override
        public void onMessage(final WebSocket connection, final String message) {
            final JsonNode payload;
            try {
                payload = JSON.readTree(message);
            } catch (final IOException exception) {
                return;
            }
            switch (payload.path("op").asInt()) {
                case 1 -> connection.send("{\"op\":11}");
                case 2 -> {
                    if (!DiscordStandIn.this.token.equals(payload.path("d").path("token").asText().replaceFirst("^Bot ", ""))) {
                        connection.close(4004, "Authentication failed.");
                        return;
                    }
                    DiscordStandIn.this.dispatch("READY", object("v", 10, "user", DiscordStandIn.this.bot,
                            "guilds", List.of(object("id", DiscordStandIn.this.guildId, "unavailable", true)),
                            "session_id", "session-" + DiscordStandIn.this.ids.incrementAndGet(),
                            "resume_gateway_url", "wss://gateway.discord.gg",
                            "application", object("id", DiscordStandIn.this.bot.get("id"), "flags", 0),
                            "private_channels", List.of(), "relationships", List.of(), "presences", List.of(),
                            "user_settings", Map.of(), "guild_join_requests", List.of(), "shard", List.of(0, 1)));
                    DiscordStandIn.this.dispatch("GUILD_CREATE", DiscordStandIn.this.guildJson());
                    DiscordStandIn.this.output.accept("Bot " + DiscordStandIn.this.bot.get("username") + " connected");
                }
                // Resuming is always refused with an invalid session that cannot be resumed, so
                // the client identifies anew, where Discord can resume a session and replay missed
                // events.
                case 6 -> connection.send("{\"op\":9,\"d\":false}");
                // Other opcodes get no answer, so a member request (op 8) yields no member chunks
                // as it would from Discord.
                default -> { }
            }
        }

        @Override
        public void onClose(final WebSocket connection, final int code, final String reason, final boolean remote) {
            DiscordStandIn.this.output.accept("Bot disconnected (" + code + ")");
        }

        @Override
        public void onError(final WebSocket connection, final Exception exception) {
            DiscordStandIn.this.output.accept("Gateway error: " + exception.getMessage());
        }

        @Override
        public void onStart() {
        }
    }

    // ---- the HTTPS proxy and the REST API ----

    private void acceptProxy() {
        while (!this.proxy.isClosed()) {
            try {
                final Socket client = this.proxy.accept();
                final Thread thread = new Thread(() -> this.serve(client), "discord-rest");
                thread.setDaemon(true);
                thread.start();
            } catch (final IOException exception) {
                return;
            }
        }
    }

    private static String readHead(final InputStream input) throws IOException {
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int next;
        while (matched < 4 && (next = input.read()) != -1) {
            head.write(next);
            matched = next == "\r\n\r\n".charAt(matched) ? matched + 1 : next == '\r' ? 1 : 0;
        }
        return matched == 4 ? head.toString(StandardCharsets.ISO_8859_1) : null;
    }

    /**
     * Only CONNECT discord.com:443 is let through, and it is answered here: nothing leaves the
     * machine.
     */
    private void serve(final Socket client) {
        try (client) {
            final String connect = readHead(client.getInputStream());
            final OutputStream plain = client.getOutputStream();
            if (connect == null || !connect.startsWith("CONNECT discord.com:443 ")) {
                plain.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            plain.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            plain.flush();
            try (Socket secure = this.tls.getSocketFactory().createSocket(client, null, true)) {
                final InputStream input = new BufferedInputStream(secure.getInputStream());
                final OutputStream out = secure.getOutputStream();
                String head;
                while ((head = readHead(input)) != null) {
                    final String[] lines = head.split("\r\n");
                    final String[] request = lines[0].split(" ");
                    final Map<String, String> headers = new LinkedHashMap<>();
                    for (int index = 1; index < lines.length; index++) {
                        final int colon = lines[index].indexOf(':');
                        headers.put(lines[index].substring(0, colon).trim().toLowerCase(), lines[index].substring(colon + 1).trim());
                    }
                    final byte[] body = input.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                    final Object[] response = this.rest(request[0], request[1].split("\\?")[0], headers.get("authorization"),
                            body.length == 0 ? null : JSON.readTree(body));
                    final byte[] answer = response[1] == null ? new byte[0] : JSON.writeValueAsBytes(response[1]);
                    // Replies carry no rate-limit headers and never a 429, unlike Discord's REST
                    // API.
                    out.write(("HTTP/1.1 " + response[0] + " X\r\nContent-Type: application/json\r\nContent-Length: "
                            + answer.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (final Exception exception) {
            // The client went away.
        }
    }

    private static Object[] error(final int status, final int code, final String message) {
        return new Object[] {status, object("message", message, "code", code)};
    }

    /**
     * Answers one REST call: {status, body or null}.
     */
    private Object[] rest(final String method, final String path, final String authorization, final JsonNode body) {
        if (!("Bot " + this.token).equals(authorization)) {
            return error(401, 0, "401: Unauthorized");
        }
        final String[] parts = path.replaceFirst("^/api/v\\d+/", "").split("/");
        final String route = method + " " + String.join("/", parts).replaceAll("\\d{5,}", "#").replaceAll("token-#", "#");
        switch (route) {
            case "GET users/@me":
                return new Object[] {200, this.bot};
            case "POST applications/#/guilds/#/commands": {
                final Map<String, Object> command = JSON.convertValue(body, Map.class);
                command.putAll(object("id", String.valueOf(this.ids.incrementAndGet()), "application_id", this.bot.get("id"),
                        "guild_id", this.guildId, "version", "1", "type", 1, "default_member_permissions", null, "nsfw", false));
                command.putIfAbsent("options", List.of());
                this.output.accept("Registered /" + command.get("name"));
                // Always 200 with a fresh id, where Discord answers 201 for a new name and 200
                // when it overwrites the command of that name.
                return new Object[] {200, command};
            }
            case "POST interactions/#/#/callback": {
                // Only data.content is printed; the callback type, flags and embeds are not
                // checked, and Discord's three-second limit for the first response is not
                // enforced.
                this.output.accept("Reply to " + this.interactionUsers.getOrDefault(parts[1], "?") + ": "
                        + body.path("data").path("content").asText());
                return new Object[] {204, null};
            }
            case "GET guilds/#/members/#": {
                final Member member = parts[1].equals(this.guildId) ? this.members.get(parts[3]) : null;
                return member == null ? error(404, 10007, "Unknown Member") : new Object[] {200, this.memberJson(member)};
            }
            case "PATCH guilds/#/members/#":
                return this.modifyMember(parts[3], body);
            // Any listed channel takes the message, with no check of the bot's Send Messages
            // permission as Discord makes.
            case "POST channels/#/messages": {
                if (!this.channels.containsKey(parts[1])) {
                    return error(404, 10003, "Unknown Channel");
                }
                this.output.accept("#" + this.channels.get(parts[1]) + ": " + body.path("content").asText());
                return new Object[] {200, object("id", String.valueOf(this.ids.incrementAndGet()), "type", 0,
                        "channel_id", parts[1], "guild_id", this.guildId, "author", this.bot,
                        "content", body.path("content").asText(), "timestamp", OffsetDateTime.now().toString(),
                        "edited_timestamp", null, "tts", false, "mention_everyone", false, "mentions", List.of(),
                        "mention_roles", List.of(), "attachments", List.of(), "embeds", List.of(), "pinned", false,
                        "flags", 0, "components", List.of())};
            }
            // Every route not listed above gets 404, though Discord serves many more.
            default:
                this.output.accept("Unhandled REST call: " + method + " " + path);
                return error(404, 0, "404: Not Found");
        }
    }

    /**
     * Changes roles and nickname as Discord does: nothing at or above the bot's top role, then
     * tells the gateway so JDA's cache agrees.
     */
    private Object[] modifyMember(final String memberId, final JsonNode body) {
        final Member member = this.members.get(memberId);
        if (member == null) {
            return error(404, 10007, "Unknown Member");
        }
        final int botTop = this.topPosition(this.members.get((String) this.bot.get("id")));
        if (body.has("roles")) {
            final Set<String> wanted = new LinkedHashSet<>();
            body.get("roles").forEach(role -> wanted.add(role.asText()));
            final Set<String> changed = new LinkedHashSet<>(wanted);
            changed.addAll(member.roles);
            changed.removeIf(role -> wanted.contains(role) && member.roles.contains(role));
            for (final String role : changed) {
                // Only role positions are compared: the Manage Roles permission Discord also
                // requires is not checked, and the permissions read from the guild file are never
                // consulted.
                if (!this.roles.containsKey(role) || this.roles.get(role).position() >= botTop) {
                    return error(403, 50013, "Missing Permissions");
                }
            }
            final Set<String> added = new LinkedHashSet<>(wanted);
            added.removeAll(member.roles);
            final Set<String> removed = new LinkedHashSet<>(member.roles);
            removed.removeAll(wanted);
            member.roles.clear();
            member.roles.addAll(wanted);
            this.output.accept("Roles of " + member.name + ": added " + this.roleNames(added) + ", removed " + this.roleNames(removed));
        }
        if (body.has("nick")) {
            // Only the position rule applies here, where Discord also requires Manage Nicknames
            // and refuses to change the guild owner's nickname.
            if (this.topPosition(member) >= botTop) {
                return error(403, 50013, "Missing Permissions");
            }
            member.nick = body.get("nick").isNull() ? null : body.get("nick").asText();
            this.output.accept("Nickname of " + member.name + ": " + member.nick);
        }
        final Map<String, Object> update = this.memberJson(member);
        update.put("guild_id", this.guildId);
        this.dispatch("GUILD_MEMBER_UPDATE", update);
        return new Object[] {200, this.memberJson(member)};
    }

    /**
     * Usage: DiscordStandIn GUILD_FILE [PROXY_PORT] [FOLDER]
     */
    public static void main(final String[] args) throws Exception {
        final DiscordStandIn discord = new DiscordStandIn(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443,
                Path.of(args.length > 2 ? args[2] : "discord-stand-in"), System.out::println);
        System.out.println("Discord stand-in for guild " + discord.guildName + " (" + discord.guildId + ") is up. Start the host with:");
        System.out.println("  " + String.join(" ", discord.hostFlags()));
        System.out.println("Console: <member> /command [code], other <member> /command, dm <member> /command, leave <member>, show <member>, stop");
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            final List<String> words = new ArrayList<>(List.of(line.trim().split(" +")));
            try {
                switch (words.get(0)) {
                    case "" -> { }
                    case "leave" -> discord.leave(words.get(1));
                    case "show" -> System.out.println(discord.show(words.get(1)));
                    default -> {
                        final String where = words.get(0).equals("other") || words.get(0).equals("dm") ? words.remove(0) : "guild";
                        discord.command(where, words.get(0), words.get(1).replaceFirst("^/", ""), words.size() > 2 ? words.get(2) : null);
                    }
                }
            } catch (final RuntimeException exception) {
                System.out.println("Could not run '" + line + "': " + exception.getMessage());
            }
        }
        discord.close();
    }
}
