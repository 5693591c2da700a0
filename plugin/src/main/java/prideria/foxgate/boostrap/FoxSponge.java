/*
 * Boots the gate on a Sponge server. The injected constructor fills the static SharedFunctions
 * fields (logger, plugin version, platform version, data path) and keeps the class loader before
 * any listener on this instance runs. The engine-start listener then enables FoxGateAPI, and the
 * engine-stop listener unloads it. If enabling throws, the cause is logged and an unload is
 * attempted right away.
 */
package prideria.foxgate.boostrap;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.lang.reflect.InaccessibleObjectException;
import java.util.logging.Logger;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.spongepowered.api.Game;
import org.spongepowered.api.Platform;
import org.spongepowered.api.Server;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.StartingEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.jvm.Plugin;

import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.PlatformType;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.proxy.sponge.LoggerWrapper;

@Plugin(value = "foxsponge")
public class FoxSponge {
	/**
	 * Shared singleton; enable and unload go through the same instance.
	 */
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;
	private Logger logger = null;
	private PluginContainer plugin;
	private Game game;

	public static ClassLoader classLoader;

	@Inject
	public FoxSponge(Injector injector) {
		// Add platform data
		PlatformType.setPlatform(PlatformType.Platform.SPONGE);
		this.logger = new LoggerWrapper(injector.getInstance(org.apache.logging.log4j.Logger.class));
		this.game = injector.getInstance(Game.class);
		this.plugin = injector.getInstance(PluginContainer.class);

		SharedFunctions.logger = this.logger;

		// Joins major, minor and incremental parts, so version parts 1, 2, 3 give "1.2.3".
		ArtifactVersion version = plugin.metadata().version();
		SharedFunctions.ver = (version.getMajorVersion() + "." + version.getMinorVersion() + "."
				+ version.getIncrementalVersion()).toString().replace("-pv", "");

		SharedFunctions.plat_ver = game.platform().container(Platform.Component.IMPLEMENTATION).metadata().version()
				.toString();

		// Plugin data lives in an absolute "FoxGate" folder under the game directory; the shared
		// code adds the "FoxGate" folder itself.
		SharedFunctions.path = game.gameDirectory().toAbsolutePath();

		// Keep the plugin class loader
		classLoader = this.getClass().getClassLoader();
	}

	/**
	 * Prints the header before enabling; the logger it uses was set in the constructor.
	 */
	@Listener
	public void onServerStarting(final StartingEngineEvent<Server> event) {
		SharedFunctions.header();
		try {
			api.enable(plugin, game);
		} catch (Throwable ig) {
			// A blocked reflective access shows up as the cause of the thrown error, so only that
			// case gets the start-script hint; any other error prints its stack trace.
			if (ig.getCause() instanceof InaccessibleObjectException) {
				SharedFunctions.logger.severe(" ");
				SharedFunctions.logger
						.severe("[CORE] Java module access error: use '--add-opens java.base/java.lang=ALL-UNNAMED' in your start script.");
				SharedFunctions.logger.severe("[CORE] Plugin can't load their dependencies. Disabled.");
				SharedFunctions.logger.severe("[CORE] USE THIS PLUGIN FROM A TRUST SOURCE!");
				SharedFunctions.logger.severe(" ");
			} else {
				ig.printStackTrace();
			}
			SharedFunctions.logger.severe("[CORE] Plugin disabled for cause of an unexcepted error.");
			// The unload attempt swallows its own errors, so the original failure stays the last
			// thing logged.
			try {
				// In case of a unexpected error, try to unload plugin properly
				api.unload();
			} catch (Throwable e) {
				// Silent error throws
			}
			return;
		}
	}

	/**
	 * Runs whether or not enabling succeeded, so unload may be called after an earlier failed
	 * start.
	 */
	@Listener
	public void onServerStopping(StoppingEngineEvent<Server> event) {
		api.unload();
	}
}
