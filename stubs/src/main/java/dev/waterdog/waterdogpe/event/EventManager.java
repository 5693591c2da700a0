// Stand-in for WaterdogPE's EventManager (dev.waterdog.waterdogpe): handlers subscribed per event
// class; callEvent runs those of the event's class and supertypes on the calling thread, by priority.
package dev.waterdog.waterdogpe.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventManager {

    private record Handler(Class<?> type, Consumer<Object> consumer, EventPriority priority) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public synchronized <T extends Event> void subscribe(Class<T> type, Consumer<T> handler, EventPriority priority) {
        handlers.add(new Handler(type, e -> handler.accept(type.cast(e)), priority));
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public <T extends Event> void callEvent(T event) {
        for (Handler h : handlers) {
            if (h.type().isInstance(event)) {
                h.consumer().accept(event);
            }
        }
    }
}
