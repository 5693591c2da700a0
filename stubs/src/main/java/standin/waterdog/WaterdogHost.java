// Stand-in for the WaterdogPE proxy (this is no real server): it loads the plugins in plugins/ from
// waterdog.yml (else plugin.yml), runs their lifecycle, fires PlayerLoginEvent and
// PlayerDisconnectedEvent for the console's join and quit lines, runs commands through its command
// map, and logs through log4j2.
package standin.waterdog;

import dev.waterdog.waterdogpe.ProxyServer;
import dev.waterdog.waterdogpe.VersionInfo;
import dev.waterdog.waterdogpe.command.Command;
import dev.waterdog.waterdogpe.command.CommandMap;
import dev.waterdog.waterdogpe.command.CommandSender;
import dev.waterdog.waterdogpe.command.ConsoleCommandSender;
import dev.waterdog.waterdogpe.event.EventManager;
import dev.waterdog.waterdogpe.event.defaults.PlayerDisconnectedEvent;
import dev.waterdog.waterdogpe.event.defaults.PlayerLoginEvent;
import dev.waterdog.waterdogpe.player.ProxiedPlayer;
import dev.waterdog.waterdogpe.plugin.Plugin;
import dev.waterdog.waterdogpe.plugin.PluginYAML;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

import standin.StandInHost;

public class WaterdogHost extends StandInHost implements ProxyServer, CommandMap {
    private final Logger logger = LogManager.getLogger("WaterdogPE");
    private final EventManager events = new EventManager();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<UUID, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final List<Plugin> plugins = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public void sendMessage(String message) {
            message("CONSOLE", message);
        }
    };

    private WaterdogHost(Path dir) {
        super(dir);
    }

    public static void main(String[] args) throws Exception {
        julToLog4j();
        WaterdogHost host = new WaterdogHost(Path.of(args[0]));
        host.loadPlugins();
        host.run();
    }

    /** Loads every jar of plugins/ that has a descriptor, then enables them. */
    private void loadPlugins() throws Exception {
        List<Path> jars;
        try (Stream<Path> s = Files.list(dir.resolve("plugins"))) {
            // Plugins load in file-name order, with no ordering by the dependencies their
            // descriptors name as WaterdogPE does.
            jars = s.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            String yml = readEntry(jar, "waterdog.yml");
            if (yml == null) yml = readEntry(jar, "plugin.yml");
            if (yml == null) continue;
            PluginYAML desc = new PluginYAML(new Yaml().load(yml));
            ClassLoader loader = pluginLoader(jar);
            Plugin plugin = (Plugin) loader.loadClass(desc.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(desc, this, LogManager.getLogger(desc.getName()),
                    dir.resolve("plugins").resolve(desc.getName()).toFile());
            logger.info("Loaded plugin {} version {}", desc.getName(), desc.getVersion());
            plugin.onStartup();
            plugins.add(plugin);
        }
        for (Plugin plugin : plugins) plugin.onEnable();
    }


    private class Player implements ProxiedPlayer {
        /**
         * A fresh random UUID on each join, where WaterdogPE takes the player's UUID from the
         * client's login data.
         */
        private final UUID uuid = UUID.randomUUID();
        private final String name;
        private final InetSocketAddress address;

        Player(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public boolean hasPermission(String permission) {
            return WaterdogHost.this.hasPermission(name, permission);
        }

        public void sendMessage(String message) {
            message(name, message);
        }

        public InetSocketAddress getAddress() {
            return address;
        }

        public UUID getUniqueId() {
            return uuid;
        }
    }

    /** Fires PlayerLoginEvent off the console thread and waits until its handlers return. */
    @Override
    protected void join(String name, String ip) throws Exception {
        // Every player gets port 19132 as its client port, where a real client connects from a
        // port of its own.
        Player player = new Player(name, new InetSocketAddress(InetAddress.getByName(ip), 19132));
        PlayerLoginEvent event = new PlayerLoginEvent(player);
        Thread login = new Thread(() -> events.callEvent(event), "Login-" + name);
        login.start();
        login.join();
        if (event.isCancelled()) {
            System.out.println("DENIED " + name + ": " + plain(event.getCancelReason()));
        } else {
            players.put(player.uuid, player);
            System.out.println("ALLOWED " + name);
        }
    }

    @Override
    protected void quit(String name) {
        ProxiedPlayer player = getPlayer(name);
        if (player == null) {
            System.out.println("ERROR " + name + " is not online");
            return;
        }
        players.values().remove(player);
        events.callEvent(new PlayerDisconnectedEvent(player));
    }

    @Override
    protected void as(String name, String line) {
        ProxiedPlayer player = getPlayer(name);
        if (player == null) System.out.println("ERROR " + name + " is not online");
        else dispatchCommand(player, line.startsWith("/") ? line.substring(1) : line);
    }

    @Override
    protected void console(String line) {
        dispatchCommand(console, line);
    }

    @Override
    protected void stop() {
        for (Plugin plugin : plugins) plugin.onDisable();
    }

    @Override
    public VersionInfo getVersionInfo() {
        // A fixed version, where WaterdogPE reports that of its own build.
        return new VersionInfo("2.0.0-standin");
    }

    @Override
    public EventManager getEventManager() {
        return events;
    }

    @Override
    public CommandMap getCommandMap() {
        return this;
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Map<UUID, ProxiedPlayer> getPlayers() {
        return players;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line by its name or alias; an unknown one tells the sender so. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String message) {
        String[] words = message.trim().split(" +");
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + message);
            return false;
        }
        return command.onExecute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public boolean registerCommand(Command command) {
        commands.put(command.getName(), command);
        for (String alias : command.getSettings().getAliases()) commands.put(alias, command);
        return true;
    }

    @Override
    public boolean unregisterCommand(String name) {
        Command command = commands.remove(name);
        if (command != null) for (String alias : command.getSettings().getAliases()) commands.remove(alias);
        return command != null;
    }
}
