package prideria.foxgate.proxy.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import prideria.foxgate.proxy.common.CommandBuild;
import prideria.foxgate.proxy.common.CommandTabBuild;
import prideria.foxgate.proxy.common.FoxPlayer;

/**
 * Command Manager, this class has the commands. Check the CommandBuild to check the src.
 */

public class CommandManager extends FoxPlayer implements SimpleCommand {
	private final CommandBuild cb = new CommandBuild();
	private final CommandTabBuild tb = new CommandTabBuild();

	/**
	 * Velocity class to execute the command.
	 * 
	 * @param source The source of the command
	 */

	@Override
	public void execute(final SimpleCommand.Invocation source) {
		// Runs on a separate thread, so execute() returns before the command finishes.
		CompletableFuture
			.runAsync(() -> {
				CommandSource obj = source.source();

				// sender is null for console and other non-player sources, and header() receives
				// that null.
				final Player sender = obj instanceof Player
					? (Player) obj
					: null;

				final String[] args = source.arguments();

				// Sources without foxav.command only see the header.
				if (!obj.hasPermission("foxav.command")) {
					cb.header(sender);

					return;
				} else {

					// Prepare and execute the command.

					cb.commandBuilder(obj, args);
				}
			});
	}

	/**
	 * Velocity class to execute the tab.
	 * 
	 * @param source The source of the command
	 * @return The suggestions of commands.
	 */

	@Override
	public List<String> suggest(final SimpleCommand.Invocation source) {

		// Prepare and execute the tab.

		CommandSource obj = source.source();
		final String[] args = source.arguments();

		// Suggestions are built on the calling thread with no permission check here.
		return tb.tabBuilder(obj, args);
	}
}
