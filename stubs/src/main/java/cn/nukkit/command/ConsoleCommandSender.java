// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit.command;

import org.apache.logging.log4j.LogManager;

/** The server console: holds every permission; messages are logged under its name. */
public class ConsoleCommandSender implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendMessage(String message) { LogManager.getLogger(getName()).info(message); }
}
