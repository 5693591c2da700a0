/*
 * Starts one Nukkit host for all the tests, with an iprange blocker and CheckListener packed as a
 * second plugin. It drives the host through console lines sent with ask and send, then checks the
 * replies and log lines. The host, its directory and the addresses the plugin has stored are
 * shared by every test. Only startAndStop has a fixed place, last, because it closes the host.
 */
package prideria.foxgate.nukkit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import prideria.foxgate.HostRun;

/** The plugin on the Nukkit stand-in host, with a second plugin listening to FoxGateCheck. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NukkitIT {
    @TempDir
    static Path dir;
    static HostRun host;

    @BeforeAll
    static void start() throws Exception {
        Path modules = Files.createDirectories(dir.resolve("plugins/FoxGate/modules"));
        // The blocker runs two actions, a kick and a console line naming the player and the
        // address; the actions test waits for that line before the denial.
        Files.writeString(modules.resolve("iprange.yml"), "blocker:\n  actions:\n  - kick\n  - say blocked {PLAYER} {IP}\n");
        // HostRun.pluginJar is given the directory, the nukkit.yml descriptor and CheckListener,
        // whose "FoxGateCheck reached" line apiEvent expects.
        HostRun.pluginJar(dir, "nukkit.yml", CheckListener.class, "");
        host = HostRun.start("standin.nukkit.NukkitHost", dir).started();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void loginCheck() throws Exception {
        host.ask("join Alice 45.33.10.1", "^ALLOWED Alice");
        host.ask("foxgate add 91.200.1.1 deny", "91.200.1.1 has been added");
        host.ask("join Mal 91.200.1.1", "^DENIED Mal: ✘ You were blocked by FoxGate");
        // The address is "being checked" until its allow entry is stored, just after the login.
        for (String name : new String[] { "Ann", "Ben", "Cid" }) {
            host.ask("join " + name + " 45.33.20.1", "^ALLOWED " + name);
            Thread.sleep(1000);
        }
        host.ask("join Dan 45.33.20.1", "^DENIED Dan: ✘ You were blocked");
        host.next("too much connections in your same IP");
    }

    @Test
    void actions() throws Exception {
        host.ask("join Bob 130.185.255.7", "^MSG CONSOLE: \\[CONSOLE\\] blocked Bob 130.185.255.7$");
        host.next("^DENIED Bob: ✘ You were blocked");
    }

    @Test
    void commands() throws Exception {
        host.ask("foxgate help", "^MSG CONSOLE:  ▪ /foxgate add");
        host.ask("fg status 45.33.40.1", "Viewing status of 45.33.40.1");
        host.ask("fg whitelist add Carol", "^MSG CONSOLE: .*Carol was whitelisted in the config with type Name");
        host.ask("join Eve 45.33.40.2", "^ALLOWED Eve");
        host.ask("foxgate alts 45.33.40.2", "Viewing Alts of 45.33.40.2");
        host.next("▪ Eve - Last connection");
        // Eve gets only the base command permission and the whitelist one, so help lists the
        // whitelist commands but not add, and the add line must never reach her.
        host.send("perm Eve foxav.command");
        host.send("perm Eve foxav.command.whitelist");
        host.ask("as Eve fg help", "^MSG Eve:  ▪ /foxgate whitelist");
        host.ask("as Eve foxgate whitelist add Dave", "^MSG Eve: .*Dave was whitelisted");
        assertFalse(host.seen("^MSG Eve:  ▪ /foxgate add"));
    }

    @Test
    void apiEvent() throws Exception {
        host.ask("join Fay 45.33.50.1", "FoxGateCheck reached Fay 45.33.50.1");
        host.next("^ALLOWED Fay");
        host.ask("join TrustedTom 45.33.50.2", "^ALLOWED TrustedTom");
        host.ask("join TrustedTim 45.33.50.2", "^ALLOWED TrustedTim"); // the cancelled check freed its address at once
    }

    @Test
    void consoleFilter() throws Exception {
        host.ask("foxgate add 91.200.2.2 deny", "91.200.2.2 has been added");
        host.ask("join Zed 91.200.2.2", "^DENIED Zed");
        host.ask("join Gus 45.33.60.1", "^ALLOWED Gus");
        Thread.sleep(1000);
        // Gus's connection and logout reach the log, but the denied Zed never gets a connection
        // line.
        host.ask("quit Gus", "Gus\\[/45.33.60.1:\\d+\\] logged out");
        assertTrue(host.seen("Gus\\[/45.33.60.1:\\d+\\] connected"));
        assertFalse(host.seen("Zed\\[/"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void startAndStop() throws Exception {
        // Each default file and the languages folder must exist, written by the plugin at start.
        for (String f : new String[] { "config.yml", "database.yml", "whitelist.yml", "modules/iplimiter.yml", "languages" })
            assertTrue(Files.exists(dir.resolve("plugins/FoxGate").resolve(f)), f);
        // A login just before stop is still pending in the cache: stopping saves it.
        host.ask("join Ivy 45.33.70.1", "^ALLOWED Ivy");
        host.close();
        assertTrue(host.seen("\\[CORE\\] Disabled!") && host.seen("^STOPPED"));
        // The saved cache file under cache/ must name Ivy.
        assertTrue(Files.readString(dir.resolve("plugins/FoxGate/cache/.cache")).contains("Ivy"));
    }
}
