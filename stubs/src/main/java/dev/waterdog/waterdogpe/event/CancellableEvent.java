// Stand-in for WaterdogPE's CancellableEvent (dev.waterdog.waterdogpe).
package dev.waterdog.waterdogpe.event;

public interface CancellableEvent {

    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
