/*
 * Bukkit entry point: onLoad stores the platform, logger, versions and the parent of the data
 * folder in shared static fields before onEnable hands this plugin and the server to Boot, and
 * onDisable unloads the core.
 */
package prideria.foxgate.boostrap;

import org.bukkit.plugin.java.JavaPlugin;

import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.PlatformType;
import prideria.foxgate.proxy.common.SharedFunctions;

public class FoxBukkit extends JavaPlugin {
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;

	@Override
	public void onLoad() {
		// Add platform data
		PlatformType.setPlatform(PlatformType.Platform.BUKKIT);
		SharedFunctions.logger = getLogger();
		// Removes every "-pv" from the version, so "1.0-pv" becomes "1.0".
		SharedFunctions.ver = getDescription().getVersion().replace("-pv", "");
		SharedFunctions.plat_ver = getServer().getVersion();
		// The data folder is plugins/FoxGate; FilesManager adds the "FoxGate" folder to its parent.
		SharedFunctions.path = getDataFolder().getAbsoluteFile().toPath().getParent();
	}

	@Override
	public void onEnable() {
		Boot.enable(this, getServer());
	}

	@Override
	public void onDisable() {
		api.unload();
	}
}
