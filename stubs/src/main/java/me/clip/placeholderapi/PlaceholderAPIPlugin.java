// Stand-in for the PlaceholderAPI plugin's main class: the stand-in host installs it as the plugin
// named PlaceholderAPI, whose class loader serves PlaceholderAPI.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
}
