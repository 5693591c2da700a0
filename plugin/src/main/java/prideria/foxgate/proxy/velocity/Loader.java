/*
 * Singleton that connects the shared FoxGate features to a Velocity proxy. loader registers the
 * event listener and the "foxgate" command (alias "fg"), starts metrics when the config enables
 * them, and loads the color API. shutdown later undoes the listener, command and metrics parts.
 * Proxy, plugin and sender objects arrive as Object and are cast to Velocity types, so callers
 * must pass the matching Velocity instances. The enum also keeps verbose subscribers, resolves
 * player IPs, broadcasts to permitted players, and runs the configured actions for a pre-login
 * check.
 */
package prideria.foxgate.proxy.velocity;

import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import prideria.foxgate.proxy.common.AdventureWrapper;
import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FilesManager;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.proxy.common.firewalls.FirewallModule;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;

public enum Loader {
  INSTANCE;

  private final FoxGateAPI api = FoxGateAPI.INSTANCE;

  /**
   * Command sources that switched verbose output on. Membership is tested with List.contains, so
   * equality decides whether a sender is already listed.
   */
  private List<CommandSource> verboseL = new ArrayList<>();

  private FilesManager file = SharedFunctions.file;

  /**
   * Stays null when metrics are disabled, so shutdown checks for null before stopping it.
   */
  private Metrics m = null;

  /**
   * Kept from loader so that shutdown can unregister the same command meta. loader must therefore
   * run before shutdown.
   */
  private CommandMeta cMe = null;

  public void loader(Object server, Object plugin) {
    ProxyServer sv = ((ProxyServer) server);
    // Register events
    sv.getEventManager().register(plugin, new Checker());

    // Command Manager for Velocity
    com.velocitypowered.api.command.CommandManager cM = sv.getCommandManager();
    cMe = cM.metaBuilder("foxgate").aliases("fg").plugin(plugin).build();
    CommandManager cmd = new CommandManager();
    cM.register(cMe, cmd);

    if (file.getConfig().getConfiguration().getMetrics()) {
      m = new Metrics(plugin, sv, SharedFunctions.logger, SharedFunctions.path, 22969);
    } else {
      SharedFunctions.logger.info("Metrics disabled in config, ignoring it...");
    }

    ColorAPI.force = true;
    ColorAPI.load();
  }

  /**
   * Listeners are removed first. The command and metrics steps each sit in their own try block, so
   * a Throwable in one is swallowed and does not skip the other.
   */
  public void shutdown(Object server, Object plugin) {
    ProxyServer sv = ((ProxyServer) server);
    sv.getEventManager().unregisterListeners(plugin);
    try {
      com.velocitypowered.api.command.CommandManager cM = sv.getCommandManager();
      cM.unregister(cMe);
    } catch (Throwable ign) {
    }
    try {
      if (m != null) {
        m.shutdown();
      }
    } catch (Throwable ign) {
    }
  }

  public boolean getVerbose(Object sender) {
    return verboseL.contains(sender);
  }

  /**
   * Flips the sender's membership. The sender must be a CommandSource, since adding casts it.
   */
  public void toggleVerbose(Object sender) {
    if (getVerbose(sender)) {
      this.verboseL.remove(sender);
    } else {
      this.verboseL.add((CommandSource) sender);
    }
  }

  /**
   * Builds a component from the message for each subscriber. With no subscribers nothing is sent.
   */
  public void verboseNotify(String message) {
    for (CommandSource sender : verboseL) {
      sendMessage(sender, ColorAPI.component(message));
    }
  }

  /**
   * Converts the shaded component to Velocity's component type through AdventureWrapper.toJson
   * before sending. e must be a CommandSource.
   */
  public void sendMessage(Object e, Component component) {
    ((CommandSource) e).sendMessage(AdventureWrapper.toJson(component));
  }

  /**
   * The console is granted every permission. Any object that is not a CommandSource is denied.
   */
  public boolean hasPermission(Object e, String p) {
    if (e instanceof ConsoleCommandSource) {
      return true;
    } else if (e instanceof Player) {
      return ((Player) e).hasPermission(p);
    } else if (e instanceof CommandSource) {
      return ((CommandSource) e).hasPermission(p);
    }
    return false;
  }

  /**
   * Resolves an IP in this order: the API's cached IP for the name, the online player with exactly
   * that name, then the first online player whose name starts with n, ignoring case. For example,
   * "fox" matches "FoxGate1". A failing cache lookup is ignored and the next source is tried.
   * Returns null when nothing matches.
   */
  public String getAddress(String n, Object server) {
    Optional<Player> tar = ((ProxyServer) server).getPlayer(n);
    Player te = null;
    try {
      String cP = api.getCache().getIP(n);
      if (cP != null) {
        return cP;
      }
    } catch (Exception ignored) {
    }
    if (tar.isPresent()) {
      return tar.get().getRemoteAddress().getAddress().getHostAddress().replace("/", "");
    } else {
      // Lowercasing uses Locale.ENGLISH so the result does not depend on the server's default
      // locale. When several names share the prefix, the first one the stream yields wins.
      Optional<? extends Player> findPlayer = ((ProxyServer) server).getAllPlayers().stream()
          .filter(p -> p.getUsername().toLowerCase(Locale.ENGLISH)
              .startsWith(n.toLowerCase(Locale.ENGLISH)))
          .findFirst();
      if (findPlayer.isPresent()) {
        te = findPlayer.get();
        return te.getRemoteAddress().getAddress().getHostAddress().replace("/", "");
      }
    }
    return null;
  }

  /**
   * Reaches only online players that hold perm. The console is not included.
   */
  public void sendAllOnline(String msg, String perm) {
    for (Player n : ((ProxyServer) api.getProxy()).getAllPlayers()) {
      if (n.hasPermission(perm)) {
        api.sendMessage(n, ColorAPI.component(msg));
      }
    }
  }

  /**
   * Usernames are collected into a Set, so the result has no order.
   */
  public Set<String> getOnlinePlayers() {
    return ((ProxyServer) api.getProxy()).getAllPlayers().stream().map(Player::getUsername)
        .collect(Collectors.toSet());
  }

  /**
   * Runs each action in list order. "kick" denies the pre-login with the message, "firewall" blocks
   * the IP, and anything else runs as a console command. The continuation resumes after the loop,
   * so login stays paused until all actions are dispatched. Console commands run async and may
   * finish after the resume.
   */
  public void makeActions(String username, String ip, String uuid, String isp,
      String hostname, String country, String asn,
      List<String> actions, String message,
      Object event, Object check) {
    PreLoginEvent ev = (PreLoginEvent) event;
    ProxyServer sv = ((ProxyServer) api.getProxy());
    for (String action : actions) {
      // The split is used only to test for a space. A one-word action such as "reload" is run
      // exactly as written, while "ban {PLAYER}" has two parts and gets its placeholders replaced.
      String[] actionParts = action.split(" ");
      String cmd = action;
      // The whole action string is compared, ignoring case. "kick" or "KICK" denies the login, but
      // "kick {PLAYER}" falls through and runs as a console command.
      if (cmd.equalsIgnoreCase("kick")) {
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info(
              "[DEBUG] Executing actions from API-Handler FoxGateCheck" + " (n=" + username + ") " + "(i="
                  + ip + ") " + "(u=" + uuid + ") (action=kick)");
        }
        ev.setResult(
            PreLoginEvent.PreLoginComponentResult.denied(toVelocity(message)));
      } else if (cmd.equalsIgnoreCase("firewall")) {
        FirewallModule.block(ip);
      } else {
        if (actionParts.length > 1) {
          // String.replace throws NullPointerException on a null replacement, so every value
          // substituted here must be non-null.
          cmd = cmd
              .replace("{PLAYER}", username)
              .replace("{IP}", ip)
              .replace("{UUID}", uuid)
              .replace("{ISP}", isp)
              .replace("{HOSTNAME}", hostname)
              .replace("{COUNTRY}", country)
              .replace("{ASN}", asn)
              .replace("{GEO_COUNTRY}", country)
              .replace("{GEO_ASN}", asn);
        }
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info(
              "[DEBUG] Executing actions from API-Handler FoxGateCheck" + " (n=" + username + ") " + "(i="
                  + ip + ") " + "(u=" + uuid + ") " + "(cmd=" + cmd + ")");
        }
        sv.getCommandManager().executeAsync(sv.getConsoleCommandSource(), cmd);
      }
    }
    ((FoxGateCheck) check).getIntent().resume();
  }

  /**
   * Parses legacy color text into a shaded component, then converts it to the component type
   * Velocity's PreLoginEvent expects.
   */
  private net.kyori.adventure.text.Component toVelocity(String t) {
    Component c = ColorAPI.component(t);
    return AdventureWrapper.toJson(c);
  }
}
