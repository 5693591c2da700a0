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
import prideria.foxgate.proxy.common.LoginIntent;
import prideria.foxgate.proxy.common.SharedFunctions;

/**
 * Pre-login listener that runs the checks for each joining player, using the caches and state it
 * inherits from FoxPlayer.
 */
public class Checker extends FoxPlayer implements Listener {
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;
	private final Server sv = (Server) api.getProxy();

	@EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
	public void AsyncPlayerPreLogin(AsyncPlayerPreLoginEvent ev) throws Exception {
		// In passive mode no login is checked.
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
			String e = ev.getName();

			// Clean up IP raw
			String tip = ev.getAddress().getHostAddress().toString().replace("/", "");
			try {
				int i = tip.lastIndexOf(':');
				if (i != -1 && (i == tip.indexOf(':') || tip.startsWith("["))) {
					tip = tip.substring(0, i).replace("[", "").replace("]", "");
				}
			} catch (Exception e1) {
			}
			// Final result (excl replace)
			final String ip = tip;

			final String u = ev.getUniqueId().toString();
			try {
				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
					SharedFunctions.logger
							.info("[DEBUG] Get AsyncPreLoginEvent (n=" + e + ") (i=" + ip + ") (u=" + u + ")");

				// An IP already in checking has a check in progress, so this second login is kicked
				// with the "checking" message instead of being checked twice. Otherwise the IP is
				// marked in the same step, before any lookup; the bypass path, the exception handler
				// below and a cancelled check clear it.
				if (checking.asMap().putIfAbsent(ip, true) != null) {
					if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger
								.info("[DEBUG] Stopped checking in PreLoginEvent (n=" + e + ") (i=" + ip + ") (u=" + u
										+ "): " + "User being scanning, dropped connection to avoid duplicate checking.");
					}
					ev.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
					ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, ColorAPI.toLegacy(
							file.get(LANG_KICK_CHECKING, u).replace("{PLAYER}", e).replace("{IP}", ip).replace("{UUID}", u)));
					intent.completeIntent();
					return;
				}
				String is;
				String hn;
				String co;
				String as;

				CacheBlock ca = blocks.getIfPresent(ip);
				// With SCANNER_BLOCK_CACHE off, a cached entry does not kick by itself: the IP goes
				// through the lookups and getBlock again.
				if (ca != null && !(boolean) SCANNER_BLOCK_CACHE) {
					if (ISPFilter.ENABLED) {
						is = api.getISP().getISP(ip);
					} else {
						is = "N/A";
					}

					if ((boolean) ISPFilter.ENABLED) {
						hn = api.getISP().getHostname(ip);
					} else {
						hn = "N/A";
					}

					// Country and ASN are always "N/A" here, so their placeholders in kick
					// messages show "N/A".
					co = "N/A";
					as = "N/A";

					try {
						// Database writes run on another thread and never hold up the login; this
						// catch sees only submission failures, not errors inside the task.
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
					// A null expiration never ends; otherwise the cached block holds while its
					// expiry time is still ahead, and an expired entry is dropped and the IP
					// checked afresh.
					if (ex == null || 0L < ex - System.currentTimeMillis()) {
						CFLog4J.blockeds_backend.put(e, true);
						ILRemove(ip, e);

						if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
							SharedFunctions.logger.info(
									"[DEBUG] Stopped checking in AsyncPreLoginEvent (n=" + e + ") (i=" + ip + ") (u=" + u
											+ "): " + "User blocked (by cache).");
						}

						ev.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
						ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, ColorAPI.toLegacy(ca.getReason()));
						intent.completeIntent();
						return;
					} else {
						blocks.invalidate(ip);

						if (ISPFilter.ENABLED) {
							is = api.getISP().getISP(ip);
						} else {
							is = "N/A";
						}

						if ((boolean) ISPFilter.ENABLED) {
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
				} else {

					if (ISPFilter.ENABLED) {
						is = api.getISP().getISP(ip);
					} else {
						is = "N/A";
					}

					if ((boolean) ISPFilter.ENABLED) {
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

				// A bypassing player is let in, and all block and in-progress marks for this name
				// and IP are cleared.
				if (isBypassed(e, ip, u, is, hn, co, as, true)) {
					CFLog4J.blockeds_backend.invalidate(e);
					CFLog4J.blockeds.invalidate(ip);
					checking.invalidate(ip);
					intent.completeIntent();

					if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger.info("[DEBUG] Stopped checking in AsyncPreLoginEvent (n=" + e + ") (i="
								+ ip + ") (u=" + u + "): " + "User bypassing.");
					}

					return;
				}

				CompletableFuture<String> st = getBlock(ip, u);
				// An empty, blank or "na" (any case) result means not blocked; anything else is
				// the kick message template. get() waits on this worker thread until the result is
				// ready.
				if (!((String) st.get()).isEmpty() && !((String) st.get()).isBlank()
						&& !((String) st.get()).equalsIgnoreCase("na")) {
					CFLog4J.blockeds_backend.put(e, true);
					ILRemove(ip, e);
					String a = (String) st.get();

					a = a.replace("{PLAYER}", e).replace("{IP}", ip).replace("{UUID}", u).replace("{ISP}", is)
							.replace("{HOSTNAME}", hn).replace("{COUNTRY}", co).replace("{ASN}", as)
							.replace("{GEO_COUNTRY}", co).replace("{GEO_ASN}", as);

					// The filled message is cached only once per IP; if the expiry lookup fails,
					// null is stored, which the cache check treats as never expiring.
					if (blocks.getIfPresent(ip) == null && (boolean) SCANNER_BLOCK_CACHE) {
						Long et = null;
						try {
							et = api.getDatabase().getExpiration(ip);
						} catch (Exception e1) {
						}
						blocks.put(ip, new CacheBlock(a, et));
					}

					if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger.info("[DEBUG] Stopped checking in AsyncPreLoginEvent (n=" + e + ") (i="
								+ ip + ") (u=" + u + "): " + "User blocked.");
					}
					ev.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
					ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, ColorAPI.toLegacy(a));
					intent.completeIntent();

					return;
				} else {
					CFLog4J.blockeds_backend.invalidate(e);
				}
				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info("[DEBUG] Calling FoxGateCheck (n=" + e + ") (i=" + ip + ") (u=" + u + ")");
				}
				// Further handling happens in onPlayerCheck; the intent travels with the event so
				// that handler can complete it.
				FoxGateCheck c = new FoxGateCheck(e, ip, u, is, hn, CheckType.JOINING, co, as, ev, intent);
				// callEvent runs the listeners on this worker thread before returning, which
				// FoxGateCheck allows because it is an async event.
				sv.getPluginManager().callEvent(c);
			} catch (Throwable ig) {
				// Clears the in-progress mark so later logins from this IP are not kicked as
				// already being checked.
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

		// Every path in the task above, including failures, completes the intent; register is
		// reached only after the task has been handed off.
		intent.register();
	}

	@EventHandler
	public void onPlayerCheck(FoxGateCheck ev) {
		if (ev.isCancelled()) {
			checking.invalidate(ev.getIP());
			ev.getIntent().completeIntent();
			return;
		}
		String p = ev.getUsername();
		String ip = ev.getIP();
		String u = ev.getUUID();
		String i = ev.getISP();
		String h = ev.getHostname();
		String c = ev.getCountry();
		String a = ev.getASN();
		AsyncPlayerPreLoginEvent oev = ev.getEvent();
		// When nothing is detected the intent is completed here; when something is detected it is
		// left to what EventRun was given.
		boolean er = EventRun(p, ip, u, i, h, c, a, oev, ev, ev.getIntent());
		ev.setDetected(er);
		if (!er) {
			ev.getIntent().completeIntent();
		}
	}

	@EventHandler(ignoreCancelled = false, priority = EventPriority.NORMAL)
	public void onPlayerQuit(PlayerQuitEvent ev) {
		// Runs off the main thread and cuts the address in the same way as at pre-login, so
		// ILRemove sees the same IP key that was used when the player joined.
		CompletableFuture.runAsync(() -> {
			// Clean up IP raw
			String tip = ev.getPlayer().getAddress().getAddress().getHostAddress().toString().replace("/", "");
			try {
				int i = tip.lastIndexOf(':');
				if (i != -1 && (i == tip.indexOf(':') || tip.startsWith("["))) {
					tip = tip.substring(0, i).replace("[", "").replace("]", "");
				}
			} catch (Exception e) {
			}
			// Final result (excl replace)
			final String ip = tip;
			ILRemove(ip, ev.getPlayer().getName());
			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS)
				SharedFunctions.logger
						.info("[DEBUG] (Leave) Limiter feature mark IP and decrease count (i=" + ip + ") (c=" + connectionsByIp.get(ip) + ")");
		});
	}
}
