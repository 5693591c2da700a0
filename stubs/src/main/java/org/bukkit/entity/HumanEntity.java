// Stand-in for the Bukkit/Spigot API (org.bukkit), with only what FoxGate calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface HumanEntity extends CommandSender {
    @Override
    String getName();
}
