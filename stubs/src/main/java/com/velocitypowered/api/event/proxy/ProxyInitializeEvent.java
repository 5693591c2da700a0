// Stand-in for Velocity's ProxyInitializeEvent (com.velocitypowered.api): fired once the proxy starts.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
