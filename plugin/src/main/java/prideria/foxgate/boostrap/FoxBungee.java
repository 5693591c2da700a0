/*
 * BungeeCord entry point. The constructor stores the platform, logger, version strings and the
 * data folder's parent in shared static state before the proxy enables the plugin; onEnable then
 * hands the plugin and proxy to Boot, and onDisable unloads the shared core.
 */
package prideria.foxgate.boostrap;

import net.md_5.bungee.api.plugin.Plugin;

import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.PlatformType;
import prideria.foxgate.proxy.common.SharedFunctions;

public class FoxBungee extends Plugin {
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;

	public FoxBungee() {
		// Add platform data
		PlatformType.setPlatform(PlatformType.Platform.BUNGEECORD);
		SharedFunctions.logger = getLogger();
		// The "-pv" suffix is removed, so a declared version of "2.0-pv" is stored as "2.0".
		SharedFunctions.ver = getDescription().getVersion().replace("-pv", "");
		SharedFunctions.plat_ver = getProxy().getVersion();
		// The data folder is plugins/FoxGate; the shared code adds the "FoxGate" folder itself.
		SharedFunctions.path = getDataFolder().getAbsoluteFile().toPath().getParent();
	}

	@Override
	public void onEnable() {
		Boot.enable(this, getProxy());
	}

	@Override
	public void onDisable() {
		api.unload();
	}
}
