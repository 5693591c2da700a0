// Stand-in for the ViaProxy API, written for this project (FoxGate) from how its sources call it.
package net.raphimc.viaproxy.plugins.events;

import net.raphimc.viaproxy.plugins.events.types.EventCancellable;
import net.raphimc.viaproxy.protocoltranslator.viaproxy.ProxyConnection;

/** Fired when a logged-in client is about to be connected to the backend. */
public class ConnectEvent extends EventCancellable {
    private final ProxyConnection proxyConnection;

    public ConnectEvent(ProxyConnection proxyConnection) {
        this.proxyConnection = proxyConnection;
    }

    public ProxyConnection getProxyConnection() { return proxyConnection; }
}
