// Stand-in for the Bukkit/Spigot API (org.bukkit), with only what FoxGate calls: an online player.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;

public interface Player extends HumanEntity {
    InetSocketAddress getAddress();

    Spigot spigot();

    /** Spigot's extra methods; a host that renders components overrides them. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
