// Stand-in for the ViaProxy API, written for this project (FoxGate) from how its sources call it.
package net.raphimc.viaproxy.protocoltranslator.viaproxy;

import io.netty.channel.Channel;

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
    private final Channel clientChannel;
    private volatile String kickReason;

    public ProxyConnection(LoginHello loginHello, SocketAddress clientHandshakeAddress, Channel clientChannel) {
        this.loginHello = loginHello;
        this.clientHandshakeAddress = clientHandshakeAddress;
        this.clientChannel = clientChannel;
    }

    public LoginHello getLoginHelloPacket() { return loginHello; }
    public SocketAddress getClientHandshakeAddress() { return clientHandshakeAddress; }

    /** Disconnects the client with the reason and closes its channel; the first reason is kept. */
    public synchronized void kickClient(String reason) {
        if (kickReason == null) kickReason = reason;
        clientChannel.close();
    }

    /** The reason the client was kicked with, or null while connected. */
    public String getKickReason() { return kickReason; }
}
