// Stand-in for WaterdogPE's VersionInfo (dev.waterdog.waterdogpe): the proxy's version.
package dev.waterdog.waterdogpe;

public record VersionInfo(String baseVersion) {
}
