// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit.plugin;

import cn.nukkit.event.Event;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.HandlerList;
import cn.nukkit.event.Listener;

import java.lang.reflect.Method;

/** Registers listeners and calls events through each event type's static getHandlers(). */
public class PluginManager {
    /** Registers each public one-argument method annotated with @EventHandler. */
    public void registerEvents(Listener listener, PluginBase plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            handlers(m.getParameterTypes()[0]).register(plugin, listener, m, eh.priority(), eh.ignoreCancelled());
        }
    }

    public void callEvent(Event event) {
        handlers(event.getClass()).call(event);
    }

    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return (HandlerList) c.getMethod("getHandlers").invoke(null);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no static getHandlers()");
    }
}
