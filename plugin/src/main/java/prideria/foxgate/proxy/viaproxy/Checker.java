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
import prideria.foxgate.proxy.common.SharedFunctions;

/**
 * ViaProxy listener that screens each connection off the event thread. It kicks IPs that are
 * cached as blocked, already being checked, or reported blocked.
 */
public class Checker extends FoxPlayer {

  private final FoxGateAPI api = FoxGateAPI.INSTANCE;

  @EventHandler(priority = 32)
  public void onConnect(ConnectEvent ev) {
    // Runs asynchronously, so the handler returns before any check. Kicks and cancellation happen
    // after ConnectEvent dispatch.
    CompletableFuture.runAsync(() -> {
      if (PASSIVE) {
        return;
      }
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
      String e = ev.getProxyConnection().getLoginHelloPacket().name;
      String tip = ev.getProxyConnection().getClientHandshakeAddress().toString()
          .replace("/", "");
      try {
        int i = tip.lastIndexOf(':');
        if (i != -1 && (i == tip.indexOf(':') || tip.startsWith("["))) {
          tip = tip.substring(0, i).replace("[", "").replace("]", "");
        }
      } catch (Exception ignore) {
      }
      String ip = tip;
      String u = ev.getProxyConnection().getLoginHelloPacket().uuid.toString();
      try {
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info(
              "[DEBUG] Get ConnectEvent (n=" + e + ") " + "(i=" + ip + ") " + "(u=" + u + ")");
        }
        // checking marks IPs with a check in progress, set in the same step as the test, so of two
        // parallel connections from one IP only the first goes on; the second is kicked while the
        // first is pending. The reject, bypass, error and cancelled-check paths remove the mark.
        if (checking.asMap().putIfAbsent(ip, true) != null) {
          if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info("[DEBUG] Stopped checking in ConnectEvent (n=" + e + ") "
                + "(i=" + ip + ") " + "(u=" + u + "): User being scanning, dropped connection to "
                + "avoid duplicate checking.");
          }
          String st =
              ColorAPI.toLegacy(
                  file.get(LANG_KICK_CHECKING, u).replace("{PLAYER}", e).replace("{IP}", ip)
                      .replace("{UUID}", u));
          ev.getProxyConnection().kickClient(st);
          ev.setCancelled(true);
          return;
        }
        CacheBlock ca = blocks.getIfPresent(ip);
        String is;
        String hn;
        String co;
        String as;
        // With the block cache disabled, a cached entry does not kick here. Data is recorded and
        // the check continues to getBlock. With the cache, the branch below decides.
        if (ca != null && !SCANNER_BLOCK_CACHE) {
          if (ISPFilter.ENABLED) {
            is = api.getISP().getISP(ip);
          } else {
            is = "N/A";
          }
          if (ISPFilter.ENABLED) {
            hn = api.getISP().getHostname(ip);
          } else {
            hn = "N/A";
          }
          // Country and ASN are always "N/A" in ConnectEvent. ISP and hostname are "N/A" when
          // ISPFilter is disabled.
          co = "N/A";
          as = "N/A";
          try {
            // Database writes are fire-and-forget. The catch only sees failures to submit the
            // task, not exceptions thrown inside it.
            CompletableFuture.runAsync(() -> {
              if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
                api.getDatabase().setFirst(ip);
              }
              api.getDatabase().setStats(ip, co, as, is);
            });
          } catch (Exception ig) {
            SharedFunctions.logger.severe("Failed to save data in database when checking.");
            SharedFunctions.logger.severe("Error: " + ig.getMessage());
          }
        } else if (ca != null) {
          Long ex = ca.getExpiration();
          // A null expiration never expires. Otherwise the client is kicked while the expiry is
          // still ahead: 5000 ms left means kick. Once it has passed, the entry is dropped and the
          // full check runs again.
          if (ex == null || 0 < ex - System.currentTimeMillis()) {
            checking.invalidate(ip);
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
              SharedFunctions.logger.info("[DEBUG] Stopped checking in ConnectEvent (n=" + e + ") "
                  + "(i=" + ip + ") " + "(u=" + u + "): User blocked (by cache).");
            }
            ev.getProxyConnection().kickClient(ColorAPI.toLegacy(ca.getReason()));
            ev.setCancelled(true);
            return;
          }
          blocks.invalidate(ip);
          if (ISPFilter.ENABLED) {
            is = api.getISP().getISP(ip);
          } else {
            is = "N/A";
          }
          if (ISPFilter.ENABLED) {
            hn = api.getISP().getHostname(ip);
          } else {
            hn = "N/A";
          }
          co = "N/A";
          as = "N/A";
          try {
            CompletableFuture.runAsync(() -> {
              if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
                api.getDatabase().setFirst(ip);
              }
              api.getDatabase().setStats(ip, co, as, is);
            });
          } catch (Exception ig) {
            SharedFunctions.logger.severe("Failed to save data in database when checking.");
            SharedFunctions.logger.severe("Error: " + ig.getMessage());
          }
        } else {
          if (ISPFilter.ENABLED) {
            is = api.getISP().getISP(ip);
          } else {
            is = "N/A";
          }
          if (ISPFilter.ENABLED) {
            hn = api.getISP().getHostname(ip);
          } else {
            hn = "N/A";
          }
          co = "N/A";
          as = "N/A";
          try {
            CompletableFuture.runAsync(() -> {
              if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
                api.getDatabase().setFirst(ip);
              }
              api.getDatabase().setStats(ip, co, as, is);
            });
          } catch (Exception ig) {
            SharedFunctions.logger.severe("Failed to save data in database when checking.");
            SharedFunctions.logger.severe("Error: " + ig.getMessage());
          }
        }

        // A true result means bypass. It clears the log4j block caches for the name and IP and the
        // scan mark, then stops without further checks.
        if (isBypassed(e, ip, u, is, hn, co, as, true)) {
          CFLog4J.blockeds_backend.invalidate(e);
          CFLog4J.blockeds.invalidate(ip);
          checking.invalidate(ip);
          if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info("[DEBUG] Stopped checking in ConnectEvent (n=" + e + ") "
                + "(i=" + ip + ") " + "(u=" + u + "): User bypassing.");
          }
          return;
        }
        String st;
        try {
          // Any failure fetching the block reason counts as "na", meaning not blocked.
          st = api.getPlayer().getBlock(ip, u).get();
        } catch (Exception ignored) {
          st = "na";
        }

        // Non-blank text other than "na" is the kick reason, after placeholder substitution.
        if (!st.isEmpty() && !st.isBlank() && !st.equalsIgnoreCase("na")) {
          checking.invalidate(ip);
          st =
              st.replace("{PLAYER}", e).replace("{IP}", ip).replace("{UUID}", u)
                  .replace("{ISP}", is)
                  .replace("{HOSTNAME}", hn).replace("{COUNTRY}", co).replace("{ASN}", as)
                  .replace("{GEO_COUNTRY}", co)
                  .replace("{GEO_ASN}", as);
          // Caches the reason only when caching is on and nothing is cached yet. A failed
          // expiration lookup stores null, which the cache check treats as never expiring.
          if (blocks.getIfPresent(ip) == null && SCANNER_BLOCK_CACHE) {
            Long et = null;
            try {
              et = api.getDatabase().getExpiration(ip);
            } catch (Exception ignored) {
            }
            blocks.put(ip, new CacheBlock(st, et));
          }
          if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info("[DEBUG] Stopped checking in ConnectEvent (n=" + e + ") "
                + "(i=" + ip + ") " + "(u=" + u + "): User blocked.");
          }
          st = ColorAPI.toLegacy(st);
          ev.getProxyConnection().kickClient(st);
          ev.setCancelled(true);
          return;
        }
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info("[DEBUG] Calling FoxGateCheck (n=" + e + ") " + "(i=" + ip
              + ") " + "(u=" + u + ")");
        }
        // A passed connection goes to FoxGateCheck listeners via ViaProxy's event manager. The
        // scan mark stays set on this path.
        FoxGateCheck c =
            new FoxGateCheck(e, ip, u, is, hn, CheckType.JOINING, co, as,
                ev);

        ViaProxy.EVENT_MANAGER.call(c);
      } catch (Throwable ig) {
        // Clears the scan mark so the next connection from this IP is not kicked as a duplicate.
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
    // The detected flag is set later on another thread, so it is not yet known when the event call
    // returns.
    CompletableFuture.runAsync(() -> {
      if (ev.isCancelled()) {
        checking.invalidate(ev.getIP());
        return;
      }
      String p = ev.getUsername();
      String ip = ev.getIP();
      String u = ev.getUUID();
      String i = ev.getISP();
      String c = ev.getCountry();
      String a = ev.getASN();
      String h = ev.getHostname();
      ConnectEvent oev = ev.getEvent();
      ev.setDetected(EventRun(p, ip, u, i, h, c, a, oev, ev));
    });
  }

  @EventHandler(priority = 32)
  public void onPlayerQuit(PreConnectEvent ev) {
    // Runs when the client channel closes. Currently it only logs connectionsByIp's value for the IP when
    // debugging.
    ev.getClientChannel().closeFuture().addListener((ChannelFutureListener) future -> {
      CompletableFuture.runAsync(() -> {
        String tip = ev.getClientHandshakeAddress().toString()
            .replace("/", "");
        try {
          int i = tip.lastIndexOf(':');
          if (i != -1 && (i == tip.indexOf(':') || tip.startsWith("["))) {
            tip = tip.substring(0, i).replace("[", "").replace("]", "");
          }
        } catch (Exception ignore) {
        }
        String ip = tip;
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info(
              "[DEBUG] (Leave) Limiter feature mark IP and decrease " + "count (i=" + ip + ") " +
                  "(c=" + connectionsByIp.get(ip) + ")");
        }
      });
    });
  }
}
