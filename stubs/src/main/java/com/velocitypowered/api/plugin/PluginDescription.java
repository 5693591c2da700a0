// Stand-in for Velocity's PluginDescription (com.velocitypowered.api): what velocity-plugin.json
// states about a plugin; Velocity binds it for the plugin's injection.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {

    Optional<String> getVersion();
}
