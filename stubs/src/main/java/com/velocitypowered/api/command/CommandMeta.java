// Stand-in for Velocity's CommandMeta (com.velocitypowered.api): a command's aliases (the first is
// its name); the owning plugin the builder is given is not kept, as nothing reads it.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {

    Collection<String> getAliases();

    interface Builder {

        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
