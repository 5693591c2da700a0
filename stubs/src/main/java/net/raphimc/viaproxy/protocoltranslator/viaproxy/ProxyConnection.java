// Stand-in for the ViaProxy API, written for this project (FoxGate) from how its sources call it.
package net.raphimc.viaproxy.protocoltranslator.viaproxy;

import java.net.SocketAddress;
import java.util.UUID;

/** A client's connection through the proxy. */
public class ProxyConnection {
    /** The client's login packet. */
    public static class LoginHello {
        public final String name;
        public final UUID uuid;

        public LoginHello(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }
    }

    private final LoginHello loginHello;
    private final SocketAddress clientHandshakeAddress;
    private volatile String kickReason;

    public ProxyConnection(LoginHello loginHello, SocketAddress clientHandshakeAddress) {
        this.loginHello = loginHello;
        this.clientHandshakeAddress = clientHandshakeAddress;
    }

    public LoginHello getLoginHelloPacket() { return loginHello; }
    public SocketAddress getClientHandshakeAddress() { return clientHandshakeAddress; }

    /** Disconnects the client with the reason; the first reason is kept. */
    public synchronized void kickClient(String reason) {
        if (kickReason == null) kickReason = reason;
    }

    /** The reason the client was kicked with, or null while connected. */
    public String getKickReason() { return kickReason; }
}
