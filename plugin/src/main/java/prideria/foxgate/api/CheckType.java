/*
 * Kinds of check a FoxGateCheck carries; Checker only creates JOINING.
 */
package prideria.foxgate.api;

public enum CheckType {
  CHECK, JOINING
}
