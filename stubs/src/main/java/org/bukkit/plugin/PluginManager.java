// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Calls the listeners' @EventHandler methods for each event whose type they take. */
public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Consumer<String> errors;

    /** Host side: errors gets a line for each handler that throws. */
    public PluginManager(Consumer<String> errors) {
        this.errors = errors;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) handlers.add(new Handler(listener, method, info));
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    public void unregisterAll(Listener listener) {
        handlers.removeIf(h -> h.listener() == listener);
    }

    /** Host side: passes the event to each handler that takes its type, by priority. */
    public void callEvent(Object event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                errors.accept("Could not pass " + event.getClass().getSimpleName() + " to " + h.method().getName() + ": " + e.getCause());
            } catch (IllegalAccessException e) {
                errors.accept("Could not call " + h.method().getName() + ": " + e);
            }
        }
    }
}
