// Stand-in for Velocity's SimpleCommand (com.velocitypowered.api): run and tab-complete with the
// source and the arguments after the alias.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    interface Invocation {

        CommandSource source();

        String[] arguments();
    }
}
