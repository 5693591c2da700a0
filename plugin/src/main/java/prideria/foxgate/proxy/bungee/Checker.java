/*
 * Screens each BungeeCord pre-login asynchronously while the login is held by a registered intent.
 * It reads the connection's IP and refuses a second login from an IP whose check is still running.
 * It then applies a cached block if one is current, looks up ISP and hostname, and saves
 * statistics. Bypassed players are let through, and a block from getBlock refuses the login.
 * Otherwise it fires a FoxGateCheck event, which onPlayerCheck handles by running EventRun and
 * releasing the login when nothing is detected. The checking, blocks and connection-count state is
 * inherited from FoxPlayer. Every path must complete the intent, or the login stays held.
 */
package prideria.foxgate.proxy.bungee;

import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.event.EventHandler;

import prideria.foxgate.api.CheckType;
import prideria.foxgate.proxy.common.CFLog4J;
import prideria.foxgate.proxy.common.CacheBlock;
import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.FoxPlayer;
import prideria.foxgate.proxy.common.ISPFilter;
import prideria.foxgate.proxy.common.InetAddresses;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public class Checker extends FoxPlayer implements Listener {

	private final FoxGateAPI api = FoxGateAPI.INSTANCE;

	/**
	 * The proxy is read from FoxGateAPI when the listener is constructed, so the API must already
	 * hold it.
	 */
	private final ProxyServer sv = (ProxyServer) api.getProxy();

	/**
	 * Priority 32 sets where this handler runs among other PreLoginEvent listeners; cancelled
	 * events and events without a connection are skipped.
	 */
	@EventHandler(priority = 32)
	public void onLoginEvent(PreLoginEvent ev) throws Exception {

		if (PASSIVE) return;
		if ((ev.isCancelled()) || (ev.getConnection() == null)) {
			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
				SharedFunctions.logger.info("[DEBUG] Received PreLoginEvent (c=true)");
			}
			return;
		}

		// From here until completeIntent the proxy holds the login; each return inside the async
		// task below completes it first.
		ev.registerIntent((Plugin) api.getPlugin());
		CompletableFuture.runAsync(() -> {
			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
				SharedFunctions.logger.info("[DEBUG] Received PreLoginEvent (c=false)");
			}

			String playerName = ev.getConnection().getName();
			// The slash in the socket address's string form is removed before the port is
			// stripped; if stripping throws, the address is kept as it was.
			String address = ev.getConnection().getSocketAddress().toString().replace("/", "");

			// Strip the port.
			try {
				address = InetAddresses.withoutPort(address);
			} catch (Exception t) {
			}
			String ip = address;
			// No UUID is known at pre-login, so {UUID} placeholders become empty text.
			String uuid = "";
			try {

				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info("[DEBUG] Get PreLoginEvent (n=" + playerName + ") (i=" + ip + ") (u=" + uuid + ")");
				}

				// checking marks IPs whose check is still running. A second login from the same IP
				// meanwhile is cancelled with the "checking" message; the test marks the IP in the
				// same step. This file removes the mark only on the bypass, error and cancelled-check
				// paths.
				if (checking.asMap().putIfAbsent(ip, true) != null) {
					if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger.info("[DEBUG] Stopped checking in PreLoginEvent (n=" + playerName
								+ ") (i=" + ip + ") (u=" + uuid + "): " + "User being scanning, " +
								"dropped connection to avoid duplicate checking.");
					}

					ev.setReason(Checker.form(file.get(LANG_KICK_CHECKING, "")
							.replace("{PLAYER}", playerName).replace("{IP}", ip)
							.replace("{UUID}", uuid)));
					ev.setCancelled(true);
					ev.completeIntent((Plugin) api.getPlugin());

					return;
				}

				// A cached block applies only when SCANNER_BLOCK_CACHE is on; with it off the
				// entry is ignored and the login is screened as if nothing were cached.
				CacheBlock cacheBlock = blocks.getIfPresent(ip);
				String isp;
				String hostname;

				String country = "N/A";
				String asn = "N/A";

				if (cacheBlock != null) {
				if (!SCANNER_BLOCK_CACHE) {
					isp = (ISPFilter.ENABLED) ? api.getISP().getISP(ip) : "N/A";
					hostname = (ISPFilter.ENABLED) ? api.getISP().getHostname(ip) : "N/A";
					try {
						// Statistics are written on another thread; this catch only sees errors
						// from submitting the task, not from setFirst or setStats.
						CompletableFuture.runAsync(() -> {
							if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
								api.getDatabase().setFirst(ip);
							}
							api.getDatabase().setStats(ip, country, asn, isp);
						});
					} catch (Exception e) {
						SharedFunctions.logger.severe("Failed to save data in database when checking.");
						SharedFunctions.logger.severe("Error: " + e.getMessage());
					}
				} else {
					Long ex = cacheBlock.getExpiration();
					// A null expiration counts as permanent. Otherwise the block holds while time
					// remains: an expiration 5000 ms ahead gives 5000 > 0 and refuses, while one 1
					// ms in the past falls through.
					if ((ex == null) || (0 < (ex - System.currentTimeMillis()))) {
						ILRemove(ip, playerName);

						if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
							SharedFunctions.logger.info("[DEBUG] Stopped checking in PreLoginEvent (n=" + playerName +
									") (i=" + ip + ") (u=" + uuid + "): User blocked (by cache).");
						}

						ev.setReason(form(cacheBlock.getReason()));
						ev.setCancelled(true);
						ev.completeIntent((Plugin) api.getPlugin());

						return;
					}

					// An expired entry is removed, and the login is then screened like an uncached
					// one.
					blocks.invalidate(ip);

					isp = (ISPFilter.ENABLED) ? api.getISP().getISP(ip) : "N/A";
					hostname = (ISPFilter.ENABLED) ? api.getISP().getHostname(ip) : "N/A";
					try {
						CompletableFuture.runAsync(() -> {
							if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
								api.getDatabase().setFirst(ip);
							}
							api.getDatabase().setStats(ip, country, asn, isp);
						});
					} catch (Exception e) {
						SharedFunctions.logger.severe("Failed to save data in database when checking.");
						SharedFunctions.logger.severe("Error: " + e.getMessage());
					}
				}
				} else {
					isp = (ISPFilter.ENABLED) ? api.getISP().getISP(ip) : "N/A";
					hostname = (ISPFilter.ENABLED) ? api.getISP().getHostname(ip) : "N/A";
					try {
						CompletableFuture.runAsync(() -> {
							if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
								api.getDatabase().setFirst(ip);
							}
							api.getDatabase().setStats(ip, country, asn, isp);
						});
					} catch (Exception e) {
						SharedFunctions.logger.severe("Failed to save data in database when checking.");
						SharedFunctions.logger.severe("Error: " + e.getMessage());
					}
				}

				// A bypass clears the CFLog4J markers and the checking mark, then completes the intent
				// without cancelling the login.
				if (isBypassed(playerName, ip, "", isp, hostname, country, asn, true)) {
					CFLog4J.blockeds_backend.invalidate(playerName);
					CFLog4J.blockeds.invalidate(ip);

					checking.invalidate(ip);
					ev.completeIntent((Plugin) api.getPlugin());

					if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger.info("[DEBUG] Stopped checking in PreLoginEvent (n=" + playerName +
								") (i=" + ip + ") (u=" + uuid + "): User bypassing.");
					}

					return;
				}

				// "na" is the no-block value, and it is kept when getBlock throws.
				String block = "na";
				try {
					block = getBlock(ip, "").get();
				} catch (Exception t) {
					// Treated as not blocked.
				}
				// Any non-blank text other than "na", in any case, is taken as the kick reason and
				// has its placeholders filled in.
				if (!(block.isEmpty()) && !(block.isBlank()) && !(block.equalsIgnoreCase("na"))) {
					ILRemove(ip, playerName);

					block = block.replace("{PLAYER}", playerName).replace("{IP}", ip)
							.replace("{UUID}", uuid).replace("{ISP}", isp)
							.replace("{HOSTNAME}", hostname)
							.replace("{COUNTRY}", country).replace("{ASN}", asn)
							.replace("{GEO_COUNTRY}", country).replace("{GEO_ASN}", asn);

					// Only the first block for an IP is cached. The database expiration is used if
					// it can be read, and null otherwise, which the check above treats as never
					// expiring.
					if ((blocks.getIfPresent(ip) == null) && (SCANNER_BLOCK_CACHE)) {
						Long expiration = null;
						try {
							expiration = api.getDatabase().getExpiration(ip);
						} catch (Exception e) {
						}
						blocks.put(ip, new CacheBlock(block, expiration));
					}

					if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger.info("[DEBUG] Stopped checking in PreLoginEvent (n=" + playerName +
								") (i=" + ip + ") (u=" + uuid + "): User blocked.");
					}

					BaseComponent bc = form(block);

					ev.setReason(bc);
					ev.setCancelled(true);
					ev.completeIntent((Plugin) api.getPlugin());

					return;
				}

				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info("[DEBUG] Calling FoxGateCheck (n=" + playerName +
							") (i=" + ip + ") (u=" + uuid + ")");
				}

				// The intent stays open past this point; onPlayerCheck completes it, or the
				// cancelled-check path does.
				FoxGateCheck c = new FoxGateCheck(playerName, ip, uuid, isp,
						hostname, CheckType.JOINING, country, asn, ev);
				sv.getPluginManager().callEvent(c);
			} catch (Throwable t) {
				// On an error the IP is unmarked so a later login can be checked, and the login is
				// let through uncancelled.
				checking.invalidate(ip);

				SharedFunctions.logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
				SharedFunctions.logger.severe("[CHECKER] discord server. Plugin doesn't works properly now. ");
				SharedFunctions.logger.severe("[CHECKER] Error: " + t.getMessage());

				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					t.printStackTrace();
				}

				ev.completeIntent((Plugin) api.getPlugin());

				return;
			}

        }).exceptionally(ex -> {
            // Reached only if the task throws outside its own try, for example when reading the
            // connection name; the login is still released.
            ev.completeIntent((Plugin) api.getPlugin());
            return null;
        });
	}

	@EventHandler
	public void onPlayerCheck(FoxGateCheck ev) {
		// Handles the event fired above on another thread, so the listener returns at once.
		CompletableFuture.runAsync(() -> {

			// A check cancelled by another listener completes the pre-login intent uncancelled.
			if (ev.isCancelled()) {
				checking.invalidate(ev.getIP());
				ev.getEvent().completeIntent((Plugin) api.getPlugin());
				return;
			}

			String username = ev.getUsername();
			String ip = ev.getIP();
			String uuid = ev.getUUID();
			String isp = ev.getISP();
			String country = ev.getCountry();
			String asn = ev.getASN();
			String hostname = ev.getHostname();
			PreLoginEvent originalEvent = ev.getEvent();

			// EventRun is inherited; only an undetected check completes the pre-login intent here.
			boolean detected = EventRun(username, ip, uuid, isp, hostname,
					 							country, asn, originalEvent, ev);
			ev.setDetected(detected);
			if (detected) return;

			originalEvent.completeIntent((Plugin) api.getPlugin());
		});
	}

	@EventHandler(priority = (byte) 32)
	public void onPlayerQuit(PlayerDisconnectEvent ev) {
		CompletableFuture.runAsync(() -> {
			// On disconnect the IP is derived the same way as at login, so ILRemove receives a
			// matching key.
			String ip = ev.getPlayer().getSocketAddress().toString().toString().replace("/", "");

			// Strip the port.
			try {
				ip = InetAddresses.withoutPort(ip);
			} catch (Exception t) {
			}

			ILRemove(ip, ev.getPlayer().getName());

			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
				SharedFunctions.logger.info("[DEBUG] (Leave) Limiter feature mark IP and " +
					"decrease count (i=" + ip + ") (c=" + String.valueOf(connectionsByIp.get(ip)) + ")");
			}
		});
	}

	/**
	 * Parses colour codes into an Adventure component, serializes it to JSON and re-parses it as
	 * BungeeCord components, wrapped in one TextComponent for kick reasons.
	 */
	public static BaseComponent form(String msg) {
		Component cmp = ColorAPI.component(msg);

		String json = GsonComponentSerializer.gson().serialize(cmp);
		BaseComponent[] ml = ComponentSerializer.parse(json);
		BaseComponent c = new TextComponent(ml);
		return c;
	}

}
