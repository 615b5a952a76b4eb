// Stand-in for the Bukkit API: the plugins present and the event bus. callEvent runs the @EventHandler methods
// for the event's own class in priority order, skipping ignoreCancelled handlers once the event is cancelled.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler options) {}

    public final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public void add(JavaPlugin plugin) { plugins.put(plugin.getName(), plugin); }

    public JavaPlugin getPlugin(String name) { return plugins.get(name); }

    public Command getCommand(String name) {
        for (JavaPlugin plugin : plugins.values()) {
            if (plugin.getCommand(name) != null) return plugin.getCommand(name);
        }
        return null;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here, while Bukkit also registers a listener's own
        // non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler options = method.getAnnotation(EventHandler.class);
            if (options != null && method.getParameterCount() == 1) handlers.add(new Handler(listener, method, options));
        }
    }

    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0] == event.getClass()) matching.add(handler);
        }
        matching.sort(Comparator.comparing(handler -> handler.options.priority()));
        for (Handler handler : matching) {
            if (handler.options.ignoreCancelled() && event.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.listener.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
