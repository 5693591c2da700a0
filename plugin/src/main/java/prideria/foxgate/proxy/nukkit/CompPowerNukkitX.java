/*
 * Reaches Nukkit server features whose method names vary between server builds, trying each known
 * name by reflection in turn. Every failure is swallowed, so callers get a no-op, 0 or false
 * instead of an exception.
 */
package prideria.foxgate.proxy.nukkit;

import cn.nukkit.Server;
import cn.nukkit.command.CommandSender;
import cn.nukkit.command.ConsoleCommandSender;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Compatibility helpers for PowerNukkitX, resolved by reflection
 * on a best-effort basis.
 */
public final class CompPowerNukkitX {

    public static void runCommand(String cmd) {
        try {
            Server sv = Server.getInstance();
            ConsoleCommandSender consoleSender = sv.getConsoleSender();

            try {
                // executeCommand is tried first; dispatchCommand runs only if that lookup or call
                // throws, and a failure of both is silent.
                Server.class.getMethod("executeCommand", CommandSender.class, String.class).invoke(sv, consoleSender, cmd);
                return;
            } catch (Throwable ig) {
                try {
                    Server.class.getMethod("dispatchCommand", CommandSender.class, String.class).invoke(sv, consoleSender, cmd);
                } catch (Throwable e) {}
            }
        } catch (Throwable ignored) {}
    }

    public static int getOnlineCount() {
        try {
            Server s = Server.getInstance();
            Object r = null;
            try { 
                r = Server.class.getMethod("getOnlinePlayersCount").invoke(s); 
            } catch (Throwable ig) { 
                try { 
                    r = Server.class.getMethod("getOnlinePlayers").invoke(s);
                } catch (Throwable e) {}
            }
            // An Integer count is returned as is and a Collection gives its size; any other
            // result, or null when both lookups fail, gives 0.
            if (r instanceof Integer) return (Integer) r;
            if (r instanceof Collection) return ((Collection<?>) r).size();
            return 0;
        } catch (Throwable t) { return 0; }
    }

    public static boolean getXboxAuth() {
        try {
            Server sv = Server.getInstance();
            Object r = null;
            try {
                Object st = Server.class.getMethod("getSettings").invoke(sv);
                Object base = st.getClass().getMethod("baseSettings").invoke(st);
                // First the settings chain getSettings, baseSettings, xboxAuth is tried; a
                // non-Boolean result falls through to the field lookup below.
                r = base.getClass().getMethod("xboxAuth").invoke(base);
                if (r instanceof Boolean) return (Boolean) r;
            } catch (Throwable ignored) {}
            try{
                // The fallback reads a declared xboxAuth field made accessible, and any failure
                // there returns false.
                r = Server.class.getDeclaredField("xboxAuth");
                ((Field) r).setAccessible(true);
                return ((Field) r).getBoolean(sv);
            } catch (Throwable e) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
    }
}
