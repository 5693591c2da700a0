package prideria.foxgate.bungee;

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

/** The plugin on the BungeeCord stand-in host, with CheckCanceller beside it and the IP-range actions set. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BungeeIT {
    /**
     * One folder, and so one data folder and database, for the whole class.
     */
    @TempDir
    static Path dir;
    static HostRun host;

    @BeforeAll
    static void start() throws Exception {
        Path modules = Files.createDirectories(dir.resolve("plugins/FoxGate/modules"));
        // The firewall is set to the FlameCord software type, whose console line
        // actionsKickRunTheConsoleCommandAndFirewall expects.
        Files.writeString(modules.resolve("firewall.yml"), "type: SOFTWARE\nsoftware:\n  type: FlameCord\n");
        // Three actions: kick, an alert console command with placeholders, and firewall.
        Files.writeString(modules.resolve("iprange.yml"),
                "blocker:\n  actions: [kick, 'alert {PLAYER} was blocked from {IP}', firewall]\n");
        // depends: [FoxGate] makes the host load FoxGate before CheckCanceller.
        HostRun.pluginJar(dir, "bungee.yml", CheckCanceller.class, "depends: [FoxGate]\n");
        host = HostRun.start("standin.bungee.BungeeHost", dir).started();
    }

    @AfterAll
    static void close() throws Exception {
        // close only stops a live process, so after stopUnloadsCleanly it does nothing.
        host.close();
    }

    @Test
    @Order(1)
    void startWritesTheDataFolder() {
        assertTrue(Files.isRegularFile(dir.resolve("plugins/FoxGate/config.yml")));
        assertTrue(Files.isRegularFile(dir.resolve("plugins/FoxGate/languages/messages_en_us.yml")));
    }

    @Test
    @Order(2)
    void loginCheck() throws Exception {
        // ^ and $ make the pattern match the whole line.
        host.ask("join Alice 5.5.5.5", "^ALLOWED Alice$");
        host.ask("foxgate add 9.9.9.9 deny", "MSG CONSOLE: .*9\\.9\\.9\\.9 has been added");
        // The refusal text spans lines; the next one gives the reason.
        host.ask("join Dan 9.9.9.9", "^DENIED Dan: ✘ You were blocked by FoxGate AntiVPN:");
        host.next("denied for being VPN or Proxy");
        // With the default maximum of 3 per address, L1 to L3 get in and L4 is denied, the next
        // line naming the limit.
        for (int i = 1; i <= 4; i++) {
            // An address stays marked as being checked until its result is stored, just after the login.
            Thread.sleep(1000);
            host.ask("join L" + i + " 4.4.4.4", i < 4 ? "^ALLOWED L" + i + "$" : "^DENIED L4: ");
        }
        host.next("too much connections in your same IP");
        host.ask("foxgate add 2a01:4f8:0:0:0:0:0:1 deny", "2a01:4f8:0:0:0:0:0:1 has been added"); // IPv6: the whole address is the key
        host.ask("join Sam 2a01:4f8:0:0:0:0:0:1", "^DENIED Sam: ");
        // Tom's neighbouring IPv6 address is not covered by the entry for Sam's.
        host.ask("join Tom 2a01:4f8:0:0:0:0:0:2", "^ALLOWED Tom$");
    }

    @Test
    @Order(3)
    void actionsKickRunTheConsoleCommandAndFirewall() throws Exception {
        // Bad's address is in a blocked range, so the alert, the FlameCord firewall line, the
        // refusal and the module line are expected in that order.
        host.ask("join Bad 130.185.255.7", "^MSG CONSOLE: \\[Alert\\] Bad was blocked from 130\\.185\\.255\\.7$");
        host.next("^\\[FlameCord\\] firewall 130\\.185\\.255\\.7: \\[FoxGate\\] The connection was denied!$");
        host.next("^DENIED Bad: ");
        host.next("^Module: IPRange$");
    }

    @Test
    @Order(4)
    void staffNoticesReachHoldersOnly() throws Exception {
        // Staff gets the permission before joining; Alice, online since loginCheck without it,
        // must receive no notice.
        host.send("perm Staff foxav.notifications");
        host.ask("join Staff 5.5.5.6", "^ALLOWED Staff$");
        host.send("join Bad2 145.14.133.5");
        host.next("^MSG Staff: .*Bad2 was kicked for joining with a blacklisted IPRange! \\(145\\.14\\.133\\.5\\)$");
        host.next("^\\[INFO\\] \\[FoxGate\\] .*Bad2 was kicked");
        assertFalse(host.seen("^MSG Alice: .*was kicked"));
    }

    @Test
    @Order(5)
    void foxgateCommandsAndTabCompletion() throws Exception {
        host.ask("foxgate help", "^MSG CONSOLE:  ▪ /foxgate whitelist");
        host.ask("tab fg whitelist a", "^TAB \\[add\\]$");
        // Mod holds only the command, status and whitelist permissions.
        for (String p : new String[] { "foxav.command", "foxav.command.status", "foxav.command.whitelist" }) host.send("perm Mod " + p);
        host.ask("join Mod 5.5.5.7", "^ALLOWED Mod$");
        host.ask("as Mod fg", "^MSG Mod:  ▪ /foxgate status");
        host.ask("as Mod /fg status 9.9.9.9", "^MSG Mod:  Viewing status of 9\\.9\\.9\\.9$");
        host.ask("tab Mod foxgate wh", "^TAB \\[whitelist\\]$");
        host.ask("as Mod fg whitelist add Bob", "^MSG Mod: .*Bob was whitelisted");
        host.ask("join Bob 130.185.255.8", "^ALLOWED Bob$");
        // Alice has no command permission, so she is refused.
        host.ask("as Alice fg status 9.9.9.9", "^MSG Alice: You do not have permission");
    }

    @Test
    @Order(6)
    void cancellingFoxGateCheckLetsThePlayerIn() throws Exception {
        // The test expects CheckCanceller's log line for Api1 and then entry; Api2 from the same
        // address is let in at once after the cancelled check.
        host.ask("join Api1 130.185.255.9", "^\\[INFO\\] \\[CheckCanceller\\] FoxGateCheck Api1 130\\.185\\.255\\.9$");
        host.next("^ALLOWED Api1$");
        host.ask("join Api2 130.185.255.9", "^ALLOWED Api2$"); // the cancelled check freed its address at once
    }

    @Test
    @Order(7)
    void stopUnloadsCleanly() throws Exception {
        // Only the output after the plugin's disable line is checked: it must end with STOPPED and
        // show no SEVERE or Exception.
        host.close();
        String stop = host.output().substring(host.output().indexOf("Disabling plugin FoxGate"));
        assertTrue(stop.contains("[CORE] Disabled!") && stop.endsWith("STOPPED"), stop);
        assertFalse(stop.contains("SEVERE") || stop.contains("Exception"), stop);
    }
}
