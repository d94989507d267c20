/*
 * Links Minecraft players on a Paper server to Discord accounts and keeps their Discord roles in
 * step with their LuckPerms groups. A player runs /link in game to get a short one-time code,
 * which is held in pendingLinks. The bot's /link slash command consumes that code and writes the
 * pair to the link store. Role sync loads the player's groups asynchronously, builds a RolePlan of
 * roles to add and remove, and applies it through JDA. It runs on join, on a repeating async
 * timer, and on demand from game and Discord commands. The fields config, linkStore, luckPerms and
 * jda are shared by every handler and are set by reloadPlugin, so most paths check them for null
 * first.
 */
package de.telratec.discordlink;

import de.telratec.discordlink.libs.bstats.bukkit.Metrics;
import de.telratec.discordlink.libs.bstats.charts.SimplePie;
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

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as the Bukkit listener for player joins. The four command executors and the Discord
 * listener are inner classes, so they read and change the same fields through
 * PaperVLinkPlugin.this.
 */
public final class PaperVLinkPlugin extends JavaPlugin implements Listener {
    /**
     * Renders stored link times as day.month.year hours:minutes in the JVM's default time zone. It
     * is used only for the {linked-at} placeholder.
     */
    private static final DateTimeFormatter LINKED_AT_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
            .withZone(ZoneId.systemDefault());

    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Supplies each character of a link code; SecureRandom keeps later codes from being
     * predictable from earlier ones.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Pending codes keyed by the upper-case code string. The /link command writes them on the
     * server thread, and the Discord /link handler removes them on JDA threads, so the map is
     * concurrent. A player has at most one entry, because createCode drops the player's earlier
     * code before adding a new one. The map is held only in memory and is not cleared on reload.
     */
    private final Map<String, PendingLink> pendingLinks = new ConcurrentHashMap<>();
    /**
     * Holds the time each player last received a code, as read by remainingLinkCooldown. Each new
     * code overwrites the player's entry.
     */
    private final Map<UUID, Instant> linkCooldowns = new ConcurrentHashMap<>();

    /**
     * Null before the first load and again after any failed load; handlers test it before reading
     * settings.
     */
    private VLinkConfig config;
    /**
     * Assigned before load() is called, so if that load throws, this field holds the new store
     * while config is null.
     */
    private LinkStore linkStore;
    /**
     * Null when the LuckPerms API was unavailable at the last reload; syncRoles and previewRoles
     * refuse to run then, but linking still works.
     */
    private LuckPerms luckPerms;
    /**
     * The current bot session. It is null when the token or guild ID is unset, when building
     * failed, or after shutdownBot.
     */
    private JDA jda;
    /**
     * Repeating async sync timer. It is null when disabled by config or when no load has
     * succeeded.
     */
    private BukkitTask periodicSyncTask;

    @Override
    public void onEnable() {
        // Registers bStats metrics with one pie chart whose value is the constant "Paper".
        Metrics metrics = new Metrics(this, 31571);
        metrics.addCustomChart(new SimplePie("platform", () -> "Paper"));

        // The first load happens before any executor is registered, so no command can run ahead of
        // it.
        this.reloadPlugin();
        this.getServer().getPluginManager().registerEvents(this, this);

        // Each name must also be declared in plugin.yml; registerCommand only logs a warning for a
        // missing one, and the plugin carries on without that command.
        this.registerCommand("link", new LinkCommand());
        this.registerCommand("unlink", new UnlinkCommand());
        this.registerCommand("discord", new DiscordCommand());
        this.registerCommand("vlink", new AdminCommand());
    }

    @Override
    public void onDisable() {
        // Cancels the timer before the bot goes away, so no new async sync starts against a
        // session that is being closed.
        this.stopPeriodicSync();
        this.shutdownBot();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Skips when the config failed to load, or when linking.sync-on-join is false (it defaults
        // to true).
        if (this.config == null || !this.config.flag("linking.sync-on-join", true)) {
            return;
        }

        // Only linked players are synced. Feedback is null, so the joining player sees no chat
        // output from the sync.
        this.linkStore.byMinecraft(event.getPlayer().getUniqueId()).ifPresent(link -> {
            this.syncRoles(event.getPlayer().getUniqueId(), link.discordId(), null);
        });
    }

    private void registerCommand(String name, CommandExecutor executor) {
        // Bukkit's getCommand returns null for any name not declared in plugin.yml.
        PluginCommand command = this.getCommand(name);
        if (command == null) {
            this.getLogger().warning("Command /" + name + " is missing from plugin.yml.");
            return;
        }

        command.setExecutor(executor);
        // LinkCommand and AdminCommand also implement TabCompleter and so get custom completion;
        // the other executors get none from this plugin.
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    /**
     * Stops the periodic sync before anything else, so an old task never runs against a
     * half-reloaded config. If loading fails, config becomes null, the bot and sync are not
     * restarted, and every handler that checks config does nothing or says it could not load.
     */
    private void reloadPlugin() {
        this.stopPeriodicSync();

        try {
            Path dataDirectory = this.getDataFolder().toPath();
            this.config = VLinkConfig.load(dataDirectory);
            this.linkStore = new LinkStore(dataDirectory);
            // If this load throws, the catch below leaves config null, and neither the bot nor the
            // timer is touched.
            this.linkStore.load();
        } catch (IOException exception) {
            this.getLogger().severe("Could not load VLink config/storage: " + this.failureMessage(exception));
            this.config = null;
            return;
        }

        try {
            // LuckPermsProvider.get throws IllegalStateException when the API is not loaded. The
            // plugin keeps running without it, and only role sync and previews are blocked.
            this.luckPerms = LuckPermsProvider.get();
        } catch (IllegalStateException exception) {
            this.luckPerms = null;
            this.getLogger().severe("LuckPerms is required for VLink.");
        }

        // The bot and the timer are restarted only after a successful load, because both read
        // config.
        this.restartBot();
        this.restartPeriodicSync();
    }

    private void restartBot() {
        // Closes the previous session first, so a reload never leaves two bot sessions answering
        // commands.
        this.shutdownBot();

        String token = this.config.text("discord.bot-token", "");
        String guildId = this.config.text("discord.guild-id", "");
        // Blank values and the two placeholder values both count as unset. Because shutdownBot has
        // already run, jda stays null in that case.
        if (token.isBlank() || token.equals("PUT_TOKEN_HERE") || guildId.isBlank()
                || guildId.equals("PUT_GUILD_ID_HERE")) {
            this.getLogger().warning("VLink bot token/guild-id is not configured yet.");
            return;
        }

        try {
            // The GUILD_MEMBERS intent is needed for JDA to deliver GuildMemberRemoveEvent to
            // onGuildMemberRemove. build() returns before the session is ready, and slash commands
            // are registered later, in onReady.
            this.jda = JDABuilder.createDefault(token)
                    .enableIntents(GatewayIntent.GUILD_MEMBERS)
                    .addEventListeners(new DiscordListener())
                    .build();
        } catch (Exception exception) {
            // Any exception from the builder is only logged, and jda stays null, which every
            // bot-dependent path checks.
            this.getLogger().severe("Could not start Discord bot: " + this.failureMessage(exception));
        }
    }

    private void shutdownBot() {
        if (this.jda != null) {
            // shutdownNow ends the session without waiting for queued REST requests to complete.
            this.jda.shutdownNow();
            this.jda = null;
        }
    }

    private void restartPeriodicSync() {
        this.stopPeriodicSync();
        // A value of zero or less disables periodic sync entirely.
        int minutes = this.config.number("linking.periodic-sync-minutes", 10);
        if (minutes <= 0) {
            return;
        }

        // Converts minutes to server ticks at 20 ticks per second; the 60L makes the product a
        // long, so large values cannot overflow an int. Example: 10 minutes gives 10 × 60 × 20 =
        // 12,000 ticks, used as both the first delay and the period. The task runs on a scheduler
        // worker thread, not the server thread.
        this.periodicSyncTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                this,
                this::syncAllLinkedAccounts,
                minutes * 60L * 20L,
                minutes * 60L * 20L);
    }

    private void stopPeriodicSync() {
        if (this.periodicSyncTask != null) {
            this.periodicSyncTask.cancel();
            this.periodicSyncTask = null;
        }
    }

    private String createCode(Player player) {
        // Purges expired codes first, so the collision check below only compares against live
        // codes.
        this.cleanupExpiredLinks();
        // Drops the player's earlier code, expired or not, so a player never has two valid codes
        // at once.
        this.pendingLinks.entrySet().removeIf(entry -> entry.getValue().minecraftUuid().equals(player.getUniqueId()));

        // Uses a length of at least 4, whatever the config says. With the 32-character alphabet
        // below, the default length of 6 gives 32^6 = 1,073,741,824 possible codes.
        int length = Math.max(4, this.config.number("linking.code-length", 6));
        // Leaves out look-alike characters such as I, O, 0 and 1.
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        String code;

        // Draws again until the code is not already a key of pendingLinks, so put() below cannot
        // replace another player's pending link.
        do {
            StringBuilder builder = new StringBuilder(length);
            for (int index = 0; index < length; index++) {
                builder.append(alphabet.charAt(this.random.nextInt(alphabet.length())));
            }
            code = builder.toString();
        } while (this.pendingLinks.containsKey(code));

        // The expiry is at least one minute. With the default of 10, a code issued now stays valid
        // until now plus 10 minutes.
        Instant expiresAt = Instant.now()
                .plus(Duration.ofMinutes(Math.max(1, this.config.number("linking.code-expire-minutes", 10))));
        this.pendingLinks.put(code, new PendingLink(code, player.getUniqueId(), player.getName(), expiresAt));
        // The cooldown starts when a code is issued, not when it is redeemed.
        this.linkCooldowns.put(player.getUniqueId(), Instant.now());

        return code;
    }

    /**
     * Returns the whole seconds left before the player may request another code. Example: with a
     * 30 s cooldown and the last code 12.7 s ago, toSeconds truncates the elapsed time to 12, so
     * 18 is returned. After 30 s or more, the result clamps to 0.
     */
    private long remainingLinkCooldown(Player player) {
        int cooldownSeconds = Math.max(0, this.config.number("linking.command-cooldown-seconds", 30));
        // A configured value of 0 or less disables the cooldown.
        if (cooldownSeconds <= 0) {
            return 0L;
        }

        // A player who has received no code since the plugin was enabled has no entry and may
        // request one at once.
        Instant lastUse = this.linkCooldowns.get(player.getUniqueId());
        if (lastUse == null) {
            return 0L;
        }

        long elapsed = Duration.between(lastUse, Instant.now()).toSeconds();
        return Math.max(0L, cooldownSeconds - elapsed);
    }

    private void cleanupExpiredLinks() {
        // Called before a code is issued and before one is redeemed. Otherwise, expired entries
        // stay in the map until then.
        this.pendingLinks.entrySet().removeIf(entry -> entry.getValue().expired());
    }

    /**
     * Redeems a code sent with the Discord /link command; it runs on a JDA event thread.
     */
    private void handleDiscordLink(SlashCommandInteractionEvent event, String code) {
        this.cleanupExpiredLinks();
        // remove() consumes the code at once, so the same code cannot be redeemed twice. Codes are
        // issued in upper case, so upper-casing the input lets "ab3k9x" match "AB3K9X".
        PendingLink pending = this.pendingLinks.remove(code.toUpperCase(Locale.ROOT));
        // The expired() check covers a code that lapsed between the cleanup and the remove.
        if (pending == null || pending.expired()) {
            event.reply(this.message(
                    "discord.invalid-code",
                    "The code is invalid or expired. Create a new code ingame with /link."))
                    .setEphemeral(true)
                    .queue();
            return;
        }

        try {
            this.linkStore.link(pending.minecraftUuid(), pending.playerName(), event.getUser().getId());
        } catch (IOException exception) {
            this.getLogger().severe("Could not save linked account: " + this.failureMessage(exception));
            event.reply(this.message("discord.save-failed", "The link could not be saved. Please contact the team."))
                    .setEphemeral(true)
                    .queue();
            return;
        }
        // Ephemeral replies are shown only to the Discord user who ran the command.
        event.reply(this.message("linked-success", "Linked with Minecraft account {player}.")
                .replace("{player}", pending.playerName())).setEphemeral(true).queue();
        // The log entry is written only after the link is saved, so a failed save produces no link
        // log.
        this.logDiscord(
                "link",
                "Linked Minecraft account " + pending.playerName() + " (" + pending.minecraftUuid() + ") with Discord user "
                        + event.getUser().getAsMention() + ".",
                this.config.flag("discord-logs.log-link", true));

        Player player = Bukkit.getPlayer(pending.minecraftUuid());
        if (player != null) {
            // An online player is told in game and gets a sync that reports back to them in chat.
            this.send(player, this.message("link-complete-syncing", "<green>Discord account linked. Syncing roles...</green>"));
            this.syncRoles(player.getUniqueId(), event.getUser().getId(), player);
        }

        this.syncRoles(pending.minecraftUuid(), event.getUser().getId(), null);
    }

    private void handleDiscordSync(SlashCommandInteractionEvent event) {
        // Looks up by the caller's own Discord ID, so a user can only sync their own link.
        Optional<LinkStore.LinkEntry> linked = this.linkStore.byDiscord(event.getUser().getId());
        if (linked.isEmpty()) {
            event.reply(this.message("discord.not-linked", "You are not linked yet. Use /link ingame."))
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // Replies before the sync starts. The sync has null feedback, so its outcome is never
        // posted back to Discord.
        event.reply(this.message("discord.sync-started", "Sync started.")).setEphemeral(true).queue();
        this.syncRoles(linked.get().minecraftUuid(), linked.get().discordId(), null);
    }

    private void handleDiscordStatus(SlashCommandInteractionEvent event) {
        // Answers from the link store alone, without contacting LuckPerms or the guild.
        Optional<LinkStore.LinkEntry> linked = this.linkStore.byDiscord(event.getUser().getId());
        if (linked.isEmpty()) {
            event.reply(this.message("discord.status-not-linked", "You are currently not linked.")).setEphemeral(true).queue();
            return;
        }

        event.reply(this.message("discord.status-linked", "Linked with Minecraft account {player}.")
                .replace("{player}", linked.get().lastName())).setEphemeral(true).queue();
    }

    private void handleDiscordUnlink(SlashCommandInteractionEvent event) {
        Optional<LinkStore.LinkEntry> removed;
        try {
            // An empty result means no link existed for this Discord user.
            removed = this.linkStore.unlinkDiscord(event.getUser().getId());
        } catch (IOException exception) {
            this.getLogger().severe("Could not unlink Discord account: " + this.failureMessage(exception));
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
                "Discord user " + event.getUser().getAsMention() + " unlinked Minecraft account " + removed.get().lastName()
                        + " (" + removed.get().minecraftUuid() + ").",
                this.config.flag("discord-logs.log-unlink", true));
        // Role removal happens only after the link is gone, and only when
        // roles.remove-managed-roles-on-unlink is on (it defaults to true).
        if (this.config.flag("roles.remove-managed-roles-on-unlink", true)) {
            this.removeManagedDiscordRoles(event.getUser().getId());
        }
        // A player who is offline gets no notice; the Discord reply is the only confirmation.
        Player player = Bukkit.getPlayer(removed.get().minecraftUuid());
        if (player != null) {
            this.send(player, this.message("unlinked", "<green>Link removed.</green>"));
        }
    }

    /**
     * Starts one independent asynchronous sync per stored link without waiting for any of them.
     * Each sync has null feedback. It is called by the timer and by /vlink sync all.
     */
    private void syncAllLinkedAccounts() {
        // linkStore is null only when the very first load failed before the store was created.
        // /vlink sync all can still reach this method then.
        if (this.linkStore == null) {
            return;
        }

        for (LinkStore.LinkEntry link : this.linkStore.all()) {
            this.syncRoles(link.minecraftUuid(), link.discordId(), null);
        }
    }

    /**
     * Runs its checks in order: config, then bot, then LuckPerms, then whether any role is
     * configured at all. Each failed check is reported to feedback when a sender was given. The
     * rest of the work is chained asynchronously: LuckPerms loads the user, JDA fetches the
     * member, and then applyRoles builds and applies the plan.
     */
    private void syncRoles(UUID minecraftUuid, String discordId, CommandSender feedback) {
        if (this.config == null) {
            return;
        }
        if (this.jda == null) {
            this.sendOptional(feedback, this.message("discord-not-ready", "<red>Discord bot is not connected. Check token/guild-id in the config.</red>"));
            return;
        }
        if (this.luckPerms == null) {
            this.sendOptional(feedback, this.message("luckperms-missing", "<red>LuckPerms was not found.</red>"));
            return;
        }

        // The role map and the linked role are read before the async steps, so this run keeps the
        // same set of managed role IDs even if a reload happens in the meantime.
        Map<String, String> roleMap = this.config.stringMap("roles.group-role-map");
        String linkedRoleId = this.configuredRoleId(this.config.text("roles.linked-role-id", ""));
        // With no mapped groups and no linked role, there is nothing to manage, so the LuckPerms
        // user is not even loaded.
        if (roleMap.isEmpty() && linkedRoleId.isBlank()) {
            this.sendOptional(feedback, this.message("no-roles-configured", "<yellow>No roles are mapped in the config.</yellow>"));
            return;
        }

        this.loadGroups(minecraftUuid).thenAccept(groups -> {
            // This runs on whatever thread completes the LuckPerms future, not the server thread.
            // The guild is looked up fresh here.
            Guild guild = this.jda.getGuildById(this.config.text("discord.guild-id", ""));
            if (guild == null) {
                this.sendOptional(feedback, this.message("discord-not-ready", "<red>Discord bot is not connected. Check token/guild-id in the config.</red>"));
                return;
            }

            // retrieveMemberById asks Discord when the member is not cached. A user who is no
            // longer in the guild ends up in the failure callback.
            guild.retrieveMemberById(discordId).queue(
                    member -> this.applyRoles(guild, member, groups, roleMap, linkedRoleId, minecraftUuid, feedback),
                    failure -> this.sendOptional(
                            feedback,
                            this.message("discord-member-not-found", "<red>Discord member was not found.</red>")));
        }).exceptionally(exception -> {
            // exceptionally is attached after thenAccept, so it catches both a failed group load
            // and any exception thrown inside the thenAccept body.
            this.getLogger().severe("Could not load LuckPerms groups for " + minecraftUuid + ": " + this.failureMessage(exception));
            this.sendOptional(feedback, this.message("luckperms-groups-load-failed", "<red>LuckPerms groups could not be loaded.</red>"));
            return null;
        });
    }

    /**
     * Follows the same pipeline as syncRoles but ends in sendRolePreview instead of applyRoles, so
     * nothing in the guild changes. It reports any missing dependency with one shared message.
     */
    private void previewRoles(UUID minecraftUuid, String discordId, String playerName, CommandSender feedback) {
        if (this.config == null || this.jda == null || this.luckPerms == null) {
            this.sendOptional(feedback, this.message("preview-unavailable", "<red>Role preview is unavailable. Check Discord, LuckPerms, and role configuration.</red>"));
            return;
        }

        Map<String, String> roleMap = this.config.stringMap("roles.group-role-map");
        String linkedRoleId = this.configuredRoleId(this.config.text("roles.linked-role-id", ""));
        if (roleMap.isEmpty() && linkedRoleId.isBlank()) {
            this.sendOptional(feedback, this.message("no-roles-configured", "<yellow>No roles are mapped in the config.</yellow>"));
            return;
        }

        this.loadGroups(minecraftUuid).thenAccept(groups -> {
            Guild guild = this.jda.getGuildById(this.config.text("discord.guild-id", ""));
            if (guild == null) {
                this.sendOptional(feedback, this.message("preview-unavailable", "<red>Role preview is unavailable. Check Discord, LuckPerms, and role configuration.</red>"));
                return;
            }

            guild.retrieveMemberById(discordId).queue(
                    member -> this.sendRolePreview(feedback, playerName, this.buildRolePlan(guild, member, groups, roleMap, linkedRoleId)),
                    failure -> this.sendOptional(feedback, this.message("discord-member-not-found", "<red>Discord member was not found.</red>")));
        }).exceptionally(exception -> {
            this.getLogger().severe("Could not load LuckPerms groups for " + minecraftUuid + ": " + this.failureMessage(exception));
            this.sendOptional(feedback, this.message("luckperms-groups-load-failed", "<red>LuckPerms groups could not be loaded.</red>"));
            return null;
        });
    }

    private void sendRolePreview(CommandSender feedback, String playerName, RolePlan plan) {
        // Prints a header first, then either a single no-change line or one line each for roles to
        // add and roles to remove. An empty list produces no line.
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

    private CompletableFuture<Set<String>> loadGroups(UUID minecraftUuid) {
        // UserManager.loadUser loads the user from LuckPerms storage even when the player is
        // offline, which is what lets periodic sync cover offline accounts.
        return this.luckPerms.getUserManager().loadUser(minecraftUuid).thenApply(this::groupsOf);
    }

    /**
     * Collects the primary group plus every group the user holds through an inheritance node of
     * their own. Everything is lower-cased, so the config keys match regardless of case. Example:
     * primary group "Default" and nodes for "vip" and "Staff" give {default, vip, staff}. Groups
     * reached only through another group's parents are not added.
     */
    private Set<String> groupsOf(User user) {
        Set<String> groups = new HashSet<>();
        groups.add(user.getPrimaryGroup().toLowerCase(Locale.ROOT));
        user.getNodes(NodeType.INHERITANCE).forEach(node -> groups.add(node.getGroupName().toLowerCase(Locale.ROOT)));
        return groups;
    }

    /**
     * Applies the whole plan in one modifyMemberRoles request, then syncs the nickname and logs
     * the change. An empty plan skips the request but still syncs the nickname and reports
     * success.
     */
    private void applyRoles(
            Guild guild,
            Member member,
            Set<String> groups,
            Map<String, String> roleMap,
            String linkedRoleId,
            UUID minecraftUuid,
            CommandSender feedback) {
        RolePlan plan = this.buildRolePlan(guild, member, groups, roleMap, linkedRoleId);

        if (plan.empty()) {
            this.syncNickname(member, minecraftUuid);
            this.sendOptional(feedback, this.message("sync-done", "<green>Discord roles were synchronized.</green>"));
            return;
        }

        // JDA can throw from modifyMemberRoles before anything is queued, for example on a
        // hierarchy or permission check. This catch reports that case the same way as the async
        // failure callback.
        try {
            guild.modifyMemberRoles(member, plan.rolesToAdd(), plan.rolesToRemove()).queue(
                    success -> {
                        this.syncNickname(member, minecraftUuid);
                        this.sendOptional(feedback, this.message("sync-done", "<green>Discord roles were synchronized.</green>"));
                        this.logDiscord(
                                "sync",
                                "Synchronized roles for Discord user " + member.getAsMention()
                                        + ". Added: " + this.roleNames(plan.rolesToAdd())
                                        + ". Removed: " + this.roleNames(plan.rolesToRemove()) + ".",
                                this.config.flag("discord-logs.log-sync", true));
                    },
                    failure -> {
                        this.getLogger().warning("Could not sync Discord roles for " + member.getId() + ": " + this.failureMessage(failure));
                        this.sendOptional(
                                feedback,
                                this.message(
                                        "role-sync-failed",
                                        "<red>Discord roles could not be synchronized. Check the bot role and permissions.</red>"));
                        this.logDiscord(
                                "sync-failure",
                                "Could not synchronize roles for Discord user " + member.getAsMention()
                                        + ": " + this.failureMessage(failure),
                                this.config.flag("discord-logs.log-sync-failures", true));
                    });
        } catch (RuntimeException exception) {
            this.getLogger().warning("Skipping Discord role sync for " + member.getId() + ": " + this.failureMessage(exception));
            this.sendOptional(feedback, this.message("role-sync-failed", "<red>Discord roles could not be synchronized. Check the bot role and permissions.</red>"));
            this.logDiscord(
                    "sync-failure",
                    "Could not synchronize roles for Discord user " + member.getAsMention()
                            + ": " + this.failureMessage(exception),
                    this.config.flag("discord-logs.log-sync-failures", true));
        }
    }

    /**
     * The desired roles are the linked role plus every mapped role whose group the player holds. A
     * role is added only if it exists in the guild, the member lacks it, and the bot can manage
     * it. Removal takes only managed roles that are no longer desired, so roles outside the map
     * are untouched. Example: with map {vip: A, staff: B}, groups {vip}, and a member holding B
     * and C, the plan adds A, removes B and keeps C.
     */
    private RolePlan buildRolePlan(
            Guild guild,
            Member member,
            Set<String> groups,
            Map<String, String> roleMap,
            String linkedRoleId) {
        Set<String> desiredRoleIds = new HashSet<>();
        if (!linkedRoleId.isBlank()) {
            desiredRoleIds.add(linkedRoleId);
        }

        for (Map.Entry<String, String> entry : roleMap.entrySet()) {
            String roleId = this.configuredRoleId(entry.getValue());
            // Map keys are lower-cased to match the lower-cased group names from groupsOf.
            if (!roleId.isBlank() && groups.contains(entry.getKey().toLowerCase(Locale.ROOT))) {
                desiredRoleIds.add(roleId);
            }
        }

        List<Role> rolesToAdd = new ArrayList<>();
        for (String roleId : desiredRoleIds) {
            // getRoleById returns null for an ID not found in this guild, and such IDs are skipped
            // without notice.
            Role role = guild.getRoleById(roleId);
            if (role != null && !member.getRoles().contains(role) && this.canInteract(guild, role)) {
                rolesToAdd.add(role);
            }
        }

        List<Role> rolesToRemove = new ArrayList<>();
        // When roles.remove-unmapped-managed-roles is off, the plan only ever adds roles.
        if (this.config.flag("roles.remove-unmapped-managed-roles", true)) {
            Collection<String> managedRoleIds = this.managedRoleIds(roleMap, linkedRoleId);
            for (Role role : member.getRoles()) {
                if (managedRoleIds.contains(role.getId()) && !desiredRoleIds.contains(role.getId())
                        && this.canInteract(guild, role)) {
                    rolesToRemove.add(role);
                }
            }
        }
        return new RolePlan(rolesToAdd, rolesToRemove);
    }

    /**
     * Strips every managed role the bot can manage, whatever the player's groups. It gives no
     * feedback to anyone, whether the member lookup or the request succeeds or fails.
     */
    private void removeManagedDiscordRoles(String discordId) {
        if (this.jda == null || this.config == null) {
            return;
        }

        Guild guild = this.jda.getGuildById(this.config.text("discord.guild-id", ""));
        if (guild == null) {
            return;
        }

        Map<String, String> roleMap = this.config.stringMap("roles.group-role-map");
        String linkedRoleId = this.configuredRoleId(this.config.text("roles.linked-role-id", ""));
        Collection<String> managedRoleIds = this.managedRoleIds(roleMap, linkedRoleId);
        // The managed IDs are computed before the async member lookup, from the config as it
        // stands at call time.
        guild.retrieveMemberById(discordId).queue(member -> {
            List<Role> rolesToRemove = member.getRoles().stream()
                    .filter(role -> managedRoleIds.contains(role.getId()))
                    .filter(role -> this.canInteract(guild, role))
                    .toList();
            if (!rolesToRemove.isEmpty()) {
                guild.modifyMemberRoles(member, List.of(), rolesToRemove).queue();
            }
        });
    }

    /**
     * The bot can only change roles below its own highest role. Any exception from the check is
     * logged and treated as "cannot", so that role is left out of plans and counted as blocked in
     * debug.
     */
    private boolean canInteract(Guild guild, Role role) {
        try {
            return guild.getSelfMember().canInteract(role);
        } catch (RuntimeException exception) {
            this.getLogger().warning("Could not check role hierarchy for role " + role.getId() + ": " + this.failureMessage(exception));
            return false;
        }
    }

    /**
     * Returns the set of every configured role ID, which is what decides which roles sync may
     * remove. Blank or PUT_-prefixed values are dropped, and the set collapses duplicates when two
     * groups map to the same role.
     */
    private Collection<String> managedRoleIds(Map<String, String> roleMap, String linkedRoleId) {
        Set<String> managed = new HashSet<>();
        if (!linkedRoleId.isBlank()) {
            managed.add(linkedRoleId);
        }
        for (String roleId : roleMap.values()) {
            String configured = this.configuredRoleId(roleId);
            if (!configured.isBlank()) {
                managed.add(configured);
            }
        }
        return managed;
    }

    private String roleNames(List<Role> roles) {
        if (roles.isEmpty()) {
            return "none";
        }

        return roles.stream()
                .map(role -> "@" + role.getName())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .reduce((left, right) -> left + ", " + right)
                .orElse("none");
    }

    /**
     * A pair of role lists, built by buildRolePlan and consumed by applyRoles and sendRolePreview.
     */
    private record RolePlan(List<Role> rolesToAdd, List<Role> rolesToRemove) {
        /**
         * True when applying the plan would change nothing.
         */
        boolean empty() {
            return this.rolesToAdd.isEmpty() && this.rolesToRemove.isEmpty();
        }
    }

    private void logDiscord(String eventName, String text, boolean eventEnabled) {
        // Posts only when all of these hold: the event's own flag is on, discord-logs.enabled is
        // on (it defaults to false), a channel ID is set, and the guild and channel exist. Any gap
        // ends the method silently.
        if (!eventEnabled || this.config == null || this.jda == null || !this.config.flag("discord-logs.enabled", false)) {
            return;
        }

        String channelId = this.config.text("discord-logs.channel-id", "");
        if (channelId.isBlank()) {
            return;
        }

        Guild guild = this.jda.getGuildById(this.config.text("discord.guild-id", ""));
        if (guild == null) {
            return;
        }

        TextChannel channel = guild.getTextChannelById(channelId);
        if (channel == null) {
            return;
        }

        // The message opens with a bold heading such as "**VLink sync**". A send failure only
        // reaches the server log.
        channel.sendMessage("**VLink " + eventName + "**\n" + text).queue(
                success -> {
                },
                failure -> this.getLogger().warning("Could not send VLink Discord log: " + this.failureMessage(failure)));
    }

    private void showDiscordInvite(CommandSender source) {
        // Works without a loaded config; in that case, the not-configured message is shown.
        String inviteUrl = this.config == null ? "" : this.config.text("discord.invite-url", "");
        if (inviteUrl.isBlank()) {
            this.send(source, this.message("discord-invite-not-configured", "<red>No Discord invite is configured yet.</red>"));
            return;
        }

        this.send(source, this.message("discord-invite", "<green>Join our Discord: <yellow>{url}</yellow></green>")
                .replace("{url}", inviteUrl));
    }

    /**
     * Prints one status line per dependency, so an admin can see which part of the setup is
     * missing. Every check falls back when config or jda is null, so this also works after a
     * failed load.
     */
    private void sendDebug(CommandSender source) {
        this.send(source, this.message("debug-header", "<aqua>VLink debug</aqua>"));
        this.sendDebugLine(source, "Config", this.config == null ? this.debugError("not loaded") : this.debugOk());
        this.sendDebugLine(
                source,
                "Bot token",
                this.configuredSecret(this.config == null ? "" : this.config.text("discord.bot-token", ""))
                        ? this.debugOk()
                        : this.debugError("missing"));
        this.sendDebugLine(
                source,
                "Guild ID",
                this.configuredSecret(this.config == null ? "" : this.config.text("discord.guild-id", ""))
                        ? this.debugOk()
                        : this.debugError("missing"));
        this.sendDebugLine(
                source,
                "JDA",
                this.jda == null ? this.debugError("not connected") : this.debugOk() + " <gray>(" + this.jda.getStatus().name() + ")</gray>");

        // A failed reload leaves the old bot running with no config, so the guild is only looked up
        // when both are there.
        Guild guild = this.jda == null || this.config == null ? null : this.jda.getGuildById(this.config.text("discord.guild-id", ""));
        this.sendDebugLine(
                source,
                "Guild",
                guild == null ? this.debugError("not found") : this.debugOk() + " <gray>(" + guild.getName() + ")</gray>");
        this.sendDebugLine(source, "LuckPerms", this.luckPerms == null ? this.debugError("missing") : this.debugOk());
        // The link count reads 0 when no store exists; this line is always marked OK.
        this.sendDebugLine(source, "Links", this.debugOk() + " <gray>(" + (this.linkStore == null ? 0 : this.linkStore.all().size()) + ")</gray>");
        this.sendDebugLine(source, "Invite", this.config != null && !this.config.text("discord.invite-url", "").isBlank()
                ? this.debugOk()
                : this.debugWarn("not configured"));
        this.sendDebugLine(source, "Log channel", this.debugLogChannel(guild));
        this.sendDebugLine(source, "Role mappings", this.debugRoleMappings(guild));
    }

    /**
     * The status text is already MiniMessage markup from debugOk, debugWarn or debugError, and it
     * is inserted as is.
     */
    private void sendDebugLine(CommandSender source, String name, String status) {
        this.send(source, this.message("debug-line", "<gray>{name}:</gray> {status}")
                .replace("{name}", name)
                .replace("{status}", status));
    }

    /**
     * A disabled log channel is only a warning, while a missing ID or an unknown channel is an
     * error. Without a guild, the result is "channel not found".
     */
    private String debugLogChannel(Guild guild) {
        if (this.config == null || !this.config.flag("discord-logs.enabled", false)) {
            return this.debugWarn("disabled");
        }

        String channelId = this.config.text("discord-logs.channel-id", "");
        if (channelId.isBlank()) {
            return this.debugError("missing channel id");
        }
        return guild != null && guild.getTextChannelById(channelId) != null
                ? this.debugOk()
                : this.debugError("channel not found");
    }

    /**
     * Missing IDs are reported before hierarchy problems, and blocked counts only roles that
     * exist. Example: with three configured IDs, one unknown and one above the bot, the result is
     * "1 role id(s) not found".
     */
    private String debugRoleMappings(Guild guild) {
        if (this.config == null) {
            return this.debugError("config missing");
        }

        Map<String, String> roleMap = this.config.stringMap("roles.group-role-map");
        String linkedRoleId = this.configuredRoleId(this.config.text("roles.linked-role-id", ""));
        Collection<String> roleIds = this.managedRoleIds(roleMap, linkedRoleId);
        if (roleIds.isEmpty()) {
            return this.debugWarn("no roles configured");
        }
        if (guild == null) {
            return this.debugWarn(roleIds.size() + " configured, guild unavailable");
        }

        long missing = roleIds.stream().filter(roleId -> guild.getRoleById(roleId) == null).count();
        long blocked = roleIds.stream()
                .map(guild::getRoleById)
                .filter(role -> role != null && !this.canInteract(guild, role))
                .count();
        if (missing > 0L) {
            return this.debugError(missing + " role id(s) not found");
        }
        if (blocked > 0L) {
            return this.debugError(blocked + " role(s) above the bot");
        }
        return this.debugOk() + " <gray>(" + roleIds.size() + ")</gray>";
    }

    private boolean configuredSecret(String value) {
        // Counts null, blank, or any value starting with PUT_ as not configured.
        return value != null && !value.isBlank() && !value.startsWith("PUT_");
    }

    private String debugOk() {
        return this.message("debug-ok", "<green>OK</green>");
    }

    private String debugWarn(String detail) {
        return this.message("debug-warn", "<yellow>{detail}</yellow>").replace("{detail}", detail);
    }

    private String debugError(String detail) {
        return this.message("debug-error", "<red>{detail}</red>").replace("{detail}", detail);
    }

    private String configuredRoleId(String roleId) {
        // Normalizes a configured role ID: null, blank or PUT_-prefixed values become the empty
        // string, which every caller treats as no role.
        return roleId == null || roleId.isBlank() || roleId.startsWith("PUT_") ? "" : roleId;
    }

    private void syncNickname(Member member, UUID minecraftUuid) {
        // Does nothing unless nickname-sync.enabled is true (it defaults to false).
        if (!this.config.flag("nickname-sync.enabled", false)) {
            return;
        }

        try {
            // The bot cannot rename members at or above its own highest role, including the guild
            // owner, so those members are skipped.
            if (!member.getGuild().getSelfMember().canInteract(member)) {
                return;
            }
        } catch (RuntimeException exception) {
            this.getLogger().warning("Could not check nickname hierarchy for " + member.getId() + ": " + this.failureMessage(exception));
            return;
        }

        Player player = Bukkit.getPlayer(minecraftUuid);
        // Prefers the online name and falls back to the stored last name for an offline player.
        String playerName = player != null ? player.getName()
                : this.linkStore.byMinecraft(minecraftUuid).map(LinkStore.LinkEntry::lastName).orElse(null);

        if (playerName == null || playerName.isBlank()) {
            return;
        }

        String nickname = this.config.text("nickname-sync.format", "{player}").replace("{player}", playerName);
        // Discord caps nicknames at 32 characters, so the formatted name is cut to that length.
        if (nickname.length() > 32) {
            nickname = nickname.substring(0, 32);
        }

        // Skips the request when the nickname already matches; a member with no nickname returns
        // null here, which never equals the new name.
        if (!nickname.equals(member.getNickname())) {
            member.modifyNickname(nickname).queue();
        }
    }

    private void unlinkPlayer(Player player) {
        // The entry is read before unlinking, so its Discord ID is still known for role removal
        // afterwards.
        Optional<LinkStore.LinkEntry> linked = this.linkStore.byMinecraft(player.getUniqueId());
        if (linked.isEmpty()) {
            this.send(player, this.message("status-not-linked", "<yellow>This account is not linked.</yellow>"));
            return;
        }

        try {
            this.linkStore.unlink(player.getUniqueId());
        } catch (IOException exception) {
            this.getLogger().severe("Could not unlink " + player.getName() + ": " + this.failureMessage(exception));
            this.send(player, this.message("unlink-failed", "<red>The link could not be removed.</red>"));
            return;
        }
        if (this.config != null && this.config.flag("roles.remove-managed-roles-on-unlink", true)) {
            this.removeManagedDiscordRoles(linked.get().discordId());
        }
        this.send(player, this.message("unlinked", "<green>Link removed.</green>"));
    }

    /**
     * Tries to resolve the Discord display name. A missing bot, guild or member all fall back to
     * the localized "unknown" text, so the overview is printed in every case.
     */
    private void sendLinkOverview(CommandSender sender, LinkStore.LinkEntry link) {
        if (this.jda == null || this.config == null) {
            this.sendLinkOverview(sender, link, this.message("unknown", "unknown"));
            return;
        }

        Guild guild = this.jda.getGuildById(this.config.text("discord.guild-id", ""));
        if (guild == null) {
            this.sendLinkOverview(sender, link, this.message("unknown", "unknown"));
            return;
        }

        // The member lookup is asynchronous, so the overview lines arrive once Discord answers.
        guild.retrieveMemberById(link.discordId()).queue(
                member -> this.sendLinkOverview(sender, link, member.getEffectiveName() + " (@" + member.getUser().getName() + ")"),
                failure -> this.sendLinkOverview(sender, link, this.message("unknown", "unknown")));
    }

    private void sendLinkOverview(CommandSender sender, LinkStore.LinkEntry link, String discordName) {
        // Each configured line gets its placeholders filled in and is sent as a separate message.
        for (String line : this.messageList("link-overview", this.defaultOverviewLines())) {
            this.send(sender, this.replaceLinkPlaceholders(line, link, discordName));
        }
    }

    /**
     * Player and Discord names have their angle brackets stripped so they are not parsed as
     * MiniMessage tags. The UUID and the numeric ID contain no brackets.
     */
    private String replaceLinkPlaceholders(String line, LinkStore.LinkEntry link, String discordName) {
        return line
                .replace("{player}", this.cleanPlaceholder(link.lastName()))
                .replace("{uuid}", link.minecraftUuid().toString())
                .replace("{discord}", link.discordId())
                .replace("{discord-name}", this.cleanPlaceholder(discordName))
                .replace("{linked-at}", this.formatLinkedAt(link.linkedAt()));
    }

    private String cleanPlaceholder(String value) {
        // Null becomes empty; for example, "<red>Bob" becomes "redBob".
        return value == null ? "" : value.replace("<", "").replace(">", "");
    }

    private String formatLinkedAt(String linkedAt) {
        try {
            // Parses an ISO-8601 instant; text that cannot be parsed is shown as stored.
            return LINKED_AT_FORMAT.format(Instant.parse(linkedAt));
        } catch (DateTimeParseException exception) {
            return linkedAt;
        }
    }

    /**
     * Used when no link-overview list is configured in any language. The first and last lines are
     * struck-through spaces that draw a horizontal rule.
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
                "<dark_gray><st>                                                </st></dark_gray>");
    }

    /**
     * Returns the lower-cased config language, with "en" when there is no config or the value is
     * blank.
     */
    private String language() {
        if (this.config == null) {
            return "en";
        }
        String language = this.config.text("language", "en").toLowerCase(Locale.ROOT);
        return language.isBlank() ? "en" : language;
    }

    /**
     * Looks a text up in three steps: messages.<language>.<key>, then messages.en.<key>, then the
     * flat messages.<key>, and finally the built-in fallback. Example: language "de" and key
     * "unlinked" try messages.de.unlinked, messages.en.unlinked, then messages.unlinked.
     */
    private String message(String key, String fallback) {
        if (this.config == null) {
            return fallback;
        }

        String language = this.language();
        String translated = this.config.text("messages." + language + "." + key, null);
        if (translated != null) {
            return translated;
        }

        translated = this.config.text("messages.en." + key, null);
        if (translated != null) {
            return translated;
        }

        return this.config.text("messages." + key, fallback);
    }

    /**
     * Uses the same three-step lookup as message, for texts made of several lines.
     */
    private List<String> messageList(String key, List<String> fallback) {
        if (this.config == null) {
            return fallback;
        }

        String language = this.language();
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
     * Returns the exception's message, or the simple class name when that message is null or
     * blank, so log lines never end in "null".
     */
    private String failureMessage(Throwable failure) {
        if (failure == null) {
            return "unknown";
        }

        String message = failure.getMessage();
        return message == null || message.isBlank() ? failure.getClass().getSimpleName() : message;
    }

    /**
     * Adds the configured prefix (none without a config) and parses MiniMessage on the calling
     * thread. Delivery is handed to the server thread, because many callers run on JDA or async
     * threads.
     */
    private void send(CommandSender source, String message) {
        Component component = this.miniMessage.deserialize((this.config == null ? "" : this.message("prefix", "")) + message);
        Bukkit.getScheduler().runTask(this, () -> source.sendMessage(component));
    }

    private void sendOptional(CommandSender source, String message) {
        // A null sender marks a run nobody is watching, such as a join, timer or Discord-started
        // sync.
        if (source != null) {
            this.send(source, message);
        }
    }

    /**
     * Resolves a player name: an exact online-name match is looked up by UUID first, then the
     * store is searched by stored last name, which also reaches offline players.
     */
    private Optional<LinkStore.LinkEntry> findLinkedTarget(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            Optional<LinkStore.LinkEntry> linked = this.linkStore.byMinecraft(online.getUniqueId());
            if (linked.isPresent()) {
                return linked;
            }
        }
        return this.linkStore.byLastName(name);
    }

    /**
     * Tries the query as a Discord ID or mention, then as a UUID, then as a player name, and the
     * first hit wins.
     */
    private Optional<LinkStore.LinkEntry> findLinkedLookup(String query) {
        String discordId = this.normalizeDiscordId(query);
        if (!discordId.isBlank()) {
            Optional<LinkStore.LinkEntry> byDiscord = this.linkStore.byDiscord(discordId);
            if (byDiscord.isPresent()) {
                return byDiscord;
            }
        }

        // UUID.fromString throws IllegalArgumentException for non-UUID input, which simply moves
        // on to the name lookup.
        try {
            Optional<LinkStore.LinkEntry> byUuid = this.linkStore.byMinecraft(UUID.fromString(query));
            if (byUuid.isPresent()) {
                return byUuid;
            }
        } catch (IllegalArgumentException ignored) {
        }

        return this.findLinkedTarget(query);
    }

    private String normalizeDiscordId(String query) {
        String trimmed = query.trim();
        if (trimmed.startsWith("<@") && trimmed.endsWith(">")) {
            trimmed = trimmed.substring(2, trimmed.length() - 1);
            if (trimmed.startsWith("!")) {
                trimmed = trimmed.substring(1);
            }
        }

        return trimmed.matches("\\d{15,25}") ? trimmed : "";
    }

    /**
     * Suggests stored last names that start with the typed text, ignoring case, in sorted order.
     * "all" comes first when it is allowed and matches.
     */
    private List<String> suggestLinkedPlayers(String typed, boolean includeAll) {
        String lowered = typed.toLowerCase(Locale.ROOT);
        List<String> suggestions = new ArrayList<>();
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
     * With no argument, /link shows the overview to a linked player and otherwise issues a code
     * after the cooldown check. The first argument, matched case-insensitively, selects sync,
     * status, unlink or discord; any other argument falls through to the no-argument behaviour.
     */
    private final class LinkCommand implements CommandExecutor, TabCompleter {
        @Override
        public boolean onCommand(@NotNull CommandSender source, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
            if (!(source instanceof Player player)) {
                PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("players-only-link", "<red>Only players can use /link.</red>"));
                return true;
            }

            // A failed first load leaves no link store, so nothing below can answer.
            if (PaperVLinkPlugin.this.linkStore == null) {
                PaperVLinkPlugin.this.send(player, PaperVLinkPlugin.this.message("not-loaded", "<red>VLink could not load its config. Please contact the team.</red>"));
                return true;
            }

            if (args.length > 0 && args[0].equalsIgnoreCase("sync")) {
                Optional<LinkStore.LinkEntry> linked = PaperVLinkPlugin.this.linkStore.byMinecraft(player.getUniqueId());
                if (linked.isEmpty()) {
                    PaperVLinkPlugin.this.send(player, PaperVLinkPlugin.this.message("not-linked", "<red>You are not linked yet. Use /link.</red>"));
                    return true;
                }

                // Passes the player as feedback, so every outcome of this sync is reported in
                // chat.
                PaperVLinkPlugin.this.syncRoles(player.getUniqueId(), linked.get().discordId(), player);
                return true;
            }

            if (args.length > 0 && args[0].equalsIgnoreCase("status")) {
                Optional<LinkStore.LinkEntry> linked = PaperVLinkPlugin.this.linkStore.byMinecraft(player.getUniqueId());
                if (linked.isEmpty()) {
                    PaperVLinkPlugin.this.send(player, PaperVLinkPlugin.this.message("status-not-linked", "<yellow>This account is not linked.</yellow>"));
                    return true;
                }

                PaperVLinkPlugin.this.sendLinkOverview(player, linked.get());
                return true;
            }

            if (args.length > 0 && args[0].equalsIgnoreCase("unlink")) {
                PaperVLinkPlugin.this.unlinkPlayer(player);
                return true;
            }

            if (args.length > 0 && args[0].equalsIgnoreCase("discord")) {
                PaperVLinkPlugin.this.showDiscordInvite(player);
                return true;
            }

            // A linked player gets the overview instead of a new code, so a second link cannot be
            // started from the same account.
            Optional<LinkStore.LinkEntry> linked = PaperVLinkPlugin.this.linkStore.byMinecraft(player.getUniqueId());
            if (linked.isPresent()) {
                PaperVLinkPlugin.this.sendLinkOverview(player, linked.get());
                return true;
            }

            // Codes and the cooldown are read from the config, which a failed load leaves null.
            if (PaperVLinkPlugin.this.config == null) {
                PaperVLinkPlugin.this.send(player, PaperVLinkPlugin.this.message("not-loaded", "<red>VLink could not load its config. Please contact the team.</red>"));
                return true;
            }

            // The cooldown is checked before createCode, because createCode restarts it.
            long cooldown = PaperVLinkPlugin.this.remainingLinkCooldown(player);
            if (cooldown > 0L) {
                PaperVLinkPlugin.this.send(player, PaperVLinkPlugin.this.message("link-cooldown", "<red>Please wait {seconds}s before creating another link code.</red>")
                        .replace("{seconds}", Long.toString(cooldown)));
                return true;
            }

            String code = PaperVLinkPlugin.this.createCode(player);
            PaperVLinkPlugin.this.send(player, PaperVLinkPlugin.this.message("link-created", "<green>Your code is <yellow>{code}</yellow>. Use this in Discord: <yellow>/link {code}</yellow></green>")
                    .replace("{code}", code));
            return true;
        }

        @Override
        public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
            // Only the first argument is completed, by prefix against the four subcommands.
            if (args.length == 1) {
                String typed = args[0].toLowerCase(Locale.ROOT);
                return List.of("sync", "status", "unlink", "discord").stream()
                        .filter(value -> value.startsWith(typed))
                        .toList();
            }
            return List.of();
        }
    }

    /**
     * Gives the same in-game unlink as /link unlink, for players only.
     */
    private final class UnlinkCommand implements CommandExecutor {
        @Override
        public boolean onCommand(@NotNull CommandSender source, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
            if (!(source instanceof Player player)) {
                PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("players-only-unlink", "<red>Only players can use /unlink.</red>"));
                return true;
            }

            if (PaperVLinkPlugin.this.linkStore == null) {
                PaperVLinkPlugin.this.send(player, PaperVLinkPlugin.this.message("not-loaded", "<red>VLink could not load its config. Please contact the team.</red>"));
                return true;
            }

            PaperVLinkPlugin.this.unlinkPlayer(player);
            return true;
        }
    }

    /**
     * Open to any sender, including the console; it needs no loaded config.
     */
    private final class DiscordCommand implements CommandExecutor {
        @Override
        public boolean onCommand(@NotNull CommandSender source, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
            PaperVLinkPlugin.this.showDiscordInvite(source);
            return true;
        }
    }

    private final class AdminCommand implements CommandExecutor, TabCompleter {
        @Override
        public boolean onCommand(@NotNull CommandSender source, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
            // Every subcommand needs the vlink.admin permission. Subcommands are matched
            // case-insensitively, and unknown ones print the usage.
            if (!source.hasPermission("vlink.admin")) {
                PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("no-permission", "<red>You do not have permission to do that.</red>"));
                return true;
            }

            if (args.length == 0) {
                PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-usage", "<yellow>Use /vlink reload|sync|unlink|status|lookup|preview|debug</yellow>"));
                return true;
            }

            if (args[0].equalsIgnoreCase("reload")) {
                // Reloads synchronously on the server thread. The "reloaded" message is sent
                // whatever the outcome, and load errors show in the server log and in /vlink
                // debug.
                PaperVLinkPlugin.this.reloadPlugin();
                PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-reloaded", "<green>VLink was reloaded.</green>"));
                return true;
            }

            if (args[0].equalsIgnoreCase("debug")) {
                PaperVLinkPlugin.this.sendDebug(source);
                return true;
            }

            if (args[0].equalsIgnoreCase("sync")) {
                if (args.length < 2) {
                    PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-sync-usage", "<yellow>Use /vlink sync <player|all></yellow>"));
                    return true;
                }

                if (args[1].equalsIgnoreCase("all")) {
                    // This only starts the syncs; their results are not reported back, so the
                    // reply says "started".
                    PaperVLinkPlugin.this.syncAllLinkedAccounts();
                    PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-sync-all-started", "<green>Sync started for all linked accounts.</green>"));
                    return true;
                }

                Optional<LinkStore.LinkEntry> target = PaperVLinkPlugin.this.findLinkedTarget(args[1]);
                if (target.isEmpty()) {
                    PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-target-not-linked", "<red>No linked account was found for this player.</red>"));
                    return true;
                }

                PaperVLinkPlugin.this.syncRoles(target.get().minecraftUuid(), target.get().discordId(), source);
                return true;
            }

            if (args[0].equalsIgnoreCase("unlink")) {
                if (args.length < 2) {
                    PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-unlink-usage", "<yellow>Use /vlink unlink <player></yellow>"));
                    return true;
                }

                Optional<LinkStore.LinkEntry> target = PaperVLinkPlugin.this.findLinkedTarget(args[1]);
                if (target.isEmpty()) {
                    PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-target-not-linked", "<red>No linked account was found for this player.</red>"));
                    return true;
                }

                try {
                    // Unlinks by the UUID of the entry that was found, so the name used to find it
                    // does not matter.
                    PaperVLinkPlugin.this.linkStore.unlink(target.get().minecraftUuid());
                } catch (IOException exception) {
                    PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("unlink-failed", "<red>The link could not be removed.</red>"));
                    return true;
                }
                if (PaperVLinkPlugin.this.config != null && PaperVLinkPlugin.this.config.flag("roles.remove-managed-roles-on-unlink", true)) {
                    PaperVLinkPlugin.this.removeManagedDiscordRoles(target.get().discordId());
                }
                PaperVLinkPlugin.this.logDiscord(
                        "unlink",
                        "Admin unlinked Minecraft account " + target.get().lastName() + " ("
                                + target.get().minecraftUuid() + ") from Discord ID " + target.get().discordId() + ".",
                        PaperVLinkPlugin.this.config != null && PaperVLinkPlugin.this.config.flag("discord-logs.log-unlink", true));
                PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("unlinked", "<green>Link removed.</green>"));
                return true;
            }

            if (args[0].equalsIgnoreCase("status")) {
                if (args.length < 2) {
                    PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-status-usage", "<yellow>Use /vlink status <player></yellow>"));
                    return true;
                }

                Optional<LinkStore.LinkEntry> target = PaperVLinkPlugin.this.findLinkedTarget(args[1]);
                if (target.isEmpty()) {
                    PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("status-not-linked", "<yellow>This account is not linked.</yellow>"));
                    return true;
                }

                PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-status-linked", "<green>{player} is linked with Discord ID <yellow>{discord}</yellow>.</green>")
                        .replace("{player}", target.get().lastName())
                        .replace("{discord}", target.get().discordId()));
                return true;
            }

            if (args[0].equalsIgnoreCase("lookup")) {
                if (args.length < 2) {
                    PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-lookup-usage", "<yellow>Use /vlink lookup <player|uuid|discord-id|mention></yellow>"));
                    return true;
                }

                // lookup accepts a name, a UUID, a raw Discord ID or a mention, while sync,
                // unlink, status and preview accept names only.
                Optional<LinkStore.LinkEntry> target = PaperVLinkPlugin.this.findLinkedLookup(args[1]);
                if (target.isEmpty()) {
                    PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-target-not-linked", "<red>No linked account was found for this player.</red>"));
                    return true;
                }

                PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message(
                                "admin-lookup-linked",
                                "<green>{player}</green> <gray>({uuid}) is linked with Discord ID</gray> <yellow>{discord}</yellow><gray>. Linked since:</gray> <green>{linked-at}</green>")
                        .replace("{player}", target.get().lastName())
                        .replace("{uuid}", target.get().minecraftUuid().toString())
                        .replace("{discord}", target.get().discordId())
                        .replace("{linked-at}", PaperVLinkPlugin.this.formatLinkedAt(target.get().linkedAt())));
                return true;
            }

            if (args[0].equalsIgnoreCase("preview")) {
                if (args.length < 2) {
                    PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-preview-usage", "<yellow>Use /vlink preview <player></yellow>"));
                    return true;
                }

                Optional<LinkStore.LinkEntry> target = PaperVLinkPlugin.this.findLinkedTarget(args[1]);
                if (target.isEmpty()) {
                    PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-target-not-linked", "<red>No linked account was found for this player.</red>"));
                    return true;
                }

                // The stored last name labels the preview; the plan is computed from live
                // LuckPerms and guild data.
                PaperVLinkPlugin.this.previewRoles(target.get().minecraftUuid(), target.get().discordId(), target.get().lastName(), source);
                return true;
            }

            PaperVLinkPlugin.this.send(source, PaperVLinkPlugin.this.message("admin-usage", "<yellow>Use /vlink reload|sync|unlink|status|lookup|preview|debug</yellow>"));
            return true;
        }

        @Override
        public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
            // Completes subcommand names first. The second argument is completed from stored
            // links, so only linked names are offered, and sync also offers "all".
            if (args.length == 1) {
                String typed = args[0].toLowerCase(Locale.ROOT);
                return List.of("reload", "sync", "unlink", "status", "lookup", "preview", "debug").stream()
                        .filter(value -> value.startsWith(typed))
                        .toList();
            }

            if (args.length == 2 && args[0].equalsIgnoreCase("sync")) {
                return PaperVLinkPlugin.this.suggestLinkedPlayers(args[1], true);
            }

            if (args.length == 2 && (args[0].equalsIgnoreCase("unlink") || args[0].equalsIgnoreCase("status"))) {
                return PaperVLinkPlugin.this.suggestLinkedPlayers(args[1], false);
            }

            if (args.length == 2 && args[0].equalsIgnoreCase("preview")) {
                return PaperVLinkPlugin.this.suggestLinkedPlayers(args[1], false);
            }

            return List.of();
        }
    }

    /**
     * Receives JDA events on JDA's own threads and works directly on the plugin's fields.
     */
    private final class DiscordListener extends ListenerAdapter {
        @Override
        public void onReady(@NotNull ReadyEvent event) {
            // Registers the four slash commands in the configured guild only. Upserting by name
            // updates existing commands rather than adding duplicates. Descriptions come from
            // message(), so they follow the language configured when the bot became ready.
            String guildId = PaperVLinkPlugin.this.config.text("discord.guild-id", "");
            Guild guild = event.getJDA().getGuildById(guildId);
            if (guild == null) {
                PaperVLinkPlugin.this.getLogger().severe("Discord guild " + guildId + " was not found. Is the bot on the server?");
                return;
            }

            // The code option is marked required, so Discord does not send /link without it.
            this.queueCommandRegistration("link", guild.upsertCommand("link", PaperVLinkPlugin.this.message("discord.command.link.description", "Link your Minecraft account."))
                    .addOption(OptionType.STRING, "code", PaperVLinkPlugin.this.message("discord.command.link.option-code", "Your code from /link"), true));
            this.queueCommandRegistration("sync", guild.upsertCommand("sync", PaperVLinkPlugin.this.message("discord.command.sync.description", "Synchronize your Minecraft roles.")));
            this.queueCommandRegistration("status", guild.upsertCommand("status", PaperVLinkPlugin.this.message("discord.command.status.description", "Show your link status.")));
            this.queueCommandRegistration("unlink", guild.upsertCommand("unlink", PaperVLinkPlugin.this.message("discord.command.unlink.description", "Remove your Minecraft link.")));
            PaperVLinkPlugin.this.getLogger().info("VLink bot is ready.");
        }

        /**
         * Success is ignored, and failures are logged with the command name.
         */
        private void queueCommandRegistration(String command, RestAction<?> action) {
            action.queue(
                    success -> {
                    },
                    failure -> PaperVLinkPlugin.this.getLogger().warning(
                            "Could not register Discord /" + command + " command: "
                                    + PaperVLinkPlugin.this.failureMessage(failure)));
        }

        @Override
        public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
            // Any other server, or a direct message, gets a refusal even though the commands are
            // registered only in one guild; so does every command while the config failed to load.
            if (PaperVLinkPlugin.this.config == null || event.getGuild() == null || !event.getGuild().getId().equals(PaperVLinkPlugin.this.config.text("discord.guild-id", ""))) {
                event.reply(PaperVLinkPlugin.this.message("discord.wrong-server", "This command is not active on this server.")).setEphemeral(true).queue();
                return;
            }

            // Unknown command names get no reply.
            switch (event.getName()) {
                // getOption returns null when the option is absent; the empty code then fails as
                // invalid in handleDiscordLink.
                case "link" -> PaperVLinkPlugin.this.handleDiscordLink(event, event.getOption("code") == null ? "" : event.getOption("code").getAsString());
                case "sync" -> PaperVLinkPlugin.this.handleDiscordSync(event);
                case "status" -> PaperVLinkPlugin.this.handleDiscordStatus(event);
                case "unlink" -> PaperVLinkPlugin.this.handleDiscordUnlink(event);
                default -> {
                }
            }
        }

        @Override
        public void onGuildMemberRemove(@NotNull GuildMemberRemoveEvent event) {
            // This applies only when linking.unlink-on-discord-leave is on (it defaults to true).
            if (PaperVLinkPlugin.this.config == null || !PaperVLinkPlugin.this.config.flag("linking.unlink-on-discord-leave", true)) {
                return;
            }

            // Leave events from any other guild the bot is in are ignored.
            if (!event.getGuild().getId().equals(PaperVLinkPlugin.this.config.text("discord.guild-id", ""))) {
                return;
            }

            Optional<LinkStore.LinkEntry> removed;
            try {
                removed = PaperVLinkPlugin.this.linkStore.unlinkDiscord(event.getUser().getId());
            } catch (IOException exception) {
                PaperVLinkPlugin.this.getLogger().severe("Could not unlink Discord user " + event.getUser().getId()
                        + " after guild leave: " + PaperVLinkPlugin.this.failureMessage(exception));
                return;
            }
            // A user who leaves without a link causes nothing further.
            if (removed.isEmpty()) {
                return;
            }

            PaperVLinkPlugin.this.logDiscord(
                    "discord-leave",
                    "Removed link for Minecraft account " + removed.get().lastName() + " ("
                            + removed.get().minecraftUuid() + ") because Discord user " + event.getUser().getAsMention()
                            + " left the server.",
                    PaperVLinkPlugin.this.config.flag("discord-logs.log-discord-leave", true));

            // An online player is told in game; otherwise the log channel is the only record.
            Player player = Bukkit.getPlayer(removed.get().minecraftUuid());
            if (player != null) {
                PaperVLinkPlugin.this.send(player, PaperVLinkPlugin.this.message(
                        "discord.auto-unlinked-leave",
                        "Link removed because the Discord member left the server."));
            }
        }
    }
}
