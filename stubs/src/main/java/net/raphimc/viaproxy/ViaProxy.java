// Stand-in for the ViaProxy API, written for this project (FoxGate) from how its sources call it.
package net.raphimc.viaproxy;

import net.lenni0451.lambdaevents.LambdaManager;
import net.lenni0451.lambdaevents.generator.ReflectionGenerator;

public final class ViaProxy {
    /** The version the stand-in host reports. */
    public static final String VERSION = "3.4.0-standin";

    /** The proxy's event bus; events may be called from any thread. */
    public static final LambdaManager EVENT_MANAGER = LambdaManager.threadSafe(new ReflectionGenerator());

    private ViaProxy() {}
}
