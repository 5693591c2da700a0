package prideria.foxgate.boostrap;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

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
		PlatformType.setPlatform(PlatformType.Platform.VELOCITY);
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
		Boot.enable(this, server);
	}

	@Subscribe
	public void onProxyShutdown(ProxyShutdownEvent event) {
		api.unload();
	}
}
