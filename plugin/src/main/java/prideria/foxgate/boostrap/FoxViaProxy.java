package prideria.foxgate.boostrap;

import java.util.logging.Logger;

import net.raphimc.viaproxy.ViaProxy;
import net.raphimc.viaproxy.plugins.ViaProxyPlugin;

import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.PlatformType;
import prideria.foxgate.proxy.common.SharedFunctions;

public class FoxViaProxy extends ViaProxyPlugin {
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;

	@Override
	public void onEnable() {
		// Add platform data
		PlatformType.setPlatform(PlatformType.Platform.VIAPROXY);
		// The shared code logs through a java.util.logging Logger.
		SharedFunctions.logger = Logger.getLogger("FoxGate");
		SharedFunctions.ver = getVersion().replace("-pv", "");
		SharedFunctions.plat_ver = ViaProxy.VERSION;
		// The data folder is plugins/FoxGate; the shared code adds the "FoxGate" folder itself.
		SharedFunctions.path = getDataFolder().getAbsoluteFile().toPath().getParent();

		// ViaProxy has no server object to hand over; its Loader reaches the proxy statically.
		Boot.enable(this, null);
	}

	@Override
	public void onDisable() {
		api.unload();
	}
}
