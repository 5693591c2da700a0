// Stand-in for Velocity's ProxyServer (com.velocitypowered.api): the members FoxGate calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {

    EventManager getEventManager();

    CommandManager getCommandManager();

    Optional<Player> getPlayer(String username);

    Collection<Player> getAllPlayers();

    ConsoleCommandSource getConsoleCommandSource();

    ProxyVersion getVersion();
}
