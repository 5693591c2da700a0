// Stand-in for the ViaProxy API, written for this project (FoxGate) from how its sources call it.
package net.raphimc.viaproxy.protocoltranslator.viaproxy;

import org.apache.logging.log4j.LogManager;

/** The proxy console as a command sender; messages are logged under its name. */
public class ConsoleCommandSender {
    public String getName() { return "CONSOLE"; }

    public void sendMessage(String message) { LogManager.getLogger(getName()).info(message); }
}
