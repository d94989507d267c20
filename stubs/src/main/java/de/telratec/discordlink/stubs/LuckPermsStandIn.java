// Stand-in for LuckPerms (a plug-in of its own): implements the served net.luckperms.api types for the
// calls VLink makes, keeps each player's groups, and registers with LuckPermsProvider as LuckPerms does.
package de.telratec.discordlink.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

/**
 * A player's first group is the primary group; a player never set is in "default". Every other
 * method of the API refuses.
 */
public final class LuckPermsStandIn {

    private final Map<UUID, List<String>> groups = new ConcurrentHashMap<>();

    public void setGroups(final UUID player, final List<String> playerGroups) {
        this.groups.put(player, List.copyOf(playerGroups.isEmpty() ? List.of("default") : playerGroups));
    }

    /**
     * Registers through LuckPermsProvider's package-private register method, as LuckPerms does
     * when it loads.
     */
    public static LuckPermsStandIn register() {
        final LuckPermsStandIn standIn = new LuckPermsStandIn();
        provider("register", standIn.api());
        return standIn;
    }

    public static void unregister() {
        provider("unregister");
    }

    private static void provider(final String method, final Object... args) {
        try {
            final Method call = args.length == 0
                    ? LuckPermsProvider.class.getDeclaredMethod(method)
                    : LuckPermsProvider.class.getDeclaredMethod(method, LuckPerms.class);
            call.setAccessible(true);
            call.invoke(null, args);
        } catch (final ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not " + method + " LuckPerms", exception);
        }
    }

    private LuckPerms api() {
        final UserManager users = implement(UserManager.class, (method, args) -> method.getName().equals("loadUser") && args.length == 1
                ? CompletableFuture.supplyAsync(() -> this.user((UUID) args[0]))
                : null);
        return implement(LuckPerms.class, (method, args) -> method.getName().equals("getUserManager") ? users : null);
    }

    private User user(final UUID uuid) {
        final List<String> playerGroups = this.groups.getOrDefault(uuid, List.of("default"));
        return implement(User.class, (method, args) -> switch (method.getName()) {
            case "getUniqueId" -> uuid;
            case "getPrimaryGroup" -> playerGroups.get(0);
            // Any other node type, and getNodes without an argument, throw here, though LuckPerms
            // returns the user's matching nodes.
            case "getNodes" -> args != null && args.length == 1 && args[0] == NodeType.INHERITANCE
                    ? playerGroups.stream().map(group -> implement(InheritanceNode.class,
                            (nodeMethod, nodeArgs) -> nodeMethod.getName().equals("getGroupName") ? group : null)).toList()
                    : null;
            default -> null;
        });
    }

    private interface Answer {
        Object answer(Method method, Object[] args);
    }

    private static <T> T implement(final Class<T> type, final Answer answer) {
        final InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "LuckPerms stand-in " + type.getSimpleName();
                };
            }
            final Object result = answer.answer(method, args == null ? new Object[0] : args);
            if (result == null) {
                throw new UnsupportedOperationException("The LuckPerms stand-in does not answer " + method.getName());
            }
            return result;
        };
        return type.cast(Proxy.newProxyInstance(LuckPermsStandIn.class.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
