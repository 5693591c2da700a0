// Small stand-in for okaeri-configs, written for this project (FoxGate).
package eu.okaeri.configs.configurer;

import java.util.List;
import java.util.Map;

/** Turns file text into raw data (nested maps, lists, scalars) and back. */
public abstract class Configurer {

    /** Parses the whole file; an empty file gives an empty, mutable map. */
    public abstract Map<String, Object> load(String text);

    /**
     * Writes the data with the header at the top and, before each key, the comment lines found
     * under its path (the keys from the top down). An empty comment line stands for a blank line.
     */
    public abstract String write(Map<String, Object> data, List<String> header, Map<List<String>, List<String>> comments);
}
