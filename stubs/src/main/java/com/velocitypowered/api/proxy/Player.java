// Stand-in for Velocity's Player (com.velocitypowered.api): the members FoxGate calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

public interface Player extends CommandSource, InboundConnection {

    String getUsername();
}
