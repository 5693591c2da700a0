// Stand-in for WaterdogPE's Command (dev.waterdog.waterdogpe): a named command with its settings.
package dev.waterdog.waterdogpe.command;

public abstract class Command {

    private final String name;
    private final CommandSettings settings;

    public Command(String name, CommandSettings settings) {
        this.name = name;
        this.settings = settings;
    }

    public abstract boolean onExecute(CommandSender sender, String alias, String[] args);

    public String getName() {
        return name;
    }

    public CommandSettings getSettings() {
        return settings;
    }
}
