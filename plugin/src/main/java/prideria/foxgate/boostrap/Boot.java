package prideria.foxgate.boostrap;

import java.lang.reflect.InaccessibleObjectException;

import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.SharedFunctions;

/**
 * What every entry does when its host enables it, as FoxSponge does on Sponge: the header, then the
 * core; an error unloads it again.
 */
final class Boot {
	private Boot() {
	}

	static void enable(Object plugin, Object server) {
		SharedFunctions.header();
		try {
			FoxGateAPI.INSTANCE.enable(plugin, server);
		} catch (Throwable ig) {
			// This cause means the module system refused reflective access into java.lang; the
			// message tells the operator which flag opens it.
			if (ig.getCause() instanceof InaccessibleObjectException) {
				SharedFunctions.logger
						.severe("[CORE] Java module access error: use '--add-opens java.base/java.lang=ALL-UNNAMED' in your start script.");
				SharedFunctions.logger.severe("[CORE] Plugin can't load their dependencies. Disabled.");
			} else {
				ig.printStackTrace();
			}
			SharedFunctions.logger.severe("[CORE] Plugin disabled for cause of an unexcepted error.");
			// Any error from unload is ignored so the enable failure stays the one reported.
			try {
				FoxGateAPI.INSTANCE.unload();
			} catch (Throwable e) {
			}
		}
	}
}
