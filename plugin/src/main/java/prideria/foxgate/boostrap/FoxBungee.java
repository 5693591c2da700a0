package prideria.foxgate.boostrap;

import net.md_5.bungee.api.plugin.Plugin;

import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.PlatformType;
import prideria.foxgate.proxy.common.SharedFunctions;

public class FoxBungee extends Plugin {
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;

	public FoxBungee() {
		// Add platform data
		PlatformType.setPlatform(PlatformType.T.BUNGEECORD);
		SharedFunctions.logger = getLogger();
		SharedFunctions.ver = getDescription().getVersion().replace("-pv", "");
		SharedFunctions.plat_ver = getProxy().getVersion();
		// The data folder is plugins/FoxGate; the shared code adds the "FoxGate" folder itself.
		SharedFunctions.path = getDataFolder().getAbsoluteFile().toPath().getParent();
	}

	@Override
	public void onEnable() {
		SharedFunctions.header();
		try {
			api.enable(this, getProxy());
		} catch (Throwable ig) {
			ig.printStackTrace();
			SharedFunctions.logger.severe("[CORE] Plugin disabled for cause of an unexcepted error.");
			// Any error from unload is ignored so the enable failure stays the one reported.
			try {
				api.unload();
			} catch (Throwable e) {
			}
		}
	}

	@Override
	public void onDisable() {
		api.unload();
	}
}
