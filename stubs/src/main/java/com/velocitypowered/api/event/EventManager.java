// Stand-in for Velocity's EventManager (com.velocitypowered.api): listeners with @Subscribe methods
// registered per plugin, and events fired to them.
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

public interface EventManager {

    void register(Object plugin, Object listener);

    void unregisterListeners(Object plugin);

    <E> CompletableFuture<E> fire(E event);
}
