// Stand-in for WaterdogPE's CommandMap (dev.waterdog.waterdogpe): commands by name and alias.
package dev.waterdog.waterdogpe.command;

public interface CommandMap {

    boolean registerCommand(Command command);

    boolean unregisterCommand(String name);
}
