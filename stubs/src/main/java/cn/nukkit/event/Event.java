// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit.event;

/** Base of all events; each concrete event has a static getHandlers() returning its HandlerList. */
public abstract class Event {
}
