package prideria.foxgate.proxy.viaproxy;

import net.lenni0451.lambdaevents.EventHandler;
import net.raphimc.viaproxy.plugins.events.ConsoleCommandEvent;
import net.raphimc.viaproxy.protocoltranslator.viaproxy.ConsoleCommandSender;

import prideria.foxgate.proxy.common.CommandBuild;

/**
 * Runs /foxgate (alias fg) typed in the ViaProxy console. Only the console can send it, so there
 * is no permission check.
 */
public class CommandManager {

  private final CommandBuild cb = new CommandBuild();

  // One sender for every command, so a verbose toggle finds the same sender again.
  private final ConsoleCommandSender sender = new ConsoleCommandSender();

  @EventHandler
  public void onConsoleCommand(ConsoleCommandEvent ev) {
    String c = ev.getCommand();
    if (!c.equalsIgnoreCase("foxgate") && !c.equalsIgnoreCase("fg")) {
      return;
    }
    cb.commandBuilder(sender, ev.getArgs());
    ev.setCancelled(true);
  }
}
