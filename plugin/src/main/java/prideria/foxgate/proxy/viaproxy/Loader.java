package prideria.foxgate.proxy.viaproxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.raphimc.viaproxy.ViaProxy;
import net.raphimc.viaproxy.plugins.events.ConnectEvent;
import net.raphimc.viaproxy.plugins.events.ConsoleCommandEvent;
import net.raphimc.viaproxy.protocoltranslator.viaproxy.ConsoleCommandSender;

import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.ISPFilter;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.proxy.common.firewalls.FirewallModule;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

/**
 * Enum singleton for the ViaProxy side. It holds the registered listeners and the console senders
 * that have verbose turned on.
 */
public enum Loader {
  INSTANCE;

  private final FoxGateAPI api = FoxGateAPI.INSTANCE;
  private List<ConsoleCommandSender> verboseL = new ArrayList<>();
  private CommandManager cmd = null;
  private Checker ch = null;

  // Begin, load features, initialize this file if you need to load some
  // procedure to avoid impact on initialize function.
  public void loader() {
    // shutdown() unregisters these same instances, so they are kept in fields rather than created
    // again there.
    ch = new Checker();
    ViaProxy.EVENT_MANAGER.register(ch);

    cmd = new CommandManager();
    ViaProxy.EVENT_MANAGER.register(cmd);

    // Both loader() and shutdown() set force before calling load().
    ColorAPI.force = true;
    ColorAPI.load();
  }

  // When the plugin is disabled, unregister all events and reload colors.
  public void shutdown() {
    // Only what was registered is unregistered; a start that ended early registered nothing.
    if (ch != null) ViaProxy.EVENT_MANAGER.unregister(ch);
    if (cmd != null) ViaProxy.EVENT_MANAGER.unregister(cmd);
    ColorAPI.force = true;
    ColorAPI.load();
  }

  // Only the console sends commands here, and it holds every permission.
  public boolean hasPermission(Object sender, String permission) {
    return sender instanceof ConsoleCommandSender;
  }

  // Get verbose status enabled or disabled, true if enabled.
  public boolean getVerbose(Object sender) {
    return verboseL.contains(sender);
  }

  // Toggle verbose with this function.
  public void toggleVerbose(Object sender) {
    if (getVerbose(sender)) {
      verboseL.remove(sender);
    } else {
      // The sender must be a ConsoleCommandSender or this cast throws. Because of the contains()
      // check, a sender is never added twice.
      verboseL.add((ConsoleCommandSender) sender);
    }
  }

  // Send notification to users with verbose enabled with this function.
  public void verboseNotify(String message) {
    for (ConsoleCommandSender sender : verboseL) {
      sendMessage(sender, ColorAPI.component(message));
    }
  }

  // Send message to player with Console sender.
  public void sendMessage(Object e, Component component) {
    ((ConsoleCommandSender) e).sendMessage(GsonComponentSerializer.gson().serialize(component));
  }

  // Backend addresses are not available here, always null.
  public String getAddress(String name, Object server) {
    // Returns null for every name and server.
    return null;
  }

  // Executing configured actions for a connection.
  public void makeActions(String playerName, String ip, String uuid, String isp, String hostname,
      String country, String asn, List<String> actions, String kickMessage, Object event,
      Object check) {

    var ev = (ConnectEvent) event;

    // With ISPFilter disabled the value is "N/A". When enabled, a known isp is kept and a lookup
    // by IP is made only when isp is null or "N/A". The hostname follows the same rule.
    String isF = !ISPFilter.ENABLED ? "N/A" : !(isp == null || "N/A".equalsIgnoreCase(isp)) ? isp
        : api.getISP().getISP(ip);
    String hnF = !ISPFilter.ENABLED ? "N/A"
        : !(hostname == null || "N/A".equalsIgnoreCase(hostname)) ? hostname
        : api.getISP().getHostname(ip);

    // Country and ASN are "N/A" unless a value was passed in.
    String coF = country == null ? "N/A" : country;
    String asF = asn == null ? "N/A" : asn;

    // Actions run on another thread in list order, so makeActions returns before any of them has
    // run.
    CompletableFuture.runAsync(() -> {
      for (String b : actions) {
        String[] actionParts = b.split(" ");
        String fC = b;

        String cmd = fC;

        // "kick" and "firewall" match only when they are the whole entry, ignoring case. An entry
        // like "kick now" falls through and is sent as a console command.
        if (cmd.equalsIgnoreCase("kick")) {
          if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info("[DEBUG] Executing actions from API-Handler FoxGateCheck"
                + " (n=" + playerName
                + ") (i=" + ip
                + ") (u=" + uuid + ")"
                + " (action=kick)");
          }

          ev.getProxyConnection().kickClient(ColorAPI.toLegacy(kickMessage));
          ev.setCancelled(true);
          continue;
        }
        if (cmd.equalsIgnoreCase("firewall")) {
          FirewallModule.block(ip);
          continue;
        }

        // Placeholders are filled only when the entry contains a space, for example "ban {PLAYER}"
        // becomes "ban Steve". A one-word entry is sent unchanged.
        if (actionParts.length > 1) {
          cmd = cmd.replace("{PLAYER}", playerName)
              .replace("{IP}", ip)
              .replace("{UUID}", uuid)
              .replace("{ISP}", isF)
              .replace("{HOSTNAME}", hnF)
              .replace("{COUNTRY}", coF)
              .replace("{ASN}", asF)
              .replace("{GEO_COUNTRY}", coF)
              .replace("{GEO_ASN}", asF);
        }

        // The entry is split at the first space, so "ban Steve 1d" gives command "ban" and args
        // ["Steve", "1d"]. With no space, args is empty. Doubled spaces produce empty strings in
        // args.
        String[] cP = cmd.split(" ", 2);

        String command = cP[0];
        String arguments = cP.length > 1 ? cP[1] : "";
        String[] args = arguments.isEmpty() ? new String[] {} : arguments.split(" ");

        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info("[DEBUG] Executing actions from API-Handler FoxGateCheck"
              + " (n=" + playerName
              + ") (i=" + ip
              + ") (u=" + uuid + ")"
              + " (cmd=" + command + " " + args + ")");
        }

        ViaProxy.EVENT_MANAGER.call(new ConsoleCommandEvent(command, args));
      }
    });
  }
}
