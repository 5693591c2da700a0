// Stand-in for the LuckPerms plugin: registered through LuckPermsProvider's own registration, as
// LuckPerms registers itself, it knows the players given a permission by the host's `perm` lines
// (offline-mode UUIDs) and answers their permission checks from those lines.
package standin;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;

public final class LuckPermsStandIn {
    private final StandInHost host;

    private LuckPermsStandIn(StandInHost host) {
        this.host = host;
    }

    public static void register(StandInHost host) throws ReflectiveOperationException {
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, new LuckPermsStandIn(host).proxy(LuckPerms.class, null));
    }

    /** The UUID an offline-mode server gives that name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The API's objects, for the user of that name where one is meant; other members are not served. */
    private <T> T proxy(Class<T> type, String user) {
        return StandInHost.iface(type, (m, a) -> switch (m) {
            case "getUserManager" -> proxy(UserManager.class, null);
            case "lookupUniqueId" -> CompletableFuture.completedFuture(host.permissions.containsKey((String) a[0]) ? offlineId((String) a[0]) : null);
            case "loadUser" -> CompletableFuture.completedFuture(host.permissions.keySet().stream()
                    .filter(n -> offlineId(n).equals(a[0])).findFirst().map(n -> proxy(User.class, n)).orElse(null));
            case "getCachedData" -> proxy(CachedDataManager.class, user);
            case "getPermissionData" -> proxy(CachedPermissionData.class, user);
            case "checkPermission" -> Tristate.of(host.hasPermission(user, (String) a[0]));
            default -> throw new UnsupportedOperationException(m);
        });
    }
}
