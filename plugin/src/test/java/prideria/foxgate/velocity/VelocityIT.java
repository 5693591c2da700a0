/*
 * Runs the plugin on the Velocity host together with a second plugin jar holding CheckListener, so
 * tests can watch and cancel the FoxGateCheck event. The shared host starts once with an IP-range
 * blocker whose actions kick, run an alert command and block through the software firewall. Tests
 * drive joins, permissions and commands through the host's console and match its output.
 * startAndStop and passiveMode start their own hosts in their own folders.
 */
package prideria.foxgate.velocity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prideria.foxgate.HostRun;
import prideria.foxgate.proxy.velocity.FoxGateCheck;

/** Another plugin's listener: it prints every check and cancels those of names starting with "Cancel". */
class CheckListener {
    /**
     * PostOrder.FIRST runs this listener first; a cancelled check lets the player in, as apiEvent
     * shows.
     */
    @Subscribe(order = PostOrder.FIRST)
    public void onCheck(FoxGateCheck check) {
        System.out.println("CHECK " + check.getUsername() + " " + check.getIP());
        // The flag is set on every check, so names not starting with Cancel leave it false.
        check.setCancelled(check.getUsername().startsWith("Cancel"));
    }
}

/** The plugin's jobs on the Velocity stand-in host; 130.185.255.* is in the default IP-range blocker list. */
class VelocityIT {
    static final String HOST = "standin.velocity.VelocityHost";
    @TempDir
    static Path dir;
    static HostRun host;

    @BeforeAll
    static void start() throws Exception {
        // The files are written before the host starts, so the plugin reads these settings on its
        // first load.
        Path modules = Files.createDirectories(dir.resolve("plugins/FoxGate/modules"));
        Files.writeString(modules.resolve("iprange.yml"), "blocker:\n  actions: [kick, 'alert {PLAYER} {IP}', firewall]\n");
        Files.writeString(modules.resolve("firewall.yml"), "type: SOFTWARE\n");
        // Packs CheckListener into a plugin jar whose velocity-plugin.json names it as main class.
        HostRun.pluginJar(dir, "velocity-plugin.json", CheckListener.class,
                "{\"id\":\"listener\",\"main\":\"" + CheckListener.class.getName() + "\"}");
        host = HostRun.start(HOST, dir).started();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void startAndStop(@TempDir Path own) throws Exception {
        HostRun h = HostRun.start(HOST, own).started();
        assertTrue(Files.isRegularFile(own.resolve("plugins/FoxGate/config.yml")));
        assertTrue(Files.isDirectory(own.resolve("plugins/FoxGate/databases")));
        h.close();
        assertTrue(h.seen("\\[CORE\\] Disabled!") && h.seen("^STOPPED$"), h.output());
        // A line shaped like a stack-trace frame would mean an exception was printed during start
        // or stop.
        assertFalse(h.seen("^\\s+at [\\w.$]+\\("), h.output());
    }

    @Test
    void loginCheck() throws Exception {
        host.ask("join Clean 5.6.7.1", "ALLOWED Clean$");
        // The deny entry makes Dan's check refuse him, reported under the Services module.
        host.ask("foxgate add 5.5.5.5 deny", "MSG CONSOLE: .*5\\.5\\.5\\.5");
        host.ask("join Dan 5.5.5.5", "DENIED Dan: .*blocked by FoxGate");
        host.next("Module: Services");
        for (int n = 1; n <= 3; n++) {
            host.ask("join L" + n + " 5.6.7.8", "ALLOWED L" + n + "$");
            Thread.sleep(300); // the check marks the address until its result is stored
        }
        host.ask("join L4 5.6.7.8", "DENIED L4: ");
        host.next("Module: IPLimiter");
        host.ask("foxgate add 2a01:4f8:0:0:0:0:0:1 deny", "2a01:4f8:0:0:0:0:0:1 has been added"); // IPv6: the whole address is the key
        host.ask("join Sam 2a01:4f8:0:0:0:0:0:1", "DENIED Sam: ");
        // Tom's address differs from the denied one only in the last group, and he is let in.
        host.ask("join Tom 2a01:4f8:0:0:0:0:0:2", "ALLOWED Tom$");
    }

    @Test
    void passiveMode(@TempDir Path own) throws Exception {
        Files.createDirectories(own.resolve("plugins/FoxGate"));
        Files.writeString(own.resolve("plugins/FoxGate/config.yml"), "configuration:\n  passive_mode: true\n");
        try (HostRun h = HostRun.start(HOST, own).started()) {
            // In passive mode an address from the default blocked range is let in.
            h.ask("join Pat 130.185.255.13", "ALLOWED Pat$");
        }
    }

    @Test
    void actions() throws Exception {
        host.ask("join Bob 130.185.255.9", "DENIED Bob: .*blocked by FoxGate");
        // The firewall action logs the blocked address. The alert command, unknown to the host,
        // shows it ran with {PLAYER} and {IP} filled in.
        host.waitSeen("^\\[VeloFlame\\] blocked 130\\.185\\.255\\.9$");
        host.waitSeen("CONSOLE ran an unknown command: /alert Bob 130\\.185\\.255\\.9$");
    }

    @Test
    void staffNotices() throws Exception {
        // Staff joins with the notification permission and then receives the kick notice for Eve.
        host.send("perm Staff foxav.notifications");
        host.ask("join Staff 9.9.9.9", "ALLOWED Staff$");
        host.ask("join Eve 130.185.255.10", "DENIED Eve: ");
        host.waitSeen("^MSG Staff: .*Eve was kicked .*130\\.185\\.255\\.10");
    }

    @Test
    void commands() throws Exception {
        host.ask("foxgate", "MSG CONSOLE: .*/foxgate status");
        host.ask("fg status 130.185.255.1", "Viewing status of 130\\.185\\.255\\.1");
        // Grants Mod the base command permission and three sub-permissions before it joins.
        for (String p : new String[] { "", ".help", ".status", ".whitelist" }) host.send("perm Mod foxav.command" + p);
        host.ask("join Mod 9.9.9.8", "ALLOWED Mod$");
        host.ask("as Mod fg help", "MSG Mod: .*/foxgate whitelist");
        host.ask("as Mod foxgate status 130.185.255.1", "^MSG Mod: ");
        host.next("Viewing status of 130\\.185\\.255\\.1");
        host.ask("as Mod fg whitelist add Someone", "MSG Mod: .*Someone");
        // For Mod, "fg wh" completes only to whitelist; for the console, "fo" completes to
        // foxgate.
        host.ask("tab Mod fg wh", "^TAB \\[whitelist\\]$");
        host.ask("tab fo", "^TAB \\[foxgate\\]$");
    }

    @Test
    void apiEvent() throws Exception {
        host.ask("join Checked 5.6.7.9", "CHECK Checked 5\\.6\\.7\\.9");
        // CancelMe's address is in the blocked range, but the listener cancels the check and the
        // join is allowed.
        host.ask("join CancelMe 130.185.255.11", "CHECK CancelMe 130\\.185\\.255\\.11");
        host.next("ALLOWED CancelMe$");
        host.ask("join CancelToo 130.185.255.11", "ALLOWED CancelToo$"); // the cancelled check freed its address at once
    }

    @Test
    void consoleFilter() throws Exception {
        host.ask("join Carol 5.6.7.2", "ALLOWED Carol$");
        host.ask("join Mallory 130.185.255.12", "DENIED Mallory: ");
        host.ask("quit Carol", "Carol \\(/5\\.6\\.7\\.2:\\d+\\) has disconnected");
        // The refused player's address must not appear in any console line, while Carol's
        // disconnect line is shown.
        assertFalse(host.seen("/130\\.185\\.255\\.12:"), host.output());
    }
}
