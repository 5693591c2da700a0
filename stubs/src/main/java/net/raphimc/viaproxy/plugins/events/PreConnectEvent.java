// Stand-in for the ViaProxy API, written for this project (FoxGate) from how its sources call it.
package net.raphimc.viaproxy.plugins.events;

import io.netty.channel.Channel;

import java.net.SocketAddress;

/** Fired when a client opens a connection, before its login. */
public class PreConnectEvent {
    private final SocketAddress clientHandshakeAddress;
    private final Channel clientChannel;

    public PreConnectEvent(SocketAddress clientHandshakeAddress, Channel clientChannel) {
        this.clientHandshakeAddress = clientHandshakeAddress;
        this.clientChannel = clientChannel;
    }

    public SocketAddress getClientHandshakeAddress() { return clientHandshakeAddress; }
    public Channel getClientChannel() { return clientChannel; }
}
