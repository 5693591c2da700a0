// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit.event;

import cn.nukkit.plugin.PluginBase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;

/** The handlers of one event type, kept in priority order. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private record Handler(PluginBase plugin, Listener listener, Method method, EventPriority priority,
            boolean ignoreCancelled) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(PluginBase plugin, Listener listener, Method method, EventPriority priority,
            boolean ignoreCancelled) {
        handlers.add(new Handler(plugin, listener, method, priority, ignoreCancelled));
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public void unregister(PluginBase plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /** Drops every handler the plugin registered, for all event types. */
    public static void unregisterAll(PluginBase plugin) {
        for (HandlerList l : ALL) l.unregister(plugin);
    }

    /** Runs each handler in turn; a handler that throws is logged and the rest still run. */
    public void call(Event event) {
        for (Handler h : handlers) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                LogManager.getLogger("Server").error("Could not pass " + event.getClass().getSimpleName()
                        + " to " + h.listener().getClass().getName(), t);
            }
        }
    }
}
