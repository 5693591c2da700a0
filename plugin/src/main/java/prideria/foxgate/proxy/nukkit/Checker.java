/*
 * Screens Nukkit logins before a player joins. AsyncPlayerPreLogin normalises the address and
 * marks the IP in the inherited checking cache, so a second login from that IP is kicked. It then
 * consults the inherited blocks cache, looks up ISP and hostname and records stats asynchronously.
 * After that it lets bypassed players through, kicks on a block reason from getBlock, or fires a
 * FoxGateCheck. onPlayerCheck handles that event, clearing the marker when it was cancelled and
 * otherwise storing EventRun's verdict on it, while onPlayerQuit releases the limiter entry for
 * the leaving player's IP.
 */
package prideria.foxgate.proxy.nukkit;

import cn.nukkit.Server;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.EventPriority;
import cn.nukkit.event.Listener;
import cn.nukkit.event.player.PlayerLoginEvent;
import cn.nukkit.event.player.PlayerQuitEvent;

import java.util.concurrent.CompletableFuture;

import prideria.foxgate.api.CheckType;
import prideria.foxgate.proxy.common.CFLog4J;
import prideria.foxgate.proxy.common.CacheBlock;
import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.FoxPlayer;
import prideria.foxgate.proxy.common.ISPFilter;
import prideria.foxgate.proxy.common.InetAddresses;

public class Checker extends FoxPlayer implements Listener {

    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private final Server sv = (Server) api.getProxy();

    /**
     * ignoreCancelled = true means a login another plugin already cancelled never reaches this
     * handler; HIGH priority runs it after lower-priority listeners.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void AsyncPlayerPreLogin(PlayerLoginEvent ev) throws Exception {
        /* Skip checking while in passive mode. */
        if (PASSIVE) return;

        /* Getting the PlayerLoginEvent event of Nukkit servers. */
        if (ev.getKickMessage().isEmpty()) {
            // An empty kick message ends the handler here, so the checks below run only for login
            // events that already carry a kick message.
            if (DEBUG && DEBUG_EVENTS)
                logger.info("[DEBUG] Received AsyncPreLoginEvent (c=true)");
            return;
        } else {
            if (DEBUG && DEBUG_EVENTS)
                logger.info("[DEBUG] Received PlayerLoginEvent (c=false)");
        }

        /* Saving variables that will use in all plugin. */
        final String username = ev.getPlayer().getName();

        // Every slash is removed from the socket address text before the port is stripped; if
        // withoutPort throws, the slash-free text is kept as the IP.
        String address = ev.getPlayer().getSocketAddress().toString().replace("/", "");
        try {
            address = InetAddresses.withoutPort(address);
        } catch (Exception e2) {}
        // A final copy is needed because the async database lambdas below capture the IP.
        final String ip = address;

        final String uuid = ev.getPlayer().getUniqueId().toString();

        try {
            if (DEBUG && DEBUG_EVENTS)
                logger.info("[DEBUG] Get PlayerLoginEvent (n=" + username + ") (i=" + ip + ") (u=" + uuid + ")");

            // An IP already marked in checking has a check still running, so this second login is
            // kicked with the checking message.
            if (!(checking.getIfPresent(ip) == null)) {
                if (DEBUG && DEBUG_EVENTS) {
                    logger.info("[DEBUG] Stopped checking in PlayerLoginEvent (n=" + username + ") (i=" + ip + ") (u=" + uuid + "): " +
                    "User being scanning, dropped connection to avoid duplicate checking.");
                }
                ev.setCancelled(true);
                // The kick text comes from the language entry looked up with the player's UUID,
                // with the player, IP and UUID placeholders filled in.
                ev.setKickMessage(ColorAPI.toLegacy(file.get(LANG_KICK_CHECKING, uuid)
                .replace("{PLAYER}", username)
                .replace("{IP}", ip)
                .replace("{UUID}", uuid)));
                return;
            }

            // The marker is cleared here only on bypass, on error or for a cancelled check; the other
            // exits leave it set.
            checking.put(ip, true);

            // Resolving cached blocks and ISP data.
            String isp;
            String hostname;

            final String country;
            final String asn;

            CacheBlock cached = blocks.getIfPresent(ip);
            // A cached block only short-circuits the check when SCANNER_BLOCK_CACHE is on; with it
            // off, the entry is ignored and the player is looked up as if uncached.
            if (!(cached == null) && !SCANNER_BLOCK_CACHE) {
                isp = (ISPFilter.ENABLED ? api.getISP().getISP(ip) : "N/A");
                hostname = (ISPFilter.ENABLED ? api.getISP().getHostname(ip) : "N/A");
                
                // Country and ASN are set to "N/A" in every branch; only ISP and hostname are
                // looked up, and only when ISPFilter is enabled.
                country = "N/A";
                asn = "N/A";

                try {
                    // The database writes run on the common pool and the login continues without
                    // waiting; setFirst is skipped when SCANNER_PLAYTIME is "DISABLE" in any case.
                    CompletableFuture.runAsync(() -> {
                        if (!(SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")))
                            api.getDatabase().setFirst(ip);
                        api.getDatabase().setStats(ip, country, asn, isp);
                    });
                } catch (Exception ig) {
                    logger.severe("Failed to save data in database when checking.");
                    logger.severe("Error: " + ig.getMessage());
                }
            } else if (!(cached == null)) {

                /* 
                * An expired cached block is dropped and the player is checked again;
                * otherwise the cached reason is used to kick.
                */
                Long expiration = cached.getExpiration();
                // Expiration is compared with the current epoch milliseconds, and a null
                // expiration never expires. For example, an expiration of 1000 with the clock at
                // 1500 gives -500, so the entry is dropped.
                if (!(expiration == null) && 0 >= expiration - System.currentTimeMillis()) {
                    blocks.invalidate(ip);

                    isp = (ISPFilter.ENABLED ? api.getISP().getISP(ip) : "N/A");
                    hostname = (ISPFilter.ENABLED ? api.getISP().getHostname(ip) : "N/A");
                    
                    country = "N/A";
                    asn = "N/A";

                    try {
                        CompletableFuture.runAsync(() -> {
                            if (!(SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")))
                                api.getDatabase().setFirst(ip);
                            api.getDatabase().setStats(ip, country, asn, isp);
                        });
                    } catch (Exception ig) {
                        logger.severe("Failed to save data in database when checking.");
                        logger.severe("Error: " + ig.getMessage());
                    }
                } else {
                    // The limiter entry is released before the kick, through the same call the
                    // quit handler makes.
                    ILRemove(ip, username);

                    if (DEBUG && DEBUG_EVENTS)
                        logger.info("[DEBUG] Stopped checking in PlayerLoginEvent (n=" + username + ") (i=" + ip + ") (u=" + uuid + "): " +
                        "User blocked (by cache).");

                    ev.setCancelled(true);
                    ev.setKickMessage(ColorAPI.toLegacy(cached.getReason()));
                    return;
                }
            } else {
                isp = (ISPFilter.ENABLED ? api.getISP().getISP(ip) : "N/A");
                    
                hostname = (ISPFilter.ENABLED ? api.getISP().getHostname(ip) : "N/A");

                country = "N/A";
                asn = "N/A";

                try {
                    CompletableFuture.runAsync(() -> {
                        if (!(SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")))
                            api.getDatabase().setFirst(ip);
                        api.getDatabase().setStats(ip, country, asn, isp);
                    });
                } catch (Exception ig) {
                    logger.severe("Failed to save data in database when checking.");
                    logger.severe("Error: " + ig.getMessage());
                }
            }

            // Checking bypasses.
            if (isBypassed(username, ip, uuid, isp, hostname, country, asn, true)) {
                // A bypass clears the CFLog4J block records for this username and IP as well as
                // the checking marker.
                CFLog4J.blockeds_backend.invalidate(username);
                CFLog4J.blockeds.invalidate(ip);
                checking.invalidate(ip);

                if (DEBUG && DEBUG_EVENTS)
                    logger.info("[DEBUG] Stopped checking in PlayerLoginEvent (n=" + username + ") (i=" + ip + ") (u=" + uuid + "): " +
                    "User bypassing.");

                return;
            }

            // Checking players and sending if it's blocked.
            String reason = getBlock(ip, uuid).get();
            // getBlock is awaited on the event thread; a reason counts as a block unless it is
            // empty, blank or "na" in any case.
            if (!reason.isEmpty() && !reason.isBlank() && !reason.equalsIgnoreCase("na")) {
                ILRemove(ip, username);

                // country and asn are always "N/A" at this point, so both the plain and the GEO_
                // placeholders get "N/A".
                reason = reason.replace("{PLAYER}", username)
                .replace("{IP}", ip).replace("{UUID}", uuid)
                .replace("{ISP}", isp)
                .replace("{HOSTNAME}", hostname)
                .replace("{COUNTRY}", country)
                .replace("{ASN}", asn)
                .replace("{GEO_COUNTRY}", country)
                .replace("{GEO_ASN}", asn);

                // The filled-in reason is cached only if caching is on and no entry exists; a
                // failed expiration lookup leaves it null, so the entry never expires.
                if (blocks.getIfPresent(ip) == null && SCANNER_BLOCK_CACHE) {
                    Long expiration = null;
                    try {
                        expiration = api.getDatabase().getExpiration(ip);
                    } catch (Exception ik) {}

                    blocks.put(ip, new CacheBlock(reason, expiration));
                }

                if (DEBUG && DEBUG_EVENTS)
                    logger.info("[DEBUG] Stopped checking in PlayerLoginEvent (n=" + username + ") (i=" + ip + ") (u=" + uuid + "): " +
                    "User blocked.");

                ev.setCancelled(true);
                ev.setKickMessage(ColorAPI.toLegacy(reason));
                return;
            }

            if (DEBUG && DEBUG_EVENTS)
                logger.info("[DEBUG] Calling FoxGateCheck (n=" + username + ") (i=" + ip + ") (u=" + uuid + ")");

            // Calling FoxGateCheck
            FoxGateCheck check = new FoxGateCheck(username, ip, uuid, isp, hostname, CheckType.JOINING, country, asn, ev);
            // From here onPlayerCheck decides the outcome, and the checking marker stays set.
            sv.getPluginManager().callEvent(check);
        } catch (Throwable ig) {
            // Clearing the marker on error lets the next login from this IP be checked instead of
            // kicked as a duplicate.
            checking.invalidate(ip);

            logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
            logger.severe("[CHECKER] discord server. Plugin doesn't works properly now. ");
            logger.severe("[CHECKER] Error: " + ig.getMessage()); 
            if (DEBUG && DEBUG_EVENTS) ig.printStackTrace();
        }
    }

// Checking the event-oriented
    @EventHandler
    public void onPlayerCheck(FoxGateCheck ev) {
        // A listener that cancelled the check ends it without running EventRun, freeing the IP for
        // a new check.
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
        PlayerLoginEvent event = ev.getEvent();
        // EventRun receives both the original login event and this check, and its result is stored
        // as the detected flag.
        ev.setDetected(EventRun(username, ip, uuid, isp, hostname, country, asn, event, ev));
    }

// To keep safe that players counting on limiter not will get flagged. (common)
    @EventHandler(ignoreCancelled = false, priority = EventPriority.NORMAL)
        public void onPlayerQuit(PlayerQuitEvent ev) {
        // The cleanup runs on the common pool, using the same slash and port stripping as login to
        // rebuild the IP key.
        CompletableFuture.runAsync(() -> {
            String address = ev.getPlayer().getAddress().toString().replace("/", "");
            try {
                address = InetAddresses.withoutPort(address);
            } catch (Exception e2) {}
            final String ip = address;
            
            ILRemove(ip, ev.getPlayer().getName());
            // The logged count is read after ILRemove, so it shows the value left for this IP.
            if (DEBUG && DEBUG_EVENTS)
                logger.info("[DEBUG] (Leave) Limiter feature mark IP and decrease count (i=" +
                ip + ") (c=" + connectionsByIp.get(ip) + ")");
        });
    }
}
