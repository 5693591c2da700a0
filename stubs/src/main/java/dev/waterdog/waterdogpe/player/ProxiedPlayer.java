// Stand-in for WaterdogPE's ProxiedPlayer (dev.waterdog.waterdogpe): a player on the proxy.
package dev.waterdog.waterdogpe.player;

import dev.waterdog.waterdogpe.command.CommandSender;

import java.net.InetSocketAddress;
import java.util.UUID;

public interface ProxiedPlayer extends CommandSender {

    InetSocketAddress getAddress();

    UUID getUniqueId();
}
