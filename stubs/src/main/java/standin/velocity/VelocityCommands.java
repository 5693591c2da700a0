package standin.velocity;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;

/**
 * Stand-in for Velocity's command manager: SimpleCommands registered under their aliases, run
 * with the arguments after the alias, and their suggestions.
 */
final class VelocityCommands implements CommandManager {
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    private record Meta(Collection<String> getAliases) implements CommandMeta {}

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {}

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(List.of(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object p) {
                // Ignored here, where Velocity records the plugin that owns the command.
                return this;
            }

            @Override
            public CommandMeta build() {
                return new Meta(List.copyOf(aliases));
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        // Anything but a SimpleCommand fails this cast here, where Velocity also takes
        // BrigadierCommand and RawCommand.
        for (String a : meta.getAliases()) commands.put(a.toLowerCase(Locale.ROOT), (SimpleCommand) command);
    }

    @Override
    public void unregister(CommandMeta meta) {
        for (String a : meta.getAliases()) commands.remove(a.toLowerCase(Locale.ROOT));
    }

    @Override
    public CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine) {
        return CompletableFuture.supplyAsync(() -> {
            String[] words = cmdLine.trim().split(" +");
            SimpleCommand c = commands.get(words[0].toLowerCase(Locale.ROOT));
            if (c == null) {
                LogManager.getLogger("VelocityCommandManager").info("{} ran an unknown command: /{}", VelocityHost.name(source), cmdLine);
                return false;
            }
            // No permission check or CommandExecuteEvent here; Velocity asks
            // SimpleCommand.hasPermission and fires that event first.
            c.execute(new Invocation(source, Arrays.copyOfRange(words, 1, words.length)));
            return true;
        });
    }

    /** The completions of a partial line: the aliases while the first word is typed, then the command's. */
    List<String> suggest(CommandSource source, String partial) {
        int sp = partial.indexOf(' ');
        if (sp < 0) return commands.keySet().stream().filter(a -> a.startsWith(partial.toLowerCase(Locale.ROOT))).sorted().toList();
        SimpleCommand c = commands.get(partial.substring(0, sp).toLowerCase(Locale.ROOT));
        return c == null ? List.of() : c.suggest(new Invocation(source, partial.substring(sp + 1).split(" ", -1)));
    }
}
