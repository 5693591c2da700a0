package prideria.foxgate.nukkit;

import cn.nukkit.event.EventHandler;
import cn.nukkit.event.EventPriority;
import cn.nukkit.event.Listener;
import cn.nukkit.plugin.PluginBase;

import prideria.foxgate.proxy.nukkit.FoxGateCheck;

/** Another plugin on the Nukkit host, listening to FoxGate's API event; it cancels the checks of names starting with Trusted. */
public class CheckListener extends PluginBase implements Listener {
    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCheck(FoxGateCheck ev) {
        getLogger().info("FoxGateCheck reached " + ev.getUsername() + " " + ev.getIP());
        ev.setCancelled(ev.getUsername().startsWith("Trusted"));
    }
}
