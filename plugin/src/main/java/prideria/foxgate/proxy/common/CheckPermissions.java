package prideria.foxgate.proxy.common;

import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

/**
 * Permission checks for players who are not online yet, asked of the server's permissions plugin
 * through the LuckPerms API. Without LuckPerms, or for a user it does not know, the answer is false.
 */
public class CheckPermissions {

    public boolean hasPermission(String username, String permission) {
        try {
            LuckPerms lp = LuckPermsProvider.get();
            UUID uuid = lp.getUserManager().lookupUniqueId(username).join();
            if (uuid == null) return false;

            User user = lp.getUserManager().loadUser(uuid).join();
            return user != null && user.getCachedData().getPermissionData().checkPermission(permission).asBoolean();
        } catch (Throwable t) {
            // LuckPerms missing (NoClassDefFoundError) or not loaded (IllegalStateException).
            return false;
        }
    }
}
