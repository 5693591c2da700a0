// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit.event.player;

import cn.nukkit.Player;
import cn.nukkit.event.Cancellable;
import cn.nukkit.event.HandlerList;

/** Fired when a player logs in; a cancelled login is refused with the kick message. */
public class PlayerLoginEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private String kickMessage;
    private boolean cancelled;

    public PlayerLoginEvent(Player player, String kickMessage) {
        super(player);
        this.kickMessage = kickMessage;
    }

    public static HandlerList getHandlers() { return handlers; }

    public String getKickMessage() { return kickMessage; }
    public void setKickMessage(String kickMessage) { this.kickMessage = kickMessage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
