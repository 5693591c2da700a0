/*
 * Stands in for a Velocity proxy inside one JVM: start() builds each plugin's main class through
 * Guice and fires ProxyInitializeEvent, and the join, quit, console, as and tab overrides turn
 * host lines into PreLoginEvent and DisconnectEvent calls or command runs as the console or an
 * online player.
 */
package standin.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.util.ProxyVersion;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import standin.LuckPermsStandIn;
import standin.StandInHost;

/**
 * Stand-in for the Velocity proxy (this is no real server): loads the plugins in plugins/ from their
 * velocity-plugin.json, builds each main class through Guice, fires the proxy's lifecycle, login and
 * disconnect events, and logs the connection lines Velocity logs.
 */
public class VelocityHost extends StandInHost implements ProxyServer {
    private static final Logger LOG = LogManager.getLogger("VelocityServer");
    private final VelocityEvents events = new VelocityEvents();
    private final VelocityCommands commands = new VelocityCommands();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final ConsoleCommandSource console = new ConsoleCommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            message("CONSOLE", PlainTextComponentSerializer.plainText().serialize(message));
        }
    };

    public VelocityHost(Path dir) {
        super(dir);
    }

    public static void main(String[] args) throws Exception {
        julToLog4j();
        VelocityHost host = new VelocityHost(Path.of(args.length > 0 ? args[0] : "."));
        host.start();
        host.run();
    }

    /**
     * Loads every plugin jar in plugins/, each in a class loader of its own that also sees the other
     * plugins' classes, creates the plugins and initializes them.
     */
    void start() throws Exception {
        LOG.info("Booting up Velocity {}...", getVersion().getVersion());
        List<Path> jars;
        try (Stream<Path> s = Files.list(dir.resolve("plugins"))) {
            // Plugins load in file-name order, with no ordering by declared dependencies as
            // Velocity does.
            jars = s.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
        Map<Path, ClassLoader> loaders = new HashMap<>();
        for (Path j : jars) loaders.put(j, pluginLoader(j));
        for (Path j : jars) {
            String json = readEntry(j, "velocity-plugin.json");
            if (json == null) continue;
            JsonObject d = JsonParser.parseString(json).getAsJsonObject();
            String id = d.get("id").getAsString();
            Optional<String> version = Optional.ofNullable(d.get("version")).map(v -> v.getAsString());
            Object plugin;
            try {
                plugin = Guice.createInjector(new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(ProxyServer.class).toInstance(VelocityHost.this);
                        bind(org.slf4j.Logger.class).toInstance(new Slf4jLogger(id));
                        bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dir.resolve("plugins").resolve(id));
                        bind(PluginDescription.class).toInstance(() -> version);
                    }
                }).getInstance(loaders.get(j).loadClass(d.get("main").getAsString()));
            } catch (Throwable t) {
                LOG.error("Can't create plugin {}", id, t);
                continue;
            }
            events.register(plugin, plugin);
            LOG.info("Loaded plugin {} {}", id, version.orElse(""));
        }
        events.fire(new ProxyInitializeEvent()).join();
        LOG.info("Done!");
    }

    static String name(CommandSource source) {
        return source instanceof Player p ? p.getUsername() : "CONSOLE";
    }

    @Override
    protected void join(String name, String ip) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), ThreadLocalRandom.current().nextInt(40000, 60000));
        // Only PreLoginEvent is fired before the player counts as connected, where Velocity goes
        // on to fire further events such as LoginEvent and PostLoginEvent.
        PreLoginEvent ev = events.fire(new PreLoginEvent(() -> address, name, LuckPermsStandIn.offlineId(name))).get(60, TimeUnit.SECONDS);
        if (!ev.getResult().isAllowed()) {
            String reason = ev.getResult().getReasonComponent().map(PlainTextComponentSerializer.plainText()::serialize).orElse("");
            LOG.info("[initial connection] {} has disconnected: {}", address, reason);
            System.out.println("DENIED " + name + ": " + reason);
            return;
        }
        players.put(name, new StandInPlayer(name, address));
        LOG.info("[connected player] {} ({}) has connected", name, address);
        System.out.println("ALLOWED " + name);
    }

    @Override
    protected void quit(String name) throws Exception {
        Player p = players.remove(name);
        if (p == null) return;
        LOG.info("[connected player] {} ({}) has disconnected", name, p.getRemoteAddress());
        events.fire(new DisconnectEvent(p)).get(60, TimeUnit.SECONDS);
    }

    @Override
    protected void console(String line) throws Exception {
        commands.executeAsync(console, line).get(60, TimeUnit.SECONDS);
    }

    @Override
    protected void as(String name, String line) throws Exception {
        Player p = players.get(name);
        if (p == null) System.out.println("ERROR " + name + " is not online");
        else commands.executeAsync(p, line).get(60, TimeUnit.SECONDS);
    }

    @Override
    protected void tab(String name, String partial) {
        System.out.println("TAB " + commands.suggest(name == null ? console : players.get(name), partial));
    }

    @Override
    protected boolean isPlayer(String name) {
        return players.containsKey(name);
    }

    @Override
    protected void stop() {
        LOG.info("Shutting down the proxy...");
        events.fire(new ProxyShutdownEvent()).join();
    }

    @Override
    public EventManager getEventManager() {
        return events;
    }

    @Override
    public CommandManager getCommandManager() {
        return commands;
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        // Lookup is by exact name here, unlike Velocity, which matches usernames
        // case-insensitively.
        return Optional.ofNullable(players.get(username));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    @Override
    public ProxyVersion getVersion() {
        // A fixed version string, where Velocity reports that of its own build.
        return new ProxyVersion("3.4.0-standin");
    }

    /** An online player: its permissions come from `perm` lines, its messages are printed. */
    private final class StandInPlayer implements Player {
        private final String name;
        private final InetSocketAddress address;

        StandInPlayer(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return address;
        }

        @Override
        public boolean hasPermission(String permission) {
            return VelocityHost.this.hasPermission(name, permission);
        }

        @Override
        public void sendMessage(Component message) {
            message(name, PlainTextComponentSerializer.plainText().serialize(message));
        }
    }
}
