// Stand-in for WaterdogPE's ConsoleCommandSender (dev.waterdog.waterdogpe): the proxy console.
package dev.waterdog.waterdogpe.command;

public interface ConsoleCommandSender extends CommandSender {
}
