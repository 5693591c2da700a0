/*
 * Carries one login's details from the login screening to the detection step. Checker fires it
 * with the name, IP key, UUID, ISP, hostname, check type, country, ASN, the original
 * PlayerLoginEvent and that login's LoginIntent. A listener may cancel it, which onPlayerCheck
 * treats as skipping detection, and onPlayerCheck records the result with setDetected. Identity
 * fields are final, while country and ASN can be replaced through their setters.
 */
package prideria.foxgate.proxy.waterdogpe;

import dev.waterdog.waterdogpe.event.CancellableEvent;
import dev.waterdog.waterdogpe.event.Event;
import dev.waterdog.waterdogpe.event.defaults.PlayerLoginEvent;

import prideria.foxgate.api.CheckType;
import prideria.foxgate.proxy.common.LoginIntent;

public class FoxGateCheck extends Event implements CancellableEvent {
    private final String username;
    private final String ip;
    private final String uuid;
    private final String isp;
    private final String hostname;
    private final CheckType type;
    /**
     * This stays false until a listener cancels the check.
     */
    private boolean cancelled;
    /**
     * onPlayerCheck writes this after detection; until then it reads false.
     */
    private boolean detected;
    private PlayerLoginEvent event;
    private String country;
    private String asn;
    /**
     * This is the same intent Checker created for the login; onPlayerCheck completes it when the
     * check is cancelled or nothing is detected.
     */
    private LoginIntent intent;

    public FoxGateCheck(String username, String ip, String uuid, String isp, String hostname,
            CheckType type, String country, String asn, PlayerLoginEvent event,
            LoginIntent intent) {
        this.username = username;
        this.ip = ip;
        this.uuid = uuid;
        this.type = type;
        this.isp = isp;
        this.hostname = hostname;
        this.event = event;
        this.country = country;
        this.asn = asn;
        this.intent = intent;
    }

    public String getUsername() {
        return this.username;
    }

    public String getIP() {
        return this.ip;
    }

    public String getUUID() {
        return this.uuid;
    }

    public String getISP() {
        return this.isp;
    }

    public String getHostname() {
        return this.hostname;
    }

    public CheckType getType() {
        return this.type;
    }

    public PlayerLoginEvent getEvent() {
        return this.event;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isDetected() {
        return detected;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setDetected(boolean detected) {
        this.detected = detected;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return this.country;
    }

    public void setASN(String asn) {
        this.asn = asn;
    }

    public String getASN() {
        return this.asn;
    }

    public LoginIntent getIntent() {
        return this.intent;
    }
}
