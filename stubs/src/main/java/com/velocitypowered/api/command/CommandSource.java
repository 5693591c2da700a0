// Stand-in for Velocity's CommandSource (com.velocitypowered.api): an adventure Audience that has
// permissions; messages arrive through Audience.sendMessage(Component).
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
