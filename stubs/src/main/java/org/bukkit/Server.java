// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import de.telratec.discordlink.stubs.Host;
import de.telratec.discordlink.stubs.HostTasks;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server: a server folder, one plug-in, the players who joined, and a main thread on which
 * commands and events run.
 */
public final class Server implements Host {

    private final File pluginsFolder;
    private final Consumer<String> output;
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(HostTasks.daemon("Server thread"));
    private final HostTasks tasks = new HostTasks();
    private final BukkitScheduler scheduler = new BukkitScheduler(this.mainThread, this.tasks);
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<UUID, Player> known = new ConcurrentHashMap<>();
    private final CommandSender console;
    private JavaPlugin plugin;

    /**
     * Lays out the server folder, with bStats' own config set to send nothing when there is none.
     */
    public Server(final File serverFolder, final Consumer<String> output) throws IOException {
        this.pluginsFolder = new File(serverFolder, "plugins");
        this.output = output;
        final File bStats = new File(this.pluginsFolder, "bStats/config.yml");
        if (!bStats.exists()) {
            Files.createDirectories(bStats.getParentFile().toPath());
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
        this.console = new CommandSender() {
            @Override
            public void sendMessage(final Component message) {
                output.accept(CONSOLE + ": " + PlainTextComponentSerializer.plainText().serialize(message));
            }

            @Override
            public boolean hasPermission(final String permission) {
                return true;
            }

            @Override
            public String getName() {
                return CONSOLE;
            }
        };
        Bukkit.setServer(this);
    }

    /**
     * Loads the plug-in that plugin.yml in the class loader names and enables it.
     */
    public JavaPlugin enable(final ClassLoader classLoader) throws Exception {
        this.plugin = this.onMain(() -> {
            final JavaPlugin loaded = JavaPluginLoader.load(this, classLoader, this.pluginsFolder, this.commands);
            JavaPluginLoader.enable(loaded, true);
            return loaded;
        });
        return this.plugin;
    }

    private <T> T onMain(final Callable<T> work) {
        try {
            return this.mainThread.submit(work).get(30, TimeUnit.SECONDS);
        } catch (final ExecutionException exception) {
            throw new IllegalStateException(exception.getCause());
        } catch (final Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public BukkitScheduler getScheduler() {
        return this.scheduler;
    }

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    public Player getPlayer(final UUID uuid) {
        return this.players.get(uuid);
    }

    public Player getPlayerExact(final String name) {
        return this.players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(this.players.values());
    }

    @Override
    public void join(final String name) {
        final Player player = this.known.computeIfAbsent(Host.uuidOf(name), uuid -> new Player(name, uuid, this.output));
        this.players.put(player.getUniqueId(), player);
        this.onMain(() -> {
            this.pluginManager.callEvent(new PlayerJoinEvent(player));
            return null;
        });
    }

    @Override
    public void quit(final String name) {
        // Unlike Paper, which fires PlayerQuitEvent when a player leaves, the player is only
        // removed from the online map here.
        this.players.remove(Host.uuidOf(name));
    }

    @Override
    public void grant(final String name, final String permission) {
        this.known.computeIfAbsent(Host.uuidOf(name), uuid -> new Player(name, uuid, this.output)).grant(permission);
    }

    private CommandSender sender(final String name) {
        if (name.equalsIgnoreCase(CONSOLE)) {
            return this.console;
        }
        final Player player = this.players.get(Host.uuidOf(name));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    @Override
    public void command(final String sender, final String line) {
        final CommandSender source = this.sender(sender);
        final String[] words = line.substring(1).split(" ", -1);
        // Commands are found only by their plugin.yml name, lowercased, so aliases and the
        // plugin-name prefix that Paper accepts get the unknown-command reply here.
        final PluginCommand command = this.commands.get(words[0].toLowerCase());
        this.onMain(() -> {
            if (command == null) {
                source.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            } else {
                command.execute(source, Arrays.copyOfRange(words, 1, words.length));
            }
            return null;
        });
    }

    @Override
    public List<String> complete(final String sender, final String line) {
        final CommandSender source = this.sender(sender);
        final String[] words = line.substring(1).split(" ", -1);
        final PluginCommand command = this.commands.get(words[0].toLowerCase());
        return command == null ? List.of() : this.onMain(() -> command.complete(source, Arrays.copyOfRange(words, 1, words.length)));
    }

    @Override
    public HostTasks tasks() {
        return this.tasks;
    }

    @Override
    public void stop() {
        if (this.plugin != null) {
            this.onMain(() -> {
                JavaPluginLoader.enable(this.plugin, false);
                return null;
            });
        }
        this.tasks.shutdown();
        this.mainThread.shutdown();
    }
}
