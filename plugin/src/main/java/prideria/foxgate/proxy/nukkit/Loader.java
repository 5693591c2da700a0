package prideria.foxgate.proxy.nukkit;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.CommandSender;
import cn.nukkit.command.ConsoleCommandSender;
import cn.nukkit.command.PluginCommand;
import cn.nukkit.command.PluginIdentifiableCommand;
import cn.nukkit.event.HandlerList;
import cn.nukkit.event.player.PlayerLoginEvent;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FilesManager;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.ISPFilter;
import prideria.foxgate.proxy.common.MinecraftVersion;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.proxy.common.firewalls.FirewallModule;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Loader to start the plugin, contains only private things of Nukkit like:
 * 
 * - Adventure color management.
 * - Player sender management.
 * - Command executor for CommandManager.
 */

public enum Loader {
	/**
	 * Single enum constant, so Nukkit-specific state such as the verbose list and the metrics
	 * handle exists once per JVM.
	 */
	INSTANCE;

	private final FoxGateAPI api = FoxGateAPI.INSTANCE;
	/**
	 * Senders who toggled verbose mode; membership uses equals(), and nothing removes entries on
	 * disconnect.
	 */
	private List<CommandSender> verboseL = new ArrayList<>();
	private FilesManager file = SharedFunctions.file;
	private Metrics metrics = null;

	/**
	 * Load the plugin resources.
	 *
	 * @param mainP The Server.
	 * @param plugin2 The main class PluginBase.
	 */

	public void loader(Object mainP, Object plugin2) {
		// Assign classes and detect version.
		Server server = (Server) mainP;
		PluginBase pluginB = (PluginBase) plugin2;
		PluginManager pluginManager = server.getPluginManager();

		// Registers the login Checker, which shutdown() later removes through
		// HandlerList.unregisterAll.
		pluginManager.registerEvents(new Checker(), pluginB);

		// Register command.

		PluginIdentifiableCommand command2 = pluginB.getCommand("foxgate");
		CommandManager commandExecutor = new CommandManager();

		// The cast below assumes getCommand returned a PluginCommand; if the foxgate command is
		// not declared, the cast or setExecutor throws and loading stops here.
		if (commandExecutor != null) {
			@SuppressWarnings("unchecked")
			PluginCommand<PluginBase> command = (PluginCommand<PluginBase>) command2;
			command.setExecutor(commandExecutor);
		}

		// Detects Nukkit version.
		String exactly = server.getVersion();
		// Worked example: "1.20.40-x" gives "1.20.40", minor 20 and build 40, while "1.21" gives
		// minor 21 and build 0. A version without a second dot-separated part makes index 1 throw.
		String version = exactly.split("\\-")[0];
		String[] versionSplit = version.split("\\.");
		int versionI = Integer.parseInt(versionSplit[1]);
		// Minor versions 3 and below share one bucket; anything higher goes through parse().
		MinecraftVersion.Version vmc = versionI <= 3 ? MinecraftVersion.Version.v1_3_AND_BELOW : MinecraftVersion.Version.parse(versionI);
		int buildnumber = versionSplit.length == 3 ? Integer.parseInt(versionSplit[2]) : 0;
		MinecraftVersion.setVersion(vmc, buildnumber);

		try {
			// Any exception from config access or Metrics creation is swallowed, leaving metrics
			// null and letting loading continue.
			if (file.getConfig().getConfiguration().getMetrics()) {
				metrics = new Metrics(pluginB, 26461);
			} else {
				SharedFunctions.logger.info("Metrics disabled in config, ignoring it...");
			}
		} catch (Exception e) {}

		// force is cleared before load() so the load runs with it false.
		ColorAPI.force = false;
		ColorAPI.load();
	}

	/**
	 * Disable all things when loaded.
	 *
	 * @param plugin2 The main class PluginBase.
	 */

	public void shutdown(Object plugin2) {
		PluginBase pluginB = (PluginBase) plugin2;

		// Re-assign the command executor.

		PluginIdentifiableCommand command2 = pluginB.getCommand("foxgate");
		// A fresh executor is set on shutdown, the same as in loader().
		CommandManager commandExecutor = new CommandManager();

		if (commandExecutor != null) {
			@SuppressWarnings("unchecked")
			PluginCommand<PluginBase> command = (PluginCommand<PluginBase>) command2;
			command.setExecutor(commandExecutor);
		}

		// Drops every listener of this plugin, including the Checker registered in loader().
		HandlerList.unregisterAll(pluginB);

		try {
			// metrics stays null when disabled in config or when its creation failed.
			if (metrics != null) {
				metrics.shutdown();
			}
		} catch (Throwable e) {}
	}

	/**
	 * Get the current status of the user.
	 *
	 * @param obj The player class.
	 */

	public boolean getVerbose(Object obj) {
		// Objects that are not in the list, including non-senders, report false.
		return verboseL.contains(obj);
	}

	/**
	 * Change the status of the player enable status.
	 *
	 * @param obj The player class.
	 */

	public void toggleVerbose(Object obj) {
		if (getVerbose(obj)) {
			verboseL.remove(obj);
		} else {
			// Only CommandSender objects can be added; anything else throws ClassCastException.
			// Calling again removes the entry.
			verboseL.add((CommandSender) obj);
		}
	}

	/**
	 * Send a notification to all with the verbose command enabled.
	 *
	 * @param msg The message.
	 */

	public void verboseNotify(String msg) {
		for (CommandSender p : verboseL) {
			// The message is parsed into a component once per recipient.
			sendMessage(p, ColorAPI.component(msg));
		}
	}

	/**
	 * Send a message to the sender.
	 *
	 * @param obj The player
	 */

	public void sendMessage(Object obj, Component msg) {
		// Both branches send the same legacy section-sign string; players and other senders differ
		// only in the cast.
		if (!(obj instanceof Player)) {
			((CommandSender) obj).sendMessage(LegacyComponentSerializer.legacySection().serialize(msg));
			return;
		}
		((Player) obj).sendMessage(LegacyComponentSerializer.legacySection().serialize(msg));
	}

	/**
	 * Check permissions from the sender.
	 *
	 * @param obj The player.
	 * @param permission The permission.
	 */

	public boolean hasPermission(Object obj, String permission) {
		// The console passes every permission check without asking Nukkit.
		if (obj instanceof ConsoleCommandSender) {
			return true;
		}

		if (obj instanceof Player) {
			return ((Player) obj).hasPermission(permission);
		}

		if (obj instanceof CommandSender) {
			return ((CommandSender) obj).hasPermission(permission);
		}

		// Objects that are not command senders are always denied.
		return false;
	}

	/**
	 * Get the IP address of a player.
	 *
	 * @param arg The username.
	 * @param obj The server.
	 */

	public String getAddress(String arg, Object obj) {
		// Lookup order: cached IP, then exact online name, then the first online name starting
		// with arg, ignoring case. For example "ste" finds "Steve" when no exact match exists.
		// null when nothing matches.
		Player player = ((Server) obj).getPlayerExact(arg);
		Player ipstring = null;

		try {
			// Cache failures are ignored so the online lookups still run.
			String ip = api.getCache().getIP(arg);

			if (ip != null) {
				return ip;
			}
		} catch (Exception e) {}

		if (player != null) {
			return player.getSocketAddress().getAddress().getHostAddress().toString().replace("/", "");
		} else {
			// With several prefix matches, the one returned depends on the iteration order of the
			// online-player map.
			Optional<Player> player2 = ((Server) obj).getOnlinePlayers().values().stream().filter(p -> p
					.getName().toLowerCase(Locale.ENGLISH).startsWith(arg.toLowerCase(Locale.ENGLISH))).findFirst();

			if (player2.isPresent()) {
				ipstring = player2.get();
				return ipstring.getSocketAddress().getAddress().getHostAddress().toString().replace("/", "");
			}
		}

		return null;
	}

	/**
	 * Send a message to online staff players.
	 *
	 * @param msg The message.
	 */

	public void sendAllOnline(String msg, String permission) {
		// The message is rendered and sent only to players holding the permission.
		for (Player player1 : ((Server) api.getProxy()).getOnlinePlayers().values()) {
			if (player1.hasPermission(permission)) {
				api.sendMessage(player1, ColorAPI.component(msg));
			}
		}
	}

	/**
	 * Get the online players.
	 */

	public Set<String> getOnlinePlayers() {
		// Names collected into a set, so duplicates collapse.
		return ((Server) api.getProxy())
			.getOnlinePlayers()
			.values()
			.stream()
			.map(Player::getName)
			.collect(Collectors.toSet());
	}

	/**
	 * Commands executed by Nukkit events.
	 *
	 * @param username The username.
	 * @param ip The IP.
	 * @param uuid The UUID.
	 * @param isp The ISP.
	 * @param hostname The Hostname.
	 * @param country The Country.
	 * @param asn The ASN.
	 * @param commands The commands list.
	 * @param kickMessage The kick message.
	 * @param event The event object.
	 * @param check The API object.
	 */

	public void makeActions(String username, String ip, String uuid,
	String isp, String hostname, String country, String asn, List<String> commands, String kickMessage, Object event, Object check) {
		// event must be a PlayerLoginEvent or the cast throws.
		PlayerLoginEvent ev = (PlayerLoginEvent) event;

		if (ISPFilter.ENABLED) {
			// ISP and hostname are looked up only when the filter is on and the given value is
			// null or "N/A".
			if (isp == null || "N/A".equalsIgnoreCase(isp)) {
				isp = api.getISP().getISP(ip);
			}
		}

		if (ISPFilter.ENABLED) {
			if (hostname == null || "N/A".equalsIgnoreCase(hostname)) {
				hostname = api.getISP().getHostname(ip);
			}
		}

		// Country and ASN are "N/A" unless a value was passed in.
		country = country == null ? "N/A" : country;
		asn = asn == null ? "N/A" : asn;

		// KICK FEATURE
		// Kick the player in PlayerLoginEvent.

		for (String x : commands) {
			// args only decides whether placeholders are replaced; single-word entries skip
			// replacement.
			String[] args = x.split(" ");
			String cmd = x;

			// Only an entry equal to "kick" ignoring case kicks; "kick foo" goes down the command
			// path. Later entries still run after a kick.
			if (cmd.equalsIgnoreCase("kick")) {
				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info("[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + username + ") (i=" + ip + ") (u=" + uuid + ") (action=kick)");
				}

				ev.setCancelled(true);
				ev.setKickMessage(ColorAPI.toLegacy(kickMessage));
				continue;
			}

			// FIREWALL COMMAND
			// Redirect to the class to block the IP.

			if (cmd.equalsIgnoreCase("firewall")) {
				FirewallModule.block(ip);
				continue;
			}

			// Translating for placeholders.

			if (args.length > 1) {
				// String.replace throws NullPointerException on a null replacement, so username, ip, uuid,
				// isp and hostname must be non-null for entries with arguments.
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

			final String cmdcpy = cmd;

			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
				SharedFunctions.logger.info("[DEBUG] Executing actions from API-Handler FoxGateCheck (n=" + username + ") (i=" + ip + ") (u=" + uuid + ") (cmd=" + cmdcpy + ")");
			}
			
			// Every entry other than kick and firewall is run as a command.
			CompPowerNukkitX.runCommand(cmdcpy);
		}
	}
}
