package prideria.foxgate.bukkit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import prideria.foxgate.proxy.bukkit.FoxGateCheck;

/** Another plugin, for BukkitIT: it logs every FoxGateCheck, sets its country and cancels the one of the player Trusted. */
public class CheckListener extends JavaPlugin implements Listener {
    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onCheck(FoxGateCheck e) {
        getLogger().info("Got FoxGateCheck of " + e.getUsername() + " (" + e.getIP() + ")");
        e.setCancelled(e.getUsername().equals("Trusted"));
        e.setCountry("ZZ");
    }
}
