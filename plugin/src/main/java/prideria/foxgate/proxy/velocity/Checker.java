package prideria.foxgate.proxy.velocity;

import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import prideria.foxgate.api.CheckType;
import prideria.foxgate.proxy.common.AdventureWrapper;
import prideria.foxgate.proxy.common.CFLog4J;
import prideria.foxgate.proxy.common.CacheBlock;
import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.FoxPlayer;
import prideria.foxgate.proxy.common.ISPFilter;
import prideria.foxgate.proxy.common.InetAddresses;
import prideria.foxgate.proxy.common.SharedFunctions;

/**
 * Listeners to start the plugin actions, contains the linked actions of the API,
 * these Listeners identify when a player joins to check it and get the result.
 * That's it!
 */

public class Checker extends FoxPlayer {
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;
	private final ProxyServer proxy = (ProxyServer) api.getProxy();

	/**
 	* EventTask Listener, initial listener (PreLoginEvent) to process all.
 	*
 	* @param ev The PreLoginEvent.
 	*/

	@Subscribe(priority = 0, async = true, order = PostOrder.LAST)
	public EventTask onPlayerPreLogin(PreLoginEvent ev) throws Exception {
		// The login stays paused until intent.resume() is called, so each path either resumes or
		// hands the intent to FoxGateCheck.
		return EventTask.withContinuation(intent -> {
			if (PASSIVE) {
				intent.resume();
				return;
			}

			// Stopping if cancelled.

			if (!ev.getResult().isAllowed()) {
				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info("[DEBUG] Received PreLoginEvent (c=true)");
				}

				intent.resume();

				return;
			}

			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
				SharedFunctions.logger.info("[DEBUG] Received PreLoginEvent (c=false)");
			}

			// Detect IP address and delete extra string that breaks the IP.

			final String username = ev.getUsername();
			String address = ev
				.getConnection()
				.getRemoteAddress()
				.getAddress()
				.getHostAddress()
				.toString()
				.replace("/", "");

			try {
				// A port (after the only ':', or after "[IPv6]") is dropped; a bare IPv6 stays whole.
				address = InetAddresses.withoutPort(address);
			} catch (Exception e) {}

			final String ip = address;

			// Detect UUID.

			final String uuid = ev
				.getUniqueId() == null
				? ""
				: ev.getUniqueId().toString();

			try {
				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info("[DEBUG] Get PreLoginEvent (n=" + username + ") (i=" + ip + ") (u=" + uuid + ")");
				}

				// checking marks IPs with a check in progress; a second login from the same IP
				// meanwhile is denied with the checking message. The test marks the IP in the same
				// step.
				if (checking.asMap().putIfAbsent(ip, true) != null) {
					if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger.info("[DEBUG] Stopped checking in PreLoginEvent (n=" + username + ") (i=" + ip + ") (u=" + uuid + "): User being scanning, dropped connection to avoid duplicate checking.");
					}

					ev.setResult(PreLoginEvent.PreLoginComponentResult.denied(toVelocity(file.get(LANG_KICK_CHECKING, uuid)
						.replace("{PLAYER}", username)
						.replace("{IP}", ip)
						.replace("{UUID}", uuid))));

					intent.resume();

					return;
				}

				// Check the cache block variable.

				CacheBlock blocked = blocks.getIfPresent(ip);

				String isp;
				String hostname;
				String country;
				String asn;

				// With the block cache disabled, a cached block does not deny here; the IP is
				// re-scanned and stats are saved.
				if (blocked != null && !SCANNER_BLOCK_CACHE) {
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

					// Saving data.

					try {
						// The catch only covers scheduling; exceptions thrown inside the async
						// task do not reach it.
						CompletableFuture
							.runAsync(() -> {
								// First-seen is skipped when SCANNER_PLAYTIME is "DISABLE" in any
								// case.
								if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
									api.getDatabase().setFirst(ip);
								}
								api.getDatabase().setStats(ip, country, asn, isp);
							});
					} catch (Exception e) {
						SharedFunctions.logger.severe("Failed to save data in database when checking.");
						SharedFunctions.logger.severe("Error: " + e.getMessage());
					}
				} else if (blocked != null) {
					Long expiration = blocked.getExpiration();
					// A null expiration counts as permanent. Otherwise the block holds while the
					// expiration is in the future, e.g. now plus 60000 ms leaves 60000 > 0, so the
					// login is denied.
					if (expiration == null || 0 < expiration - System.currentTimeMillis()) {
						ILRemove(ip, username);

						if (RESTRICTEDSERVERS_ENABLE && SCANNER_BLOCK_CACHE) {
							SharedFunctions.logger.info("[DEBUG] Stopped checking in PreLoginEvent (n=" + username + ") (i=" + ip + ") (u=" + uuid + ") (rS=true): User blocked (by cache).");

							intent.resume();

							return;
						}

						if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
							SharedFunctions.logger.info("[DEBUG] Stopped checking in PreLoginEvent (n=" + username + ") (i=" + ip + ") (u=" + uuid + ") (rS=false): User blocked (by cache).");
						}

						ev.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                            toVelocity(blocked.getReason())));

						intent.resume();
	
						return;
					} else {
						// An expired entry is dropped, and the IP is then handled like an uncached
						// one.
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

						// Saving data.

						try {
							CompletableFuture
								.runAsync(() -> {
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

					// Saving data.

					try {
						CompletableFuture
							.runAsync(() -> {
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

				// Check if the user bypasses the checks.

				if (isBypassed(username, ip, uuid, isp, hostname, country, asn, true)) {
					CFLog4J.blockeds_backend.invalidate(username);
					CFLog4J.blockeds.invalidate(ip);

					// Remove the player from the checking list.

					checking.invalidate(ip);

					// Continue the plugin loading.

					intent.resume();

					if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger.info(
							"[DEBUG] Stopped checking in PreLoginEvent (n=" +
								username +
								") (i=" +
								ip +
								") (u=" +
								uuid +
								"): User bypassing.");
					}
	
					return;
				}

				// "na" is the no-block value; if getBlock fails, it stays and the login is not
				// denied here.
				String text = "na";

				try {
					text = getBlock(ip, uuid).get();
				} catch (Exception e) {}

				// Deny the login if a block reason was found.

				if (!text.isEmpty() && !text.isBlank() && !text.equalsIgnoreCase("na")) {
					ILRemove(ip, username);

					text = text
						.replace("{PLAYER}", username)
						.replace("{IP}", ip)
						.replace("{UUID}", uuid)
						.replace("{ISP}", isp)
						.replace("{HOSTNAME}", hostname)
						.replace("{COUNTRY}", country)
						.replace("{ASN}", asn)
						.replace("{GEO_COUNTRY}", country)
						.replace("{GEO_ASN}", asn);

					if (blocks.getIfPresent(ip) == null && SCANNER_BLOCK_CACHE) {
						Long expiration = null;

						try {
							// If the database lookup fails, expiration stays null, which the cache
							// check above treats as permanent.
							expiration = api.getDatabase().getExpiration(ip);
						} catch (Exception e1) {}

						blocks.put(ip, new CacheBlock(text, expiration));
					}

					if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger.info("[DEBUG] Stopped checking in PreLoginEvent (n=" + username + ") (i=" + ip + ") (u=" + uuid + ") (rS=false): User blocked.");
					}

					ev.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                        toVelocity(text)));

					intent.resume();

					return;
				}

				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info("[DEBUG] Calling FoxGateCheck (n=" + username + ") (i=" + ip + ") (u=" + uuid + ")");
				}

				// Fire an event here.

				FoxGateCheck event = new FoxGateCheck(
					username,
					ip,
					uuid,
					isp,
					hostname,
					CheckType.JOINING,
					country,
					asn,
					ev,
					intent);

				// The intent travels inside the event; onPlayerCheck decides whether to resume it,
				// so this path returns without resuming.
				proxy
					.getEventManager()
					.fire(event);

				return;
			} catch (Throwable e) {
				// Remove the player from the checking list.
	
				checking.invalidate(ip);
	
				// Errors.
	
				SharedFunctions.logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
				SharedFunctions.logger.severe("[CHECKER] discord server. Plugin doesn't works properly now. ");
				SharedFunctions.logger.severe("[CHECKER] Error: " + e.getMessage());

				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					e.printStackTrace();
				}
			}

			// Reached only after an error, so the login is not left paused.
			intent.resume();
		});
	}

	/**
 	* Async checker, this method runs async to scan the IP and get the result of this all.
 	*
 	* @param ev The FoxGateCheck event.
 	*/

	@Subscribe(priority = 10, async = true)
	public EventTask onPlayerCheck(FoxGateCheck ev) {
		return EventTask.async(() -> {

			// Stopping if cancelled.

			if (ev.isCancelled()) {
				// A cancelled check lets the player in.
				checking.invalidate(ev.getIP());
				ev.getIntent().resume();
				return;
			}

			// Variables for async and API calls.

			String username = ev.getUsername();
			String ip = ev.getIP();
			String uuid = ev.getUUID();
			String isp = ev.getISP();
			String country = ev.getCountry();
			String asn = ev.getASN();
			String hostname = ev.getHostname();

			PreLoginEvent event = ev.getEvent();

			// Run the check.

			boolean detected = EventRun(username, ip, uuid, isp, hostname, country, asn, event, ev);

			// Keep the login paused when detected, otherwise continue it.

			if (detected) {
				ev.setDetected(true);
			} else {
				ev.setDetected(false);

				ev.getIntent().resume();
			}
		});
	}

	/**
 	* EventTask Listener, this method run with priority LAST to get the disconnections.
 	*
 	* @param ev The DisconnectEvent.
 	*/

	@Subscribe(priority = 10, async = true, order = PostOrder.LAST)
	public EventTask onPlayerLeave(DisconnectEvent ev) {
		return EventTask.async(() -> {
			String address = ev
				.getPlayer()
				.getRemoteAddress()
				.getAddress()
				.getHostAddress()
				.toString()
				.replace("/", "");

			try {
				// Same IP trimming as at login, so limiter counts use the same key.
				address = InetAddresses.withoutPort(address);
			} catch (Exception e) {}

			String ip = address;

			ILRemove(ip, ev.getPlayer().getUsername());

			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
				SharedFunctions.logger.info("[DEBUG] (Leave) Limiter feature mark IP and decrease count (i=" + ip + ") (c=" + connectionsByIp.get(ip) + ")");
			}
		});
	}

	/**
 	* Converters for Velocity.
 	*
	* @param str The text.
	* @return Component converted.
 	*/

	private Component toVelocity(String str) {
		// Converts the shaded Adventure component into Velocity's own Component through JSON.
		prideria.foxgate.shared.net.kyori.adventure.text.Component comp = ColorAPI.component(str);
        return AdventureWrapper.toJson(comp);
	}
}
