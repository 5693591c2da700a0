// Stand-in for Velocity's ProxyVersion (com.velocitypowered.api): the proxy's version.
package com.velocitypowered.api.util;

public final class ProxyVersion {

    private final String version;

    public ProxyVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
