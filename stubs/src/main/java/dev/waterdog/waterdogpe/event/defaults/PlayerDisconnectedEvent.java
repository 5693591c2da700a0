// Stand-in for WaterdogPE's PlayerDisconnectedEvent (dev.waterdog.waterdogpe): a player left.
package dev.waterdog.waterdogpe.event.defaults;

import dev.waterdog.waterdogpe.event.Event;
import dev.waterdog.waterdogpe.player.ProxiedPlayer;

public class PlayerDisconnectedEvent extends Event {

    private final ProxiedPlayer player;

    public PlayerDisconnectedEvent(ProxiedPlayer player) {
        this.player = player;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }
}
