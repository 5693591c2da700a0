// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit;

import cn.nukkit.command.CommandSender;

import java.net.InetSocketAddress;
import java.util.UUID;

import standin.StandInHost;

/** A connected player; the stand-in host answers its permissions and prints its messages. */
public class Player implements CommandSender {
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;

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

    @Override public boolean hasPermission(String permission) { return false; }
    @Override public void sendMessage(String message) { StandInHost.message(name, message); }
}
