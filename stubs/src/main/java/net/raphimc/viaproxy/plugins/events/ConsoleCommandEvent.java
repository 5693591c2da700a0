// Stand-in for the ViaProxy API, written for this project (FoxGate) from how its sources call it.
package net.raphimc.viaproxy.plugins.events;

import net.raphimc.viaproxy.plugins.events.types.EventCancellable;

/** A console line, split into command and arguments; a listener that handles it cancels it. */
public class ConsoleCommandEvent extends EventCancellable {
    private final String command;
    private final String[] args;

    public ConsoleCommandEvent(String command, String[] args) {
        this.command = command;
        this.args = args;
    }

    public String getCommand() { return command; }
    public String[] getArgs() { return args; }
}
