/*
 * Runs the FoxGate plugin inside a scripted WaterdogPE host and drives it through console lines
 * such as "join", "perm" and "as", checking the host's output with regular expressions. One host
 * is shared by most tests: startHost() installs the Watcher plugin and an IP-range config before
 * starting it, and stopHost() closes it after all tests. startAndStop() and
 * passiveModeLetsEveryoneIn() each start a separate host in their own folder, so their config does
 * not reach the shared one.
 */
package prideria.foxgate.waterdog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.waterdog.waterdogpe.event.EventPriority;
import dev.waterdog.waterdogpe.plugin.Plugin;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prideria.foxgate.HostRun;
import prideria.foxgate.proxy.waterdogpe.FoxGateCheck;

/** The plugin's jobs on the WaterdogPE stand-in host. */
class WaterdogIT {
    /**
     * Class name of the host that HostRun launches.
     */
    private static final String HOST = "standin.waterdog.WaterdogHost";
    private static HostRun host;
    /**
     * Folder of the shared host; commands() polls whitelist.yml under it.
     */
    private static Path mainDir;

    /** Another plugin: it sees every FoxGateCheck, cancels those of Lucky* names and sets Ranged's country and ASN. */
    public static class Watcher extends Plugin {
        @Override
        public void onEnable() {
            // Each check gets setCancelled with the startsWith result, so a name that does not
            // start with "Lucky" is set back to not cancelled.
            getProxy().getEventManager().subscribe(FoxGateCheck.class, c -> {
                getLogger().info("FoxGateCheck for " + c.getUsername());
                c.setCancelled(c.getUsername().startsWith("Lucky"));
                // actions() expects these values as "geo NL AS1".
                if (c.getUsername().equals("Ranged")) {
                    c.setCountry("NL");
                    c.setASN("AS1");
                }
            }, EventPriority.NORMAL);
        }
    }

    /** Starts the host on dir, with the files given as name, content pairs, and waits for the plugin's parts. */
    static HostRun start(Path dir, String... files) throws Exception {
        // Arguments are read in pairs, so an odd count throws at files[i + 1]; for example,
        // start(dir, "a/b.yml", "x: 1") writes one file and creates its folder a first.
        for (int i = 0; i < files.length; i += 2) {
            Files.createDirectories(dir.resolve(files[i]).getParent());
            Files.writeString(dir.resolve(files[i]), files[i + 1]);
        }
        return HostRun.start(HOST, dir).started();
    }

    @BeforeAll
    static void startHost(@TempDir Path tmp) throws Exception {
        mainDir = tmp;
        // Watcher is installed before the start, so its subscriber exists when apiEvent() and
        // actions() run.
        HostRun.pluginJar(mainDir, "waterdog.yml", Watcher.class, "");
        // The host has no "say" command, so both say actions come back as "Unknown command" lines,
        // which actions() matches.
        host = start(mainDir, "plugins/FoxGate/modules/iprange.yml",
                "blocker:\n  actions:\n  - kick\n  - say {PLAYER} from {IP}\n  - say geo {COUNTRY} {ASN} {UUID}\n");
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.close();
    }

    @Test
    void startAndStop(@TempDir Path dir) throws Exception {
        // No files are given, so the asserts below check that the plugin writes its own default
        // config.yml and iprange.yml.
        HostRun run = start(dir);
        assertTrue(Files.exists(dir.resolve("plugins/FoxGate/config.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/FoxGate/modules/iprange.yml")));
        run.close();
        // The disable log line must come before the STOPPED line.
        run.next("\\[CORE\\] Disabled!");
        run.next("^STOPPED");
    }

    @Test
    void loginCheck() throws Exception {
        host.ask("join Clean 93.184.216.34", "^ALLOWED Clean");
        host.ask("foxgate add 93.184.216.99 deny", "has been added");
        host.ask("join Denied 93.184.216.99", "^DENIED Denied: .*blocked");
        host.next("denied for being VPN or Proxy");
        // The address is "being checked" until its allow entry is stored, just after the login.
        for (String name : new String[] { "LimA", "LimB", "LimC" }) {
            host.ask("join " + name + " 93.184.216.50", "^ALLOWED " + name);
            Thread.sleep(1000);
        }
        host.ask("join LimD 93.184.216.50", "^DENIED LimD");
        host.next("too much connections");
        // IPv6 clients are told apart by their whole address.
        host.ask("foxgate add 2a00:1450:4001:81c:0:0:0:99 deny", "has been added");
        host.ask("join Six 2a00:1450:4001:81c::98", "^ALLOWED Six");
        host.ask("join Nine 2a00:1450:4001:81c::99", "^DENIED Nine: .*blocked");
    }

    @Test
    void passiveModeLetsEveryoneIn(@TempDir Path dir) throws Exception {
        try (HostRun run = start(dir, "plugins/FoxGate/config.yml", "configuration:\n  passive_mode: true\n")) {
            run.ask("join Ranged 130.185.255.30", "^ALLOWED Ranged");
        }
    }

    @Test
    void actions() throws Exception {
        host.ask("join Ranged 130.185.255.10", "^MSG CONSOLE: Unknown command: say Ranged from 130.185.255.10$");
        // The 27 characters after the first 8 hex digits fill out the 36 characters of a UUID.
        host.next("^MSG CONSOLE: Unknown command: say geo NL AS1 [0-9a-f]{8}-[0-9a-f-]{27}$");
        host.next("^DENIED Ranged: .*blocked");
        host.next("malicious range");
    }

    @Test
    void commands() throws Exception {
        host.ask("foxgate", "^MSG CONSOLE: .*/foxgate whitelist <add");
        host.ask("fg status 93.184.216.77", "^MSG CONSOLE:  Viewing status of 93.184.216.77");
        // The permissions are granted before Op joins.
        for (String perm : new String[] { "foxav.command", "foxav.command.status", "foxav.command.whitelist" })
            host.send("perm Op " + perm);
        host.ask("join Op 93.184.216.40", "^ALLOWED Op");
        host.ask("as Op /fg", "^MSG Op: .*/foxgate status");
        host.ask("as Op fg status 93.184.216.78", "^MSG Op:  Viewing status of 93.184.216.78");
        host.ask("as Op foxgate whitelist add Friend", "^MSG Op: .*Friend was whitelisted");
        // The reply comes before the entry is saved.
        for (int i = 0; !Files.readString(mainDir.resolve("plugins/FoxGate/whitelist.yml")).contains("Friend"); i++) {
            assertTrue(i < 600, "not saved");
            Thread.sleep(100);
        }
        // Friend joins from the same block as Ranged, which actions() sees denied, and is allowed
        // because of the whitelist entry.
        host.ask("join Friend 130.185.255.20", "^ALLOWED Friend");
    }

    @Test
    void staffNotices() throws Exception {
        // Only a holder of foxav.notifications should get the notice about Intruder.
        host.send("perm Staff foxav.notifications");
        host.ask("join Staff 93.184.216.41", "^ALLOWED Staff");
        host.ask("join Intruder 145.14.133.9", "^DENIED Intruder");
        host.waitSeen("^MSG Staff: .*Intruder .*blacklisted IPRange");
    }

    @Test
    void apiEvent() throws Exception {
        host.ask("join Lucky 171.22.254.7", "FoxGateCheck for Lucky");
        host.next("^ALLOWED Lucky");
        // Unlike the joins in loginCheck(), no pause is needed before this second join.
        host.ask("join Lucky2 171.22.254.7", "^ALLOWED Lucky2"); // the cancelled check freed its address at once
    }
}
