// Stand-in for Velocity's Continuation (com.velocitypowered.api): the event stays paused until
// resume() is called.
package com.velocitypowered.api.event;

public interface Continuation {

    void resume();
}
