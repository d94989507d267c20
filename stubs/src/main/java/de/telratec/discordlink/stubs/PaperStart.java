// Example start of the Paper server stand-in: loads a plug-in jar as Paper does and reads console lines.
package de.telratec.discordlink.stubs;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.bukkit.Server;

/**
 * Usage: PaperStart SERVER_FOLDER PLUGIN_JAR [--no-luckperms]
 */
public final class PaperStart {

    private PaperStart() {
    }

    public static void main(final String[] args) throws Exception {
        final Server server = new Server(new File(args[0]), System.out::println);
        // LuckPerms loads before the plug-in, which depends on it.
        final LuckPermsStandIn luckPerms = List.of(args).contains("--no-luckperms") ? null : LuckPermsStandIn.register();
        // Loads one jar, not Paper's whole plugins folder.
        final URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[1]).toURI().toURL()}, PaperStart.class.getClassLoader());
        server.enable(loader);
        Host.console(server, luckPerms);
    }
}
