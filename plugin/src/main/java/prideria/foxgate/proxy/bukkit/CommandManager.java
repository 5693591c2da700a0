package prideria.foxgate.proxy.bukkit;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import prideria.foxgate.proxy.common.CommandBuild;
import prideria.foxgate.proxy.common.CommandTabBuild;

/**
 * Executor and tab completer of the "foxgate" command declared in plugin.yml. Check the
 * CommandBuild to check the src.
 */
public class CommandManager implements CommandExecutor, TabCompleter {
    private final CommandBuild commandBuild = new CommandBuild();
    private final CommandTabBuild commandTabBuild = new CommandTabBuild();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Runs off the calling thread, and the permission is checked again inside.
        CompletableFuture.runAsync(() -> {

            // This holds the sender only when it is a player. Any other sender passes null to
            // header.
            CommandSender player = sender instanceof Player ? sender : null;

            if (!sender.hasPermission("foxav.command")) {
                this.commandBuild.header(player);

                return;
            }

            this.commandBuild.commandBuilder(sender, args);
        });
        // The command is always reported as handled, so Bukkit never prints the usage line.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Tab completion runs synchronously, unlike onCommand.
        return this.commandTabBuild.tabBuilder(sender, args);
    }
}
