// Stand-in for the ViaProxy API, written for this project (FoxGate) from how its sources call it.
package net.raphimc.viaproxy.protocoltranslator.viaproxy;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import standin.StandInHost;

/** The proxy console as a command sender; messages come as adventure JSON and are shown as plain text. */
public class ConsoleCommandSender {
    public String getName() { return "CONSOLE"; }

    public void sendMessage(String message) {
        StandInHost.message(getName(), PlainTextComponentSerializer.plainText().serialize(GsonComponentSerializer.gson().deserialize(message)));
    }
}
