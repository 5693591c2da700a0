/*
 * Runs the plugin on the ViaProxy host with a second plugin, Watcher, that prints and may cancel
 * each FoxGateCheck. The host starts once with an IP-range blocker that kicks and runs a say
 * command. Tests join players, run commands on the console and match the output. startAndStop has
 * order Integer.MAX_VALUE, above the default given to the other methods, so it runs last; it
 * closes the shared host.
 */
package prideria.foxgate.viaproxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lenni0451.lambdaevents.EventHandler;
import net.raphimc.viaproxy.ViaProxy;
import net.raphimc.viaproxy.plugins.ViaProxyPlugin;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import prideria.foxgate.HostRun;
import prideria.foxgate.proxy.viaproxy.FoxGateCheck;

/** The plugin on the ViaProxy stand-in host, with a second plugin listening to FoxGateCheck. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViaProxyIT {
    @TempDir
    static Path dir;
    static HostRun host;

    /** Another plugin: it logs every FoxGateCheck it sees and cancels those of names starting with Trusted. */
    public static class Watcher extends ViaProxyPlugin {
        @Override
        public void onEnable() {
            // Registering with the proxy's event manager is what lets onCheck receive
            // FoxGateCheck.
            ViaProxy.EVENT_MANAGER.register(this);
        }

        @EventHandler
        public void onCheck(FoxGateCheck c) {
            System.out.println("FoxGateCheck for " + c.getUsername() + " " + c.getIP());
            // A cancelled check admits the player whatever the verdict would be.
            c.setCancelled(c.getUsername().startsWith("Trusted"));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path modules = Files.createDirectories(dir.resolve("plugins/FoxGate/modules"));
        Files.writeString(modules.resolve("iprange.yml"), "blocker:\n  actions:\n  - kick\n  - say blocked {PLAYER} {IP}\n");
        // Packs Watcher into a plugin jar that the host loads when it starts.
        HostRun.pluginJar(dir, "viaproxy.yml", Watcher.class, "");
        host = HostRun.start("standin.viaproxy.ViaProxyHost", dir).started();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void loginCheck() throws Exception {
        host.ask("join Alice 45.33.10.1", "^ALLOWED Alice");
        host.ask("foxgate add 91.200.1.1 deny", "91.200.1.1 has been added");
        // The deny entry refuses Mal, and the next line gives the VPN or proxy reason.
        host.ask("join Mal 91.200.1.1", "^DENIED Mal: ✘ You were blocked by FoxGate");
        host.next("denied for being VPN or Proxy");
        // The IP limiter exempts ViaProxy: a fourth name from one address still gets in.
        for (String name : new String[] { "Ann", "Ben", "Cid", "Dan" }) host.ask("join " + name + " 45.33.20.1", "^ALLOWED " + name);
        // IPv6 clients are told apart by their whole address.
        host.ask("foxgate add 2a00:1450:4001:81c:0:0:0:99 deny", "has been added");
        // The short IPv6 form is printed expanded. ::98 differs from the denied ::99 and is
        // allowed, while ::99 is refused.
        host.ask("join Six 2a00:1450:4001:81c::98", "^FoxGateCheck for Six 2a00:1450:4001:81c:0:0:0:98$");
        host.next("^ALLOWED Six");
        host.ask("join Nine 2a00:1450:4001:81c::99", "^DENIED Nine: ✘ You were blocked");
    }

    @Test
    void actions() throws Exception {
        host.ask("join Bob 130.185.255.7", "^DENIED Bob: ✘ You were blocked");
        // The kick text names the malicious range; then the say action runs with its placeholders
        // filled and is reported as unknown.
        host.next("malicious range");
        host.next("Unknown command: say blocked Bob 130.185.255.7$");
    }

    @Test
    void commands() throws Exception {
        host.ask("foxgate help", "^MSG CONSOLE:  ▪ /foxgate add");
        host.ask("fg status 45.33.40.1", "Viewing status of 45.33.40.1");
        // Whitelisting by name is confirmed with type Name.
        host.ask("fg whitelist add Carol", "^MSG CONSOLE: .*Carol was whitelisted in the config with type Name");
        host.ask("join Eve 45.33.40.2", "^ALLOWED Eve");
        // The alts listing for Eve's address shows her last connection.
        host.ask("foxgate alts 45.33.40.2", "Viewing Alts of 45.33.40.2");
        host.next("▪ Eve - Last connection");
    }

    @Test
    void apiEvent() throws Exception {
        host.ask("join Gil 45.33.50.1", "^FoxGateCheck for Gil 45.33.50.1$");
        host.next("^ALLOWED Gil");
        // The Watcher cancels TrustedTom's check, so he gets in.
        host.ask("join TrustedTom 45.33.50.2", "^ALLOWED TrustedTom");
        host.ask("join TrustedTim 45.33.50.2", "^ALLOWED TrustedTim"); // the cancelled check freed its address at once
    }

    @Test
    void consoleFilter() throws Exception {
        host.ask("join Hal 45.33.60.1", "^ALLOWED Hal");
        // Shown for an allowed address (its connect line may fall while the check runs, and is hidden then).
        host.ask("quit Hal", "\\[DISCONNECT\\] \\(45\\.33\\.60\\.1:");
        host.ask("foxgate add 91.200.2.2 deny", "91.200.2.2 has been added");
        host.ask("join Ivy 91.200.2.2", "^DENIED Ivy");
        // The reply to an unknown command marks that the console has printed everything before it,
        // so the check below sees Ivy's whole join.
        host.ask("say done", "Unknown command: say done");
        // No connect line with Ivy's denied address may appear.
        assertFalse(host.seen("CONNECT\\] \\(91\\.200\\.2\\.2"), host.output());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void startAndStop() throws Exception {
        // config.yml was written when the shared host started.
        assertTrue(Files.exists(dir.resolve("plugins/FoxGate/config.yml")));
        host.close();
        host.next("\\[CORE\\] Disabled!");
        host.next("^STOPPED");
    }
}
