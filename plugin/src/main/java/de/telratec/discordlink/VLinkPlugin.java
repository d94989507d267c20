/*
 * Links Minecraft player accounts on a Velocity proxy to Discord users through short one-time
 * codes, and mirrors each linked player's LuckPerms groups onto Discord roles. Proxy start-up
 * loads the config and link store, fetches LuckPerms, starts a JDA bot and schedules a repeating
 * sync. An in-game /link puts a code into an in-memory map; the Discord /link slash command
 * consumes it, stores the link and starts a role sync. A sync loads the player's groups
 * asynchronously, turns them into a RolePlan of roles to add and remove, applies it with one
 * modifyMemberRoles call and then updates the nickname. The fields config, linkStore, luckPerms
 * and jda are replaced on reload and read from proxy command threads, scheduler tasks and JDA
 * callbacks, so many paths check them for null before use.
 */
package de.telratec.discordlink;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import de.telratec.discordlink.libs.bstats.charts.SimplePie;
import de.telratec.discordlink.libs.bstats.velocity.Metrics;
import de.telratec.discordlink.libs.jda.api.JDA;
import de.telratec.discordlink.libs.jda.api.JDABuilder;
import de.telratec.discordlink.libs.jda.api.entities.Guild;
import de.telratec.discordlink.libs.jda.api.entities.Member;
import de.telratec.discordlink.libs.jda.api.entities.Role;
import de.telratec.discordlink.libs.jda.api.entities.channel.concrete.TextChannel;
import de.telratec.discordlink.libs.jda.api.events.guild.member.GuildMemberRemoveEvent;
import de.telratec.discordlink.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import de.telratec.discordlink.libs.jda.api.events.session.ReadyEvent;
import de.telratec.discordlink.libs.jda.api.hooks.ListenerAdapter;
import de.telratec.discordlink.libs.jda.api.interactions.commands.OptionType;
import de.telratec.discordlink.libs.jda.api.requests.GatewayIntent;
import de.telratec.discordlink.libs.jda.api.requests.RestAction;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * The luckperms dependency makes Velocity load LuckPerms before this plugin, which
 * LuckPermsProvider.get in reload depends on.
 */
@Plugin(id = "vlink", name = "VLink", version = "1.0.3", authors = "Example Team", description = "Links Minecraft accounts with Discord and syncs LuckPerms roles.", dependencies = @Dependency(id = "luckperms"))
public final class VLinkPlugin {

    /**
     * An Instant has no calendar fields of its own, so the formatter carries the proxy's default
     * time zone; stored link times are shown as day.month.year hour:minute in that zone.
     */
    private static final DateTimeFormatter LINKED_AT_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    private final Metrics.Factory metricsFactory;
    /**
     * A single MiniMessage instance parses every chat message this class sends, through format.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Link code characters come from SecureRandom, a cryptographically strong generator, rather
     * than from java.util.Random.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Pending codes keyed by their upper-case text; they exist only in memory, so a proxy restart
     * drops every unused code. The map is concurrent because proxy command threads and JDA event
     * threads both change it.
     */
    private final Map<String, PendingLink> pendingLinks = new ConcurrentHashMap<>();
    /**
     * Time of each player's last code creation; createCode writes it and remainingLinkCooldown
     * reads it.
     */
    private final Map<UUID, Instant> linkCooldowns = new ConcurrentHashMap<>();

    /**
     * Null after a failed load; several handlers treat a null config as "plugin not loaded".
     */
    private VLinkConfig config;
    /**
     * Replaced by a fresh instance on every reload; null only while no reload has got past
     * VLinkConfig.load.
     */
    private LinkStore linkStore;
    /**
     * Null when LuckPermsProvider had no API to hand out; syncRoles and previewRoles then stop
     * with a message.
     */
    private LuckPerms luckPerms;

    /**
     * Null while no token and guild id are configured or after the bot failed to build; it is
     * assigned before the bot has finished logging in.
     */
    private JDA jda;
    /**
     * The repeating sync task, or null when periodic sync is disabled or stopped.
     */
    private ScheduledTask periodicSyncTask;

    /**
     * Velocity builds the plugin through Guice and injects the proxy, the logger, the plugin's
     * data folder and the bStats metrics factory.
     */
    @Inject
    public VLinkPlugin(
            final ProxyServer server,
            final Logger logger,
            @DataDirectory final Path dataDirectory,
            final Metrics.Factory metricsFactory
	) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.metricsFactory = metricsFactory;
    }

    @Subscribe
    public void onProxyInitialize(final ProxyInitializeEvent event) {
        // Registers bStats metrics under a fixed service id, with a pie chart whose single value
        // is always "Velocity".
        final Metrics metrics = this.metricsFactory.make(this, 31570);
        metrics.addCustomChart(new SimplePie("platform", () -> "Velocity"));
        // Reload runs before the commands are registered, so config, store and bot exist before
        // any command can reach a handler.
        this.reload();
        registerCommands();
    }

    @Subscribe
    public void onProxyShutdown(final ProxyShutdownEvent event) {
        // The sync task is cancelled before the bot goes down, so no new scheduled run starts
        // against a JDA that is shutting down.
        this.stopPeriodicSync();
        shutdownBot();
    }

    /**
     * Syncs a linked player's roles on every proxy login; feedback is null, so the player sees no
     * chat messages from this sync.
     */
    @Subscribe
    public void onPostLogin(final PostLoginEvent event) {
        if (this.config == null) {
	        return;
        }

        // Join sync is on unless the config turns it off.
        if (!this.config.flag("linking.sync-on-join", true)) {
	        return;
        }

        // A non-null config means the last reload got through both VLinkConfig.load and
        // linkStore.load, so the store is loaded here.
        this.linkStore.byMinecraft(event.getPlayer().getUniqueId())
                .ifPresent(link -> this.syncRoles(event.getPlayer().getUniqueId(), link.discordId(), null));
    }

    /**
     * Rebuilds all runtime state in a fixed order: stop the timer, load config and links, fetch
     * LuckPerms, restart the bot, restart the timer. Also runs on /vlink reload.
     */
    private void reload() {
        // Stopping first means a failed load below leaves no timer running over half-replaced
        // state.
        this.stopPeriodicSync();

        try {
            this.config = VLinkConfig.load(this.dataDirectory);
            // A new store is created and read from disk, so reload picks up changes to the stored
            // links.
            this.linkStore = new LinkStore(this.dataDirectory);
            this.linkStore.load();
        } catch (final IOException exception) {
            this.logger.error("Could not load VLink config/storage", exception);
            // Only config is cleared: linkStore keeps whatever was assigned before the exception,
            // the periodic sync stays stopped, and a bot already running is left as it is.
            this.config = null;
            return;
        }

        try {
            // LuckPermsProvider.get throws IllegalStateException when the LuckPerms API has not
            // been loaded.
            this.luckPerms = LuckPermsProvider.get();
        } catch (final IllegalStateException exception) {
            this.luckPerms = null;
            // Loading continues without LuckPerms, so the bot and the commands still start and
            // sync requests report luckperms-missing.
            this.logger.error("LuckPerms is required for VLink.");
        }

        // The bot is restarted on every successful reload, so a changed token, guild id or command
        // description takes effect here.
        this.restartBot();
        this.restartPeriodicSync();
    }

    /**
     * Registers the four proxy commands; none carries a permission in its metadata, and the admin
     * check lives inside AdminCommand.
     */
    private void registerCommands() {
        this.server.getCommandManager().register(
                this.server.getCommandManager().metaBuilder("link").plugin(this).build(),
                new LinkCommand()
		);

        this.server.getCommandManager().register(
                this.server.getCommandManager().metaBuilder("unlink").plugin(this).build(),
                new UnlinkCommand()
		);

        this.server.getCommandManager().register(
                this.server.getCommandManager().metaBuilder("discord").plugin(this).build(),
                new DiscordCommand()
		);

        // /vlink is also reachable as /discordlink.
        this.server.getCommandManager().register(
                this.server.getCommandManager().metaBuilder("vlink")
                        .aliases("discordlink")
                        .plugin(this)
                        .build(),
                new AdminCommand()
		);
    }

    /**
     * Replaces any running bot; without a real token and guild id jda stays null and every Discord
     * feature reports "not connected".
     */
    private void restartBot() {
        this.shutdownBot();

        final String token = this.config.text("discord.bot-token", "");
        final String guildId = this.config.text("discord.guild-id", "");

        // The shipped placeholder values count as unconfigured, the same as blank ones.
        if (token.isBlank() || token.equals("PUT_TOKEN_HERE") || guildId.isBlank() || guildId.equals("PUT_GUILD_ID_HERE")) {
            this.logger.warn("VLink bot token/guild-id is not configured yet.");
            return;
        }

        try {
            // build returns before login completes; guild commands are registered later in
            // DiscordListener.onReady, and until then getGuildById can return null.
            this.jda = JDABuilder.createDefault(token)
                    .enableIntents(GatewayIntent.GUILD_MEMBERS)
                    .addEventListeners(new DiscordListener())
                    .build();
        } catch (final Exception exception) {
            this.logger.error("Could not start Discord bot.", exception);
        }
    }

    private void shutdownBot() {
        if (this.jda == null) {
	        return;
        }

        // shutdownNow drops queued requests at once; clearing the field makes later checks treat
        // the bot as gone.
        this.jda.shutdownNow();
        this.jda = null;
    }

    /**
     * Schedules syncAllLinkedAccounts at a fixed interval; a value of zero or below disables it.
     */
    private void restartPeriodicSync() {
        this.stopPeriodicSync();

        final int minutes = this.config.number("linking.periodic-sync-minutes", 10);
        if (minutes <= 0) {
	        return;
        }

        // The first run waits one full interval; with 10 minutes the first sync happens 10 minutes
        // after reload and then every 10 minutes.
        this.periodicSyncTask = this.server.getScheduler()
                .buildTask(this, this::syncAllLinkedAccounts)
                .delay(minutes, TimeUnit.MINUTES)
                .repeat(minutes, TimeUnit.MINUTES)
                .schedule();
    }

    private void stopPeriodicSync() {
        if (this.periodicSyncTask != null) {
            this.periodicSyncTask.cancel();
            this.periodicSyncTask = null;
        }
    }

    /**
     * Creates a new pending code for the player and returns it; config must be non-null, which
     * LinkCommand checks before calling.
     */
    private String createCode(final Player player) {
        // Expired codes are purged only here and in handleDiscordLink; no timer removes them.
        this.cleanupExpiredLinks();
        // Any older code of the same player is removed, so each player holds at most one pending
        // code and only the newest one works.
        this.pendingLinks.entrySet().removeIf(entry -> entry.getValue().minecraftUuid().equals(player.getUniqueId()));

        // The code is at least 4 characters long; a configured length of 2 becomes 4.
        final int length = Math.max(4, this.config.number("linking.code-length", 6));
        // 32 symbols, leaving out I, O, 0 and 1; with the default length of 6 there are 32^6 =
        // 1,073,741,824 possible codes.
        final String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

        String code;
        // Draws again until the code is not already pending, so two players never share a code.
        do {
            final StringBuilder builder = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                builder.append(alphabet.charAt(this.random.nextInt(alphabet.length())));
            }
            code = builder.toString();
        } while (this.pendingLinks.containsKey(code));

        // Codes live at least one minute; a configured value of 0 becomes 1.
        final Instant expiresAt = Instant.now().plus(Duration.ofMinutes(Math.max(1, this.config.number("linking.code-expire-minutes", 10))));
        this.pendingLinks.put(code, new PendingLink(code, player.getUniqueId(), player.getUsername(), expiresAt));
        // Only code creation starts the cooldown; status, sync and unlink do not touch it.
        this.linkCooldowns.put(player.getUniqueId(), Instant.now());
        return code;
    }

    /**
     * Returns the seconds left before the player may create another code, or 0 when they may
     * create one now.
     */
    private long remainingLinkCooldown(final Player player) {
        final int cooldownSeconds = Math.max(0, this.config.number("linking.command-cooldown-seconds", 30));
        if (cooldownSeconds <= 0) {
	        return 0;
        }

        final Instant lastUse = this.linkCooldowns.get(player.getUniqueId());
        if (lastUse == null) {
	        return 0;
        }

        // toSeconds truncates: with a 30 second cooldown and a last use 12.7 seconds ago, elapsed
        // is 12 and 18 is returned.
        final long elapsed = Duration.between(lastUse, Instant.now()).toSeconds();
        return Math.max(0, cooldownSeconds - elapsed);
    }

    private void cleanupExpiredLinks() {
        this.pendingLinks.entrySet().removeIf(entry -> entry.getValue().expired());
    }

    /**
     * Consumes a code typed in Discord, stores the link, replies to the user privately and starts
     * a role sync.
     */
    private void handleDiscordLink(final SlashCommandInteractionEvent event, final String code) {
        this.cleanupExpiredLinks();
        // The lookup upper-cases the input, so "abc234" matches the code "ABC234". remove consumes
        // the code before validation, which makes each code single-use.
        final PendingLink pending = this.pendingLinks.remove(code.toUpperCase(Locale.ROOT));
        // The expiry check after removal covers a code that expired between the cleanup above and
        // this line; an empty code is never a key and lands here too.
        if (pending == null || pending.expired()) {
            event.reply(this.message("discord.invalid-code", "The code is invalid or expired. Create a new code ingame with /link.")).setEphemeral(true).queue();
            return;
        }

        try {
            // The store receives the Minecraft UUID, the name captured when the code was created
            // and the Discord user id.
            this.linkStore.link(pending.minecraftUuid(), pending.playerName(), event.getUser().getId());
        } catch (final IOException exception) {
            this.logger.error("Could not save linked account.", exception);
            event.reply(this.message("discord.save-failed", "The link could not be saved. Please contact the team.")).setEphemeral(true).queue();
            return;
        }

        // The interaction is answered before the sync starts, because sync work finishes
        // asynchronously.
        event.reply(this.message("linked-success", "Linked with Minecraft account {player}.").replace("{player}", pending.playerName())).setEphemeral(true).queue();
        this.logDiscord(
                "link",
                "Linked Minecraft account " + pending.playerName() + " (" + pending.minecraftUuid() + ") with Discord user " + event.getUser().getAsMention() + ".",
                this.config.flag("discord-logs.log-link", true)
		);

        // An online player is told in chat and gets a sync that reports its result to them.
        this.server.getPlayer(pending.minecraftUuid()).ifPresent(player -> {
            this.send(player, this.message("link-complete-syncing", "<green>Discord account linked. Syncing roles...</green>"));
            this.syncRoles(player.getUniqueId(), event.getUser().getId(), player);
        });

        this.syncRoles(pending.minecraftUuid(), event.getUser().getId(), null);
    }

    /**
     * Lets a linked Discord user start a role sync; the reply only says it started, because the
     * sync runs without feedback.
     */
    private void handleDiscordSync(final SlashCommandInteractionEvent event) {
        final Optional<LinkStore.LinkEntry> linked = this.linkStore.byDiscord(event.getUser().getId());
        if (linked.isEmpty()) {
            event.reply(this.message("discord.not-linked", "You are not linked yet. Use /link ingame.")).setEphemeral(true).queue();
            return;
        }

        event.reply(this.message("discord.sync-started", "Sync started.")).setEphemeral(true).queue();
        this.syncRoles(linked.get().minecraftUuid(), linked.get().discordId(), null);
    }

    /**
     * Shows the stored Minecraft name of the caller's link, visible only to the caller.
     */
    private void handleDiscordStatus(final SlashCommandInteractionEvent event) {
        final Optional<LinkStore.LinkEntry> linked = this.linkStore.byDiscord(event.getUser().getId());
        if (linked.isEmpty()) {
            event.reply(this.message("discord.status-not-linked", "You are currently not linked.")).setEphemeral(true).queue();
            return;
        }

        event.reply(this.message("discord.status-linked", "Linked with Minecraft account {player}.").replace("{player}", linked.get().lastName()))
                .setEphemeral(true)
                .queue();
    }

    /**
     * Removes the caller's link, logs it, optionally strips managed roles and tells the player in
     * game when they are online.
     */
    private void handleDiscordUnlink(final SlashCommandInteractionEvent event) {
        final Optional<LinkStore.LinkEntry> removed;
        try {
            // unlinkDiscord returns the removed entry, which the log line and the in-game notice
            // need after the link is gone.
            removed = this.linkStore.unlinkDiscord(event.getUser().getId());
        } catch (final IOException exception) {
            this.logger.error("Could not unlink Discord account.", exception);
            event.reply(this.message("discord.unlink-failed", "The link could not be removed.")).setEphemeral(true).queue();
            return;
        }

        if (removed.isEmpty()) {
            event.reply(this.message("discord.status-not-linked", "You are currently not linked.")).setEphemeral(true).queue();
            return;
        }

        event.reply(this.message("discord.unlinked", "Link removed.")).setEphemeral(true).queue();
        this.logDiscord(
                "unlink",
                "Discord user " + event.getUser().getAsMention() + " unlinked Minecraft account " + removed.get().lastName() + " (" + removed.get().minecraftUuid() + ").",
                this.config.flag("discord-logs.log-unlink", true)
		);

        // Roles are stripped only after the link is deleted; removeManagedDiscordRoles looks the
        // member up again by id.
        if (this.config.flag("roles.remove-managed-roles-on-unlink", true)) {
            this.removeManagedDiscordRoles(event.getUser().getId());
        }

        this.server.getPlayer(removed.get().minecraftUuid())
                .ifPresent(player -> this.send(player, this.message("unlinked", "<green>Link removed.</green>")));
    }

    /**
     * Used by the periodic task and /vlink sync all; each link starts its own asynchronous sync
     * with no feedback.
     */
    private void syncAllLinkedAccounts() {
        if (this.linkStore == null) {
	        return;
        }

        // Every stored link is synced, whether or not the player is online.
        for (final LinkStore.LinkEntry link : this.linkStore.all()) {
            this.syncRoles(link.minecraftUuid(), link.discordId(), null);
        }
    }

    /**
     * Syncs one linked account's Discord roles from its LuckPerms groups; every message goes to
     * feedback, and a null feedback makes the sync silent.
     */
    private void syncRoles(final UUID minecraftUuid, final String discordId, final CommandSource feedback) {
        if (this.config == null) {
	        return;
        }

        // jda is set before login finishes, so this check passes during start-up; the null guild
        // check below handles that window.
        if (this.jda == null) {
            this.sendOptional(feedback, this.message("discord-not-ready", "<red>Discord bot is not connected. Check token/guild-id in the config.</red>"));
            return;
        }

        if (this.luckPerms == null) {
            this.sendOptional(feedback, this.message("luckperms-missing", "<red>LuckPerms was not found.</red>"));
            return;
        }

        // Keys are LuckPerms group names and values are Discord role ids.
        final Map<String, String> roleMap = this.config.stringMap("roles.group-role-map");
        final String linkedRoleId = this.configuredRoleId(this.config.text("roles.linked-role-id", ""));
        // With no mapped roles and no linked role nothing is managed, so the sync stops before
        // loading groups.
        if (roleMap.isEmpty() && linkedRoleId.isBlank()) {
            this.sendOptional(feedback, this.message("no-roles-configured", "<yellow>No roles are mapped in the config.</yellow>"));
            return;
        }

        // loadGroups returns a future, and the rest runs when LuckPerms has loaded the user, on
        // the thread that completes it.
        this.loadGroups(minecraftUuid).thenAccept(groups -> {
            // The guild is looked up only now, so a bot still logging in leads to the
            // discord-not-ready message.
            final Guild guild = this.jda.getGuildById(this.config.text("discord.guild-id", ""));
            if (guild == null) {
                this.sendOptional(feedback, this.message("discord-not-ready", "<red>Discord bot is not connected. Check token/guild-id in the config.</red>"));
                return;
            }

            // retrieveMemberById is a REST call; a user who left the guild or an unknown id ends
            // in the failure callback.
            guild.retrieveMemberById(discordId).queue(
                    member -> this.applyRoles(guild, member, groups, roleMap, linkedRoleId, minecraftUuid, feedback),
                    failure -> this.sendOptional(feedback, this.message("discord-member-not-found", "<red>Discord member was not found.</red>"))
			);
        }).exceptionally(exception -> {
            // Handles a failed user load and any exception thrown inside the thenAccept body
            // above; it returns null to complete the chained future.
            this.logger.error("Could not load LuckPerms groups for {}", minecraftUuid, exception);
            this.sendOptional(feedback, this.message("luckperms-groups-load-failed", "<red>LuckPerms groups could not be loaded.</red>"));
            return null;
        });
    }

    /**
     * Runs the same lookups as syncRoles but only reports the RolePlan, changing nothing on
     * Discord.
     */
    private void previewRoles(final UUID minecraftUuid, final String discordId, final String playerName, final CommandSource feedback) {
        if (this.config == null || this.jda == null || this.luckPerms == null) {
            this.sendOptional(feedback, this.message("preview-unavailable", "<red>Role preview is unavailable. Check Discord, LuckPerms, and role configuration.</red>"));
            return;
        }

        final Map<String, String> roleMap = this.config.stringMap("roles.group-role-map");
        final String linkedRoleId = this.configuredRoleId(this.config.text("roles.linked-role-id", ""));
        if (roleMap.isEmpty() && linkedRoleId.isBlank()) {
            this.sendOptional(feedback, this.message("no-roles-configured", "<yellow>No roles are mapped in the config.</yellow>"));
            return;
        }

        // Groups, guild and member are fetched in the same order as syncRoles, so the preview sees
        // the same inputs a real sync would.
        this.loadGroups(minecraftUuid).thenAccept(groups -> {
            final Guild guild = this.jda.getGuildById(this.config.text("discord.guild-id", ""));
            if (guild == null) {
                this.sendOptional(feedback, this.message("preview-unavailable", "<red>Role preview is unavailable. Check Discord, LuckPerms, and role configuration.</red>"));
                return;
            }

            guild.retrieveMemberById(discordId).queue(
                    member -> this.sendRolePreview(feedback, playerName, this.buildRolePlan(guild, member, groups, roleMap, linkedRoleId)),
                    failure -> this.sendOptional(feedback, this.message("discord-member-not-found", "<red>Discord member was not found.</red>"))
			);
        }).exceptionally(exception -> {
            this.logger.error("Could not load LuckPerms groups for {}", minecraftUuid, exception);
            this.sendOptional(feedback, this.message("luckperms-groups-load-failed", "<red>LuckPerms groups could not be loaded.</red>"));
            return null;
        });
    }

    /**
     * Prints the header and then one line per non-empty side of the plan.
     */
    private void sendRolePreview(final CommandSource feedback, final String playerName, final RolePlan plan) {
        this.sendOptional(feedback, this.message("preview-header", "<aqua>Role preview for {player}:</aqua>")
                .replace("{player}", playerName));

        if (plan.empty()) {
            this.sendOptional(feedback, this.message("preview-none", "<gray>No role changes would be made.</gray>"));
            return;
        }

        if (!plan.rolesToAdd().isEmpty()) {
            this.sendOptional(feedback, this.message("preview-add", "<gray>Would add:</gray> <green>{roles}</green>")
                    .replace("{roles}", this.roleNames(plan.rolesToAdd())));
        }
        if (!plan.rolesToRemove().isEmpty()) {
            this.sendOptional(feedback, this.message("preview-remove", "<gray>Would remove:</gray> <red>{roles}</red>")
                    .replace("{roles}", this.roleNames(plan.rolesToRemove())));
        }
    }

    /**
     * loadUser loads the user from LuckPerms storage, so offline players work as well.
     */
    private CompletableFuture<Set<String>> loadGroups(final UUID minecraftUuid) {
        return this.luckPerms.getUserManager().loadUser(minecraftUuid)
                .thenApply(this::groupsOf);
    }

    /**
     * Returns the primary group plus the group of each inheritance node on the user, all
     * lower-cased.
     */
    private Set<String> groupsOf(final User user) {
        final Set<String> groups = new HashSet<>();
        // Primary group "Default" and an inheritance node for "vip" give the set {"default",
        // "vip"}; lower-casing matches buildRolePlan, which lower-cases the map keys.
        groups.add(user.getPrimaryGroup().toLowerCase(Locale.ROOT));
        // Duplicates, such as the primary group also present as a node, collapse in the set.
        user.getNodes(NodeType.INHERITANCE)
                .forEach(node -> groups.add(node.getGroupName().toLowerCase(Locale.ROOT)));
        return groups;
    }

    /**
     * Applies a plan to the member in one request and then syncs the nickname; it runs on a JDA
     * callback thread.
     */
    private void applyRoles(
            final Guild guild,
            final Member member,
            final Set<String> groups,
            final Map<String, String> roleMap,
            final String linkedRoleId,
            final UUID minecraftUuid,
            final CommandSource feedback
	) {
        final RolePlan plan = this.buildRolePlan(guild, member, groups, roleMap, linkedRoleId);

        // With nothing to change, the nickname is still synced and success reported, without a
        // Discord log entry.
        if (plan.empty()) {
            this.syncNickname(member, minecraftUuid);
            this.sendOptional(feedback, this.message("sync-done", "<green>Discord roles were synchronized.</green>"));
            return;
        }

        // The nickname is synced only after the role change succeeds, never after a failure.
        try {
            guild.modifyMemberRoles(member, plan.rolesToAdd(), plan.rolesToRemove()).queue(
                    success -> {
                        this.syncNickname(member, minecraftUuid);
                        this.sendOptional(feedback, this.message("sync-done", "<green>Discord roles were synchronized.</green>"));
                        this.logDiscord(
                                "sync",
                                "Synchronized roles for Discord user " + member.getAsMention() + ". Added: " + this.roleNames(plan.rolesToAdd()) + ". Removed: " + this.roleNames(plan.rolesToRemove()) + ".",
                                this.config.flag("discord-logs.log-sync", true)
						);
                    },
                    failure -> {
                        this.logger.warn("Could not sync Discord roles for {}: {}", member.getId(), this.failureMessage(failure));
                        this.sendOptional(feedback, this.message("role-sync-failed", "<red>Discord roles could not be synchronized. Check the bot role and permissions.</red>"));
                        this.logDiscord(
                                "sync-failure",
                                "Could not synchronize roles for Discord user " + member.getAsMention() + ": " + this.failureMessage(failure),
                                this.config.flag("discord-logs.log-sync-failures", true)
						);
                    }
			);
        } catch (final RuntimeException exception) {
            // modifyMemberRoles can throw before any request is made, for example when the bot
            // lacks a permission; that path is reported like a failed request.
            this.logger.warn("Skipping Discord role sync for {}: {}", member.getId(), this.failureMessage(exception));
            this.sendOptional(feedback, this.message("role-sync-failed", "<red>Discord roles could not be synchronized. Check the bot role and permissions.</red>"));
            this.logDiscord(
                    "sync-failure",
                    "Could not synchronize roles for Discord user " + member.getAsMention() + ": " + this.failureMessage(exception),
                    this.config.flag("discord-logs.log-sync-failures", true)
			);
        }
    }

    /**
     * Works out which managed roles the member should gain and lose, leaving every role that is
     * not managed alone.
     */
    private RolePlan buildRolePlan(
            final Guild guild,
            final Member member,
            final Set<String> groups,
            final Map<String, String> roleMap,
            final String linkedRoleId
	) {
        // Example: map {vip: 111, admin: 222}, linked role 333, groups {default, vip}, member
        // holding 222 and 444. Desired is {333, 111}; 333 and 111 are added and 222 is removed,
        // while 444 is kept because it is not managed.
        final Set<String> desiredRoleIds = new HashSet<>();

        if (!linkedRoleId.isBlank()) {
            desiredRoleIds.add(linkedRoleId);
        }

        // Several groups may map to one role id; the set keeps it once.
        for (final Map.Entry<String, String> entry : roleMap.entrySet()) {
            final String roleId = this.configuredRoleId(entry.getValue());
            // Map keys are lower-cased to match groupsOf, so the key "VIP" matches the group
            // "vip".
            if (roleId.isBlank() || !groups.contains(entry.getKey().toLowerCase(Locale.ROOT))) {
	            continue;
            }

            desiredRoleIds.add(roleId);
        }

        // A desired id with no role in the guild is skipped quietly; debugRoleMappings reports
        // such ids.
        final List<Role> rolesToAdd = new ArrayList<>();
        for (final String roleId : desiredRoleIds) {
            final Role role = guild.getRoleById(roleId);
            // Roles the bot cannot interact with, usually those at or above its highest role, are
            // left out so the request does not fail.
            if (role != null && !member.getRoles().contains(role) && this.canInteract(guild, role)) {
                rolesToAdd.add(role);
            }
        }

        // Removal considers only the member's current roles, so it never lists a role the member
        // lacks.
        final List<Role> rolesToRemove = new ArrayList<>();
        // When this flag is off, sync only adds roles and never removes them.
        if (this.config.flag("roles.remove-unmapped-managed-roles", true)) {
            final Collection<String> managedRoleIds = this.managedRoleIds(roleMap, linkedRoleId);
            for (final Role role : member.getRoles()) {
                if (managedRoleIds.contains(role.getId()) && !desiredRoleIds.contains(role.getId()) && this.canInteract(guild, role)) {
                    rolesToRemove.add(role);
                }
            }
        }

        return new RolePlan(rolesToAdd, rolesToRemove);
    }

    /**
     * Strips every managed role the bot can handle from the member, whatever their groups, and
     * does nothing without bot or guild.
     */
    private void removeManagedDiscordRoles(final String discordId) {
        if (this.jda == null || this.config == null) {
	        return;
        }

        final Guild guild = this.jda.getGuildById(this.config.text("discord.guild-id", ""));
        if (guild == null) {
	        return;
        }

        final Map<String, String> roleMap = this.config.stringMap("roles.group-role-map");
        final String linkedRoleId = this.configuredRoleId(this.config.text("roles.linked-role-id", ""));
        final Collection<String> managedRoleIds = this.managedRoleIds(roleMap, linkedRoleId);

        // With only a success callback, a failed member lookup goes to JDA's default failure
        // handler.
        guild.retrieveMemberById(discordId).queue(member -> {
            final List<Role> rolesToRemove = member.getRoles().stream()
                    .filter(role -> managedRoleIds.contains(role.getId()))
                    .filter(role -> this.canInteract(guild, role))
                    .toList();

            if (!rolesToRemove.isEmpty()) {
                try {
                    // List.of() as the add side means roles are only removed.
                    guild.modifyMemberRoles(member, List.of(), rolesToRemove).queue(
                            success -> {},
                            failure -> this.logger.warn("Could not remove managed roles from {}: {}", member.getId(), this.failureMessage(failure))
					);
                } catch (final RuntimeException exception) {
                    this.logger.warn("Skipping managed role removal for {}: {}", member.getId(), this.failureMessage(exception));
                }
            }
        });
    }

    /**
     * Returns whether the bot's own member can manage the role; on any runtime error it logs and
     * returns false, so the role is skipped.
     */
    private boolean canInteract(final Guild guild, final Role role) {
        try {
	        return guild.getSelfMember().canInteract(role);
        } catch (final RuntimeException exception) {
            this.logger.warn("Could not check role hierarchy for role {}: {}", role.getId(), this.failureMessage(exception));
	        return false;
        }
    }

    /**
     * Returns every role id this plugin controls: the linked role and every mapped role, with
     * blank and placeholder ids dropped.
     */
    private Collection<String> managedRoleIds(final Map<String, String> roleMap, final String linkedRoleId) {
        final Set<String> managed = new HashSet<>();
        if (!linkedRoleId.isBlank()) {
	        managed.add(linkedRoleId);
        }

        for (final String roleId : roleMap.values()) {
            final String configured = this.configuredRoleId(roleId);
            if (!configured.isBlank()) {
	            managed.add(configured);
            }
        }

        return managed;
    }

    private String roleNames(final List<Role> roles) {
        if (roles.isEmpty()) {
	        return "none";
        }

        // Names are sorted ignoring case, so Vip and admin come out as "@admin, @Vip".
        return roles.stream()
                .map(role -> "@" + role.getName())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .reduce((left, right) -> left + ", " + right)
                .orElse("none");
    }

    /**
     * Posts an event to the configured log channel; each event has its own flag, and the global
     * discord-logs.enabled switch is off by default.
     */
    private void logDiscord(final String eventName, final String message, final boolean eventEnabled) {
        // Each gate returns without any output, so a bad channel id or a bot that is down only
        // leaves log lines out.
        if (!eventEnabled || this.config == null || this.jda == null || !this.config.flag("discord-logs.enabled", false)) {
	        return;
        }

        final String channelId = this.config.text("discord-logs.channel-id", "");
        if (channelId.isBlank()) {
	        return;
        }

        final Guild guild = this.jda.getGuildById(this.config.text("discord.guild-id", ""));
        if (guild == null) {
	        return;
        }

        final TextChannel channel = guild.getTextChannelById(channelId);
        if (channel == null) {
	        return;
        }

        // The title line uses Discord's bold markdown, and the text follows on a new line.
        channel.sendMessage("**VLink " + eventName + "**\n" + message).queue(
                success -> {},
                failure -> this.logger.warn("Could not send VLink Discord log: {}", this.failureMessage(failure))
		);
    }

    /**
     * Shows the configured invite link and works even without a loaded config.
     */
    private void showDiscordInvite(final CommandSource source) {
        final String inviteUrl = this.config == null ? "" : this.config.text("discord.invite-url", "");
        if (inviteUrl.isBlank()) {
            this.send(source, this.message("discord-invite-not-configured", "<red>No Discord invite is configured yet.</red>"));
            return;
        }

        this.send(source, this.message("discord-invite", "<green>Join our Discord: <yellow>{url}</yellow></green>")
                .replace("{url}", inviteUrl));
    }

    /**
     * Prints one status line per part of the setup for admins, checking live state each time.
     */
    private void sendDebug(final CommandSource source) {
        this.send(source, this.message("debug-header", "<aqua>VLink debug</aqua>"));
        this.sendDebugLine(source, "Config", this.config == null ? this.debugError("not loaded") : this.debugOk());
        // configuredSecret treats any value beginning with "PUT_" as missing.
        this.sendDebugLine(source, "Bot token", this.configuredSecret(this.config == null ? "" : this.config.text("discord.bot-token", ""))
                ? this.debugOk()
                : this.debugError("missing"));
        this.sendDebugLine(source, "Guild ID", this.configuredSecret(this.config == null ? "" : this.config.text("discord.guild-id", ""))
                ? this.debugOk()
                : this.debugError("missing"));
        // The JDA status name, such as CONNECTED, shows how far the login has got.
        this.sendDebugLine(source, "JDA", this.jda == null ? this.debugError("not connected") : this.debugOk() + " <gray>(" + this.jda.getStatus().name() + ")</gray>");
        // The guild found here is passed on to the log channel and role mapping checks.
        final Guild guild = this.jda == null || this.config == null ? null : this.jda.getGuildById(this.config.text("discord.guild-id", ""));
        this.sendDebugLine(source, "Guild", guild == null ? this.debugError("not found") : this.debugOk() + " <gray>(" + guild.getName() + ")</gray>");
        this.sendDebugLine(source, "LuckPerms", this.luckPerms == null ? this.debugError("missing") : this.debugOk());
        // Always shown as OK, with the number of stored links.
        this.sendDebugLine(source, "Links", this.debugOk() + " <gray>(" + (this.linkStore == null ? 0 : this.linkStore.all().size()) + ")</gray>");
        this.sendDebugLine(source, "Invite", this.config != null && !this.config.text("discord.invite-url", "").isBlank()
                ? this.debugOk()
                : this.debugWarn("not configured"));
        this.sendDebugLine(source, "Log channel", this.debugLogChannel(guild));
        this.sendDebugLine(source, "Role mappings", this.debugRoleMappings(guild));
    }

    private void sendDebugLine(final CommandSource source, final String name, final String status) {
        this.send(source, this.message("debug-line", "<gray>{name}:</gray> {status}")
                .replace("{name}", name)
                .replace("{status}", status));
    }

    /**
     * Reports disabled logging as a warning, and a missing id or unknown channel as an error.
     */
    private String debugLogChannel(final Guild guild) {
        if (this.config == null || !this.config.flag("discord-logs.enabled", false)) {
	        return this.debugWarn("disabled");
        }

        final String channelId = this.config.text("discord-logs.channel-id", "");
        if (channelId.isBlank()) {
	        return this.debugError("missing channel id");
        }

        return guild != null && guild.getTextChannelById(channelId) != null
                ? this.debugOk()
                : this.debugError("channel not found");
    }

    /**
     * Checks every managed role id against the guild: first for roles that do not exist, then for
     * roles the bot cannot manage.
     */
    private String debugRoleMappings(final Guild guild) {
        if (this.config == null) {
	        return this.debugError("config missing");
        }

        final Map<String, String> roleMap = this.config.stringMap("roles.group-role-map");
        final String linkedRoleId = this.configuredRoleId(this.config.text("roles.linked-role-id", ""));
        final Collection<String> roleIds = this.managedRoleIds(roleMap, linkedRoleId);

        if (roleIds.isEmpty()) {
	        return this.debugWarn("no roles configured");
        }

        if (guild == null) {
	        return this.debugWarn(roleIds.size() + " configured, guild unavailable");
        }

        // Missing roles are reported before blocked ones; with three ids of which one is unknown
        // and one is too high, only "1 role id(s) not found" appears.
        final long missing = roleIds.stream()
                .filter(roleId -> guild.getRoleById(roleId) == null)
                .count();
        final long blocked = roleIds.stream()
                .map(guild::getRoleById)
                .filter(role -> role != null && !this.canInteract(guild, role))
                .count();

        // canInteract in the blocked count logs a warning for any role whose check throws.
        if (missing > 0) {
	        return this.debugError(missing + " role id(s) not found");
        }
        if (blocked > 0) {
	        return this.debugError(blocked + " role(s) above the bot");
        }
        return this.debugOk() + " <gray>(" + roleIds.size() + ")</gray>";
    }

    /**
     * True for a non-null, non-blank value that does not begin with "PUT_".
     */
    private boolean configuredSecret(final String value) {
        return value != null && !value.isBlank() && !value.startsWith("PUT_");
    }

    private String debugOk() {
        return this.message("debug-ok", "<green>OK</green>");
    }

    private String debugWarn(final String detail) {
        return this.message("debug-warn", "<yellow>{detail}</yellow>").replace("{detail}", detail);
    }

    private String debugError(final String detail) {
        return this.message("debug-error", "<red>{detail}</red>").replace("{detail}", detail);
    }

    /**
     * Turns a null, blank or placeholder role id into "", so callers only need isBlank.
     */
    private String configuredRoleId(final String roleId) {
        if (roleId == null || roleId.isBlank() || roleId.startsWith("PUT_")) {
	        return "";
        }
        return roleId;
    }

    /**
     * Sets the member's nickname from a configurable format; it is off unless enabled and skips
     * members the bot cannot manage.
     */
    private void syncNickname(final Member member, final UUID minecraftUuid) {
        if (!this.config.flag("nickname-sync.enabled", false)) {
	        return;
        }

        try {
            // Member.canInteract is false for members whose highest role is at or above the bot's,
            // and their nicknames cannot be changed.
            if (!member.getGuild().getSelfMember().canInteract(member)) {
                this.logger.debug("Skipping nickname sync for {} because the member is above or equal to the bot.", member.getId());
                return;
            }
        } catch (final RuntimeException exception) {
            this.logger.warn("Could not check nickname hierarchy for {}: {}", member.getId(), this.failureMessage(exception));
            return;
        }

        // The online username is preferred because it is current; otherwise the name stored with
        // the link is used.
        final String playerName = this.server.getPlayer(minecraftUuid)
                .map(Player::getUsername)
                .or(() -> this.linkStore.byMinecraft(minecraftUuid).map(LinkStore.LinkEntry::lastName))
                .orElse(null);
        if (playerName == null || playerName.isBlank()) {
	        return;
        }

        String nickname = this.config.text("nickname-sync.format", "{player}")
                .replace("{player}", playerName);
        // Discord nicknames hold at most 32 characters, so a 40-character result keeps its first
        // 32.
        if (nickname.length() > 32) {
	        nickname = nickname.substring(0, 32);
        }
        // An unchanged nickname sends no request; a member without a nickname has null here, which
        // never equals.
        if (nickname.equals(member.getNickname())) {
	        return;
        }

        try {
            member.modifyNickname(nickname).queue(
                    success -> {},
                    failure -> this.logger.warn("Could not sync Discord nickname for {}: {}", member.getId(), this.failureMessage(failure))
			);
        } catch (final RuntimeException exception) {
            this.logger.warn("Skipping nickname sync for {}: {}", member.getId(), this.failureMessage(exception));
        }
    }

    /**
     * Removes the player's own link; used by /link unlink and /unlink.
     */
    private void unlinkPlayer(final Player player) {
        // The entry is read first because the Discord id is needed for role removal after the link
        // is gone.
        final Optional<LinkStore.LinkEntry> linked = this.linkStore.byMinecraft(player.getUniqueId());
        if (linked.isEmpty()) {
            this.send(player, this.message("status-not-linked", "<yellow>This account is not linked.</yellow>"));
            return;
        }

        try {
            this.linkStore.unlink(player.getUniqueId());
        } catch (final IOException exception) {
            this.logger.error("Could not unlink {}", player.getUsername(), exception);
            this.send(player, this.message("unlink-failed", "<red>The link could not be removed.</red>"));
            return;
        }

        if (this.config != null && this.config.flag("roles.remove-managed-roles-on-unlink", true)) {
            // Runs only when the stored unlink succeeded.
            this.removeManagedDiscordRoles(linked.get().discordId());
        }

        this.send(player, this.message("unlinked", "<green>Link removed.</green>"));
    }

    /**
     * Looks up the linked Discord member for the status overview, falling back to "unknown" when
     * no bot or guild is available.
     */
    private void sendLinkOverview(final Player player, final LinkStore.LinkEntry link) {
        if (this.jda == null || this.config == null) {
            this.sendLinkOverview(player, link, this.message("unknown", "unknown"));
            return;
        }

        final Guild guild = this.jda.getGuildById(this.config.text("discord.guild-id", ""));
        if (guild == null) {
            this.sendLinkOverview(player, link, this.message("unknown", "unknown"));
            return;
        }

        // Both callbacks hand the chat output to a proxy scheduler task instead of sending it on
        // the JDA callback thread.
        guild.retrieveMemberById(link.discordId()).queue(
                member -> this.server.getScheduler()
                        .buildTask(this, () -> this.sendLinkOverview(player, link, member.getEffectiveName() + " (@" + member.getUser().getName() + ")"))
                        .schedule(),
                failure -> this.server.getScheduler()
                        .buildTask(this, () -> this.sendLinkOverview(player, link, this.message("unknown", "unknown")))
                        .schedule()
		);
    }

    /**
     * Sends every line of the configurable overview to the player with the link's values filled
     * in.
     */
    private void sendLinkOverview(final Player player, final LinkStore.LinkEntry link, final String discordName) {
        for (final String line : this.messageList("link-overview", this.defaultOverviewLines())) {
            this.send(player, this.replaceLinkPlaceholders(line, link, discordName));
        }
    }

    /**
     * Player and Discord names are cleaned because users choose them and the line is parsed as
     * MiniMessage; the UUID, id and date are built by code.
     */
    private String replaceLinkPlaceholders(final String line, final LinkStore.LinkEntry link, final String discordName) {
        return line
                .replace("{player}", this.cleanPlaceholder(link.lastName()))
                .replace("{uuid}", link.minecraftUuid().toString())
                .replace("{discord}", link.discordId())
                .replace("{discord-name}", this.cleanPlaceholder(discordName))
                .replace("{linked-at}", this.formatLinkedAt(link.linkedAt()));
    }

    /**
     * Drops angle brackets so a name cannot open MiniMessage tags: "<b>Bob" becomes "bBob". Null
     * becomes "".
     */
    private String cleanPlaceholder(final String value) {
	    return value == null ? "" : value.replace("<", "").replace(">", "");
    }

    /**
     * Parses the stored ISO-8601 instant and formats it with LINKED_AT_FORMAT; text that does not
     * parse is shown unchanged.
     */
    private String formatLinkedAt(final String linkedAt) {
        try {
            return LINKED_AT_FORMAT.format(Instant.parse(linkedAt));
        } catch (final DateTimeParseException exception) {
            return linkedAt;
        }
    }

	/**
	 * Default overview lines when the config has none; the first and last lines draw a
	 * struck-through row of spaces as a divider.
	 */
	private List<String> defaultOverviewLines() {
        return List.of(
                "<dark_gray><st>                                                </st></dark_gray>",
                "<aqua><bold>Account Link</bold></aqua>",
                "<gray>Minecraft:</gray> <white>{player}</white>",
                "<gray>Minecraft UUID:</gray> <yellow>{uuid}</yellow>",
                "<gray>Discord:</gray> <white>{discord-name}</white>",
                "<gray>Discord ID:</gray> <yellow>{discord}</yellow>",
                "<gray>Linked since:</gray> <green>{linked-at}</green>",
                "<dark_gray><st>                                                </st></dark_gray>"
		);
    }

    /**
     * Returns the configured language in lower case, or "en" when no config is loaded or the value
     * is blank.
     */
    private String language() {
        if (this.config == null) {
	        return "en";
        }

        final String language = this.config.text("language", "en").toLowerCase(Locale.ROOT);
	    return language.isBlank() ? "en" : language;
    }

    /**
     * Resolves a message key in three steps with a final fallback. With language "de" and key
     * "prefix" it tries messages.de.prefix, then messages.en.prefix, then messages.prefix, and
     * then the hard-coded text.
     */
    private String message(final String key, final String fallback) {
        if (this.config == null) {
	        return fallback;
        }

        final String language = this.language();
        // null is passed as the default, so a null result moves on to the next step.
        String translated = this.config.text("messages." + language + "." + key, null);
	    if (translated != null) {
	        return translated;
	    }

        translated = this.config.text("messages.en." + key, null);
	    if (translated != null) {
	        return translated;
	    }

        // Only this last step uses the caller's fallback.
        return this.config.text("messages." + key, fallback);
    }

    /**
     * Same lookup order as message, for multi-line entries such as the link overview.
     */
    private List<String> messageList(final String key, final List<String> fallback) {
        if (this.config == null) {
	        return fallback;
        }

        final String language = this.language();
        List<String> translated = this.config.stringList("messages." + language + "." + key, null);
	    if (translated != null) {
	        return translated;
	    }

        translated = this.config.stringList("messages.en." + key, null);
	    if (translated != null) {
	        return translated;
	    }

        return this.config.stringList("messages." + key, fallback);
    }

    /**
     * Prefers the exception message and falls back to the class name, such as
     * "HierarchyException", when the message is null or blank.
     */
    private String failureMessage(final Throwable failure) {
        if (failure == null) {
	        return "unknown";
        }

        final String message = failure.getMessage();
	    return message != null && !message.isBlank() ? message : failure.getClass().getSimpleName();
    }

    /**
     * Every chat output passes through format, so the prefix and MiniMessage parsing apply to all
     * of it.
     */
    private void send(final CommandSource source, final String message) {
        source.sendMessage(this.format(message));
    }

    /**
     * Allows sync code to run with or without someone to report to.
     */
    private void sendOptional(final CommandSource source, final String message) {
        if (source == null) {
	        return;
        }
        this.send(source, message);
    }

    /**
     * The prefix is itself a translatable message and is prepended before parsing, so its tags may
     * wrap the text.
     */
    private Component format(final String message) {
        final String prefix = this.config == null ? "" : this.message("prefix", "");
        return this.miniMessage.deserialize(prefix + message);
    }

    /**
     * Handles /link: sync, status, unlink and discord as first argument; otherwise shows the
     * overview for a linked player or creates a code.
     */
    private final class LinkCommand implements SimpleCommand {

        @Override
        public void execute(final Invocation invocation) {
            final CommandSource source = invocation.source();
	        // Console and other non-player sources get a refusal.
	        if (!(source instanceof final Player player)) {
                VLinkPlugin.this.send(source, VLinkPlugin.this.message("players-only-link", "<red>Only players can use /link.</red>"));
                return;
	        }

            // A failed first load leaves no link store, so nothing below can answer.
            if (VLinkPlugin.this.linkStore == null) {
                VLinkPlugin.this.send(player, VLinkPlugin.this.message("not-loaded", "<red>VLink could not load its config. Please contact the team.</red>"));
                return;
            }

            final String[] args = invocation.arguments();
            // Subcommands compare case-insensitively and extra arguments are ignored; an unknown
            // first argument such as "/link foo" behaves like plain /link.
            if (args.length > 0 && args[0].equalsIgnoreCase("sync")) {
                final Optional<LinkStore.LinkEntry> linked = VLinkPlugin.this.linkStore.byMinecraft(player.getUniqueId());
                if (linked.isEmpty()) {
                    VLinkPlugin.this.send(player, VLinkPlugin.this.message("not-linked", "<red>You are not linked yet. Use /link.</red>"));
                    return;
                }

                VLinkPlugin.this.syncRoles(player.getUniqueId(), linked.get().discordId(), player);
                return;
            }

            if (args.length > 0 && args[0].equalsIgnoreCase("status")) {
                final Optional<LinkStore.LinkEntry> linked = VLinkPlugin.this.linkStore.byMinecraft(player.getUniqueId());
                if (linked.isEmpty()) {
                    VLinkPlugin.this.send(player, VLinkPlugin.this.message("status-not-linked", "<yellow>This account is not linked.</yellow>"));
                    return;
                }

                VLinkPlugin.this.sendLinkOverview(player, linked.get());
                return;
            }

            if (args.length > 0 && args[0].equalsIgnoreCase("unlink")) {
                VLinkPlugin.this.unlinkPlayer(player);
                return;
            }

            if (args.length > 0 && args[0].equalsIgnoreCase("discord")) {
                VLinkPlugin.this.showDiscordInvite(player);
                return;
            }

            // A player who is already linked gets the overview and no new code.
            final Optional<LinkStore.LinkEntry> linked = VLinkPlugin.this.linkStore.byMinecraft(player.getUniqueId());
            if (linked.isPresent()) {
                VLinkPlugin.this.sendLinkOverview(player, linked.get());
                return;
            }

            // Codes and the cooldown are read from the config, which a failed load leaves null.
            if (VLinkPlugin.this.config == null) {
                VLinkPlugin.this.send(player, VLinkPlugin.this.message("not-loaded", "<red>VLink could not load its config. Please contact the team.</red>"));
                return;
            }

            // The cooldown is checked before createCode, which starts a new cooldown.
            final long cooldown = VLinkPlugin.this.remainingLinkCooldown(player);
            if (cooldown > 0) {
                VLinkPlugin.this.send(player, VLinkPlugin.this.message("link-cooldown", "<red>Please wait {seconds}s before creating another link code.</red>")
                        .replace("{seconds}", Long.toString(cooldown)));
                return;
            }

            // The same code is filled into both placeholders, so the message can show the full
            // Discord command.
            final String code = VLinkPlugin.this.createCode(player);
            VLinkPlugin.this.send(player, VLinkPlugin.this.message("link-created", "<green>Your code is <yellow>{code}</yellow>. Use this in Discord: <yellow>/link {code}</yellow></green>")
                    .replace("{code}", code));
        }

        /**
         * Completes only the first argument by prefix; typing "s" offers sync and status.
         */
        @Override
        public List<String> suggest(final Invocation invocation) {
            if (invocation.arguments().length == 1) {
                final String typed = invocation.arguments()[0].toLowerCase(Locale.ROOT);
                return List.of("sync", "status", "unlink", "discord").stream()
                        .filter(command -> command.startsWith(typed))
                        .toList();
            }

	        return List.of();
        }
    }

    /**
     * Standalone form of /link unlink, with the same store check.
     */
    private final class UnlinkCommand implements SimpleCommand {

        @Override
        public void execute(final Invocation invocation) {
            final CommandSource source = invocation.source();
	        if (!(source instanceof final Player player)) {
                VLinkPlugin.this.send(source, VLinkPlugin.this.message("players-only-unlink", "<red>Only players can use /unlink.</red>"));
                return;
	        }

            if (VLinkPlugin.this.linkStore == null) {
                VLinkPlugin.this.send(player, VLinkPlugin.this.message("not-loaded", "<red>VLink could not load its config. Please contact the team.</red>"));
                return;
            }

            VLinkPlugin.this.unlinkPlayer(player);
        }
    }

    /**
     * Shows the invite to any source, including the console.
     */
    private final class DiscordCommand implements SimpleCommand {

        @Override
        public void execute(final Invocation invocation) {
            VLinkPlugin.this.showDiscordInvite(invocation.source());
        }
    }

    /**
     * Admin command; every subcommand needs the vlink.admin permission.
     */
    private final class AdminCommand implements SimpleCommand {

        @Override
        public void execute(final Invocation invocation) {
            final CommandSource source = invocation.source();
            // The permission is checked before anything else, so even the usage text stays hidden.
            if (!source.hasPermission("vlink.admin")) {
                VLinkPlugin.this.send(source, VLinkPlugin.this.message("no-permission", "<red>You do not have permission to do that.</red>"));
                return;
            }

            final String[] args = invocation.arguments();
            if (args.length == 0) {
                VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-usage", "<yellow>Use /vlink reload|sync|unlink|status|lookup|preview|debug</yellow>"));
                return;
            }

            // Reload runs on the command thread and the confirmation is sent once it returns.
            if (args[0].equalsIgnoreCase("reload")) {
                VLinkPlugin.this.reload();
                VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-reloaded", "<green>VLink was reloaded.</green>"));
                return;
            }

            if (args[0].equalsIgnoreCase("debug")) {
                VLinkPlugin.this.sendDebug(source);
                return;
            }

            if (args[0].equalsIgnoreCase("sync")) {
                if (args.length < 2) {
                    VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-sync-usage", "<yellow>Use /vlink sync <player|all></yellow>"));
                    return;
                }

                // "all" is read as the keyword before any name lookup.
                if (args[1].equalsIgnoreCase("all")) {
                    VLinkPlugin.this.syncAllLinkedAccounts();
                    VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-sync-all-started", "<green>Sync started for all linked accounts.</green>"));
                    return;
                }

                // A target is first resolved as an online player, then by the stored name.
                final Optional<LinkStore.LinkEntry> target = VLinkPlugin.this.findLinkedTarget(args[1]);
                if (target.isEmpty()) {
                    VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-target-not-linked", "<red>No linked account was found for this player.</red>"));
                    return;
                }

                VLinkPlugin.this.syncRoles(target.get().minecraftUuid(), target.get().discordId(), source);
                return;
            }

            if (args[0].equalsIgnoreCase("unlink")) {
                if (args.length < 2) {
                    VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-unlink-usage", "<yellow>Use /vlink unlink <player></yellow>"));
                    return;
                }

                final Optional<LinkStore.LinkEntry> target = VLinkPlugin.this.findLinkedTarget(args[1]);
                if (target.isEmpty()) {
                    VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-target-not-linked", "<red>No linked account was found for this player.</red>"));
                    return;
                }

                // Same steps as unlinkPlayer but for any player, plus a Discord log entry naming
                // the admin action.
                try {
                    VLinkPlugin.this.linkStore.unlink(target.get().minecraftUuid());
                } catch (final IOException exception) {
                    VLinkPlugin.this.logger.error("Could not unlink {}", args[1], exception);
                    VLinkPlugin.this.send(source, VLinkPlugin.this.message("unlink-failed", "<red>The link could not be removed.</red>"));
                    return;
                }

                // The config may be null after a failed reload, hence the guard.
                if (VLinkPlugin.this.config != null && VLinkPlugin.this.config.flag("roles.remove-managed-roles-on-unlink", true)) {
                    VLinkPlugin.this.removeManagedDiscordRoles(target.get().discordId());
                }

                VLinkPlugin.this.logDiscord(
                        "unlink",
                        "Admin unlinked Minecraft account " + target.get().lastName() + " (" + target.get().minecraftUuid() + ") from Discord ID " + target.get().discordId() + ".",
                        VLinkPlugin.this.config != null && VLinkPlugin.this.config.flag("discord-logs.log-unlink", true)
				);
                VLinkPlugin.this.send(source, VLinkPlugin.this.message("unlinked", "<green>Link removed.</green>"));
                return;
            }

            if (args[0].equalsIgnoreCase("status")) {
                if (args.length < 2) {
                    VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-status-usage", "<yellow>Use /vlink status <player></yellow>"));
                    return;
                }

                final Optional<LinkStore.LinkEntry> target = VLinkPlugin.this.findLinkedTarget(args[1]);
                if (target.isEmpty()) {
                    VLinkPlugin.this.send(source, VLinkPlugin.this.message("status-not-linked", "<yellow>This account is not linked.</yellow>"));
                    return;
                }

                VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-status-linked", "<green>{player} is linked with Discord ID <yellow>{discord}</yellow>.</green>")
                        .replace("{player}", target.get().lastName())
                        .replace("{discord}", target.get().discordId()));
                return;
            }

            // Accepts a Discord id, a mention, a UUID or a player name; see findLinkedLookup for
            // the order.
            if (args[0].equalsIgnoreCase("lookup")) {
                if (args.length < 2) {
                    VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-lookup-usage", "<yellow>Use /vlink lookup <player|uuid|discord-id|mention></yellow>"));
                    return;
                }

                // The stored link time goes through formatLinkedAt so admins see local time.
                final Optional<LinkStore.LinkEntry> target = VLinkPlugin.this.findLinkedLookup(args[1]);
                if (target.isEmpty()) {
                    VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-target-not-linked", "<red>No linked account was found for this player.</red>"));
                    return;
                }

                VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-lookup-linked", "<green>{player}</green> <gray>({uuid}) is linked with Discord ID</gray> <yellow>{discord}</yellow><gray>. Linked since:</gray> <green>{linked-at}</green>")
                        .replace("{player}", target.get().lastName())
                        .replace("{uuid}", target.get().minecraftUuid().toString())
                        .replace("{discord}", target.get().discordId())
                        .replace("{linked-at}", VLinkPlugin.this.formatLinkedAt(target.get().linkedAt())));
                return;
            }

            // Shows what a sync would change without applying it.
            if (args[0].equalsIgnoreCase("preview")) {
                if (args.length < 2) {
                    VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-preview-usage", "<yellow>Use /vlink preview <player></yellow>"));
                    return;
                }

                final Optional<LinkStore.LinkEntry> target = VLinkPlugin.this.findLinkedTarget(args[1]);
                if (target.isEmpty()) {
                    VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-target-not-linked", "<red>No linked account was found for this player.</red>"));
                    return;
                }

                VLinkPlugin.this.previewRoles(target.get().minecraftUuid(), target.get().discordId(), target.get().lastName(), source);
                return;
            }

            VLinkPlugin.this.send(source, VLinkPlugin.this.message("admin-usage", "<yellow>Use /vlink reload|sync|unlink|status|lookup|preview|debug</yellow>"));
        }

        /**
         * First argument: subcommand names by prefix; second argument: stored player names, plus
         * "all" for sync.
         */
        @Override
        public List<String> suggest(final Invocation invocation) {
            final String[] args = invocation.arguments();
            if (args.length == 1) {
                final String typed = args[0].toLowerCase(Locale.ROOT);
                return List.of("reload", "sync", "unlink", "status", "lookup", "preview", "debug").stream()
                        .filter(command -> command.startsWith(typed))
                        .toList();
            }

            if (args.length == 2 && args[0].equalsIgnoreCase("sync")) {
                return VLinkPlugin.this.suggestLinkedPlayers(args[1], true);
            }

            if (args.length == 2 && (args[0].equalsIgnoreCase("unlink") || args[0].equalsIgnoreCase("status"))) {
                return VLinkPlugin.this.suggestLinkedPlayers(args[1], false);
            }

            if (args.length == 2 && args[0].equalsIgnoreCase("preview")) {
                return VLinkPlugin.this.suggestLinkedPlayers(args[1], false);
            }

            return List.of();
        }
    }

    /**
     * Resolves a player name to a link, preferring an online player's UUID so a renamed player is
     * found under their current name.
     */
    private Optional<LinkStore.LinkEntry> findLinkedTarget(final String name) {
        // Velocity matches the name against online players only.
        final Optional<Player> online = this.server.getPlayer(name);
        if (online.isPresent()) {
            final Optional<LinkStore.LinkEntry> linked = this.linkStore.byMinecraft(online.get().getUniqueId());
	        if (linked.isPresent()) {
	            return linked;
	        }
        }

        // Falls back to the name stored with the link, which also covers offline players.
        return this.linkStore.byLastName(name);
    }

    /**
     * Tries the query as a Discord id, then as a UUID, then as a player name, returning the first
     * match.
     */
    private Optional<LinkStore.LinkEntry> findLinkedLookup(final String query) {
        final String discordId = this.normalizeDiscordId(query);
        if (!discordId.isBlank()) {
            final Optional<LinkStore.LinkEntry> byDiscord = this.linkStore.byDiscord(discordId);
	        if (byDiscord.isPresent()) {
	            return byDiscord;
	        }
        }

        // UUID.fromString throws IllegalArgumentException for any other text, which just moves on
        // to the name lookup.
        try {
            final Optional<LinkStore.LinkEntry> byUuid = this.linkStore.byMinecraft(UUID.fromString(query));
	        if (byUuid.isPresent()) {
	            return byUuid;
	        }
        } catch (final IllegalArgumentException ignored) {
	    }

        return this.findLinkedTarget(query);
    }

    /**
     * Returns the bare user id from a raw id or a user mention, or "" when the text is neither.
     */
    private String normalizeDiscordId(final String query) {
        String trimmed = query.trim();
        if (trimmed.startsWith("<@") && trimmed.endsWith(">")) {
            // "<@!123456789012345678>" becomes "!123456789012345678"; the next step drops the "!"
            // used in nickname mentions.
            trimmed = trimmed.substring(2, trimmed.length() - 1);
            if (trimmed.startsWith("!")) {
	            trimmed = trimmed.substring(1);
            }
        }
        // Only 15 to 25 digits count as an id; a role mention such as "<@&…>" keeps the "&" and
        // yields "".
        return trimmed.matches("\\d{15,25}") ? trimmed : "";
    }

    /**
     * Suggests stored player names starting with the typed text, sorted ignoring case; an empty
     * prefix matches every name.
     */
    private List<String> suggestLinkedPlayers(final String typed, final boolean includeAll) {
        final String lowered = typed.toLowerCase(Locale.ROOT);
        final List<String> suggestions = new ArrayList<>();
        // "all" is added ahead of the names when requested and matching.
        if (includeAll && "all".startsWith(lowered)) {
	        suggestions.add("all");
        }

        this.linkStore.all().stream()
                .map(LinkStore.LinkEntry::lastName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(lowered))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(suggestions::add);

        return suggestions;
    }

    /**
     * Receives JDA events on JDA's threads; one instance is attached to each bot built by
     * restartBot.
     */
    private final class DiscordListener extends ListenerAdapter {

        /**
         * Registers the four guild slash commands once the bot is ready; descriptions come from
         * message, so they follow the language at bot start.
         */
        @Override
        public void onReady(final @NotNull ReadyEvent event) {
            final String guildId = VLinkPlugin.this.config.text("discord.guild-id", "");
            final Guild guild = event.getJDA().getGuildById(guildId);
            if (guild == null) {
                VLinkPlugin.this.logger.error("Discord guild {} was not found. Is the bot on the server?", guildId);
                return;
            }

            // upsertCommand creates a command or updates an existing one of the same name, so
            // running this at each start is fine.
            this.queueCommandRegistration(
                    "link",
                    guild.upsertCommand("link", VLinkPlugin.this.message("discord.command.link.description", "Link your Minecraft account."))
                            .addOption(OptionType.STRING, "code", VLinkPlugin.this.message("discord.command.link.option-code", "Your code from /link"), true)
			);
            this.queueCommandRegistration(
                    "sync",
                    guild.upsertCommand("sync", VLinkPlugin.this.message("discord.command.sync.description", "Synchronize your Minecraft roles."))
			);
            this.queueCommandRegistration(
                    "status",
                    guild.upsertCommand("status", VLinkPlugin.this.message("discord.command.status.description", "Show your link status."))
			);
            this.queueCommandRegistration(
                    "unlink",
                    guild.upsertCommand("unlink", VLinkPlugin.this.message("discord.command.unlink.description", "Remove your Minecraft link."))
			);

            VLinkPlugin.this.logger.info("VLink bot is ready.");
        }

        /**
         * Sends a registration request; a failure is only logged and leaves the other commands
         * unaffected.
         */
        private void queueCommandRegistration(final String command, final RestAction<?> action) {
            action.queue(
                    success -> {},
                    failure -> VLinkPlugin.this.logger.warn("Could not register Discord /{} command: {}", command, VLinkPlugin.this.failureMessage(failure))
			);
        }

        @Override
        public void onSlashCommandInteraction(final @NotNull SlashCommandInteractionEvent event) {
            // Commands are only answered in the configured guild. Direct messages, where getGuild
            // returns null, and a config that failed to load get the same refusal.
            if (VLinkPlugin.this.config == null || event.getGuild() == null || !event.getGuild().getId().equals(VLinkPlugin.this.config.text("discord.guild-id", ""))) {
                event.reply(VLinkPlugin.this.message("discord.wrong-server", "This command is not active on this server.")).setEphemeral(true).queue();
                return;
            }

            // Names other than the four registered ones get no reply at all.
            switch (event.getName()) {
                case "link" -> {
                    // The option is required, so it is normally present; if absent the empty code
                    // leads to the invalid-code reply.
                    final String code = event.getOption("code") == null ? "" : event.getOption("code").getAsString();
                    VLinkPlugin.this.handleDiscordLink(event, code);
                }
	            case "sync" -> VLinkPlugin.this.handleDiscordSync(event);
	            case "status" -> VLinkPlugin.this.handleDiscordStatus(event);
	            case "unlink" -> VLinkPlugin.this.handleDiscordUnlink(event);
	            default -> {
	            }
            }
        }

        /**
         * Deletes the link of a member who left the configured guild, unless the config turns this
         * off.
         */
        @Override
        public void onGuildMemberRemove(final @NotNull GuildMemberRemoveEvent event) {
            if (VLinkPlugin.this.config == null || !VLinkPlugin.this.config.flag("linking.unlink-on-discord-leave", true)) {
                return;
            }
            // Leave events from any other guild the bot is in are ignored.
            if (!event.getGuild().getId().equals(VLinkPlugin.this.config.text("discord.guild-id", ""))) {
                return;
            }

            final Optional<LinkStore.LinkEntry> removed;
            try {
                // No roles are removed here because the member has already left the guild.
                removed = VLinkPlugin.this.linkStore.unlinkDiscord(event.getUser().getId());
            } catch (final IOException exception) {
                VLinkPlugin.this.logger.error("Could not unlink Discord user {} after guild leave.", event.getUser().getId(), exception);
                return;
            }

            if (removed.isEmpty()) {
                return;
            }

            VLinkPlugin.this.logDiscord(
                    "discord-leave",
                    "Removed link for Minecraft account " + removed.get().lastName() + " (" + removed.get().minecraftUuid() + ") because Discord user " + event.getUser().getAsMention() + " left the server.",
                    VLinkPlugin.this.config.flag("discord-logs.log-discord-leave", true)
			);
            // An online player is told in chat that their link is gone.
            VLinkPlugin.this.server.getPlayer(removed.get().minecraftUuid())
                    .ifPresent(player -> VLinkPlugin.this.send(player, VLinkPlugin.this.message("discord.auto-unlinked-leave", "Link removed because the Discord member left the server.")));
        }
    }

    /**
     * The roles one sync would add and remove; both lists hold only roles the bot can interact
     * with.
     */
    private record RolePlan(List<Role> rolesToAdd, List<Role> rolesToRemove) {

        /**
         * An empty plan means no Discord request is needed.
         */
        private boolean empty() {
            return this.rolesToAdd.isEmpty() && this.rolesToRemove.isEmpty();
        }
    }
}
