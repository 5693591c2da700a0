/*
 * Cancellable BungeeCord event that Checker fires once a pre-login passes the bypass and block
 * checks. It carries the lookup results and the held PreLoginEvent. Listeners may cancel it, which
 * lets the login through unchecked, or replace the country and ASN before Checker's onPlayerCheck
 * reads them.
 */
package prideria.foxgate.proxy.bungee;

import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

import prideria.foxgate.api.CheckType;

public class FoxGateCheck extends Event implements Cancellable {

	private final String username;
	private final String ip;
	private final String uuid;
	private final String isp;
	private final String hostname;
	private final CheckType type;
	/**
	 * Country and ASN are mutable so other listeners can supply values; Checker creates the event
	 * with "N/A" for both.
	 */
	private String country;
	private String asn;

	private boolean cancelled;
	/**
	 * Set by Checker from EventRun's result after the event has been handled.
	 */
	private boolean detected;
	/**
	 * The pre-login whose intent stays open until a handler completes it.
	 */
	private PreLoginEvent event;

	public FoxGateCheck(String username, String ip, String uuid,
			String isp, String hostname, CheckType type, String country,
			String asn, PreLoginEvent event) {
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

	public PreLoginEvent getEvent() {
		return this.event;
	}

	@Override
	public boolean isCancelled() {
		return this.cancelled;
	}

	public boolean isDetected() {
		return this.detected;
	}

	@Override
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public void setDetected(boolean detected) {
		this.detected = detected;
	}

	/**
	 * @param country country code.
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountry() {
		return this.country;
	}

	/**
	 * @param asn Autonomous System Number.
	 */
	public void setASN(String asn) {
		this.asn = asn;
	}

	public String getASN() {
		return this.asn;
	}

}
