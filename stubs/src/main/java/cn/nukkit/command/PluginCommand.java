// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit.command;

import cn.nukkit.plugin.PluginBase;

/** A command declared by a plugin; it runs through the executor the plugin sets. */
public class PluginCommand<T extends PluginBase> extends Command implements PluginIdentifiableCommand {
    private final T owner;
    private CommandExecutor executor;

    public PluginCommand(String name, T owner, String... aliases) {
        super(name, aliases);
        this.owner = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    @Override public T getPlugin() { return owner; }
}
