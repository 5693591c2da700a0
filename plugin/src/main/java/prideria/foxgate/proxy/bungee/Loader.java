package prideria.foxgate.proxy.bungee;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.proxy.common.firewalls.FirewallModule;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;

/**
 * Single-instance glue for BungeeCord: listener and command registration, verbose subscribers,
 * messaging and actions. Methods take Object and cast, so passing a non-BungeeCord type throws
 * ClassCastException.
 */
public enum Loader {
    INSTANCE;

    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private List<CommandSender> verboseL = new ArrayList<>();

    public void loader(Object server_, Object plugin_) {
        PluginManager pm = ((ProxyServer) server_).getPluginManager();
        Plugin plugin = (Plugin) plugin_;

        pm.registerListener(plugin, new Checker());
        // Registers "foxgate" with alias "fg"; the names are set in CommandManager.
        pm.registerCommand(plugin, new CommandManager());

        // BungeeCord supports hex colours.
        ColorAPI.force = true;
        ColorAPI.load();
    }

    public void shutdown(Object server_, Object plugin_) {
        PluginManager pm = ((ProxyServer) server_).getPluginManager();
        Plugin plugin = (Plugin) plugin_;

        pm.unregisterListeners(plugin);
        pm.unregisterCommands(plugin);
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
        ((CommandSender) sender_).sendMessage(BungeeComponentSerializer.get().serialize(cmp));
    }

    /**
     * The console is always allowed. Other senders defer to their permissions, and any object that
     * is not a CommandSender is refused.
     */
    public boolean hasPermission(Object sender_, String perm) {
        if (sender_ == ((ProxyServer) api.getProxy()).getConsole()) return true;
        if (sender_ instanceof ProxiedPlayer) return ((ProxiedPlayer) sender_).hasPermission(perm);
        if (sender_ instanceof CommandSender) return ((CommandSender) sender_).hasPermission(perm);
        return false;
    }

    /**
     * Lookup order is the cached IP (lookup exceptions are ignored), then an exact online name,
     * then the first online player whose name starts with the given text, ignoring case. Returns
     * null if nothing matches.
     */
    public String getAddress(String player_, Object serv) {
        ProxyServer server = (ProxyServer) serv;
        ProxiedPlayer player = server.getPlayer(player_);

        try {
            String ip = api.getCache().getIP(player_);
            if (ip != null) return ip;
        } catch (Exception t) {}

        if (player == null) {
            Optional<ProxiedPlayer> firstMatch = server.getPlayers().stream()
                    .filter(p -> p.getName().toLowerCase(Locale.ENGLISH)
                            .startsWith(player_.toLowerCase(Locale.ENGLISH)))
                    .findFirst();
            if (!firstMatch.isPresent()) return null;
            player = firstMatch.get();
        }

        return ((InetSocketAddress) player.getSocketAddress()).getAddress().getHostAddress().replace("/", "");
    }

    public void sendAllOnline(String msg, String permission) {
        for (ProxiedPlayer player : ((ProxyServer) api.getProxy()).getPlayers()) {
            if (player.hasPermission(permission)) {
                api.sendMessage(player, ColorAPI.component(msg));
            }
        }
    }

    public Set<String> getOnlinePlayers() {
        return ((ProxyServer) api.getProxy()).getPlayers().stream()
                .map(ProxiedPlayer::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Each rule is "kick", "firewall" or a console command. Placeholders are substituted only when
     * the rule contains a space, so a single-word command is dispatched unchanged. The pre-login
     * intent is completed on every path, errors included, since nothing else completes a detected
     * login.
     */
    public void makeActions(String username, String ip, String uuid, String isp, String hostname,
            String country, String asn, List<String> rules, String message, Object evLogin_, Object checker_) {
        PreLoginEvent evLogin = (PreLoginEvent) evLogin_;
        ProxyServer server = (ProxyServer) api.getProxy();

        try {
            for (String r : rules) {
                String cmd = r;

                if (cmd.equalsIgnoreCase("kick")) {
                    if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                        SharedFunctions.logger.info("[DEBUG] Executing actions from "
                        + "API-Handler FoxGateCheck (n=" + username
                        + ") (i=" + ip + ") (u=" + uuid + ") (action=kick)");
                    }

                    evLogin.setReason(Checker.form(message));
                    evLogin.setCancelled(true);
                } else if (cmd.equalsIgnoreCase("firewall")) {
                    FirewallModule.block(ip);
                } else {
                    if (r.split(" ").length > 1) {
                        // Username and hostname go through token so whitespace or control
                        // characters cannot add extra command arguments.
                        cmd = cmd.replace("{PLAYER}", token(username)).replace("{IP}", ip).replace("{UUID}", uuid)
                                .replace("{ISP}", isp).replace("{HOSTNAME}", token(hostname))
                                .replace("{COUNTRY}", country).replace("{ASN}", asn)
                                .replace("{GEO_COUNTRY}", country).replace("{GEO_ASN}", asn);
                    }

                    if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                        SharedFunctions.logger.info("[DEBUG] Executing actions from "
                        + "API-Handler FoxGateCheck (n=" + username
                        + ") (i=" + ip + ") (u=" + uuid + ") (cmd=" + cmd + ")");
                    }

                    server.getPluginManager().dispatchCommand(server.getConsole(), cmd);
                }
            }
        } finally {
            // An error still reaches the caller, which logs it.
            evLogin.completeIntent((Plugin) api.getPlugin());
        }
    }

    /**
     * Removes every whitespace and control character. A null value stays null.
     */
    private static String token(String value) {
        if (value == null) return null;
        return value.replaceAll("[\\s\\p{Cntrl}]", "");
    }
}
