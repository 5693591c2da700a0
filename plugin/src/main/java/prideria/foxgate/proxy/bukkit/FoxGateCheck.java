/*
 * Asynchronous Bukkit event fired by Checker after a login passes the bypass and block tests,
 * carrying the player's name, IP, UUID, lookup results, the original pre-login event and its
 * LoginIntent. Listeners may cancel it or replace country and ASN; Checker's handler then records
 * whether EventRun detected the player.
 */
package prideria.foxgate.proxy.bukkit;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

import prideria.foxgate.api.CheckType;
import prideria.foxgate.proxy.common.LoginIntent;

public class FoxGateCheck extends Event implements Cancellable {
  /**
   * Bukkit looks handlers up through the static getHandlerList, so one list is shared by every
   * instance.
   */
  private static final HandlerList handlers = new HandlerList();

  private final String username;
  private final String ip;
  private final String uuid;
  private final String isp;
  private final String hostname;
  private final CheckType type;

  private boolean cancelled;
  private boolean detected;

  /**
   * Original pre-login event; listeners disallow the login through it.
   */
  private AsyncPlayerPreLoginEvent event;

  private String country;
  private String asn;

  private LoginIntent intent;

  public FoxGateCheck(String username, String ip, String uuid, String isp, String hostname, CheckType type, String country, String asn, AsyncPlayerPreLoginEvent event, LoginIntent intent) {
    // Marks the event asynchronous; Bukkit rejects calling such an event from the main thread, and
    // Checker fires it from a pooled thread.
    super(true);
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

  // Api actions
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

  public AsyncPlayerPreLoginEvent getEvent() {
    return this.event;
  }

  public boolean isCancelled() {
    return this.cancelled;
  }

  public boolean isDetected() {
    return this.detected;
  }

  /**
   * Checker treats a cancelled check as a pass and clears the IP's checking mark.
   */
  public void setCancelled(boolean val) {
    this.cancelled = val;
  }

  public void setDetected(boolean val) {
    this.detected = val;
  }

  /**
   * Country and ASN are mutable so listeners running before Checker's handler can supply values in
   * place of "N/A".
   */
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

  /**
   * Checker completes this intent when the check is cancelled or nothing is detected.
   */
  public LoginIntent getIntent() {
    return this.intent;
  }

  // Utils
  @Override
  public HandlerList getHandlers() {
    return handlers;
  }

  public static HandlerList getHandlerList() {
    return handlers;
  }
}
