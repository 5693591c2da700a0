// Stand-in for Velocity's CommandMeta (com.velocitypowered.api): a command's aliases (the first is
// its name) and owning plugin.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {

    Collection<String> getAliases();

    Object getPlugin();

    interface Builder {

        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
