// Stand-in host for a Nukkit server, written for this project (FoxGate); this is no real server.
package standin.nukkit;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.command.ConsoleCommandSender;
import cn.nukkit.command.PluginCommand;
import cn.nukkit.event.HandlerList;
import cn.nukkit.event.player.PlayerLoginEvent;
import cn.nukkit.event.player.PlayerQuitEvent;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.plugin.PluginDescription;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

import standin.LuckPermsStandIn;
import standin.StandInHost;

/**
 * Loads every plugin jar of plugins/ (descriptor nukkit.yml, else plugin.yml), each in a class loader
 * of its own that also sees the other plugins' classes, registers the commands they declare, and
 * runs them. Events and commands run on one server thread, as on Nukkit; the console logs through
 * log4j2, with the connect and disconnect lines (name[/ip:port]) that the console filter reads.
 */
public class NukkitHost extends StandInHost {
    private static final Logger LOG = LogManager.getLogger("Server");

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final Server server = new Server("1.21.50", new ConsoleCommandSender());
    private final List<PluginBase> plugins = new ArrayList<>();
    private final AtomicInteger port = new AtomicInteger(50000);

    public NukkitHost(Path dir) {
        super(dir);
    }

    public static void main(String[] args) throws Exception {
        julToLog4j();
        NukkitHost host = new NukkitHost(Path.of(args[0]));
        host.onServerThread(host::load);
        host.run();
    }

    private void load() throws Exception {
        server.register(new Command("say") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                String text = "[" + sender.getName() + "] " + String.join(" ", args);
                server.getConsoleSender().sendMessage(text);
                server.getOnlinePlayers().values().forEach(p -> p.sendMessage(text));
                return true;
            }
        });
        List<PluginDescription> found = new ArrayList<>();
        List<ClassLoader> loaders = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir.resolve("plugins"))) {
            // Jars load in file-name order here, with depend, softdepend and loadbefore ignored,
            // where Nukkit orders plugins by those entries.
            for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                String yml = readEntry(jar, "nukkit.yml");
                if (yml == null) yml = readEntry(jar, "plugin.yml");
                if (yml == null) continue;
                found.add(new PluginDescription(new Yaml().load(yml)));
                loaders.add(pluginLoader(jar));
            }
        }
        for (int i = 0; i < found.size(); i++) {
            PluginDescription d = found.get(i);
            LOG.info("Loading " + d.getName() + " v" + d.getVersion());
            PluginBase p = (PluginBase) loaders.get(i).loadClass(d.getMain()).getConstructor().newInstance();
            p.init(server, d, dir.resolve("plugins").resolve(d.getName()).toFile());
            for (Map.Entry<String, Map<String, Object>> c : d.getCommands().entrySet()) {
                @SuppressWarnings("unchecked")
                List<String> aliases = (List<String>) c.getValue().getOrDefault("aliases", List.of());
                // Only the name and aliases of each declared command are kept here; Nukkit also
                // applies its description, usage and permission.
                server.register(new PluginCommand<>(c.getKey(), p, aliases.toArray(String[]::new)));
            }
            p.onLoad();
            plugins.add(p);
        }
        for (PluginBase p : plugins) {
            LOG.info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
            p.onEnable();
        }
    }

    @Override
    protected void join(String name, String ip) throws Exception {
        onServerThread(() -> {
            // The port counts up from 50001 for each join here, where Nukkit reports the client's
            // own port.
            InetSocketAddress a = new InetSocketAddress(InetAddress.getByName(ip), port.incrementAndGet());
            Player p = new Player(name, LuckPermsStandIn.offlineId(name), a) {
                @Override
                public boolean hasPermission(String permission) {
                    return NukkitHost.this.hasPermission(name, permission);
                }
            };
            LOG.info(id(p) + " connected");
            // Only PlayerLoginEvent fires here; Nukkit also fires a pre-login event before it and
            // PlayerJoinEvent for a player it lets in.
            PlayerLoginEvent ev = new PlayerLoginEvent(p, "Plugin reason");
            server.getPluginManager().callEvent(ev);
            if (ev.isCancelled()) {
                LOG.info(id(p) + " logged out due to " + ev.getKickMessage());
                System.out.println("DENIED " + name + ": " + plain(ev.getKickMessage()));
            } else {
                server.getOnlinePlayers().put(p.getUniqueId(), p);
                System.out.println("ALLOWED " + name);
            }
        });
    }

    @Override
    protected void quit(String name) throws Exception {
        onServerThread(() -> {
            Player p = online(name);
            server.getPluginManager().callEvent(new PlayerQuitEvent(p));
            server.getOnlinePlayers().remove(p.getUniqueId());
            LOG.info(id(p) + " logged out due to client disconnect");
        });
    }

    @Override
    protected void as(String name, String line) throws Exception {
        onServerThread(() -> server.dispatchCommand(online(name), line.startsWith("/") ? line.substring(1) : line));
    }

    @Override
    protected void console(String line) throws Exception {
        onServerThread(() -> server.dispatchCommand(server.getConsoleSender(), line));
    }

    @Override
    protected void stop() throws Exception {
        onServerThread(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                LOG.info("Disabling " + plugins.get(i).getName());
                plugins.get(i).onDisable();
                HandlerList.unregisterAll(plugins.get(i));
            }
        });
        thread.shutdown();
    }

    private Player online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static String id(Player p) {
        return p.getName() + "[/" + p.getAddress() + ":" + p.getSocketAddress().getPort() + "]";
    }

    private interface Task {
        void run() throws Exception;
    }

    /** Runs the task on the server thread and waits for it. */
    private void onServerThread(Task t) throws Exception {
        try {
            thread.submit(() -> {
                t.run();
                return null;
            }).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception x ? x : e;
        }
    }
}
