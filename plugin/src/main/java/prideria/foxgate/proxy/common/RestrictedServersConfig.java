package prideria.foxgate.proxy.common;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;

/**
 * Configuration for restricting specific servers.
 * <p>
 * Limit which subservers players can join or not from your proxy. When a player is detected
 * but this feature is enabled, the player can join to the servers given.
 * </p>
 *
 * <p><b>Note:</b></p>
 * <p>
 * This feature uses <b>RegEx</b> for filtering the servers.
 * </p>
 */
@Header({
    "   __          _        _      _           _ ",
    "  /__\\ ___ ___| |_ _ __(_) ___| |_ ___  __| |",
    " / \\/// _ / __| __| '__| |/ __| __/ _ \\/ _` |",
    "/ _  |  __\\__ | |_| |  | | (__| ||  __| (_| |",
    "\\__\\_/\\___|___/\\__|_|  |_|\\___|\\__\\___|\\__,_|",
    "/ _\\ ___ _ ____   _____ _ __ ___             ",
    "\\ \\ / _ | '__\\ \\ / / _ | '__/ __|            ",
    "_\\ |  __| |   \\ V |  __| |  \\__ \\            ",
    "\\__/\\___|_|    \\_/ \\___|_|  |___/            ",
    " ",
    "Limit which subservers from your proxy, blocked users can",
    "join or not.",
    "When a player get detected but this feature it's enabled,",
    "the player can log-in correctly without getting denied,",
    "allowing the connection to certains subservers/backends in",
    "your Proxy. This is useful in case you want players can",
    "join to your hub but no in games-mode.",
    " ",
    "   \ud83d\udea9 This is feature it's available only for:",
    "   \u27a1 BungeeCord",
    "   \u27a1 Velocity",
    "   \u27a1 WaterdogPE",
    " ",
    "\ud83d\udcda Note: If you enable this feature but the server isn't",
    "in the list, the player probably can join without getting",
    "denined in certain scenaries.",
    "\ud83d\udea9 Warning! This feature requires option 'scanner.block.cache'",
    "from 'config.yml' enabled. Why? We aiming in reducing",
    "database calls to prevent bot-attacks and saving performance,",
    "this it's a better way.",
    " ",
    "\u2753 Has questions? Join to the discord server:",
    "- https://chat-one.example/",
    "- https://chat-two.example/"
})
public class RestrictedServersConfig extends OkaeriConfig {

    // Static like the other fields here, so setEnabled on any instance changes the value for all
    // of them.
    @Comments({
        @Comment(""),
        @Comment("Enable this feature?")
    })
    private static boolean enable = false;

    // Read through getType, which lowercases it, so 'Whitelist' and 'WHITELIST' also count as
    // 'whitelist'. Any other text is passed through unchanged.
    @Comments({
        @Comment(""),
        @Comment({
            "Define the type of usage to this list.",
            "- 'whitelist': Allow the access to certain servers.",
            "- 'blacklist': Deny the access in certain servers."
        })
    })
    private static String type = "whitelist";

    // Entries are regular expressions. '.' matches any character, so a literal dot in a server
    // name has to be escaped with a backslash. The default is an immutable List.of.
    @Comment({
        "Add the list of servers names for block/allow connections,",
        "this uses RegEx if you needs. The list of under, only was",
        "examples using RegEx, you can change with your server",
        "names.",
        " ",
        "\ud83d\udcda Note: If you leave whitelist/blacklist type and this is",
        "empty, will disable the feature."
    })
    private static List<String> list = List.of("auth.*", "lobby.*");

    /**
     * Set the servers list use.
     *
     * @param v True/False
     */
    public void setEnabled(boolean v){
        enable = v;
    }

    /**
     * Get if servers list it's enabled.
     * 
     * @return True if it's enabled.
     */
    public boolean getEnabled() {
        return enable;
    }

    /**
     * Get the type list to use.
     * <p>
     * Returns the configured type ('whitelist' or 'blacklist') in lowercase.
     * </p>
     *
     * @return Type to use ("whitelist", "blacklist") in lowercase.
     */
    public String getType() {
        // Only the case is normalised. Nothing here checks that the value is one of the two types.
        return type.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Get the list to use defined.
     * <p>
     * This defines the list of servers to use for check in witch servers can't
     * join or can join depending of the option defined in {@link #getType}.
     * If no list is set, returns an empty list instead of null.
     * </p>
     * 
     * <p>This is also using RegEx in order to make more easy set the servers in
     * the list. You could need for example "Test1", "Test2", and "Test3" in
     * one list, here you can add only "Test.*" for also make differents groups
     * with example, "lobby.server1", "lobby.server2", "lobby.server3".</p>
     *
     * @return The list of servers defined, or empty list if not set.
     */
    public List<String> getList() {
        // Never returns null, so callers can iterate without a check. Per the file text, an empty
        // list is how the feature is turned off.
        return list != null ? list : Collections.emptyList();
    }

}
