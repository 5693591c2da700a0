/*
 * Carries one connection's check data from Checker.onConnect to the FoxGateCheck listeners through
 * ViaProxy's event manager. Name, IP, UUID, ISP, hostname, check type and the ConnectEvent are
 * fixed when it is built. Country and ASN can be replaced through their setters. The cancelled
 * flag makes onPlayerCheck skip the check and clear the IP's in-progress mark. The detected flag
 * receives the result of EventRun.
 */
package prideria.foxgate.proxy.viaproxy;

import net.raphimc.viaproxy.plugins.events.ConnectEvent;
import net.raphimc.viaproxy.plugins.events.types.EventCancellable;

import prideria.foxgate.api.CheckType;

public class FoxGateCheck extends EventCancellable {

  private final String username;

  private final String ip;

  private final String uuid;

  private final String isp;

  private final String hostname;

  private final CheckType type;

  /**
   * Starts false. A listener that sets it true stops the check in onPlayerCheck.
   */
  private boolean cancelled;

  private boolean detected;

  /**
   * The connection this check belongs to. onPlayerCheck hands it on to EventRun.
   */
  private ConnectEvent event = null;

  private String country;

  private String asn;

  public FoxGateCheck(String username, String ip, String uuid, String isp, String hostname,
      CheckType type, String country, String asn, ConnectEvent event) {
    this.username = username;
    this.ip = ip;
    this.uuid = uuid;
    this.isp = isp;
    this.hostname = hostname;
    this.type = type;
    this.event = event;
    this.country = country;
    this.asn = asn;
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


  public ConnectEvent getEvent() {
    return event;
  }


  public boolean isCancelled() {
    return cancelled;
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
    return country;
  }


  public void setASN(String asn) {
    this.asn = asn;
  }


  public String getASN() {
    return asn;
  }
}
