/*
 * Adapts the common FoxGate logic to a WaterdogPE proxy through one enum instance. loader wires a
 * single Checker to the login, check and disconnect events, registers the command, then sets up
 * metrics and colors; shutdown removes the command again. Arguments arrive as Object and are cast
 * to WaterdogPE types, so callers must pass a ProxyServer, sender, event or intent of the matching
 * kind, or a ClassCastException follows. The instance also keeps the senders in verbose mode,
 * sends legacy-serialized messages, answers permission checks, resolves a player's address and
 * runs a checked login's configured actions before completing its LoginIntent.
 */
package prideria.foxgate.proxy.waterdogpe;

import dev.waterdog.waterdogpe.ProxyServer;
import dev.waterdog.waterdogpe.command.CommandSender;
import dev.waterdog.waterdogpe.command.ConsoleCommandSender;
import dev.waterdog.waterdogpe.event.EventPriority;
import dev.waterdog.waterdogpe.event.defaults.PlayerDisconnectedEvent;
import dev.waterdog.waterdogpe.event.defaults.PlayerLoginEvent;
import dev.waterdog.waterdogpe.player.ProxiedPlayer;
import dev.waterdog.waterdogpe.plugin.Plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FilesManager;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.ISPFilter;
import prideria.foxgate.proxy.common.LoginIntent;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.proxy.common.firewalls.FirewallModule;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public enum Loader {
  INSTANCE;

  /**
   * Senders that receive verbose notices; toggleVerbose adds only absent entries, so it never
   * holds one sender twice.
   */
  private List<CommandSender> verboseL = new ArrayList<CommandSender>();
  private final FoxGateAPI api = FoxGateAPI.INSTANCE;
  private FilesManager file = SharedFunctions.file;
  private Metrics metrics = null;

  /**
   * obj must be the ProxyServer and plugin the WaterdogPE Plugin, since both are cast without a
   * check.
   */
  public void loader(Object obj, Object plugin) {
    ProxyServer proxy = (ProxyServer) obj;

    // One Checker serves all three events, so any state it keeps is shared between login, check
    // and disconnect handling.
    Checker checker = new Checker();

    proxy.getEventManager().subscribe(PlayerLoginEvent.class, checker::onLoginEvent, EventPriority.HIGH);
    proxy.getEventManager().subscribe(FoxGateCheck.class, checker::onPlayerCheck, EventPriority.HIGH);
    proxy.getEventManager().subscribe(PlayerDisconnectedEvent.class, checker::onPlayerQuit, EventPriority.HIGH);

    proxy.getCommandMap().registerCommand(new CommandManager());

    try {
      // Any exception while reading the config or building Metrics is dropped, so start-up still
      // goes on to load ColorAPI.
      if (file.getConfig().getConfiguration().getMetrics()) {
        metrics = new Metrics((Plugin) plugin, 26515);
      } else {
        SharedFunctions.logger.info("Metrics disabled in config, ignoring it...");
      }
    } catch (Exception e) {
    }

    // Register colorAPI
    ColorAPI.force = true;
    ColorAPI.load();
  }

  /**
   * Unregisters both the command name and its alias, the two names CommandManager registers.
   */
  public void shutdown(Object obj) {
    ProxyServer proxy = (ProxyServer) obj;

    proxy.getCommandMap().unregisterCommand("foxgate");
    proxy.getCommandMap().unregisterCommand("fg");

    try {
      if (metrics != null) {
        metrics.shutdown();
      }
    } catch (Throwable e) {
    }
  }

  public boolean getVerbose(Object obj) {
    return verboseL.contains(obj);
  }

  /**
   * Flips membership: a second call for the same sender removes it; an object that is not a
   * CommandSender makes the add throw ClassCastException.
   */
  public void toggleVerbose(Object obj) {
    if (getVerbose(obj)) {
      verboseL.remove(obj);
    } else {
      verboseL.add((CommandSender) obj);
    }
  }

  public void verboseNotify(String notify) {
    for (CommandSender sender : verboseL) {
      sendMessage(sender, ColorAPI.component(notify));
    }
  }

  /**
   * Both branches turn the component into legacy text with § codes; a sender that is neither a
   * ProxiedPlayer nor a CommandSender throws ClassCastException.
   */
  public void sendMessage(Object sender, Component component) {
    if (!(sender instanceof ProxiedPlayer)) {
      CommandSender cs = (CommandSender) sender;
      cs.sendMessage(LegacyComponentSerializer.legacySection().serialize(component));
      return;
    }

    ProxiedPlayer pp = (ProxiedPlayer) sender;
    pp.sendMessage(LegacyComponentSerializer.legacySection().serialize(component));
  }

  /**
   * The console is always allowed; players and other command senders answer for themselves;
   * anything else, null included, gets false.
   */
  public boolean hasPermission(Object sender, String permission) {
    if (sender instanceof ConsoleCommandSender) {
      return true;
    }

    if (sender instanceof ProxiedPlayer) {
      ProxiedPlayer pp = (ProxiedPlayer) sender;
      return pp.hasPermission(permission);
    }

    if (sender instanceof CommandSender) {
      CommandSender cs = (CommandSender) sender;
      return cs.hasPermission(permission);
    }

    return false;
  }

  /**
   * The cache is asked first and its failures are ignored; then an exact online name; then the
   * first online player whose lower-cased name starts with the given text, so "st" can resolve to
   * Steve. Which one wins among several matches depends on the order of the players map. Returns
   * the host address without "/", or null when nothing matches.
   */
  public String getAddress(String player, Object server) {
    ProxyServer proxyServer = (ProxyServer) server;
    ProxiedPlayer target = proxyServer.getPlayer(player);
    ProxiedPlayer player2 = null;
    String IP = null;

    try {
      String cache = api.getCache().getIP(player);

      if (cache != null) {
        return cache;
      }
    } catch (Exception ex) {}

    if (target != null) {
      return target.getAddress().getAddress().getHostAddress().toString().replace("/", "");
    } else {
      Optional<? extends ProxiedPlayer> online = proxyServer.getPlayers().values().stream().filter(p -> p.getName().toLowerCase(Locale.ENGLISH).startsWith(player.toLowerCase(Locale.ENGLISH))).findFirst();

      if (online.isPresent()) {
        player2 = online.get();

        return player2.getAddress().getAddress().getHostAddress().toString().replace("/", "");
      }
    }

    return IP;
  }

  public void sendAllOnline(String message, String permission) {
    // Each online player holding permission gets the message; the console is not included.
    Collection<? extends ProxiedPlayer> tableList = ((ProxyServer) api.getProxy()).getPlayers().values();

    for (ProxiedPlayer player : tableList) {
      if (player.hasPermission(permission)) {
        api.sendMessage(player, ColorAPI.component(message));
      }
    }
  }

  public Set<String> getOnlinePlayers() {
    ProxyServer proxy = (ProxyServer) api.getProxy();
    // Names are collected into a Set, so equal names collapse into one entry.
    Set<String> players = proxy.getPlayers().values().stream().map(ProxiedPlayer::getName).collect(Collectors.toSet());

    return players;
  }

  /**
   * event must be a PlayerLoginEvent and intent a LoginIntent; the check argument is not read
   * here.
   */
  public void makeActions(String player, String ip, String uuid, String isp, String hostname, String country, String asn, List<String> actions, String kickMessage, Object event, Object check, Object intent) {
    PlayerLoginEvent loginEvent = (PlayerLoginEvent) event;
    LoginIntent login = (LoginIntent) intent;
    ProxyServer proxy = (ProxyServer) api.getProxy();

    // Actualiza las variables con valores actualizados
    isp = (ISPFilter.ENABLED && (isp == null || "N/A".equalsIgnoreCase(isp)))
      ? api.getISP().getISP(ip) : isp;

    // Like the ISP above, the hostname is looked up only with the ISP filter on and a null or
    // "N/A" value, in any case of letters.
    hostname = (ISPFilter.ENABLED && (hostname == null || "N/A".equalsIgnoreCase(hostname)))
      ? api.getISP().getHostname(ip) : hostname;

    // Country and ASN become "N/A" when null, so the placeholder replacements below never receive
    // null for them.
    country = country == null ? "N/A" : country;
    asn = asn == null ? "N/A" : asn;

    for (String command : actions) {
      String[] args = command.split(" ");
      final String finalCommand;

      // Only an entry that is exactly "kick" or "firewall" is special; "kick now" would go to the
      // console as a command instead.
      if (command.equalsIgnoreCase("kick")) {
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info("[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + player
                + ") (i=" + ip + ") (u=" + uuid + ") (action=kick)");
        }
        // Cancelling the login event is what refuses the player; later actions in the list still
        // run.
        loginEvent.setCancelReason(ColorAPI.toLegacy(kickMessage));
        loginEvent.setCancelled(true);

        continue;
      } else if (command.equalsIgnoreCase("firewall")) {
        FirewallModule.block(ip);

        continue;
      }

      if (args.length > 1) {
        command = command.replace("{PLAYER}", player)
          .replace("{IP}", ip)
          .replace("{UUID}", uuid)
          .replace("{ISP}", isp)
          .replace("{HOSTNAME}", hostname)
          .replace("{COUNTRY}", country)
          .replace("{ASN}", asn)
          .replace("{GEO_COUNTRY}", country)
          .replace("{GEO_ASN}", asn);
      }

      // The final copy is used only by the debug log line below.
      finalCommand = command;

      if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
        SharedFunctions.logger.info("[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + player
				+ ") (i=" + ip + ") (u=" + uuid + ") (cmd=" + finalCommand + ")");
			}

      // Every remaining action is run as a console command.
      proxy.dispatchCommand(proxy.getConsoleSender(), command);
    }

    // The intent is completed after all actions, whether or not the login was cancelled.
    login.completeIntent();
  }
}
