// Stand-in for Velocity's ProxyShutdownEvent (com.velocitypowered.api): fired when the proxy stops.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
