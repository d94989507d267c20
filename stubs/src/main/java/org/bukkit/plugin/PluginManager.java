// Stand-in for the Paper server API (org.bukkit), written from the calls of VLink and bStats.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Holds the @EventHandler methods of registered listeners and calls those that take an event.
 */
public final class PluginManager {

    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(final Listener listener, final Plugin plugin) {
        for (final Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                this.handlers.add(new Object[] {listener, method, plugin});
            }
        }
    }

    public void callEvent(final Object event) {
        // Handlers run in registration order; Paper orders them by EventPriority.
        for (final Object[] handler : this.handlers) {
            final Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (final ReflectiveOperationException exception) {
                    ((Plugin) handler[2]).getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), exception);
                }
            }
        }
    }
}
