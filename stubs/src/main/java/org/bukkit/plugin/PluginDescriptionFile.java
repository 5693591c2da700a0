// Stand-in for the Bukkit/Spigot API (org.bukkit): a plugin's plugin.yml, read with snakeyaml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    public PluginDescriptionFile(Reader reader) {
        this.map = new Yaml().load(reader);
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.map = Map.of("name", name, "version", version, "main", main);
    }

    public String getName() {
        return String.valueOf(map.get("name"));
    }

    public String getVersion() {
        return String.valueOf(map.get("version"));
    }

    public String getMain() {
        return String.valueOf(map.get("main"));
    }

    /** Each command's name and its keys (aliases, permission, ...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) map.getOrDefault("commands", Map.of());
    }
}
