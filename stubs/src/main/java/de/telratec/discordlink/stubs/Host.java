// Stand-in helper shared by the Paper server and Velocity proxy stand-ins: what their consoles do.
package de.telratec.discordlink.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A host that runs the plug-in: players join and quit, run commands and ask for completions.
 */
public interface Host {

    String CONSOLE = "console";

    /**
     * A player's UUID is fixed by the name, as on an offline-mode server.
     */
    static UUID uuidOf(final String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void join(String name);

    void quit(String name);

    void grant(String name, String permission);

    /**
     * Runs a command line such as "/vlink debug" as the named player or as the console.
     */
    void command(String sender, String line);

    List<String> complete(String sender, String line);

    HostTasks tasks();

    void stop();

    /**
     * Reads console lines until stop or the end of input.
     */
    static void console(final Host host, final LuckPermsStandIn luckPerms) throws IOException {
        System.out.println("Console: join|quit|op <player>, groups <player> <primary> [group...], "
                + "<player|console> /command [args], tab <player|console> /command [args], tasks, stop");
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            final String[] words = line.trim().split(" +");
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "join" -> host.join(words[1]);
                    case "quit" -> host.quit(words[1]);
                    // Unlike Paper's op, which gives every permission, this grants only
                    // vlink.admin.
                    case "op" -> host.grant(words[1], "vlink.admin");
                    case "groups" -> {
                        if (luckPerms == null) {
                            System.out.println("LuckPerms is not loaded.");
                        } else {
                            luckPerms.setGroups(uuidOf(words[1]), Arrays.asList(words).subList(2, words.length));
                        }
                    }
                    case "tab" -> System.out.println(host.complete(words[1], line.substring(line.indexOf('/'))));
                    case "tasks" -> host.tasks().runTimedNow();
                    case "stop" -> {
                        host.stop();
                        return;
                    }
                    default -> {
                        if (words.length > 1 && words[1].startsWith("/")) {
                            host.command(words[0], line.substring(line.indexOf('/')).trim());
                        } else {
                            System.out.println("Unknown console line: " + line);
                        }
                    }
                }
            } catch (final RuntimeException exception) {
                System.out.println("Could not run '" + line + "': " + exception);
            }
        }
        host.stop();
    }
}
