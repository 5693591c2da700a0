// Stand-in for WaterdogPE's EventPriority (dev.waterdog.waterdogpe): handlers run LOWEST first,
// HIGHEST last.
package dev.waterdog.waterdogpe.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST
}
