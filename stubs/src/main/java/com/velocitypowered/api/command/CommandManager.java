// Stand-in for Velocity's CommandManager (com.velocitypowered.api): the members FoxGate calls.
package com.velocitypowered.api.command;

import java.util.concurrent.CompletableFuture;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);

    void unregister(CommandMeta meta);

    CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine);
}
