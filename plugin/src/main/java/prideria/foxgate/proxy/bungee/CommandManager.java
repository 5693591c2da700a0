/*
 * Registers "foxgate" on BungeeCord, with alias "fg" and permission "foxav.command". Execution
 * runs asynchronously and hands allowed senders to CommandBuild; tab completion goes to
 * CommandTabBuild.
 */
package prideria.foxgate.proxy.bungee;

import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import prideria.foxgate.proxy.common.CommandBuild;
import prideria.foxgate.proxy.common.CommandTabBuild;

public class CommandManager extends Command implements TabExecutor{
    private final CommandBuild commandBuild = new CommandBuild();
    private final CommandTabBuild commandTabBuild = new CommandTabBuild();

    public CommandManager() {
        // The name, the permission node and the single alias are passed to BungeeCord's Command
        // constructor.
        super("foxgate", "foxav.command", new String[] {"fg"});
    }

    @Override
	public void execute(CommandSender sender, String[] args) {
        CompletableFuture.runAsync(() -> {

            // For the console this is null, so a console lacking the permission reaches header
            // with a null argument.
            CommandSender player = sender instanceof ProxiedPlayer ? sender : null;

            if(!sender.hasPermission("foxav.command")) {
                this.commandBuild.header(player);
    
                return;
            }
    
            this.commandBuild.commandBuilder(sender, args);
        });
    }

    @Override
	public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
		// Tab completion is answered synchronously on the caller's thread, unlike execute.
		return this.commandTabBuild.tabBuilder(sender, args);
	}
}
