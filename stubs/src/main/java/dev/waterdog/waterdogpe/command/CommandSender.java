// Stand-in for WaterdogPE's CommandSender (dev.waterdog.waterdogpe): who runs a command.
package dev.waterdog.waterdogpe.command;

public interface CommandSender {

    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
