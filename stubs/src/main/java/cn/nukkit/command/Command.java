// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit.command;

public abstract class Command {
    private final String name;
    private final String[] aliases;

    public Command(String name, String... aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() { return name; }
    public String[] getAliases() { return aliases; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
