package prideria.foxgate.proxy.bukkit;

import java.lang.reflect.Method;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import prideria.foxgate.proxy.common.FoxGateAPI;

/**
 * Applies the placeholders of the PlaceholderAPI plugin when it is installed. It is reached by
 * reflection, so FoxGate neither needs it to build nor to run.
 */
public class PlaceholderAPI {

    /**
     * Returns the text with the player's placeholders applied. The text comes back unchanged when
     * the sender is not a player, when PlaceholderAPI is not installed, or when applying fails.
     */
    public static String apply(Object sender, String text) {
        if (!(sender instanceof Player) || !(FoxGateAPI.INSTANCE.getProxy() instanceof Server)) {
            return text;
        }
        Plugin papi = ((Server) FoxGateAPI.INSTANCE.getProxy()).getPluginManager().getPlugin("PlaceholderAPI");
        if (papi == null) {
            return text;
        }
        try {
            // setPlaceholders takes an OfflinePlayer or a Player: the overload whose first
            // parameter accepts this player is used.
            Class<?> c = Class.forName("me.clip.placeholderapi.PlaceholderAPI", true, papi.getClass().getClassLoader());
            for (Method m : c.getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (m.getName().equals("setPlaceholders") && p.length == 2 && p[0].isInstance(sender)
                        && p[1] == String.class) {
                    return (String) m.invoke(null, sender, text);
                }
            }
        } catch (Throwable t) {
        }
        return text;
    }
}
