// Stand-in for the Bukkit/Spigot API (org.bukkit), with only what FoxGate calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
