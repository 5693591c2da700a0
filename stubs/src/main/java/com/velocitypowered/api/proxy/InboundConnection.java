// Stand-in for Velocity's InboundConnection (com.velocitypowered.api): a connection's address.
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;

public interface InboundConnection {

    InetSocketAddress getRemoteAddress();
}
