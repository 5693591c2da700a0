/*
 * Checks each ViaProxy connection on a background task. onConnect reads the name, IP and UUID, and
 * uses the inherited checking cache as a per-IP in-progress mark. It then consults the blocks
 * cache, looks up ISP data, records stats, and skips bypassed players. It asks the API for a block
 * reason and either kicks the client or fires a FoxGateCheck event. onPlayerCheck receives that
 * event, clears the mark if the check was cancelled, and otherwise stores EventRun's result as the
 * detected flag. onPlayerQuit only watches for the client channel closing. The caches,
 * connectionsByIp and the feature flags come from FoxPlayer.
 */
package prideria.foxgate.proxy.viaproxy;

import io.netty.channel.ChannelFutureListener;

import java.util.concurrent.CompletableFuture;

import net.lenni0451.lambdaevents.EventHandler;
import net.raphimc.viaproxy.ViaProxy;
import net.raphimc.viaproxy.plugins.events.ConnectEvent;
import net.raphimc.viaproxy.plugins.events.PreConnectEvent;

import prideria.foxgate.api.CheckType;
import prideria.foxgate.proxy.common.CFLog4J;
import prideria.foxgate.proxy.common.CacheBlock;
import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.FoxPlayer;
import prideria.foxgate.proxy.common.ISPFilter;
import prideria.foxgate.proxy.common.InetAddresses;
import prideria.foxgate.proxy.common.SharedFunctions;

public class Checker extends FoxPlayer {

  private final FoxGateAPI api = FoxGateAPI.INSTANCE;

  /**
   * The body runs on CompletableFuture's default pool, so this handler returns before any check
   * work is done.
   */
  @EventHandler(priority = 32)
  public void onConnect(ConnectEvent ev) {
    CompletableFuture.runAsync(() -> {
      // In passive mode no checks run at all.
      if (PASSIVE) {
        return;
      }
      // A connection that another handler has already cancelled is left alone.
      if (ev.isCancelled()) {
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info("[DEBUG] Received ConnectEvent (" + "c=true)");
        }
        return;
      } else {
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info("[DEBUG] Received ConnectEvent (" + "c=false)");
        }
      }
      String username = ev.getProxyConnection().getLoginHelloPacket().name;
      // Slashes are removed and the result is passed through withoutPort. If that throws, the
      // stripped string is used as the IP key.
      String address = ev.getProxyConnection().getClientHandshakeAddress().toString()
          .replace("/", "");
      try {
        address = InetAddresses.withoutPort(address);
      } catch (Exception ignore) {
      }
      String ip = address;
      String uuid = ev.getProxyConnection().getLoginHelloPacket().uuid.toString();
      try {
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info(
              "[DEBUG] Get ConnectEvent (n=" + username + ") " + "(i=" + ip + ") " + "(u=" + uuid + ")");
        }
        // checking marks IPs with a check in progress, set in the same step as the test, so of two
        // parallel connections from one IP only the first goes on; the second is kicked while the
        // first is pending. The reject, bypass, error and cancelled-check paths remove the mark.
        if (checking.asMap().putIfAbsent(ip, true) != null) {
          if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info("[DEBUG] Stopped checking in ConnectEvent (n=" + username + ") "
                + "(i=" + ip + ") " + "(u=" + uuid + "): User being scanning, dropped connection to "
                + "avoid duplicate checking.");
          }
          // Message text comes from the language file for this UUID, with player placeholders
          // filled in, converted to legacy color codes.
          String kickMessage =
              ColorAPI.toLegacy(
                  file.get(LANG_KICK_CHECKING, uuid).replace("{PLAYER}", username).replace("{IP}", ip)
                      .replace("{UUID}", uuid));
          ev.getProxyConnection().kickClient(kickMessage);
          ev.setCancelled(true);
          return;
        }
        CacheBlock cached = blocks.getIfPresent(ip);
        String isp;
        String hostname;
        String country;
        String asn;
        // With the block cache disabled, a cached entry does not kick here. Data is recorded and
        // the check continues to getBlock. With the cache, the branch below decides.
        if (cached != null && !SCANNER_BLOCK_CACHE) {
          if (ISPFilter.ENABLED) {
            isp = api.getISP().getISP(ip);
          } else {
            isp = "N/A";
          }
          if (ISPFilter.ENABLED) {
            hostname = api.getISP().getHostname(ip);
          } else {
            hostname = "N/A";
          }
          // Country and ASN are always "N/A" at this point in all three branches. Only the ISP and
          // hostname depend on ISPFilter.
          country = "N/A";
          asn = "N/A";
          try {
            // Stats are written on a separate task, so the check does not wait for the database.
            CompletableFuture.runAsync(() -> {
              if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
                api.getDatabase().setFirst(ip);
              }
              api.getDatabase().setStats(ip, country, asn, isp);
            });
          } catch (Exception ig) {
            SharedFunctions.logger.severe("Failed to save data in database when checking.");
            SharedFunctions.logger.severe("Error: " + ig.getMessage());
          }
        } else if (cached != null) {
          Long expiration = cached.getExpiration();
          // A null expiration means the block never expires. Otherwise the block holds while the
          // expiration is still in the future. For example, if it ends 60000 ms from now, 60000 >
          // 0 and the client is kicked.
          if (expiration == null || 0 < expiration - System.currentTimeMillis()) {
            // The in-progress mark is cleared before the kick so the IP's next attempt is not
            // turned away as a duplicate.
            checking.invalidate(ip);
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
              SharedFunctions.logger.info("[DEBUG] Stopped checking in ConnectEvent (n=" + username + ") "
                  + "(i=" + ip + ") " + "(u=" + uuid + "): User blocked (by cache).");
            }
            ev.getProxyConnection().kickClient(ColorAPI.toLegacy(cached.getReason()));
            ev.setCancelled(true);
            return;
          }
          // The expired entry is dropped and the check carries on as if nothing were cached.
          blocks.invalidate(ip);
          if (ISPFilter.ENABLED) {
            isp = api.getISP().getISP(ip);
          } else {
            isp = "N/A";
          }
          if (ISPFilter.ENABLED) {
            hostname = api.getISP().getHostname(ip);
          } else {
            hostname = "N/A";
          }
          country = "N/A";
          asn = "N/A";
          try {
            CompletableFuture.runAsync(() -> {
              if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
                api.getDatabase().setFirst(ip);
              }
              api.getDatabase().setStats(ip, country, asn, isp);
            });
          } catch (Exception ig) {
            SharedFunctions.logger.severe("Failed to save data in database when checking.");
            SharedFunctions.logger.severe("Error: " + ig.getMessage());
          }
        } else {
          if (ISPFilter.ENABLED) {
            isp = api.getISP().getISP(ip);
          } else {
            isp = "N/A";
          }
          if (ISPFilter.ENABLED) {
            hostname = api.getISP().getHostname(ip);
          } else {
            hostname = "N/A";
          }
          country = "N/A";
          asn = "N/A";
          try {
            CompletableFuture.runAsync(() -> {
              if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
                api.getDatabase().setFirst(ip);
              }
              api.getDatabase().setStats(ip, country, asn, isp);
            });
          } catch (Exception ig) {
            SharedFunctions.logger.severe("Failed to save data in database when checking.");
            SharedFunctions.logger.severe("Error: " + ig.getMessage());
          }
        }

        // A bypassed player leaves the CFLog4J caches and the in-progress mark cleared, and no
        // FoxGateCheck is fired.
        if (isBypassed(username, ip, uuid, isp, hostname, country, asn, true)) {
          CFLog4J.blockeds_backend.invalidate(username);
          CFLog4J.blockeds.invalidate(ip);
          checking.invalidate(ip);
          if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info("[DEBUG] Stopped checking in ConnectEvent (n=" + username + ") "
                + "(i=" + ip + ") " + "(u=" + uuid + "): User bypassing.");
          }
          return;
        }
        String reason;
        try {
          // get() blocks this background task until the API answers. Any failure counts as "na",
          // meaning not blocked.
          reason = api.getPlayer().getBlock(ip, uuid).get();
        } catch (Exception ignored) {
          reason = "na";
        }

        // An empty, blank or "na" reason means the player is allowed through.
        if (!reason.isEmpty() && !reason.isBlank() && !reason.equalsIgnoreCase("na")) {
          checking.invalidate(ip);
          reason =
              reason.replace("{PLAYER}", username).replace("{IP}", ip).replace("{UUID}", uuid)
                  .replace("{ISP}", isp)
                  .replace("{HOSTNAME}", hostname).replace("{COUNTRY}", country).replace("{ASN}", asn)
                  .replace("{GEO_COUNTRY}", country)
                  .replace("{GEO_ASN}", asn);
          // Only the first block for an IP is cached. If the expiration lookup fails it stays
          // null, which the cache branch above treats as never expiring.
          if (blocks.getIfPresent(ip) == null && SCANNER_BLOCK_CACHE) {
            Long expiration = null;
            try {
              expiration = api.getDatabase().getExpiration(ip);
            } catch (Exception ignored) {
            }
            blocks.put(ip, new CacheBlock(reason, expiration));
          }
          if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info("[DEBUG] Stopped checking in ConnectEvent (n=" + username + ") "
                + "(i=" + ip + ") " + "(u=" + uuid + "): User blocked.");
          }
          reason = ColorAPI.toLegacy(reason);
          ev.getProxyConnection().kickClient(reason);
          ev.setCancelled(true);
          return;
        }
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info("[DEBUG] Calling FoxGateCheck (n=" + username + ") " + "(i=" + ip
              + ") " + "(u=" + uuid + ")");
        }
        // The in-progress mark is still set here. onPlayerCheck clears it when the check is
        // cancelled.
        FoxGateCheck check =
            new FoxGateCheck(username, ip, uuid, isp, hostname, CheckType.JOINING, country, asn,
                ev);

        // Listeners registered with ViaProxy's event manager, such as onPlayerCheck, can cancel
        // the check or fill in its country and ASN.
        ViaProxy.EVENT_MANAGER.call(check);
      } catch (Throwable ig) {
        checking.invalidate(ip);
        SharedFunctions.logger.severe(
            "[CHECKER] An error occurrs in our listener! Report this to our");
        SharedFunctions.logger.severe(
            "[CHECKER] discord server. Plugin doesn't works properly now. ");
        SharedFunctions.logger.severe("[CHECKER] Error: " + ig.getMessage());
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          ig.printStackTrace();
        }
      }
    });
  }

  @EventHandler
  public void onPlayerCheck(FoxGateCheck ev) {
    CompletableFuture.runAsync(() -> {
      if (ev.isCancelled()) {
        checking.invalidate(ev.getIP());
        return;
      }
      String username = ev.getUsername();
      String ip = ev.getIP();
      String uuid = ev.getUUID();
      String isp = ev.getISP();
      String country = ev.getCountry();
      String asn = ev.getASN();
      String hostname = ev.getHostname();
      ConnectEvent event = ev.getEvent();
      // The country and ASN are read from the event, so values set on it by earlier listeners are
      // passed to EventRun.
      ev.setDetected(EventRun(username, ip, uuid, isp, hostname, country, asn, event, ev));
    });
  }

  @EventHandler(priority = 32)
  public void onPlayerQuit(PreConnectEvent ev) {
    // Runs when the client channel closes. Currently it only logs connectionsByIp's value for the IP when
    // debugging.
    ev.getClientChannel().closeFuture().addListener((ChannelFutureListener) future -> {
      CompletableFuture.runAsync(() -> {
        // The IP is derived the same way as in onConnect, so it is the same key used in
        // connectionsByIp.
        String address = ev.getClientHandshakeAddress().toString()
            .replace("/", "");
        try {
          address = InetAddresses.withoutPort(address);
        } catch (Exception ignore) {
        }
        String ip = address;
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info(
              "[DEBUG] (Leave) Limiter feature mark IP and decrease " + "count (i=" + ip + ") " +
                  "(c=" + connectionsByIp.get(ip) + ")");
        }
      });
    });
  }
}
