// Stand-in for WaterdogPE's PlayerLoginEvent (dev.waterdog.waterdogpe): a player joins the proxy;
// cancelling it kicks the player with the cancel reason.
package dev.waterdog.waterdogpe.event.defaults;

import dev.waterdog.waterdogpe.event.CancellableEvent;
import dev.waterdog.waterdogpe.event.Event;
import dev.waterdog.waterdogpe.player.ProxiedPlayer;

public class PlayerLoginEvent extends Event implements CancellableEvent {

    private final ProxiedPlayer player;
    private volatile boolean cancelled;
    private volatile String cancelReason = "Login was cancelled";

    public PlayerLoginEvent(ProxiedPlayer player) {
        this.player = player;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }
}
