package prideria.foxgate.boostrap;

import cn.nukkit.plugin.PluginBase;

import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.PlatformType;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.proxy.nukkit.LoggerWrapper;

public class FoxNukkit extends PluginBase {
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;

	@Override
	public void onLoad() {
		// Add platform data
		PlatformType.setPlatform(PlatformType.Platform.NUKKIT);
		// Nukkit gives its own PluginLogger; the wrapper presents it as the java.util.logging
		// Logger that the shared code logs through.
		SharedFunctions.logger = new LoggerWrapper(getLogger());
		SharedFunctions.ver = getDescription().getVersion();
		SharedFunctions.plat_ver = getServer().getVersion();
		// FilesManager adds "FoxGate" itself, so the path is the parent of the data folder.
		SharedFunctions.path = getDataFolder().getAbsoluteFile().getParentFile().toPath();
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
