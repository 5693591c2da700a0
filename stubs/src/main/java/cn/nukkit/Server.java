// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit;

import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.command.ConsoleCommandSender;
import cn.nukkit.plugin.PluginManager;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The running server; the stand-in host creates it and adds players to getOnlinePlayers(). */
public class Server {
    private static Server instance;

    private final String version;
    private final ConsoleCommandSender console;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    /** Read by reflection only (CompPowerNukkitX.getXboxAuth). */
    private boolean xboxAuth = false;

    public Server(String version, ConsoleCommandSender console) {
        this.version = version;
        this.console = console;
        instance = this;
    }

    public static Server getInstance() { return instance; }
    public String getVersion() { return version; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    /** Live map of online players by UUID. */
    public Map<UUID, Player> getOnlinePlayers() { return players; }
    public int getOnlinePlayersCount() { return players.size(); }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Registers a command under its name and aliases, lower-cased. */
    public void register(Command command) {
        commands.put(command.getName().toLowerCase(), command);
        for (String a : command.getAliases()) commands.put(a.toLowerCase(), command);
    }

    public Command getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** Runs a command line; false, telling the sender, when no such command exists. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ");
        Command c = commands.get(parts[0].toLowerCase());
        if (c == null) sender.sendMessage("Unknown command: " + parts[0]);
        return c != null && c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
