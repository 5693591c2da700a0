package prideria.foxgate.nukkit;

import cn.nukkit.event.EventHandler;
import cn.nukkit.event.Listener;
import cn.nukkit.plugin.PluginBase;

import prideria.foxgate.proxy.nukkit.FoxGateCheck;

/** Another plugin on the Nukkit host, listening to FoxGate's API event. */
public class CheckListener extends PluginBase implements Listener {
    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onCheck(FoxGateCheck ev) {
        getLogger().info("FoxGateCheck reached " + ev.getUsername() + " " + ev.getIP());
    }
}
