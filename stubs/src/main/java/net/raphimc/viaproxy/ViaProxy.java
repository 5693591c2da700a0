// Stand-in for the ViaProxy API, written for this project (FoxGate) from how its sources call it.
package net.raphimc.viaproxy;

import net.lenni0451.lambdaevents.LambdaManager;
import net.lenni0451.lambdaevents.generator.ReflectionGenerator;

public final class ViaProxy {
    /** The proxy's event bus; events may be called from any thread. */
    public static final LambdaManager EVENT_MANAGER = LambdaManager.threadSafe(new ReflectionGenerator());

    private ViaProxy() {}
}
