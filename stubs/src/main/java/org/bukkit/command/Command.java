// Stand-in for the Bukkit/Spigot API (org.bukkit), with only what FoxGate calls: a named command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Bukkit's Command also declares an abstract execute method; this stub has none.
 */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String permission;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
