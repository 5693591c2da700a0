/*
 * Registers the foxgate command (alias fg, permission foxav.command) and passes each call to the
 * shared CommandBuild on a pool thread. The permission is checked inside that task, and a sender
 * without it only receives the header.
 */
package prideria.foxgate.proxy.waterdogpe;

import dev.waterdog.waterdogpe.command.Command;
import dev.waterdog.waterdogpe.command.CommandSender;
import dev.waterdog.waterdogpe.command.CommandSettings;
import dev.waterdog.waterdogpe.player.ProxiedPlayer;

import java.util.concurrent.CompletableFuture;

import prideria.foxgate.proxy.common.CommandBuild;

public class CommandManager extends Command {
  private final CommandBuild cb = new CommandBuild();

  public CommandManager() {
    super("foxgate", CommandSettings.builder()
        .setDescription("View list of commands in FoxGate.")
        .setUsageMessage("/<command> [add|check|clearcache|db|debug|reload|remove|status|verbose|whitelist]")
        .setPermission("foxav.command")
        .setAliases(new String[] { "fg" })
        .build());
  }

  @Override
  public boolean onExecute(CommandSender sender, String alias, String[] args) {

    CompletableFuture.runAsync(() -> {
      // player is null for the console, and header() then receives null.
      CommandSender player = sender instanceof ProxiedPlayer ? sender : null;

      if (!sender.hasPermission("foxav.command")) {
        cb.header(player);
        return;
      }

      cb.commandBuilder(sender, args);
    });

    // The method returns true at once, before the task has run or checked the permission.
    return true;
  }
}
