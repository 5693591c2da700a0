// Stand-in for WaterdogPE's PluginYAML (dev.waterdog.waterdogpe): a plugin's descriptor, as read
// from waterdog.yml (or plugin.yml).
package dev.waterdog.waterdogpe.plugin;

import java.util.Map;

public class PluginYAML {

    private final Map<String, Object> values;

    public PluginYAML(Map<String, Object> values) {
        this.values = values;
    }

    public String getName() {
        return String.valueOf(values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }
}
