/*
 * Exercises the VPN check through two service entries. One is the entry from the test resources,
 * its base URL pointed at the local web server. The other is a keyed entry answered by an
 * HttpServer inside the test. The host starts once with maxFlags 1, a kick and a console say as
 * actions, and French as language, and Mod joins first with notifications. Tests then join players
 * from addresses whose served answers decide the verdict, and read the stored result through
 * status.
 */
package prideria.foxgate.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import prideria.foxgate.HostRun;
import standin.web.WebStandIn;

/**
 * The VPN check on the Bukkit stand-in host, through a copy of the shipped ip-api entry pointed at the
 * web stand-in, with one flag enough (maxFlags 1), a console command among the actions, staff (Mod)
 * online, and a language the translations stand-in does not serve. A second entry, keyed, asks the
 * test's own server, which flags 81.2.69.170 only to requests whose X-Key header is the entry's key;
 * its vls is left empty, which counts as 1.
 */
class VpnCheckIT {
    @TempDir
    static Path dir;
    static HostRun host;
    static HttpServer keyed;

    @BeforeAll
    static void start() throws Exception {
        // The entry's base URL is replaced by {WEB}, which files() turns into the local web
        // server's address.
        String entry = new String(VpnCheckIT.class.getResourceAsStream("/services/ipapi.yml").readAllBytes(), StandardCharsets.UTF_8)
                .replace("http://ip-api.com/", "{WEB}");
        // Port 0 lets the system pick a free port, which is read back when keyedEntry is built.
        keyed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        keyed.createContext("/", x -> {
            byte[] body = ("{\"proxy\":" + ("abc".equals(x.getRequestHeaders().getFirst("X-Key"))
                    && x.getRequestURI().getPath().equals("/81.2.69.170")) + "}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            // Closing the exchange finishes the response for the client.
            x.close();
        });
        keyed.start();
        // The address replaces {IP} in the URL, and the header's {KEY} must be filled with key abc
        // for the server to flag anything.
        String keyedEntry = "enabled: true\nurl: http://127.0.0.1:" + keyed.getAddress().getPort()
                + "/{IP}\nkey: abc\nvls: ''\nheaders:\n  X-Key: '{KEY}'\nvalues:\n  fields:\n  - proxy\n";
        // The French language file is not served, which the last test relies on. The say action
        // fills in {PLAYER} and {IP}.
        host = Services.host(dir, Map.of("services/ipapi.yml", entry, "services/keyed.yml", keyedEntry,
                "modules/ispfilter.yml", Services.KNOWN_HOSTNAMES,
                "config.yml", "configuration:\n  language: fr_fr\nantivpn:\n  maxFlags: 1\n  actions:\n  - kick\n  - say {PLAYER} {IP}\n"));
        host.send("perm Mod foxav.notifications");
        host.ask("join Mod 81.2.69.10", "ALLOWED Mod");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        // stop(0) shuts the keyed server down without waiting for exchanges in progress.
        keyed.stop(0);
    }

    @Test
    void aFlaggedAddressIsRefusedNotifiedStoredAndActedOn() throws Exception {
        // With maxFlags 1 a single flag is enough to refuse. The ISP and hostname fields show N/A
        // here.
        host.ask("join Vic 45.83.10.5", "DENIED Vic: ✘ You were blocked by FoxGate AntiVPN: .*being VPN or Proxy\\..*45\\.83\\.10\\.5 - N/A \\(N/A\\) Module: Services");
        host.waitSeen("MSG Mod: FGT ► Vic was detected using a VPN and was kicked! \\(45\\.83\\.10\\.5\\)", "\\[Server\\] Vic 45\\.83\\.10\\.5$");
        // (1/1) is the flags counted against maxFlags.
        host.status("45.83.10.5", "Status: Blocked. (1/1)");
    }

    @Test
    void theKeyInAnEntrysHeadersIsSentAsTheEntrysKey() throws Exception {
        host.ask("join Kev 81.2.69.170", "DENIED Kev: .*Module: Services");
    }

    @Test
    void aCleanAddressIsAllowedAndStored() throws Exception {
        host.ask("join Cal 81.2.69.20", "ALLOWED Cal");
        // (0/1): the allowed address had no flag against a maximum of 1.
        host.status("81.2.69.20", "Status: Verified. (0/1)");
        host.ask("join Mia 45.83.12.7", "ALLOWED Mia"); // flagged, but mobile: the entry's bypass condition
    }

    @Test
    void theCheckCommandGivesTheSameVerdicts() throws Exception {
        host.ask("foxgate check 45.83.10.6", "45\\.83\\.10\\.6 was successfully checked");
        host.status("45.83.10.6", "Status: Blocked.");
        host.ask("foxgate check 81.2.69.21", "81\\.2\\.69\\.21 was successfully checked");
        host.status("81.2.69.21", "Status: Verified.");
    }

    @Test
    void aServiceThatIsDownOrUnreadableBlocksNobody() throws Exception {
        // The check lets both players in rather than refusing when the service gives no usable
        // answer.
        host.ask("join Dee 45.83.13.3", "ALLOWED Dee");
        host.ask("join Uli 45.83.13.2", "ALLOWED Uli");
    }

    @Test
    void aSecondLoginWhileTheFirstIsCheckedGetsTheCheckingMessage() throws Exception {
        WebStandIn web = Services.web();
        // send does not wait for an answer, so Sam's check is still running when Tom joins.
        host.send("join& Sam 45.83.13.1");
        // Polls the web server's record of requested addresses every 100 ms, for up to about 10 s,
        // so Tom joins only after Sam's lookup has reached it.
        for (int i = 0; !web.asked.contains("45.83.13.1"); i++) {
            assertTrue(i < 100, "Sam's address was never checked");
            Thread.sleep(100);
        }
        // Tom uses the address still being checked and is refused with the checking message.
        host.ask("join Tom 45.83.13.1", "DENIED Tom: ✘ You were blocked by FoxGate AntiVPN: .*checking your connection\\.");
        host.next("ALLOWED Sam"); // the slow answer came too late to count
    }

    @Test
    void anUnservedLanguageFallsBackToTheEnglishDefaults() throws Exception {
        // The failed download of fr_fr is logged with its 404, and messages stay in English.
        assertTrue(host.seen("\\[LANG\\] Could not download language file \\(fr_fr\\): HTTP 404"));
        host.ask("foxgate status", "MSG CONSOLE: FGT ► N/A is not a valid IP!");
    }
}
