/*
 * Runs the ISP filter, the IP ranges and the bogon check on one host, started once for the class.
 * The host reads its ISP database, known hostnames and known ranges from the local web server, and
 * resolves hostnames through dnsmasq at 127.0.0.1. Staff player Mod joins first with the
 * notification permission, so refusal notices can be matched as messages to Mod. Two tests replace
 * served files and then run an update command, so the host picks up the new data.
 */
package prideria.foxgate.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prideria.foxgate.HostRun;

/**
 * The ISP filter, the IP ranges and the bogon check on the Bukkit stand-in host, with staff (Mod)
 * online: the ISP database from the custom provider (the web stand-in), hostnames by reverse DNS from
 * dnsmasq, the known hostnames and ranges from the stand-in's lists, range patterns of both kinds, and
 * a bogon kick text naming the player.
 */
class FiltersIT {
    @TempDir
    static Path dir;
    static HostRun host;

    @BeforeAll
    static void start() throws Exception {
        // dnsmasq must be running before the host starts, because reverse DNS is enabled with
        // resolver 127.0.0.1.
        Services.dns();
        // {WEB} becomes the web server's URL when the files are written. The vpn-provider pattern
        // is inserted right after "blocker:" in the shared block, so both entries sit under one
        // blocker key. In iprange.yml, .15 and .16 are bypassed inside the blocked
        // 45.83.41.[10-20] span.
        host = Services.host(dir, Map.of(
                "modules/ispfilter.yml", "provider:\n  use: custom\n  custom:\n    url: {WEB}isp.mmdb\n"
                        + "hostnames:\n  reverse_dns: true\n  resolver: 127.0.0.1\n"
                        + Services.KNOWN_HOSTNAMES.replace("blocker:\n", "blocker:\n  hostnames:\n  - '*.vpn-provider.example'\n"),
                "modules/iprange.yml", "bypass:\n  list:\n  - '45.83.41.[15-16]'\nblocker:\n  list:\n  - '45.83.40.*'\n  - '45.83.41.[10-20]'\n"
                        + "  known:\n    provider:\n      enabled: true\n      url: {WEB}known-ranges.json\n",
                "languages/messages_en_us.yml", "message:\n  kick:\n    bogon: '{PLAYER} came from the bogon {IP}'\n"));
        // Mod gets the permission before joining, so the refusal notices below reach it.
        host.send("perm Mod foxav.notifications");
        host.ask("join Mod 81.2.69.30", "ALLOWED Mod");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void theIspNameComesFromTheDatabase() throws Exception {
        // The status lookup, the kick text and the notice to Mod all carry the ISP name from the
        // served database built from isp.txt.
        host.ask("foxgate status 45.83.20.5", "ISP: M247 Europe SRL");
        host.ask("join Ike 45.83.20.5", "DENIED Ike: .*The Internet Service Provider \"M247 Europe SRL\" .*45\\.83\\.20\\.5 - M247 Europe SRL \\(N/A\\) Module: ISPFilter");
        host.waitSeen("MSG Mod: FGT ► Ike was kicked for joining with a blacklisted ISP: M247 Europe SRL! \\(45\\.83\\.20\\.5\\)");
    }

    @Test
    void theBlockerRefusesByHostnameAndTheBypassLetsAMatchIn() throws Exception {
        // The hostname comes from dnsmasq's reverse record and matches the
        // '*.vpn-provider.example' blocker pattern added in start.
        host.ask("foxgate status 45.83.22.9", "Hostname: node9.vpn-provider.example");
        host.ask("join Hal 45.83.22.9", "DENIED Hal: .*\"Hetzner Online GmbH\".*Module: ISPFilter");
        host.ask("join Bea 45.83.21.5", "ALLOWED Bea"); // node5.vpn-provider.example, of Cloudflare, Inc., a bypassed ISP
    }

    @Test
    void knownHostnamesComeFromTheProviderAndUpdateFetchesThemAgain() throws Exception {
        // At startup the plugin logs how many known hostnames it loaded from the served list.
        assertTrue(host.seen("\\[ISP\\] Loaded 1 Hostnames entries from External Provider \\(127\\.0\\.0\\.1\\)\\."));
        host.ask("join Eli 45.83.22.10", "DENIED Eli: .*Module: ISPFilter"); // exit-10.relay.example
        // A JSON list holding a number instead of names makes the update report the backend as
        // down.
        Services.www("known-hostnames.json", "[1]"); // not a list of names
        host.ask("foxgate update hostnames", "Our backend seems to be down or unstable");
        Services.www("known-hostnames.json", "[\"exit-*.relay.example\", \"*.fresh-vpn.example\"]");
        // The first update answers just before it clears its running mark.
        while (host.ask("foxgate update hostnames", "Downloaded latest Hostnames|already downloading").contains("already"))
            Thread.sleep(100);
        // Reached only after an update has downloaded the new list, so gw.fresh-vpn.example now
        // matches "*.fresh-vpn.example".
        host.ask("join Gus 45.83.22.11", "DENIED Gus: .*Module: ISPFilter"); // gw.fresh-vpn.example
    }

    @Test
    void updateAsnDownloadsTheDatabaseAgain() throws Exception {
        // The 2 MiB of "x" (1 << 21 = 2,097,152 bytes) is not a database. The update still reports
        // a download, and the status below shows the previous data is kept.
        Services.www("isp.mmdb", "x".repeat(1 << 21)); // no database: the one loaded stays in use
        host.ask("foxgate update asn", "Downloading ASN\\.\\.\\.");
        host.next("Downloaded latest ASN");
        host.ask("foxgate status 45.83.20.5", "ISP: M247 Europe SRL");
        Services.isp(Files.readString(Services.DATA.resolve("isp.txt")) + "45.83.23.0/24 Example Transit Ltd\n");
        host.ask("foxgate update asn", "Downloading ASN\\.\\.\\.");
        host.next("Downloaded latest ASN");
        host.ask("foxgate status 45.83.23.4", "ISP: Example Transit Ltd");
    }

    @Test
    void aFallbackProvidersDatabaseIsReadInItsOwnFormat(@TempDir Path server) throws Exception {
        // ZCL's file (IPLocate format) is not served, so ZC's (IPInfo format) is downloaded instead.
        try (HostRun other = Services.host(server, Map.of("modules/ispfilter.yml",
                "provider:\n  use: zcl\n  fallback:\n  - zc\n" + Services.KNOWN_HOSTNAMES))) {
            // The ISP name in the status proves the fallback file was parsed.
            other.ask("foxgate status 45.83.20.5", "ISP: M247 Europe SRL");
        }
    }

    @Test
    void rangePatternsRefuseOrAdmit() throws Exception {
        host.ask("join Ray 45.83.40.77", "DENIED Ray: .*Module: IPRange");
        host.ask("join Rex 45.83.41.12", "DENIED Rex: .*Module: IPRange");
        host.ask("join Roy 45.83.41.25", "ALLOWED Roy");
        host.ask("join Ria 45.83.41.15", "ALLOWED Ria"); // bypassed
    }

    @Test
    void knownRangesComeFromTheProviderAndUpdateFetchesThemAgain() throws Exception {
        host.ask("join Kim 45.83.50.3", "DENIED Kim: .*Module: IPRange");
        Services.www("known-ranges.json", "[\"45.83.50.*\", \"45.83.51.*\"]");
        host.ask("foxgate update ranges", "Downloaded latest Ranges");
        host.ask("join Kai 45.83.51.3", "DENIED Kai: .*Module: IPRange");
    }

    @Test
    void aBogonAddressIsRefusedNotifiedAndStored() throws Exception {
        // The custom bogon kick text fills in {PLAYER} and {IP}, and the $ requires that nothing
        // follows.
        host.ask("join Bo 10.20.30.40", "DENIED Bo: Bo came from the bogon 10\\.20\\.30\\.40$");
        host.waitSeen("MSG Mod: FGT ► Bo tried to join from a bogon IP: 10\\.20\\.30\\.40!");
        // status checks the verdict stored for the address.
        host.status("10.20.30.40", "Blocked for Bogon IP.");
    }
}
