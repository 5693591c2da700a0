package prideria.foxgate.proxy.common;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Downloads the newest plugin jar from the backend and puts it in place of the running one, for
 * the next start.
 */
public final class AutoUpdater {

    /**
     * Never throws: every failure completes the future exceptionally. A non-200 answer fails it
     * with the bare status code as message ("503": the key was refused). manual is true when a
     * command asked for it, which reports the outcome itself; otherwise the outcome is logged.
     */
    public static CompletableFuture<Void> update(boolean manual) {
        CompletableFuture<Void> f = CompletableFuture.runAsync(() -> {
            try {
                download();
            } catch (Exception e) {
                throw new CompletionException(e.getMessage() != null ? e : new Exception(e.toString(), e));
            }
        });
        if (!manual) {
            f.whenComplete((r, e) -> {
                if (e != null) {
                    SharedFunctions.logger.warning("[UPDATER] Could not download the new version: " + e.getCause().getMessage());
                }
            });
        }
        return f;
    }

    private static void download() throws Exception {
        FoxGateAPI api = FoxGateAPI.INSTANCE;
        File running = api.getPluginFile();
        if (running == null || !running.isFile()) throw new Exception("The plugin is not running from a jar.");
        String apiVersion = api.fg_api_v;
        String version = api.getVersion();

        HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .version(HttpClient.Version.HTTP_2)
            .build();

        HttpRequest.Builder request = HttpRequest.newBuilder()
            .uri(URI.create("https://central.example/download/plugin"))
            .timeout(Duration.ofSeconds(30))
            .GET()
            .header("User-Agent", "FoxGate (" + api.fg_api_type + ") - (API" + apiVersion + ") (v" + version + ")")
            .header("API", apiVersion)
            .header("HWID", AntiMalware.getHWID())
            .header("Version", version);

        SharedFunctions.logger.info("[UPDATER] Downloading the latest version of FoxGate...");
        HttpResponse<InputStream> response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream input = response.body()) {
            if (response.statusCode() != 200) throw new Exception(String.valueOf(response.statusCode()));
            long size = response.headers().firstValueAsLong("X-File-Size")
                .orElse(response.headers().firstValueAsLong("Content-Length").orElse(-1L));
            DownloadUtils.copyWithProgress(input, running.toPath(), size, "UPDATER");
        }
        SharedFunctions.logger.info("[UPDATER] Downloaded the latest version. Restart your server to apply it.");
    }
}
