// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit.command;

import cn.nukkit.plugin.PluginBase;

public interface PluginIdentifiableCommand {
    PluginBase getPlugin();
}
