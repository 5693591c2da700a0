// Stand-in for WaterdogPE's ProxyServer (dev.waterdog.waterdogpe): the members FoxGate calls.
package dev.waterdog.waterdogpe;

import dev.waterdog.waterdogpe.command.CommandMap;
import dev.waterdog.waterdogpe.command.CommandSender;
import dev.waterdog.waterdogpe.command.ConsoleCommandSender;
import dev.waterdog.waterdogpe.event.EventManager;
import dev.waterdog.waterdogpe.player.ProxiedPlayer;

import java.util.Map;
import java.util.UUID;

public interface ProxyServer {

    VersionInfo getVersionInfo();

    EventManager getEventManager();

    CommandMap getCommandMap();

    /** The online player with that name, or null. */
    ProxiedPlayer getPlayer(String name);

    Map<UUID, ProxiedPlayer> getPlayers();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String message);
}
