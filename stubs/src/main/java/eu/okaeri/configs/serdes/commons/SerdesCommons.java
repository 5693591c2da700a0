// Small stand-in for okaeri-configs, written for this project (FoxGate).
package eu.okaeri.configs.serdes.commons;

/**
 * Accepted by {@code configurer(...)} so the callers compile as written. The conversions the
 * project's configs need (strings, booleans, numbers, lists, sets, maps, sections) are built into
 * OkaeriConfig, so this pack adds none.
 */
public class SerdesCommons {
}
