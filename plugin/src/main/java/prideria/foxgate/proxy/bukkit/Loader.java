/*
 * Hooks the plugin into a Bukkit server and serves as its platform layer for messaging,
 * permissions, player lookup and login actions. loader registers the Checker listener and the
 * "foxgate" command, works out the Minecraft version from the Bukkit version string, optionally
 * starts Metrics and loads ColorAPI; shutdown undoes the registrations. Other code reaches the
 * server through FoxGateAPI's getProxy and getPlugin, which the methods here cast to Server and
 * JavaPlugin. makeActions runs a check's configured rules against an AsyncPlayerPreLoginEvent. It
 * always completes the LoginIntent at the end, on the normal path and when a rule throws.
 */
package prideria.foxgate.proxy.bukkit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import prideria.foxgate.proxy.common.AdventureWrapper;
import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FilesManager;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.ISPFilter;
import prideria.foxgate.proxy.common.LoginIntent;
import prideria.foxgate.proxy.common.MinecraftVersion;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.proxy.common.firewalls.FirewallModule;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * A single-constant enum, so every caller shares one verbose list and one Metrics handle.
 */
public enum Loader {
    INSTANCE;

    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    /**
     * Senders who turned on verbose output; toggleVerbose adds a sender only when contains finds
     * no equal entry, so each sender is listed at most once.
     */
    private List<CommandSender> verboseL = new ArrayList<>();
    private FilesManager file = SharedFunctions.file;

    /**
     * Stays null when metrics are off in the config or their setup throws; shutdown checks for
     * null before stopping it.
     */
    private Metrics metrics = null;
    
    @SuppressWarnings("unchecked")
    public void loader(Object server_, Object plugin_) {
        Server server = (Server) server_;
        JavaPlugin plugin = (JavaPlugin) plugin_;

        PluginManager pm = server.getPluginManager();
        pm.registerEvents(new Checker(), plugin);

        PluginCommand command = plugin.getCommand("foxgate");
        CommandManager commandm = new CommandManager();

        // getCommand returns null when the plugin description does not declare "foxgate", so the
        // executor and tab completer are attached only when it is declared.
        if (command != null) {
            command.setExecutor(commandm);
            command.setTabCompleter(commandm);
        }

        String bukkitVersion = server.getBukkitVersion();
        // For "1.20.4-R0.1-SNAPSHOT" the text before the first dash is "1.20.4", which splits into
        // ["1", "20", "4"]; a string with no dot in its first part leaves versionParts[1] missing
        // and throws.
        String mcVer = bukkitVersion.split("\\-")[0]; 
        String[] versionParts = mcVer.split("\\.");

        int minorVersion = Integer.parseInt(versionParts[1]);

        MinecraftVersion.Version detectedVersion;

        // Minor versions 0 through 3 share one bucket; higher ones go to Version.parse, e.g. 20
        // for the example above.
        if (minorVersion <= 3) {
            detectedVersion = MinecraftVersion.Version.v1_3_AND_BELOW;
        } else {
            detectedVersion = MinecraftVersion.Version.parse(minorVersion);
        }

        int pre = 0; 
        // The patch number is read only for three-part versions: "1.20.4" gives 4, while "1.8" has
        // two parts and keeps 0.
        if (versionParts.length == 3) { 
            pre = Integer.parseInt(versionParts[2]);
        }

        MinecraftVersion.setVersion(detectedVersion, pre);

        try {
            // An exception from the config read or from the Metrics constructor is swallowed, so
            // loading continues and metrics stays null.
            if (file.getConfig().getConfiguration().getMetrics()) {
                this.metrics = new Metrics(plugin, 22142);
            } else {
                SharedFunctions.logger.info("Metrics disabled in config, ignoring it...");
            }
        } catch (Exception e) {
        }

        ColorAPI.force = false;
        ColorAPI.load();
    }

    public void shutdown(Object plugin_) {
        JavaPlugin plugin = (JavaPlugin) plugin_;

        PluginCommand pc = plugin.getCommand("foxgate");
        if (pc != null) {
            pc.setExecutor(null);
            pc.setTabCompleter(null);
        }

        // Scheduled tasks are cancelled and every listener this plugin registered is dropped; a
        // failure while stopping Metrics is ignored so shutdown always finishes.
        FoliaAPI.cancelAllTasks(plugin);
        HandlerList.unregisterAll(plugin);

        try {
            if (this.metrics != null) {
                this.metrics.shutdown();
            }
        } catch (Throwable t) { 
        }
    }

    public boolean getVerbose(Object sender_) {
        return verboseL.contains(sender_);
    }

    public void toggleVerbose(Object sender_) {
        if (getVerbose(sender_)) {
            verboseL.remove(sender_);
        } else {
            verboseL.add((CommandSender) sender_);
        }
    }

    public void verboseNotify(String message) {
        for (CommandSender sender : verboseL) {
            this.sendMessage(sender, ColorAPI.component(message));
        }
    }

    public void sendMessage(Object sender_, Component cmp) {
        // Consoles and other non-player senders get a legacy section-coded string; an empty result
        // is sent as a single space instead.
        if (!(sender_ instanceof Player)) {
            String msg = LegacyComponentSerializer.legacySection().serialize(cmp);
            ((CommandSender) sender_).sendMessage(msg.isEmpty() ? " " : msg);
            return;
        }

        try { 
            // First tries the server's own sendMessage(Component) through reflection, with the
            // component converted by AdventureWrapper; servers without that class or method throw
            // here and fall through.
            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            Method methodMsg = ((Player) sender_).getClass().getMethod("sendMessage", componentClass);
            methodMsg.invoke((Player) sender_, AdventureWrapper.toJson(cmp));
        } catch (Throwable t) {
            // The second attempt uses the Spigot BungeeCord chat API, choosing the full serializer
            // on 1.16 and newer and the legacy one on older versions.
            try {
                ((Player) sender_).spigot().sendMessage(
                    (MinecraftVersion.atLeast(MinecraftVersion.Version.v1_16)) ?
                    BungeeComponentSerializer.get().serialize(cmp) : BungeeComponentSerializer.legacy().serialize(cmp));
            } catch (Throwable t2) {
                // Last resort when the Spigot call also throws: plain legacy text, sent the same
                // way as to the console.
                String msg = LegacyComponentSerializer.legacySection().serialize(cmp);
                ((CommandSender) sender_).sendMessage(msg.isEmpty() ? " " : msg);
            }
        }
    }

    public boolean hasPermission(Object sender_, String perm) {
        // Console always passes; players and other command senders are asked directly; any other
        // object is refused.
        if (sender_ instanceof ConsoleCommandSender) return true;
        if (sender_ instanceof Player) return ((Player) sender_).hasPermission(perm);
        if (sender_ instanceof CommandSender) return ((CommandSender) sender_).hasPermission(perm);
        return false;
    }

    /**
     * Prefers the IP stored in the API cache, ignoring cache errors. It then falls back to an
     * exact online name, and then to the first online player whose name starts with the argument,
     * ignoring case. Returns null when none match.
     */
    public String getAddress(String player_, Object serv) {
        Server server = (Server) serv;
        Player player = server.getPlayerExact(player_);
        Player playerA = null;
        
        try {
            String ip = api.getCache().getIP(player_);
            if (ip != null) return ip;
        } catch (Exception t) {}

        if ((player != null)) {
            return player.getAddress().getAddress().getHostAddress().toString().replace("/", "");
        } else {
            // Prefix matching means "fox" can resolve to "FoxHunter"; with several matches the
            // first in getOnlinePlayers order wins.
            Optional<? extends Player> firstMatch = server.getOnlinePlayers().stream()
                    .filter(p -> p.getName().toLowerCase(Locale.ENGLISH)
				 			    .startsWith(player_.toLowerCase(Locale.ENGLISH)))
                    .findFirst();
            if (firstMatch.isPresent()) {
                playerA = firstMatch.get();
                return playerA.getAddress().getAddress().getHostAddress().toString().replace("/", "");
            } else {
                return null;
            }
        }
    }

    /**
     * Each online player holding the permission receives the colour-parsed text through
     * FoxGateAPI.sendMessage.
     */
    public void sendAllOnline(String cmpe, String permission) {
        Server server = (Server) api.getProxy();
        for (Player player: server.getOnlinePlayers()) {
            if (player.hasPermission(permission)) {
                api.sendMessage((Object) player, ColorAPI.component(cmpe));
            }
        }
    }

    public Set<String> getOnlinePlayers() {
        Server server = (Server) api.getProxy();
        return server.getOnlinePlayers().stream()
                .map(HumanEntity::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Runs each rule in order: "kick" refuses the pre-login, "firewall" blocks the IP, and
     * anything else is dispatched as a console command. The rule names are matched ignoring case.
     */
    public void makeActions(String username, String ip, String uuid, String isp, String hostname, String country, String asn, List<String> rules, String message, Object evLogin_, Object checker_, Object intent_) {
        AsyncPlayerPreLoginEvent evLogin = (AsyncPlayerPreLoginEvent) evLogin_;
        LoginIntent intent = (LoginIntent) intent_;

        Server server = (Server) api.getProxy();

        // Missing ISP and hostname values are looked up again.
        if (ISPFilter.ENABLED) {
            if ((isp == null) || isp.equalsIgnoreCase("N/A")) {
                isp = api.getISP().getISP(ip);
            }
        }

        if (ISPFilter.ENABLED) {
            if ((hostname == null) || hostname.equalsIgnoreCase("N/A")) {
                hostname = api.getISP().getHostname(ip);
            }
        }

        // Country and ASN are not resolved on this platform; those not passed become "N/A".
        country = (country == null) ? "N/A" : country;
        asn = (asn == null) ? "N/A" : asn;

        try {
            for (String r: rules) {
                String[] l = r.split(" ");

                String cmd = r;

                if (cmd.equalsIgnoreCase("kick")) {
                    if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                        SharedFunctions.logger.info("[DEBUG] Executing actions from "
                        + "API-Handler FoxGateCheck (n=" + username 
                        + ") (i=" + ip + ") (u=" + uuid + ") (action=kick)");
                    }

                    // The result is set and then disallow is called with the message as legacy
                    // text, so the refused player sees the kick message.
                    evLogin.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
                    evLogin.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, ColorAPI.toLegacy(message));

                    continue;
                } else if (cmd.equalsIgnoreCase("firewall")) {
                    FirewallModule.block(ip);

                    continue;
                } else {
                    // Placeholders are filled only in rules containing a space; "ban {PLAYER}"
                    // becomes "ban Steve", while a one-word rule is dispatched unchanged.
                    if (l.length > 1) {
                        cmd = cmd.replace("{PLAYER}", token(username)).replace("{IP}", ip).replace("{UUID}", uuid)
                                .replace("{ISP}", isp).replace("{HOSTNAME}", token(hostname))
                                .replace("{COUNTRY}", country).replace("{ASN}", asn)
                                .replace("{GEO_COUNTRY}", country).replace("{GEO_ASN}", asn);
                    }
    
                    final String cmd_ = cmd;
    
                    if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                        SharedFunctions.logger.info("[DEBUG] Executing actions from "
                        + "API-Handler FoxGateCheck (n=" + username 
                        + ") (i=" + ip + ") (u=" + uuid + ") (cmd=" + cmd_ + ")");
                    }
    
                    // Commands run through FoliaAPI's scheduler rather than on the async pre-login
                    // thread, as the console sender.
                    FoliaAPI.runTask((JavaPlugin) api.getPlugin(), (task) -> {
                        server.dispatchCommand(server.getConsoleSender(), cmd_);
                    });
                }
            }
        } catch (Throwable t) {
            // A failure in any rule skips the remaining rules, but the intent is still completed.
            intent.completeIntent();
            return; 
        }
        intent.completeIntent();
    }

    /**
     * Removes whitespace and control characters, so a substituted username or hostname stays one
     * command argument; null passes through.
     */
    private static String token(String value) {
        if (value == null) return null;
        return value.replaceAll("[\\s\\p{Cntrl}]", "");
    }
}
