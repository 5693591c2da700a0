package prideria.foxgate.services;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prideria.foxgate.HostRun;

/**
 * The hosts the plugin's code names, answered by the web stand-in over HTTPS on the Bukkit stand-in
 * host: the maker's backend, which refuses every request carrying a licence, the update check (it
 * serves 1.0.1) and the translations (Spanish is served). The host's known ranges were cached ten
 * hours ago, so they are fetched again at the start.
 */
class BackendIT {
    @TempDir
    static Path dir;
    static HostRun host;

    @BeforeAll
    static void start() throws Exception {
        Services.files(dir, Map.of("cache/known-ranges.json5", "[\"45.83.60.*\"]\n"));
        Files.setLastModifiedTime(dir.resolve("plugins/FoxGate/cache/known-ranges.json5"), FileTime.from(Instant.now().minus(10, ChronoUnit.HOURS)));
        host = Services.host(dir, Map.of("config.yml", "configuration:\n  language: es_es\n", "modules/ispfilter.yml", Services.KNOWN_HOSTNAMES));
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void theUpdateCheckLogsTheNewerVersion() throws Exception {
        host.waitSeen("\\[UPDATER\\] A new version of FoxGate has been found\\.", "\\[UPDATER\\] Latest version is: 1\\.0\\.1$");
    }

    @Test
    void updatePluginEndsInTheLicenceRefusal() throws Exception {
        host.ask("foxgate update plugin", "MSG CONSOLE: FGT ► Descargando el plugin\\.\\.\\.");
        host.next("MSG CONSOLE: FGT ► Tu licencia no es válida, pon una clave válida para esta acción\\.");
    }

    @Test
    void refusedRangesKeepTheCachedList() throws Exception {
        host.waitSeen("\\[IPR\\] 418 - I'm a teapot uwu", "\\[IPR\\] Loaded 1 Ranges entries from Default Central\\.");
        host.ask("join Ned 45.83.60.7", "DENIED Ned: .*Module: IPRange");
    }

    @Test
    void refusedHostnamesUnloadThePlugin(@TempDir Path other, @TempDir Path via) throws Exception {
        try (HostRun d = Services.host(other)) {
            d.waitSeen("\\[ISP\\] 418 - I'm a teapot uwu", "\\[CORE\\] Disabled!");
            d.ask("join Pia 130.185.255.9", "ALLOWED Pia"); // the default ranges refuse it while the plugin runs
        }
        HostRun v = HostRun.start("standin.viaproxy.ViaProxyHost", via, Services.web().jvmOptions());
        v.waitSeen("\\[ISP\\] 418 - I'm a teapot uwu", "\\[CORE\\] Disabled!");
        v.close(); // and the host stops it again
        v.next("^STOPPED");
        assertFalse(v.seen("ERROR stop|NioClient"), v.output());
    }

    @Test
    void spanishIsDownloadedAndUsed() throws Exception {
        assertTrue(Files.readString(dir.resolve("plugins/FoxGate/languages/messages_es_es.yml")).contains("no es una IP válida"));
        host.ask("foxgate status", "MSG CONSOLE: FGT ► N/A no es una IP válida\\.");
    }
}
