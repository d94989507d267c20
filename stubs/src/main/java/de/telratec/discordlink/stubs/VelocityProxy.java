// Stand-in for the Velocity proxy: the proxy that runs a plug-in, behind the stand-in API in com.velocitypowered.api.
package de.telratec.discordlink.stubs;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The proxy: a server folder, one plug-in made through Guice, and the players who joined.
 */
public final class VelocityProxy implements ProxyServer, Host {

    private final Path pluginsFolder;
    private final Consumer<String> output;
    private final HostTasks tasks = new HostTasks();
    private final Scheduler scheduler = new HostScheduler(this.tasks);
    private final CommandManager commandManager = new CommandManager();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<UUID, Player> known = new ConcurrentHashMap<>();
    private final CommandSource console;
    private Object plugin;

    /**
     * Lays out the server folder, with bStats' own config set to send nothing when there is none.
     */
    public VelocityProxy(final Path serverFolder, final Consumer<String> output) throws IOException {
        this.pluginsFolder = serverFolder.resolve("plugins");
        this.output = output;
        final Path bStats = this.pluginsFolder.resolve("bStats/config.txt");
        if (Files.notExists(bStats)) {
            Files.createDirectories(bStats.getParent());
            // With no server-uuid, bStats would write its defaults over the file, sending on.
            Files.writeString(bStats, "enabled=false\nserver-uuid=" + UUID.randomUUID() + "\n");
        }
        this.console = new CommandSource() {
            @Override
            public void sendMessage(final Component message) {
                output.accept(CONSOLE + ": " + PlainTextComponentSerializer.plainText().serialize(message));
            }

            @Override
            public boolean hasPermission(final String permission) {
                return true;
            }
        };
    }

    /**
     * Makes the plug-in as Velocity does, through Guice, and sends it ProxyInitializeEvent.
     */
    public Object enable(final Class<?> pluginClass) {
        final Plugin description = pluginClass.getAnnotation(Plugin.class);
        final Path dataDirectory = this.pluginsFolder.resolve(description.id());
        this.plugin = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                this.bind(ProxyServer.class).toInstance(VelocityProxy.this);
                this.bind(Logger.class).toInstance(LoggerFactory.getLogger(description.id()));
                this.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            }
        }).getInstance(pluginClass);
        this.fire(new ProxyInitializeEvent());
        return this.plugin;
    }

    private void fire(final Object event) {
        // Only public @Subscribe methods on the plug-in's main class itself are called, directly
        // and in the order getMethods gives, whereas Velocity delivers events by priority to every
        // listener registered with its event manager.
        for (final Method method : this.plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(this.plugin, event);
                } catch (final ReflectiveOperationException exception) {
                    LoggerFactory.getLogger("proxy").error("Could not pass {}", event.getClass().getSimpleName(), exception);
                }
            }
        }
    }

    @Override
    public CommandManager getCommandManager() {
        return this.commandManager;
    }

    @Override
    public Scheduler getScheduler() {
        return this.scheduler;
    }

    /**
     * The one plug-in is known by its instance, with the version its @Plugin gives.
     */
    @Override
    public PluginManager getPluginManager() {
        final Object instance = this.plugin;
        final PluginContainer container = new PluginContainer() {
            @Override
            public PluginDescription getDescription() {
                return () -> Optional.of(instance.getClass().getAnnotation(Plugin.class).version());
            }

            @Override
            public Optional<?> getInstance() {
                return Optional.of(instance);
            }
        };
        // Only the enabled plug-in, matched by identity, yields a container, and its description
        // carries just the @Plugin version; any other instance gives empty.
        return candidate -> candidate == instance ? Optional.of(container) : Optional.empty();
    }

    @Override
    public Optional<Player> getPlayer(final UUID uuid) {
        return Optional.ofNullable(this.players.get(uuid));
    }

    @Override
    public Optional<Player> getPlayer(final String username) {
        return this.players.values().stream().filter(player -> player.getUsername().equalsIgnoreCase(username)).findFirst();
    }

    @Override
    public void join(final String name) {
        final Player player = this.known.computeIfAbsent(Host.uuidOf(name), uuid -> new Player(name, uuid, this.output));
        this.players.put(player.getUniqueId(), player);
        this.fire(new PostLoginEvent(player));
    }

    @Override
    public void quit(final String name) {
        // Unlike Velocity, which fires DisconnectEvent when a player leaves, the player is only
        // dropped from the online map here.
        this.players.remove(Host.uuidOf(name));
    }

    @Override
    public void grant(final String name, final String permission) {
        this.known.computeIfAbsent(Host.uuidOf(name), uuid -> new Player(name, uuid, this.output)).grant(permission);
    }

    private CommandSource source(final String name) {
        if (name.equalsIgnoreCase(CONSOLE)) {
            return this.console;
        }
        return this.players.values().stream().filter(player -> player.getUsername().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    @Override
    public void command(final String sender, final String line) {
        this.commandManager.execute(this.source(sender), line);
    }

    @Override
    public List<String> complete(final String sender, final String line) {
        return this.commandManager.suggest(this.source(sender), line);
    }

    @Override
    public HostTasks tasks() {
        return this.tasks;
    }

    @Override
    public void stop() {
        if (this.plugin != null) {
            this.fire(new ProxyShutdownEvent());
        }
        this.tasks.shutdown();
    }
}
