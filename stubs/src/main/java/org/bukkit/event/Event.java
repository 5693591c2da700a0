// Stand-in for the Bukkit/Spigot API (org.bukkit): every event class also has a static
// getHandlerList() returning the HandlerList that getHandlers() returns.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    /** An asynchronous event is fired off the main thread. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();
}
