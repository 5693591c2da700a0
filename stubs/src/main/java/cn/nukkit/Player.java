// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit;

import cn.nukkit.command.CommandSender;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;

/** A connected player; messages are logged under the player's name. */
public class Player implements CommandSender {
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();

    public Player(String name, UUID uuid, InetSocketAddress address) {
        this.name = name;
        this.uuid = uuid;
        this.address = address;
    }

    @Override public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public InetSocketAddress getSocketAddress() { return address; }
    /** The IP as text. */
    public String getAddress() { return address.getAddress().getHostAddress(); }

    /** Grants a permission (used by the stand-in host). */
    public void addPermission(String permission) { permissions.add(permission); }
    @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
    @Override public void sendMessage(String message) { LogManager.getLogger(name).info(message); }
}
