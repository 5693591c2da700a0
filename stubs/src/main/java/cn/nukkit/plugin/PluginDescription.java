// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit.plugin;

import java.util.Map;

/** A plugin's descriptor (nukkit.yml or plugin.yml), as read by the host. */
public class PluginDescription {
    private final Map<String, Object> yaml;

    public PluginDescription(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }

    /** Command name to its section (description, usage, aliases...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
    }
}
