// Stand-in Bukkit/Spigot server (this is no real server): it loads the plugin jars of plugins/ as
// Bukkit does (plugin.yml, a class loader each that also sees the other plugins' classes), with the
// LuckPerms and PlaceholderAPI stand-ins installed, runs commands, scheduled tasks and sync events on
// its "Server thread", fires AsyncPlayerPreLoginEvent on a login thread of its own and waits for it,
// keeps the online players, and logs through log4j2 the lines Bukkit logs when a player is refused
// or leaves.
package standin.bukkit;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.md_5.bungee.api.chat.BaseComponent;
import standin.LuckPermsStandIn;
import standin.StandInHost;

public final class BukkitHost extends StandInHost implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOG = LogManager.getLogger("Minecraft");
    private final Map<String, JavaPlugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The plugins' commands by name and alias, in lower case. */
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    /** The online players by name, in lower case. */
    private final Map<String, OnlinePlayer> players = new ConcurrentHashMap<>();
    private final Map<Plugin, Set<Future<?>>> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger logins = new AtomicInteger();
    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(
            r -> mainThread = new Thread(r, "Server thread"));
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print("CONSOLE", message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    private BukkitHost(Path dir) {
        super(dir);
    }

    public static void main(String[] args) throws Exception {
        julToLog4j();
        BukkitHost host = new BukkitHost(Path.of(args[0]));
        host.onMain(host::load);
        host.run();
    }

    /** Runs the task on the server thread and waits for its result. */
    private <T> T onMain(Callable<T> task) throws Exception {
        try {
            return main.submit(task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception x ? x : e;
        }
    }

    /** Loads every plugin (the PlaceholderAPI stand-in first, then the jars), then enables them. */
    private Void load() throws Exception {
        LuckPermsStandIn.register(this);
        List<JavaPlugin> loaded = new ArrayList<>(List.of(install(new PlaceholderAPIPlugin(),
                new PluginDescriptionFile("PlaceholderAPI", "2.11.6", PlaceholderAPIPlugin.class.getName()))));
        Map<PluginDescriptionFile, ClassLoader> found = new LinkedHashMap<>();
        try (Stream<Path> s = Files.list(dir.resolve("plugins"))) {
            for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).sorted().toList())
                found.put(new PluginDescriptionFile(new StringReader(readEntry(jar, "plugin.yml"))), pluginLoader(jar));
        }
        for (Map.Entry<PluginDescriptionFile, ClassLoader> e : found.entrySet())
            loaded.add(install((JavaPlugin) e.getValue().loadClass(e.getKey().getMain()).getConstructor().newInstance(), e.getKey()));
        for (JavaPlugin p : loaded) {
            p.getLogger().info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
            try {
                p.onEnable();
            } catch (Throwable t) {
                LOG.error("Error occurred while enabling " + p.getName() + " (Is it up to date?)", t);
            }
        }
        return null;
    }

    /** Gives the plugin its server, descriptor, data folder and commands, then calls onLoad. */
    private JavaPlugin install(JavaPlugin plugin, PluginDescriptionFile d) {
        List<PluginCommand> own = new ArrayList<>();
        d.getCommands().forEach((name, keys) -> {
            Map<String, Object> k = keys == null ? Map.of() : keys;
            PluginCommand c = new PluginCommand(name);
            Object aliases = k.getOrDefault("aliases", List.of());
            c.setAliases(aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(aliases.toString()));
            c.setPermission((String) k.get("permission"));
            own.add(c);
            commands.put(name.toLowerCase(Locale.ROOT), c);
            c.getAliases().forEach(a -> commands.putIfAbsent(a.toLowerCase(Locale.ROOT), c));
        });
        plugin.init(this, d, dir.resolve("plugins").resolve(d.getName()).toFile(), own);
        plugins.put(d.getName(), plugin);
        plugin.getLogger().info("Loading " + d.getName() + " v" + d.getVersion());
        plugin.onLoad();
        return plugin;
    }

    @Override
    protected void join(String name, String ip) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), ThreadLocalRandom.current().nextInt(49152, 65536));
        var event = new AsyncPlayerPreLoginEvent(name, address.getAddress(), LuckPermsStandIn.offlineId(name));
        // As Bukkit's login threads do, this one fires the event and waits for every handler to return.
        Thread login = new Thread(() -> callEvent(event), "User Authenticator #" + logins.incrementAndGet());
        login.start();
        login.join();
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            onMain(() -> players.put(name.toLowerCase(Locale.ROOT), new OnlinePlayer(name, address)));
            System.out.println("ALLOWED " + name);
        } else {
            String reason = plain(event.getKickMessage()), user = name + " (" + address + ")";
            LOG.info("Disconnecting {}: {}", user, reason);
            LOG.info("{} lost connection: {}", user, reason);
            System.out.println("DENIED " + name + ": " + reason.replace('\n', ' '));
        }
    }

    @Override
    protected void quit(String name) throws Exception {
        OnlinePlayer p = online(name);
        onMain(() -> {
            LOG.info("{} ({}) lost connection: Disconnected", p.getName(), p.getAddress());
            callEvent(new PlayerQuitEvent(p));
            return players.remove(name.toLowerCase(Locale.ROOT));
        });
    }

    @Override
    protected void console(String line) throws Exception {
        // `join& <name> <ip>` logs in without waiting for the verdict, as logins from other players go on meanwhile.
        String[] a = line.split(" ");
        if (a[0].equals("join&") && a.length == 3) {
            new Thread(() -> {
                try {
                    join(a[1], a[2]);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }).start();
            return;
        }
        onMain(() -> dispatchCommand(console, line));
    }

    @Override
    protected void as(String name, String line) throws Exception {
        OnlinePlayer p = online(name);
        onMain(() -> dispatchCommand(p, line));
    }

    @Override
    protected void tab(String name, String partial) throws Exception {
        CommandSender sender = name == null ? console : online(name);
        String[] parts = partial.split(" ", -1);
        PluginCommand c = commands.get(parts[0].toLowerCase(Locale.ROOT));
        List<String> out = List.of();
        if (parts.length > 1 && c != null && permitted(sender, c)) {
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            out = onMain(() -> c.getTabCompleter() == null ? null : c.getTabCompleter().onTabComplete(sender, c, parts[0], args));
            // With no completions from the plugin, Bukkit offers the online players' names.
            if (out == null)
                out = players.values().stream().map(Player::getName)
                        .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[args.length - 1].toLowerCase(Locale.ROOT))).toList();
        }
        System.out.println("TAB " + out);
    }

    @Override
    protected void stop() throws Exception {
        onMain(() -> {
            List<JavaPlugin> l = new ArrayList<>(plugins.values());
            Collections.reverse(l);
            for (JavaPlugin p : l) {
                p.getLogger().info("Disabling " + p.getName() + " v" + p.getDescription().getVersion());
                try {
                    p.onDisable();
                } catch (Throwable t) {
                    LOG.error("Error occurred while disabling " + p.getName(), t);
                }
                cancelTasks(p);
                HandlerList.unregisterAll(p);
            }
            return null;
        });
    }

    @Override
    protected boolean isPlayer(String name) {
        return players.containsKey(name.toLowerCase(Locale.ROOT));
    }

    private OnlinePlayer online(String name) {
        OnlinePlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** What a player or the console is shown, a line each, as plain text. */
    private static void print(String receiver, String text) {
        for (String line : text.split("\n")) message(receiver, line);
    }

    private boolean permitted(CommandSender sender, PluginCommand c) {
        return c.getPermission() == null || sender.hasPermission(c.getPermission());
    }

    // Server

    @Override
    public String getVersion() {
        return "StandIn (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs a plugin's command, or `say`; an unknown command gets Bukkit's answer. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand c = commands.get(label);
        if (c == null && label.equals("say")) {
            String text = "[Server] " + commandLine.substring(3).trim();
            LOG.info(text);
            players.values().forEach(p -> p.sendMessage(text));
            return true;
        } else if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        } else if (!permitted(sender, c)) {
            sender.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        return c.getExecutor() != null && c.getExecutor().onCommand(sender, c, label, Arrays.copyOfRange(parts, 1, parts.length));
    }

    // PluginManager

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Class<?> type = m.getParameterTypes()[0];
            try {
                HandlerList list = (HandlerList) type.getMethod("getHandlerList").invoke(null);
                list.register(new RegisteredListener(listener, (l, e) -> {
                    if (type.isInstance(e)) m.invoke(l, e);
                }, h.priority(), plugin, h.ignoreCancelled()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(plugin.getName() + " registered " + type.getName() + " without a HandlerList", e);
            }
        }
    }

    /** Runs the handlers in order; an asynchronous event only off the server thread, any other only on it. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == (Thread.currentThread() == mainThread))
            throw new IllegalStateException(event.getEventName() + " may only be triggered "
                    + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            try {
                r.callEvent(event);
            } catch (Throwable t) {
                LOG.error("Could not pass event " + event.getEventName() + " to " + r.getPlugin().getName(),
                        t instanceof InvocationTargetException i ? i.getCause() : t);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    // BukkitScheduler

    @Override
    public void runTask(Plugin plugin, Consumer<? super BukkitTask> task) {
        Set<Future<?>> own = tasks.computeIfAbsent(plugin, k -> ConcurrentHashMap.newKeySet());
        own.removeIf(Future::isDone);
        own.add(main.schedule(() -> {
            try {
                task.accept(new BukkitTask() {});
            } catch (Throwable t) {
                LOG.warn("Plugin " + plugin.getName() + " generated an exception while executing task", t);
            }
        }, 50, TimeUnit.MILLISECONDS));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        Set<Future<?>> own = tasks.remove(plugin);
        if (own != null) own.forEach(f -> f.cancel(false));
    }

    /** An online player; Spigot's component messages are shown as their plain text. */
    public final class OnlinePlayer implements Player {
        private final String name;
        private final InetSocketAddress address;
        private final Spigot spigot = new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                OnlinePlayer.this.sendMessage(BaseComponent.toPlainText(components));
            }
        };

        private OnlinePlayer(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public Spigot spigot() {
            return spigot;
        }

        @Override
        public void sendMessage(String message) {
            print(name, message);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return BukkitHost.this.hasPermission(name, permission);
        }
    }
}
