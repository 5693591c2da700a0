/*
 * Holds the data of one pre-login check on Velocity: the player's name, IP, UUID, ISP, hostname
 * and check type, plus the PreLoginEvent it belongs to. Identity fields are fixed at construction,
 * while country and ASN stay writable so they can be filled in after the check is created. The
 * cancelled and detected flags start false and are changed through their setters.
 * Loader.makeActions reads the continuation from getIntent and resumes it after running its
 * actions. A login paused on that continuation stays paused until then.
 */
package prideria.foxgate.proxy.velocity;

import com.velocitypowered.api.event.Continuation;
import com.velocitypowered.api.event.connection.PreLoginEvent;

import prideria.foxgate.api.CheckType;

public class FoxGateCheck {

  private final String username;

  private final String ip;

  private final String uuid;

  private final String isp;

  private final String hostname;

  private final CheckType type;

  private boolean cancelled;

  private boolean detected;

  /**
   * Loader.makeActions sets a denied result on this event for a "kick" action.
   */
  private PreLoginEvent event = null;

  private String country;

  private String asn;

  /**
   * Paused login continuation. It stays null when the first constructor is used.
   */
  private Continuation intent = null;

  /**
   * Builds a check with no continuation, so getIntent returns null for it.
   */
  public FoxGateCheck(String username, String ip, String uuid, String isp, String hostname,
      CheckType type, String country, String asn, PreLoginEvent event) {
    this.username = username;
    this.ip = ip;
    this.uuid = uuid;
    this.isp = isp;
    this.hostname = hostname;
    this.type = type;
    this.event = event;
    this.country = country;
    this.asn = asn;
    this.intent = null;
  }

  /**
   * Builds a check that carries the continuation to resume once the actions have run.
   */
  public FoxGateCheck(String username, String ip, String uuid, String isp, String hostname,
      CheckType type, String country, String asn, PreLoginEvent event, Continuation intent) {
    this.username = username;
    this.ip = ip;
    this.uuid = uuid;
    this.isp = isp;
    this.hostname = hostname;
    this.type = type;
    this.event = event;
    this.country = country;
    this.asn = asn;
    this.intent = intent;
  }

  public String getUsername() {
    return username;
  }


  public String getIP() {
    return ip;
  }


  public String getUUID() {
    return uuid;
  }


  public String getISP() {
    return isp;
  }


  public String getHostname() {
    return hostname;
  }


  public CheckType getType() {
    return type;
  }


  public PreLoginEvent getEvent() {
    return event;
  }


  public boolean isCancelled() {
    return cancelled;
  }


  public boolean isDetected() {
    return detected;
  }


  /**
   * Loader.makeActions calls resume on this value after its action loop.
   */
  public Continuation getIntent() {
    return intent;
  }


  /**
   * Country and ASN may start as placeholders and be replaced later, which is why these two fields
   * are not final.
   */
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


  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }


  public void setDetected(boolean detected) {
    this.detected = detected;
  }
}
