package prideria.foxgate.boostrap;

import dev.waterdog.waterdogpe.plugin.Plugin;

import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.PlatformType;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.proxy.sponge.LoggerWrapper;

public class FoxWaterdog extends Plugin {
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;

	@Override
	public void onEnable() {
		// Add platform data
		PlatformType.setPlatform(PlatformType.Platform.WATERDOGPE);
		// WaterdogPE gives a log4j logger; the wrapper presents it as the java.util.logging Logger
		// that the shared code logs through.
		SharedFunctions.logger = new LoggerWrapper(getLogger());
		SharedFunctions.ver = getDescription().getVersion().replace("-pv", "");
		SharedFunctions.plat_ver = getProxy().getVersionInfo().baseVersion();
		// The data folder is plugins/FoxGate; the shared code adds the "FoxGate" folder itself.
		SharedFunctions.path = getDataFolder().getAbsoluteFile().toPath().getParent();

		Boot.enable(this, getProxy());
	}

	@Override
	public void onDisable() {
		api.unload();
	}
}
