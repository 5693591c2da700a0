// Stand-in for WaterdogPE's Event (dev.waterdog.waterdogpe): what the EventManager dispatches.
package dev.waterdog.waterdogpe.event;

public abstract class Event {
}
