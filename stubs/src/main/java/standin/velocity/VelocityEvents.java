package standin.velocity;

import com.velocitypowered.api.event.Continuation;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.Subscribe;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for Velocity's event manager: @Subscribe methods run by order, then priority (higher
 * first). A handler marked async, or an EventTask that requires it, moves the event onto the async
 * executor, where it stays; an EventTask holds the next handlers back until its continuation resumes.
 */
final class VelocityEvents implements EventManager {
    private static final Logger LOG = LogManager.getLogger("VelocityEventManager");
    private static final String POOL = "Velocity Async Event Executor";

    private record Handler(Object plugin, Object listener, Method method, Subscribe sub) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, POOL);
        t.setDaemon(true);
        return t;
    });

    @Override
    public void register(Object plugin, Object listener) {
        for (Method m : listener.getClass().getMethods()) {
            Subscribe s = m.getAnnotation(Subscribe.class);
            // Handlers taking the event and a Continuation are skipped here, where Velocity
            // registers them and waits for the continuation to resume.
            if (s == null || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, s));
        }
    }

    @Override
    public void unregisterListeners(Object plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }

    @Override
    public <E> CompletableFuture<E> fire(E event) {
        List<Handler> hs = handlers.stream().filter(h -> h.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.<Handler>comparingInt(h -> h.sub.order().ordinal()).thenComparingInt(h -> -h.sub.priority()))
                .toList();
        CompletableFuture<E> done = new CompletableFuture<>();
        dispatch(event, hs, 0, done);
        return done;
    }

    private static boolean async() {
        return Thread.currentThread().getName().equals(POOL);
    }

    private <E> void dispatch(E event, List<Handler> hs, int from, CompletableFuture<E> done) {
        for (int i = from; i < hs.size(); i++) {
            Handler h = hs.get(i);
            if (h.sub.async() && !async()) {
                int at = i;
                pool.execute(() -> dispatch(event, hs, at, done));
                return;
            }
            Object r;
            try {
                r = h.method.invoke(h.listener, event);
            } catch (Throwable t) {
                LOG.error("Couldn't pass {} to {}", event.getClass().getSimpleName(), h.listener, t);
                continue;
            }
            if (r instanceof EventTask task) {
                int next = i + 1;
                AtomicBoolean once = new AtomicBoolean();
                Continuation c = () -> {
                    if (once.compareAndSet(false, true)) pool.execute(() -> dispatch(event, hs, next, done));
                };
                Runnable run = () -> {
                    try {
                        task.execute(c);
                    } catch (Throwable t) {
                        LOG.error("Couldn't pass {} to {}", event.getClass().getSimpleName(), h.listener, t);
                        c.resume();
                    }
                };
                if (task.requiresAsync() && !async()) pool.execute(run);
                else run.run();
                return;
            }
        }
        done.complete(event);
    }
}
