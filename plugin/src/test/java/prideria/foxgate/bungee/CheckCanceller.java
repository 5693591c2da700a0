package prideria.foxgate.bungee;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import prideria.foxgate.proxy.bungee.FoxGateCheck;

/** Another plugin for the BungeeCord host (BungeeIT packs it in a jar): it cancels the checks of players named Api*. */
public class CheckCanceller extends Plugin implements Listener {
    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerListener(this, this);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCheck(FoxGateCheck check) {
        getLogger().info("FoxGateCheck " + check.getUsername() + " " + check.getIP());
        check.setCancelled(check.getUsername().startsWith("Api"));
    }
}
