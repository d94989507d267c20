// Example start of the Velocity proxy stand-in: makes the plug-in of a jar as Velocity does and reads console lines.
package de.telratec.discordlink.stubs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;


/**
 * Usage: VelocityStart SERVER_FOLDER PLUGIN_JAR [--no-luckperms]
 */
public final class VelocityStart {

    private static final byte[] PLUGIN_ANNOTATION = "Lcom/velocitypowered/api/plugin/Plugin;".getBytes(StandardCharsets.UTF_8);

    private VelocityStart() {
    }

    public static void main(final String[] args) throws Exception {
        final VelocityProxy proxy = new VelocityProxy(Path.of(args[0]), System.out::println);
        final LuckPermsStandIn luckPerms = List.of(args).contains("--no-luckperms") ? null : LuckPermsStandIn.register();
        final URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[1]).toURI().toURL()}, VelocityStart.class.getClassLoader());
        proxy.enable(Class.forName(pluginClass(args[1]), true, loader));
        Host.console(proxy, luckPerms);
    }

    /**
     * The plug-in's main class is the one annotated with @Plugin, outside the bundled libraries.
     */
    private static String pluginClass(final String jar) throws Exception {
        // Velocity reads the main class from velocity-plugin.json; here the first class whose
        // bytes hold the @Plugin descriptor wins.
        try (JarFile file = new JarFile(jar)) {
            final Enumeration<JarEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                if (!entry.getName().endsWith(".class") || entry.getName().contains("/libs/")) {
                    continue;
                }
                try (InputStream input = file.getInputStream(entry)) {
                    if (contains(input.readAllBytes(), PLUGIN_ANNOTATION)) {
                        return entry.getName().replace('/', '.').substring(0, entry.getName().length() - ".class".length());
                    }
                }
            }
        }
        throw new IllegalArgumentException(jar + " holds no class annotated with @Plugin");
    }

    private static boolean contains(final byte[] data, final byte[] part) {
        outer:
        for (int start = 0; start <= data.length - part.length; start++) {
            for (int index = 0; index < part.length; index++) {
                if (data[start + index] != part[index]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
