package prideria.foxgate.proxy.nukkit;

import cn.nukkit.Player;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandExecutor;
import cn.nukkit.command.CommandSender;

import java.util.concurrent.CompletableFuture;

import prideria.foxgate.proxy.common.CommandBuild;
import prideria.foxgate.proxy.common.FoxPlayer;

public class CommandManager extends FoxPlayer implements CommandExecutor {
    private final CommandBuild cb = new CommandBuild();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The command runs asynchronously, and onCommand returns true at once whatever happens.
        CompletableFuture.runAsync(()-> {
            // player is the sender only for players and null otherwise, so header gets null from a
            // console without permission.
            CommandSender player = sender instanceof Player ? sender : null;
            if (!sender.hasPermission("foxav.command")) {
                cb.header(player);
            } else {
                cb.commandBuilder(sender, args);
            }
        });
        return true;
    }
}
