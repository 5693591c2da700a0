// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit.command;

import standin.StandInHost;

/** The server console: holds every permission; messages are printed as the host shows them. */
public class ConsoleCommandSender implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendMessage(String message) { StandInHost.message(getName(), message); }
}
