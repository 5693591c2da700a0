/*
 * Cancellable Nukkit event that carries one login's data from Checker to other listeners.
 * Identity, ISP and hostname are fixed at construction, while listeners can replace country and
 * ASN. The wrapped PlayerLoginEvent lets a listener act on the login itself. Checker's
 * onPlayerCheck stores its verdict through setDetected, and cancelling the event makes that
 * handler skip the check.
 */
package prideria.foxgate.proxy.nukkit;

import cn.nukkit.event.Cancellable;
import cn.nukkit.event.Event;
import cn.nukkit.event.HandlerList;
import cn.nukkit.event.player.PlayerLoginEvent;

import prideria.foxgate.api.CheckType;

public class FoxGateCheck extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private final String username;
    private final String ip;
    private final String uuid;
    private final String isp;
    private final String hostname;

    private final CheckType type;
    /**
     * Both flags start false; detected holds the EventRun verdict once onPlayerCheck has run.
     */
    private boolean cancelled;
    private boolean detected;
    private PlayerLoginEvent event;

    private String country;
    private String asn;

    public FoxGateCheck(String username, String ip, String uuid, String isp, String hostname,
    CheckType type, String country, String asn, PlayerLoginEvent event) {
        this.username = username;
        this.ip = ip;
        this.uuid = uuid;
        this.type = type;
        this.isp = isp;
        this.hostname = hostname;
        this.event = event;
        this.country = country;
        this.asn = asn;
    }

    public String getUsername() { return username; }
    public String getIP() { return ip; }
    public String getUUID() { return uuid; }
    public String getISP() { return isp; }
    public String getHostname() { return hostname; }
    public CheckType getType() { return type; }
    public PlayerLoginEvent getEvent() { return event; }
    @Override public boolean isCancelled() { return cancelled; }

    public boolean isDetected() {
        return detected;
    }

    @Override public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
    
    public void setDetected(boolean detected) {
        this.detected = detected;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setASN(String asn) {
        this.asn = asn;
    }

    public String getASN() {
        return asn;
    }

    /**
     * Both static accessors return the one handler list shared by every FoxGateCheck, which Nukkit
     * uses to find this event's listeners.
     */
    public static HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
