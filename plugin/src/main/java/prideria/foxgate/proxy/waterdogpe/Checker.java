/*
 * Screens each proxy login on a pool thread and decides whether the login goes ahead, is refused,
 * or is handed on to a FoxGateCheck event for full detection. onLoginEvent turns the address into
 * an IP key without a port and claims that key in the shared checking cache. It then consults the
 * blocks cache, looks up ISP and hostname, and records stats in the database. Next it tries the
 * bypass test, then a stored block reason. A LoginIntent made on the event thread is completed on
 * every exit of that task except the hand-off, where onPlayerCheck takes over. onPlayerQuit
 * releases the limiter count for the same IP key.
 */
package prideria.foxgate.proxy.waterdogpe;

import dev.waterdog.waterdogpe.ProxyServer;
import dev.waterdog.waterdogpe.event.defaults.PlayerDisconnectedEvent;
import dev.waterdog.waterdogpe.event.defaults.PlayerLoginEvent;

import java.util.concurrent.CompletableFuture;

import prideria.foxgate.api.CheckType;
import prideria.foxgate.proxy.common.CFLog4J;
import prideria.foxgate.proxy.common.CacheBlock;
import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.FoxPlayer;
import prideria.foxgate.proxy.common.ISPFilter;
import prideria.foxgate.proxy.common.InetAddresses;
import prideria.foxgate.proxy.common.LoginIntent;
import prideria.foxgate.proxy.common.SharedFunctions;

/**
 * The caches checking, blocks and connectionsByIp, the config file and the flags such as PASSIVE
 * are not declared here; they come through FoxPlayer and are shared with the other handlers.
 */
public class Checker extends FoxPlayer {
  private final FoxGateAPI api = FoxGateAPI.INSTANCE;
  /**
   * The API's proxy object is cast to the WaterdogPE ProxyServer because its event manager is what
   * fires FoxGateCheck below.
   */
  private final ProxyServer sv = (ProxyServer) api.getProxy();

  // User is trying to join in the whole network, invoke this from
  // proxy sided, then try to join the backend server.
  public void onLoginEvent(PlayerLoginEvent ev) {

    // In passive mode nothing is checked and no intent is created, so the login event is left
    // exactly as it came.
    if (PASSIVE) {
      return;
    }

    // An event that is already cancelled is only logged, and no checking entry is claimed for it.
    if (ev.isCancelled()) {
      if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
        SharedFunctions.logger.info("[DEBUG] Received PlayerLoginEvent (c=true)");
      }
      return;
    }

    // The intent captures the event thread here, before the work moves to a pool thread, and it is
    // registered only after the task below has been submitted.
    LoginIntent intent = new LoginIntent(Thread.currentThread());

    CompletableFuture.runAsync(() -> {
      if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
        SharedFunctions.logger.info("[DEBUG] Received PlayerLoginEvent (c=false)");
      }

      String name = ev.getPlayer().getName();

      // Any "/" is removed and a port is cut only where there is one (a lone ':' of IPv4, or after
      // "[address]"); an IPv6 address keeps all its groups. onPlayerQuit builds the same key, and
      // ILRemove relies on both keys matching.
      String address = ev.getPlayer().getAddress().getAddress().getHostAddress().toString()
          .replace("/", "");

      // If withoutPort throws, the slash-stripped host address stays as the key.
      try {
        address = InetAddresses.withoutPort(address);
      } catch (Exception err) {
      }

      String ip = address;

      String uuid = ev.getPlayer().getUniqueId().toString();
      try {
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger
              .info("[DEBUG] Get PlayerLoginEvent (n=" + name + ") (i=" + ip + ") (u=" + uuid + ")");
        }

        // If this IP already has an entry in checking, the login is rejected with the checking
        // message. Otherwise the entry is added in the same step, and removed only on bypass, on
        // error or for a cancelled check.
        if (checking.asMap().putIfAbsent(ip, true) != null) {

          if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info(
                "[DEBUG] Stopped checking in PlayerLoginEvent (n=" + name + ") (i=" + ip + ") (u=" + uuid + "): " +
                    "User being scanning, dropped connection to avoid duplicate checking.");
          }

          // When LANG_KICK_CHECKING is missing, the kick message is empty; only the player, IP and
          // UUID placeholders are filled at this point.
          String kickMessage = file.get(LANG_KICK_CHECKING, "")
              .replace("{PLAYER}", name)
              .replace("{IP}", ip)
              .replace("{UUID}", uuid);

          ev.setCancelReason(ColorAPI.toLegacy(kickMessage));
          ev.setCancelled(true);

          intent.completeIntent();
          return;
        }

        String isp;
        String hostname;

        String country;
        String asn;

        // With SCANNER_BLOCK_CACHE off, a cached entry skips the expiry check below and the check
        // goes on. With it on, the entry's expiry decides the outcome.
        CacheBlock cached = blocks.getIfPresent(ip);
        if (cached != null && !SCANNER_BLOCK_CACHE) {

          // All three branches fill isp, hostname, country and asn the same way, and country and
          // asn are always "N/A" here, so stats and placeholders never carry real geo values.
          isp = !ISPFilter.ENABLED ? "N/A" : api.getISP().getISP(ip);
          hostname = !ISPFilter.ENABLED ? "N/A" : api.getISP().getHostname(ip);

          country = "N/A";
          asn = "N/A";

          // The database write runs as its own task that is not awaited, so the login decision
          // never waits on setFirst or setStats.
          try {
            CompletableFuture.runAsync(() -> {
              // Any SCANNER_PLAYTIME value other than DISABLE, with case ignored, records the
              // first-seen entry.
              if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
                api.getDatabase().setFirst(ip);
              }

              api.getDatabase().setStats(ip, country, asn, isp);
            });
          } catch (Exception error) {
            SharedFunctions.logger.severe("Failed to save data in database when checking.");
            SharedFunctions.logger.severe("Error: " + error.getMessage());
          }

        } else if (cached != null) {
          Long expiration = cached.getExpiration();

          // A null expiration means the block never ends. Otherwise the block holds while time
          // remains: an expiration 5000 ms after now gives 5000 > 0 and the login is refused,
          // while a past one gives a negative difference and falls through.
          if (expiration == null || 0L < expiration - System.currentTimeMillis()) {
            // As on quit, the refused login is taken off the limiter count for this IP.
            ILRemove(ip, name);

            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
              SharedFunctions.logger.info(
                  "[DEBUG] Stopped checking in PlayerLoginEvent (n=" + name + ") (i=" + ip + ") (u="
                      + uuid + "): " +
                      "User blocked (by cache).");
            }

            ev.setCancelReason(ColorAPI.toLegacy(cached.getReason()));
            ev.setCancelled(true);

            intent.completeIntent();
            return;
          }

          // An expired entry is dropped so the IP is checked afresh and can be cached again
          // further down.
          blocks.invalidate(ip);

          isp = !ISPFilter.ENABLED ? "N/A" : api.getISP().getISP(ip);
          hostname = !ISPFilter.ENABLED ? "N/A" : api.getISP().getHostname(ip);

          country = "N/A";
          asn = "N/A";

          try {
            CompletableFuture.runAsync(() -> {
              if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
                api.getDatabase().setFirst(ip);
              }

              api.getDatabase().setStats(ip, country, asn, isp);
            });
          } catch (Exception error) {
            SharedFunctions.logger.severe("Failed to save data in database when checking.");
            SharedFunctions.logger.severe("Error: " + error.getMessage());
          }

        } else {
          isp = !ISPFilter.ENABLED ? "N/A" : api.getISP().getISP(ip);
          hostname = !ISPFilter.ENABLED ? "N/A" : api.getISP().getHostname(ip);

          country = "N/A";
          asn = "N/A";

          try {
            CompletableFuture.runAsync(() -> {
              if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
                api.getDatabase().setFirst(ip);
              }

              api.getDatabase().setStats(ip, country, asn, isp);
            });
          } catch (Exception error) {
            SharedFunctions.logger.severe("Failed to save data in database when checking.");
            SharedFunctions.logger.severe("Error: " + error.getMessage());
          }
        }

        // On a true result the login goes ahead. The name and IP are cleared from the CFLog4J
        // caches and checking before the intent completes.
        if (isBypassed(name, ip, uuid, isp, hostname, country, asn, true)) {
          CFLog4J.blockeds_backend.invalidate(name);
          CFLog4J.blockeds.invalidate(ip);
          checking.invalidate(ip);

          intent.completeIntent();
          if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info(
                "[DEBUG] Stopped checking in PlayerLoginEvent (n=" + name + ") (i=" + ip + ") (u="
                    + uuid + "): " +
                    "User bypassing.");
          }

          return;
        }

        String reason;
        try {
          // This blocks the pool thread until the stored reason arrives; a failed lookup becomes
          // "na", which counts as no block.
          reason = this.getBlock(ip, uuid).get();
        } catch (Exception err) {
          reason = "na";
        }

        // With no block reason, detection goes to FoxGateCheck listeners, and this path leaves
        // both the intent and the checking entry to onPlayerCheck.
        if (reason.isEmpty() || reason.isBlank() || reason.equalsIgnoreCase("na")) {
          if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger
                .info("[DEBUG] Calling FoxGateCheck (n=" + name + ") (i=" + ip + ") (u=" + uuid + ")");
          }

          FoxGateCheck check = new FoxGateCheck(
              name,
              ip,
              uuid,
              isp,
              hostname,
              CheckType.JOINING,
              country,
              asn,
              ev,
              intent);

          sv.getEventManager().callEvent(check);
          return;
        }

        ILRemove(ip, name);

        // Stored reasons may hold placeholders; both GEO_ forms get the same "N/A" values as
        // COUNTRY and ASN.
        reason = reason.replace("{PLAYER}", name)
            .replace("{IP}", ip)
            .replace("{UUID}", uuid)
            .replace("{ISP}", isp)
            .replace("{HOSTNAME}", hostname)
            .replace("{COUNTRY}", country)
            .replace("{ASN}", asn)
            .replace("{GEO_COUNTRY}", country)
            .replace("{GEO_ASN}", asn);

        // If getExpiration fails, expiration stays null, which the cache check above treats as a
        // block that never expires.
        if (blocks.getIfPresent(ip) == null && SCANNER_BLOCK_CACHE) {

          Long expiration = null;
          try {
            expiration = api.getDatabase().getExpiration(ip);
          } catch (Exception err) {
          }

          blocks.put(ip, new CacheBlock(reason, expiration));
        }

        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info(
              "[DEBUG] Stopped checking in PlayerLoginEvent (n=" + name + ") (i=" + ip + ") (u=" + uuid + "): " +
                  "User blocked.");
        }

        reason = ColorAPI.toLegacy(reason);

        ev.setCancelReason(reason);
        // The checking entry for this IP is kept on a block, so later logins from it are refused
        // with the checking message until that entry leaves the cache.
        ev.setCancelled(true);

        intent.completeIntent();
        return;
      } catch (Throwable error) {
        // Dropping the checking entry lets the next attempt from this IP be checked instead of
        // rejected as in progress.
        checking.invalidate(ip);

        SharedFunctions.logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
        SharedFunctions.logger.severe("[CHECKER] discord server. Plugin doesn't works properly now. ");
        SharedFunctions.logger.severe("[CHECKER] Error: " + error.getMessage());

        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          error.printStackTrace();
        }

        intent.completeIntent();
        return;
      }
    }).exceptionally(ex -> {
      // This completes the intent if the task itself ends exceptionally, as a last exit beyond the
      // inner catch.
      intent.completeIntent();
      return null;
    });

    intent.register();
  }

  // Runs the detection for the internal check event fired after login.
  public void onPlayerCheck(FoxGateCheck ev) {
    // When a listener cancels the check, the IP is released from checking and the intent is
    // completed with the login event left uncancelled.
    if (ev.isCancelled()) {
      checking.invalidate(ev.getIP());
      ev.getIntent().completeIntent();
      return;
    }

    String username = ev.getUsername();
    String ip = ev.getIP();
    String uuid = ev.getUUID();
    String isp = ev.getISP();
    String country = ev.getCountry();
    String asn = ev.getASN();
    String hostname = ev.getHostname();

    PlayerLoginEvent event = ev.getEvent();

    // EventRun gets the login event, this check and the intent, and returns whether the player was
    // detected.
    boolean detected = this.EventRun(username, ip, uuid, isp, hostname, country, asn, event, ev,
        ev.getIntent());
    ev.setDetected(detected);
    // Only an undetected player's intent is completed here; for a detected one this method leaves
    // the intent to whatever EventRun did with it.
    if (!detected) {
      ev.getIntent().completeIntent();
    }
  }

  // User is leaving, remove from limiter counter
  public void onPlayerQuit(PlayerDisconnectedEvent ev) {
    // This runs off the event thread and builds the IP key exactly as onLoginEvent does, so
    // ILRemove hits the same entry.
    CompletableFuture.runAsync(() -> {
      String ip = ev.getPlayer().getAddress().getAddress().getHostAddress().toString()
          .replace("/", "");

      try {
        ip = InetAddresses.withoutPort(ip);
      } catch (Exception err) {
      }

      this.ILRemove(ip, ev.getPlayer().getName());

      if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
        SharedFunctions.logger
            .info("[DEBUG] (Leave) Limiter feature mark IP and decrease count (i=" + ip + ") (c="
                + String.valueOf(connectionsByIp.get(ip)) + ")");
      }
    });
  }
}
