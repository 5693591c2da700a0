/*
 * Screens each allowed Bukkit pre-login on a pooled thread: it marks the IP in the inherited
 * checking cache, consults the per-IP block cache, runs ISP and hostname lookups, records stats to
 * the database, then tests bypass rules and getBlock, kicking with a reason when blocked. Logins
 * that pass are handed on as a FoxGateCheck event, whose handler here runs EventRun. A LoginIntent
 * made on the event thread is completed on each exit path of the task, and the quit handler calls
 * ILRemove with the IP cut the same way as at login.
 */
package prideria.foxgate.proxy.bukkit;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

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

public class Checker extends FoxPlayer implements Listener {
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;
	/**
	 * Cast of the proxy object to the Bukkit server; used only to fire FoxGateCheck.
	 */
	private final Server sv = (Server) api.getProxy();

	/**
	 * ignoreCancelled skips logins another listener already cancelled; HIGH runs after NORMAL and
	 * LOW listeners, so their results are seen here.
	 */
	@EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
	public void AsyncPlayerPreLogin(AsyncPlayerPreLoginEvent ev) throws Exception {
		// With PASSIVE set, logins are not screened at all.
		if (PASSIVE) {
			return;
		}

		// Non-complete connections pass to other events
		if (!ev.getLoginResult().equals(AsyncPlayerPreLoginEvent.Result.ALLOWED)) {
			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
				SharedFunctions.logger.info("[DEBUG] Received AsyncPreLoginEvent (c=true)");
			return;
		}

		// Initialize LoginIntent for asynchronous intent-based tracking
		LoginIntent intent = new LoginIntent(Thread.currentThread());

		// Runs the event as Async
		CompletableFuture.runAsync(() -> {
			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
				SharedFunctions.logger.info("[DEBUG] Received AsyncPreLoginEvent (c=false)");

			// Localize variables
			String username = ev.getName();

			// Clean up IP raw
			String address = ev.getAddress().getHostAddress().toString().replace("/", "");
			// Cutting the port can fail; the address then stays as the slash-stripped host string,
			// which is also the key for checking, blocks and the quit handler.
			try {
				address = InetAddresses.withoutPort(address);
			} catch (Exception e1) {
			}
			// Final result (excl replace)
			final String ip = address;

			final String uuid = ev.getUniqueId().toString();
			try {
				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
					SharedFunctions.logger
							.info("[DEBUG] Get AsyncPreLoginEvent (n=" + username + ") (i=" + ip + ") (u=" + uuid + ")");

				// An IP already in checking has a check in progress, so this second login is kicked
				// with the "checking" message instead of being checked twice. Otherwise the IP is
				// marked in the same step, before any lookup; the bypass path, the exception handler
				// below and a cancelled check clear it.
				if (checking.asMap().putIfAbsent(ip, true) != null) {
					if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger
								.info("[DEBUG] Stopped checking in PreLoginEvent (n=" + username + ") (i=" + ip + ") (u=" + uuid
										+ "): " + "User being scanning, dropped connection to avoid duplicate checking.");
					}
					// Both the result and disallow are set so the kick message from the language
					// file is shown, with {PLAYER}, {IP} and {UUID} filled in.
					ev.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
					ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, ColorAPI.toLegacy(
							file.get(LANG_KICK_CHECKING, uuid).replace("{PLAYER}", username).replace("{IP}", ip).replace("{UUID}", uuid)));
					intent.completeIntent();
					return;
				}
				// Each branch below assigns all four exactly once, keeping them effectively final
				// for the database lambdas; country and asn are always "N/A" on this path.
				String isp;
				String hostname;
				String country;
				String asn;

				// Block cache keyed by IP; an entry holds the kick reason and an optional
				// expiration.
				CacheBlock cached = blocks.getIfPresent(ip);
				// With SCANNER_BLOCK_CACHE off, a cached entry does not kick by itself: the IP goes
				// through the lookups and getBlock again.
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

					country = "N/A";
					asn = "N/A";

					try {
						// The database writes run as a separate task that the check does not wait
						// for, so a slow database does not delay the decision.
						CompletableFuture.runAsync(() -> {
							// Playtime tracking is skipped when SCANNER_PLAYTIME is "disable" in
							// any letter case.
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
					// A null expiration never expires; otherwise it is epoch milliseconds, e.g.
					// expiration = now + 5000 gives 5000 > 0 and kicks, while now - 1 falls
					// through to the else.
					if (expiration == null || 0L < expiration - System.currentTimeMillis()) {
						CFLog4J.blockeds_backend.put(username, true);
						ILRemove(ip, username);

						if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
							SharedFunctions.logger.info(
									"[DEBUG] Stopped checking in AsyncPreLoginEvent (n=" + username + ") (i=" + ip + ") (u=" + uuid
											+ "): " + "User blocked (by cache).");
						}

						ev.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
						ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, ColorAPI.toLegacy(cached.getReason()));
						intent.completeIntent();
						return;
					} else {
						// An expired entry is dropped and the IP is screened as if never cached.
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

				// A bypass clears the username and IP block markers and the checking mark, so the
				// next login from this IP is screened afresh.
				if (isBypassed(username, ip, uuid, isp, hostname, country, asn, true)) {
					CFLog4J.blockeds_backend.invalidate(username);
					CFLog4J.blockeds.invalidate(ip);
					checking.invalidate(ip);
					intent.completeIntent();

					if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger.info("[DEBUG] Stopped checking in AsyncPreLoginEvent (n=" + username + ") (i="
								+ ip + ") (u=" + uuid + "): " + "User bypassing.");
					}

					return;
				}

				// Each get() waits on this pooled thread; an empty, blank or "na" (any case)
				// result means not blocked.
				CompletableFuture<String> block = getBlock(ip, uuid);
				if (!block.get().isEmpty() && !block.get().isBlank()
						&& !block.get().equalsIgnoreCase("na")) {
					CFLog4J.blockeds_backend.put(username, true);
					ILRemove(ip, username);
					String reason = block.get();

					// {GEO_COUNTRY} and {GEO_ASN} get the same values as {COUNTRY} and {ASN}.
					reason = reason.replace("{PLAYER}", username).replace("{IP}", ip).replace("{UUID}", uuid).replace("{ISP}", isp)
							.replace("{HOSTNAME}", hostname).replace("{COUNTRY}", country).replace("{ASN}", asn)
							.replace("{GEO_COUNTRY}", country).replace("{GEO_ASN}", asn);

					// Caches only when the cache is on and no entry exists; if the database lookup
					// fails, expiration stays null and the cached block never expires.
					if (blocks.getIfPresent(ip) == null && SCANNER_BLOCK_CACHE) {
						Long expiration = null;
						try {
							expiration = api.getDatabase().getExpiration(ip);
						} catch (Exception e1) {
						}
						blocks.put(ip, new CacheBlock(reason, expiration));
					}

					if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger.info("[DEBUG] Stopped checking in AsyncPreLoginEvent (n=" + username + ") (i="
								+ ip + ") (u=" + uuid + "): " + "User blocked.");
					}
					ev.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
					ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, ColorAPI.toLegacy(reason));
					intent.completeIntent();

					return;
				} else {
					// A passing login clears any earlier blocked mark for this username.
					CFLog4J.blockeds_backend.invalidate(username);
				}
				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info("[DEBUG] Calling FoxGateCheck (n=" + username + ") (i=" + ip + ") (u=" + uuid + ")");
				}
				// callEvent runs the FoxGateCheck handlers on this thread before returning; the
				// checking mark is left in place here and is cleared by those handlers or later
				// code.
				FoxGateCheck check = new FoxGateCheck(username, ip, uuid, isp, hostname, CheckType.JOINING, country, asn, ev, intent);
				sv.getPluginManager().callEvent(check);
			} catch (Throwable ig) {
				// Clears the checking mark so a failure does not leave later logins from this IP
				// kicked as "checking".
				checking.invalidate(ip);
				SharedFunctions.logger.severe("[CHECKER] An error occurrs in our listener! Report this to our");
				SharedFunctions.logger.severe("[CHECKER] discord server. Plugin doesn't works properly now.");
				SharedFunctions.logger.severe("[CHECKER] Error: " + ig.getMessage());
				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					ig.printStackTrace();
				}
				intent.completeIntent();
			}
		}).exceptionally(ex -> {
			// Ensure intent is released even if the async task fails
			intent.completeIntent();
			return null;
		});

		// Registered after scheduling, so the task may complete the intent before or after this
		// call.
		intent.register();
	}

	@EventHandler
	public void onPlayerCheck(FoxGateCheck ev) {
		if (ev.isCancelled()) {
			checking.invalidate(ev.getIP());
			ev.getIntent().completeIntent();
			return;
		}
		String username = ev.getUsername();
		String ip = ev.getIP();
		String uuid = ev.getUUID();
		String isp = ev.getISP();
		String hostname = ev.getHostname();
		String country = ev.getCountry();
		String asn = ev.getASN();
		AsyncPlayerPreLoginEvent event = ev.getEvent();
		boolean detected = EventRun(username, ip, uuid, isp, hostname, country, asn, event, ev, ev.getIntent());
		ev.setDetected(detected);
		if (!detected) {
			ev.getIntent().completeIntent();
		}
	}

	/**
	 * The IP key is cut the same way as at pre-login so ILRemove matches it; the debug line reads
	 * the count after ILRemove.
	 */
	@EventHandler(ignoreCancelled = false, priority = EventPriority.NORMAL)
	public void onPlayerQuit(PlayerQuitEvent ev) {
		// Runs off the main thread and cuts the address in the same way as at pre-login, so
		// ILRemove sees the same IP key that was used when the player joined.
		CompletableFuture.runAsync(() -> {
			// Clean up IP raw
			String address = ev.getPlayer().getAddress().getAddress().getHostAddress().toString().replace("/", "");
			try {
				address = InetAddresses.withoutPort(address);
			} catch (Exception e) {
			}
			// Final result (excl replace)
			final String ip = address;
			ILRemove(ip, ev.getPlayer().getName());
			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
				SharedFunctions.logger
						.info("[DEBUG] (Leave) Limiter feature mark IP and decrease count (i=" + ip + ") (c=" + connectionsByIp.get(ip) + ")");
		});
	}
}
