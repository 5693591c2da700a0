/*
 * Builds tab-completion suggestions for the plugin's main command from the typed arguments and the
 * sender. tabBuilder picks a branch by argument count and by the first (and sometimes second)
 * argument. It checks the matching permission through hasPermission, then filters either a fixed
 * option list or live data from FoxGateAPI by the lowercased prefix of the last argument.
 * hasPermission routes the check to the loader of whichever platform PlatformType reports.
 * Data-driven branches collect into one ordered set, so an entry found in two sources is suggested
 * once, and they fall back to a single "<IP>" hint when nothing matches.
 */
package prideria.foxgate.proxy.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import prideria.foxgate.proxy.bukkit.Loader;

public class CommandTabBuild extends FoxPlayer {

    /**
     * Shared API instance used for cached IPs, cached names, online players and the whitelist.
     */
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;

    /**
     * Candidates for the first argument, each paired with the permission a sender needs to see it;
     * list order is suggestion order, and dwdebug and tgdebug reuse the debug permission.
     */
    private static final List<CommandPermission> MAIN_COMMANDS = Arrays.asList(
        new CommandPermission("help", "foxav.command.help"),
        new CommandPermission("reload", "foxav.command.reload"),
        new CommandPermission("verbose", "foxav.command.verbose"),
        new CommandPermission("add", "foxav.command.add"),
        new CommandPermission("alts", "foxav.command.alts"),
        new CommandPermission("remove", "foxav.command.remove"),
        new CommandPermission("db", "foxav.command.db"),
        new CommandPermission("status", "foxav.command.status"),
        new CommandPermission("check", "foxav.command.check"),
        new CommandPermission("clearcache", "foxav.command.clearcache"),
        new CommandPermission("whitelist", "foxav.command.whitelist"),
        new CommandPermission("debug", "foxav.command.debug"),
        new CommandPermission("update", "foxav.command.update"),
        new CommandPermission("dwdebug", "foxav.command.debug"),
        new CommandPermission("tgdebug", "foxav.command.debug"));

    private static final List<String> ADD_OPTIONS = Arrays.asList("allow", "deny");
    private static final List<String> FORCE_OPTION = Collections.singletonList("--force");
    private static final List<String> DB_OPTIONS = Arrays.asList("purge", "reconnect");
    private static final List<String> WHITELIST_ACTIONS = Arrays.asList("add", "remove", "info", "purge");

    /**
     * Reasons carry their own double quotes so a multi-word reason is inserted as one quoted
     * argument; a non-empty typed prefix must therefore start with a quote to match.
     */
    private static final List<String> WHITELIST_REASONS = Arrays.asList(
        "\"Reason\"",
        "\"Trusted user.\"",
        "\"Wrongly detection.\"",
        "\"Dynamic IP.\"",
        "\"N/A\"");

    /**
     * Offered for the fifth and every later argument of whitelist add.
     */
    private static final List<String> DURATION_OPTIONS = Arrays.asList(
        "30d", "7d", "3d", "1d", "3h", "15m", "30s", "permanent");

    private static final List<String> DEBUG_OPTIONS = Arrays.asList(
        "allow", "deny", "country", "asn", "isp", "ipr");

    private static final List<String> UPDATE_OPTIONS = Arrays.asList(
        "asn", "plugin", "ranges", "hostnames");

    /**
     * Immutable pairing of a subcommand name with its permission node.
     */
    private static class CommandPermission {
        final String command;
        final String permission;

        CommandPermission(String command, String permission) {
            this.command = command;
            this.permission = permission;
        }
    }

    /**
     * Delegates to the loader of the running platform, and an unrecognised platform yields false.
     * Each case names its loader class directly, so supporting another platform needs a new case
     * here.
     */
    private boolean hasPermission(Object sender, String permission) {
        try {
            switch (PlatformType.getPlatform()) {
                case BUKKIT:
                    return Loader.INSTANCE.hasPermission(sender, permission);
                case BUNGEECORD:
                    return prideria.foxgate.proxy.bungee.Loader.INSTANCE.hasPermission(sender, permission);
                case NUKKIT:
                    return prideria.foxgate.proxy.nukkit.Loader.INSTANCE.hasPermission(sender, permission);
                case VELOCITY:
                    return prideria.foxgate.proxy.velocity.Loader.INSTANCE.hasPermission(sender, permission);
                case VIAPROXY:
                    return prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.hasPermission(sender, permission);
                case WATERDOGPE:
                    return prideria.foxgate.proxy.waterdogpe.Loader.INSTANCE.hasPermission(sender, permission);
                default:
                    return false;
            }
        } catch (Throwable ignored) {
            // Any throwable from the platform lookup or the loader call is swallowed, and the
            // sender is then treated as having the permission.
            return true;
        }
    }

    /**
     * Returns suggestions for the last element of args, where args[0] is the subcommand. Branches
     * are tried in order and the first match returns. A two-argument add or check therefore only
     * reaches the player branch further down, because the earlier add branches need three or four
     * arguments.
     */
    public List<String> tabBuilder(Object sender, String[] args) {

        if (args.length == 0) {
            return Collections.emptyList();
        }

        // All matching is a case-insensitive prefix test against this value; typing "ReL" becomes
        // "rel" and still matches "reload".
        String lastArg = args[args.length - 1].toLowerCase(Locale.ENGLISH);
        // Insertion-ordered set: earlier sources come first in the result, and a value seen twice,
        // such as a name that is both cached and online, appears once.
        Set<String> completions = new LinkedHashSet<>();

        if (args.length == 1) {
            return MAIN_COMMANDS.stream()
                .filter(cmd -> hasPermission(sender, cmd.permission))
                .map(cmd -> cmd.command)
                .filter(command -> command.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                .collect(Collectors.toList());
        }

        // && binds tighter than ||, so each subcommand is paired with its own permission before
        // the three are OR-ed.
        if (args.length == 2 && (args[0].equalsIgnoreCase("remove") && hasPermission(sender, "foxav.command.remove")
            || args[0].equalsIgnoreCase("alts") && hasPermission(sender, "foxav.command.alts")
            || args[0].equalsIgnoreCase("status") && hasPermission(sender, "foxav.command.status"))) {

            // Each source sits in its own try so a failing database or cache only drops its own
            // suggestions; cached IPs are added before cached names.
            try {
                api.getDatabase().getCachedIPs().stream()
                    .filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(completions::add);
            } catch (Throwable ignored) {}

            try {
                api.getCache().getNames().stream()
                    .filter(name -> name.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(completions::add);
            } catch (Throwable ignored) {}

            // A lone "<IP>" hint replaces an empty result so the player still sees what the
            // argument expects.
            return completions.isEmpty() ? Collections.singletonList("<IP>") : new ArrayList<>(completions);
        }

        // The third argument of add offers the two action words; the fourth, below, offers only
        // the --force flag.
        if (args.length == 3 && args[0].equalsIgnoreCase("add") && hasPermission(sender, "foxav.command.add")) {
            return ADD_OPTIONS.stream()
                .filter(option -> option.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                .collect(Collectors.toList());
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("add") && hasPermission(sender, "foxav.command.add")) {
            return FORCE_OPTION.stream()
                .filter(option -> option.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                .collect(Collectors.toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("db") && hasPermission(sender, "foxav.command.db")) {
            return DB_OPTIONS.stream()
                .filter(option -> option.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                .collect(Collectors.toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("whitelist") && hasPermission(sender, "foxav.command.whitelist")) {
            return WHITELIST_ACTIONS.stream()
                .filter(option -> option.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                .collect(Collectors.toList());
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("whitelist") && hasPermission(sender, "foxav.command.whitelist")) {
            // With no whitelist loaded this returns null, not an empty list, so callers must
            // accept a null result.
            if (api.getWhitelist() == null) return null;

            String mode = args[1].toLowerCase(Locale.ENGLISH);

            // remove and info suggest entries already whitelisted; add, below, suggests known
            // entries that are not; any other action word falls through to the checks after this
            // block.
            if (mode.equals("remove") || mode.equals("info")) {
                List<String> whitelistIps = api.getWhitelist().getWhitelist("ips");
                List<String> whitelistNames = api.getWhitelist().getWhitelist("names");

                whitelistIps.stream()
                    .filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(completions::add);

                whitelistNames.stream()
                    .filter(name -> name.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(completions::add);

                return completions.isEmpty() ? Collections.singletonList("<IP>") : new ArrayList<>(completions);

            } else if (mode.equals("add")) {
                List<String> whitelistIps = api.getWhitelist().getWhitelist("ips");
                List<String> whitelistNames = api.getWhitelist().getWhitelist("names");
                // Combined set of whitelisted IPs and names, matched exactly and case-sensitively,
                // so an entry differing only in case is still suggested.
                Set<String> whitelisted = new HashSet<>();
                whitelisted.addAll(whitelistIps);
                whitelisted.addAll(whitelistNames);

                try {
                    api.getDatabase().getCachedIPs().stream()
                        .filter(ip -> !whitelisted.contains(ip))
                        .filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                        .forEach(completions::add);
                } catch (Exception ignored) {}

                try {
                    api.getCache().getNames().stream()
                        .filter(n -> !whitelisted.contains(n))
                        .filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                        .forEach(completions::add);
                } catch (Exception ignored) {}

                return completions.isEmpty() ? Collections.singletonList("<IP>") : new ArrayList<>(completions);
            }
        }

        // The fourth argument of whitelist add is the reason.
        if (args.length == 4 && args[0].equalsIgnoreCase("whitelist") && args[1].equalsIgnoreCase("add")
            && hasPermission(sender, "foxav.command.whitelist")) {
            return WHITELIST_REASONS.stream()
                .filter(option -> option.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                .collect(Collectors.toList());
        }

        if (args.length >= 5 && args[0].equalsIgnoreCase("whitelist") && args[1].equalsIgnoreCase("add")
            && hasPermission(sender, "foxav.command.whitelist")) {
            return DURATION_OPTIONS.stream()
                .filter(option -> option.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                .collect(Collectors.toList());
        }

        // Online players come first, then cached names, and null names are dropped before the
        // prefix test would dereference them. The online list is not wrapped in a try, so an
        // exception there propagates to the caller.
        if (args.length == 2 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("check"))) {
            api.getOnlinePlayers().stream()
                .filter(Objects::nonNull)
                .filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                .forEach(completions::add);

            try {
                api.getCache().getNames().stream()
                    .filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                    .forEach(completions::add);
            } catch (Exception ignored) {}

            return completions.isEmpty() ? Collections.singletonList("<IP>") : new ArrayList<>(completions);
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("dwdebug") || args[0].equalsIgnoreCase("tgdebug"))
            && hasPermission(sender, "foxav.command.debug")) {
            return DEBUG_OPTIONS.stream()
                .filter(option -> option.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                .collect(Collectors.toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("update")) {
            return UPDATE_OPTIONS.stream()
                .filter(option -> option.toLowerCase(Locale.ENGLISH).startsWith(lastArg))
                .collect(Collectors.toList());
        }

        // Every branch that fills completions returns early, so on reaching this line the set is
        // empty and unmatched input gets an empty list.
        return completions.isEmpty() ? Collections.emptyList() : new ArrayList<>(completions);
    }
}
