// Stand-in for the Bukkit/Spigot API (org.bukkit): the listeners registered for one event class,
// ordered by priority. Every HandlerList is remembered so unregisterAll reaches them all.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private volatile RegisteredListener[] handlers = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    /**
     * A listener that is already registered is added again without complaint, unlike Bukkit, which
     * throws IllegalStateException.
     */
    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> l = new ArrayList<>(Arrays.asList(handlers));
        l.add(listener);
        l.sort(Comparator.comparing(RegisteredListener::getPriority));
        handlers = l.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Plugin plugin) {
        handlers = Arrays.stream(handlers).filter(r -> r.getPlugin() != plugin).toArray(RegisteredListener[]::new);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : ALL) {
            h.unregister(plugin);
        }
    }

    public RegisteredListener[] getRegisteredListeners() {
        return handlers;
    }
}
