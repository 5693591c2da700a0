package prideria.foxgate.boostrap;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.reflect.InaccessibleObjectException;
import java.nio.file.Path;
import java.util.logging.Logger;

import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.PlatformType;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.proxy.velocity.LoggerWrapper;

@Plugin(id = "foxgate", name = "FoxGate", authors = { "Ambertail Studio" })
public class FoxVelocity {
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;
	private Logger logger = null;
	private final ProxyServer server;

	@Inject
	public FoxVelocity(ProxyServer server, org.slf4j.Logger slf4j, @DataDirectory Path dataDirectory,
			PluginDescription description) {
		this.server = server;
		// Add platform data
		PlatformType.setPlatform(PlatformType.T.VELOCITY);
		// Velocity injects an slf4j logger; the wrapper presents it as the java.util.logging Logger
		// that the shared code logs through.
		this.logger = new LoggerWrapper(slf4j);

		// Set before enabling, because the header and the error paths below log through
		// SharedFunctions.logger.
		SharedFunctions.logger = this.logger;

		SharedFunctions.ver = description.getVersion().orElse("N/A").replace("-pv", "");
		SharedFunctions.plat_ver = server.getVersion().getVersion();

		// The data directory is plugins/<id>; FilesManager adds the "FoxGate" folder to its parent.
		SharedFunctions.path = dataDirectory.toAbsolutePath().getParent();
	}

	@Subscribe
	public void onProxyInitialize(ProxyInitializeEvent event) {
		SharedFunctions.header();
		try {
			api.enable(this, server);
		} catch (Throwable ig) {
			// This cause means the module system refused reflective access into java.lang, so
			// dependencies could not be loaded; the message tells the operator which flag opens
			// it.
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
			// Any error from unload is ignored so the enable failure stays the one reported.
			try {
				api.unload();
			} catch (Throwable e) {
				// Silent error throws
			}
		}
	}

	@Subscribe
	public void onProxyShutdown(ProxyShutdownEvent event) {
		api.unload();
	}
}
