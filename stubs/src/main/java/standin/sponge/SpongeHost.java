// Stand-in for a Sponge server (this is no real server), on the real spongeapi 9.0.0 and Guice: it
// reads the plugin's META-INF/sponge_plugins.json, builds its entrypoint through a Guice injector that
// binds the plugin's log4j Logger, the Game and its PluginContainer, and delivers StartingEngineEvent
// and StoppingEngineEvent to its @Listener methods. The plugin adds no listener or command here, so
// every login is let in and no console command is known.
package standin.sponge;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.file.Path;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Game;
import org.spongepowered.api.Platform;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.StartingEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.metadata.PluginMetadata;
import org.spongepowered.plugin.metadata.builtin.MetadataParser;
import org.spongepowered.plugin.metadata.builtin.StandardPluginMetadata;

import standin.StandInHost;

public class SpongeHost extends StandInHost {
    private final Logger logger = LogManager.getLogger("Sponge");
    private Object plugin;

    private SpongeHost(Path dir) {
        super(dir);
    }

    public static void main(String[] args) throws Exception {
        julToLog4j();
        SpongeHost host = new SpongeHost(Path.of(args[0]));
        host.start();
        host.run();
    }

    private void start() throws Exception {
        Path jar = pluginJar();
        PluginMetadata metadata = MetadataParser.read(new StringReader(readEntry(jar, "META-INF/sponge_plugins.json")))
                .metadata().iterator().next();
        PluginContainer container = container(metadata, LogManager.getLogger(metadata.id()));
        PluginContainer implementation = container(StandardPluginMetadata.builder().id("sponge")
                .entrypoint(getClass().getName()).version("9.0.0").build(), logger);
        Platform platform = iface(Platform.class, (m, a) -> switch (m) {
            case "container" -> implementation;
            default -> throw new UnsupportedOperationException(m);
        });
        Game game = iface(Game.class, (m, a) -> switch (m) {
            case "gameDirectory" -> dir;
            case "platform" -> platform;
            default -> throw new UnsupportedOperationException(m);
        });
        Injector injector = Guice.createInjector(binder -> {
            binder.bind(Logger.class).toInstance(container.logger());
            binder.bind(Game.class).toInstance(game);
            binder.bind(PluginContainer.class).toInstance(container);
        });
        plugin = injector.getInstance(pluginLoader(jar).loadClass(metadata.entrypoint()));
        logger.info("Loaded plugin {} {}", metadata.id(), metadata.version());
        post(StartingEngineEvent.class);
    }

    private PluginContainer container(PluginMetadata metadata, Logger log) {
        return iface(PluginContainer.class, (m, a) -> switch (m) {
            case "metadata" -> metadata;
            case "logger" -> log;
            case "instance" -> plugin;
            default -> throw new UnsupportedOperationException(m);
        });
    }

    /** Delivers an event of that type to the plugin's @Listener methods that take it. */
    private void post(Class<?> type) throws Exception {
        Object event = iface(type, (m, a) -> {
            throw new UnsupportedOperationException(m);
        });
        for (Method m : plugin.getClass().getMethods()) {
            if (m.isAnnotationPresent(Listener.class) && m.getParameterTypes()[0].isInstance(event)) m.invoke(plugin, event);
        }
    }

    @Override
    protected void join(String name, String ip) {
        System.out.println("ALLOWED " + name);
    }

    @Override
    protected void quit(String name) {}

    @Override
    protected void console(String line) {
        message("CONSOLE", "Unknown command: " + line);
    }

    @Override
    protected void stop() throws Exception {
        post(StoppingEngineEvent.class);
    }
}
