// Stand-in for the BungeeCord proxy (this is no real server): the real bungeecord-api PluginManager
// loads the plugins in plugins/ (bungee.yml, else plugin.yml), runs the event bus, PreLoginEvent
// with its intents and callback, commands and tab completion; only what the API leaves abstract is
// stood in here: the ProxyServer, pending connections, proxied players and the console sender.
// It logs through java.util.logging, one line a record, like BungeeCord.
package standin.bungee;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import standin.StandInHost;

public class BungeeHost extends StandInHost {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Server server = new Server();
    private final CommandSender console = sender("CONSOLE", null);
    private PluginManager pluginManager;

    private BungeeHost(Path dir) {
        super(dir);
    }

    public static void main(String[] args) throws Exception {
        BungeeHost host = new BungeeHost(Path.of(args[0]));
        host.start();
        host.run();
    }

    private void start() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new Handler() {
            private final Formatter formatter = new Formatter() {
                @Override
                public String format(LogRecord r) {
                    StringWriter trace = new StringWriter();
                    if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(trace));
                    return "[" + r.getLevel() + "] " + formatMessage(r) + System.lineSeparator() + trace;
                }
            };

            @Override
            public void publish(LogRecord r) {
                if (isLoggable(r)) System.out.print(formatter.format(r));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        ProxyServer.setInstance(server);
        pluginManager = new PluginManager(server);
        // BungeeCord's cmd_alert module, so actions have a console command to run.
        pluginManager.registerCommand(null, new Command("alert", "bungeecord.command.alert") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                server.broadcast(new TextComponent("[Alert] " + String.join(" ", args)));
            }
        });
        pluginManager.detectPlugins(server.getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** A command sender, or a proxied player when it has an address; it prints what it is sent. */
    private <T extends CommandSender> T sender(String name, InetSocketAddress address) {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) (address == null ? CommandSender.class : ProxiedPlayer.class);
        return iface(type, (m, a) -> switch (m) {
            case "getName" -> name;
            case "getAddress", "getSocketAddress" -> address;
            case "hasPermission" -> address == null || hasPermission(name, (String) a[0]);
            case "sendMessage" -> {
                Object text = a[a.length - 1];
                message(name, text instanceof BaseComponent[] c ? BaseComponent.toLegacyText(c)
                        : text instanceof BaseComponent c ? c.toLegacyText() : (String) text);
                yield null;
            }
            // Any other call on the console or a player throws here, where a BungeeCord
            // ProxiedPlayer answers calls such as getUniqueId or connect.
            default -> throw new UnsupportedOperationException(m);
        });
    }

    /** Fires PreLoginEvent and waits, as BungeeCord does, until its callback runs when every intent is complete. */
    @Override
    protected void join(String name, String ip) throws Exception {
        // The port is fixed at 25565 here, where BungeeCord reports the client's own port; the
        // pending connection below also throws on calls such as getVersion or isOnlineMode.
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
        PendingConnection connection = iface(PendingConnection.class, (m, a) -> switch (m) {
            case "getName" -> name;
            case "getAddress", "getSocketAddress" -> address;
            default -> throw new UnsupportedOperationException(m);
        });
        CompletableFuture<PreLoginEvent> done = new CompletableFuture<>();
        pluginManager.callEvent(new PreLoginEvent(connection, (event, error) -> done.complete(event)));
        PreLoginEvent event = done.get(60, TimeUnit.SECONDS);
        if (event.isCancelled()) {
            System.out.println("DENIED " + name + ": " + (event.getReason() == null ? "" : plain(event.getReason().toLegacyText())));
        } else {
            // Only PreLoginEvent fires here; BungeeCord goes on to fire LoginEvent and
            // PostLoginEvent for a player it lets in.
            players.put(name, sender(name, address));
            System.out.println("ALLOWED " + name);
        }
    }

    @Override
    protected void quit(String name) {
        ProxiedPlayer player = players.remove(name);
        if (player == null) System.out.println("ERROR " + name + " is not online");
        else pluginManager.callEvent(new PlayerDisconnectEvent(player));
    }

    @Override
    protected void as(String name, String line) {
        ProxiedPlayer player = players.get(name);
        if (player == null) System.out.println("ERROR " + name + " is not online");
        else command(player, line.startsWith("/") ? line.substring(1) : line);
    }

    @Override
    protected void console(String line) {
        command(console, line);
    }

    private void command(CommandSender sender, String line) {
        // A player's unknown command gets this reply here, where BungeeCord passes it on to the
        // player's backend server.
        if (!pluginManager.dispatchCommand(sender, line)) sender.sendMessage("Command not found");
    }

    @Override
    protected void tab(String name, String partial) {
        List<String> completions = new ArrayList<>();
        pluginManager.dispatchCommand(name == null ? console : players.get(name), partial, completions);
        System.out.println("TAB " + completions);
    }

    @Override
    protected boolean isPlayer(String name) {
        return players.containsKey(name);
    }

    /** Disables the plugins, last loaded first, as BungeeCord does on stop. */
    @Override
    protected void stop() {
        // Only onDisable runs here; BungeeCord on stop also disconnects the players and cancels
        // each plugin's scheduled tasks.
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            logger.info("Disabling plugin " + plugin.getDescription().getName());
            plugin.onDisable();
        }
    }

    /** The part of the proxy the API leaves abstract. */
    private class Server extends ProxyServer {
        private final ProxyConfig config = iface(ProxyConfig.class, (m, a) -> switch (m) {
            // Fixed at false here, where BungeeCord reads log_commands from its config.yml; any
            // other config call throws.
            case "isLogCommands" -> false;
            default -> throw new UnsupportedOperationException(m);
        });

        @Override public String getName() { return "BungeeCord"; }
        @Override public String getVersion() { return "BungeeCord stand-in 1.21-R0.4"; }
        @Override public String getTranslation(String name, Object... args) {
            // Only no_permission is translated here; other keys come back as they are, where
            // BungeeCord formats them from its message bundle with the arguments.
            return name.equals("no_permission") ? "You do not have permission to execute this command!" : name;
        }
        @Override public Logger getLogger() { return logger; }
        @Override public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
        @Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
        @Override public PluginManager getPluginManager() { return pluginManager; }
        @Override public CommandSender getConsole() { return console; }
        @Override public File getPluginsFolder() { return dir.resolve("plugins").toFile(); }
        @Override public int getOnlineCount() { return players.size(); }
        /**
         * Always empty here, where BungeeCord returns the disabled_commands list of its config.
         */
        @Override public Collection<String> getDisabledCommands() { return List.of(); }
        @Override public ProxyConfig getConfig() { return config; }
        @Override public void broadcast(BaseComponent message) {
            for (ProxiedPlayer p : players.values()) p.sendMessage(message);
            console.sendMessage(message);
        }
        @Override public void broadcast(String message) { broadcast(new TextComponent(message)); }
        @Override public void broadcast(BaseComponent... message) { broadcast(new TextComponent(message)); }

        /**
         * Each method from here on throws, where BungeeCord answers; for example, getScheduler
         * gives its task scheduler and getServers the configured servers.
         */
        @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
        @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
        @Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
        @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
        @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
        @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
        @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
        @Override public void stop() { throw new UnsupportedOperationException(); }
        @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
        @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
        @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
        @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
        @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
        @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
        @Override public ServerInfo constructServerInfo(String n, InetSocketAddress a, String m, boolean r) { throw new UnsupportedOperationException(); }
        @Override public ServerInfo constructServerInfo(String n, SocketAddress a, String m, boolean r) { throw new UnsupportedOperationException(); }
        @Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
        @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
        @Override public Title createTitle() { throw new UnsupportedOperationException(); }
        @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
    }
}
