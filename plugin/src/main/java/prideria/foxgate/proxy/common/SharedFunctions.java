/*
 * Keeps the plugin's shared state in static fields and offers three helpers built on it: a centred
 * startup banner, copying bundled resources out of the plugin jar, and an asynchronous update
 * check. The banner and the update check both read logger and ver, and the update check also
 * dereferences file, so these must be assigned before either runs. When the remote version differs
 * from the local one, the update check calls AutoUpdater.update(false).
 */
package prideria.foxgate.proxy.common;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.time.Duration;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Logger;

public class SharedFunctions {
  public static Logger logger;
  /**
   * Compared to the remote version after removing "-pv", so "2.1-pv" is checked as "2.1".
   */
  public static String ver = "N/A";
  public static String plat_ver = "N/A";
  public static FilesManager file = null;
  public static DatabaseManager database = null;
  public static CacheManager cache = null;
  public static WhitelistManager whitelist = null;
  public static Path path = null;
  public static Object classloader = null;
  public static boolean SHUTDOWN = false;
  public static boolean DEBUG = false;
  public static boolean DEBUG_EVENTS = false;
  public static boolean DEBUG_SERVICES = false;
  public static boolean DEBUG_ACTIONS = false;
  
  public static void header() {
    logCentered("");
    logCentered("______           _____         _        ");
    logCentered("|  ___|         |  __ \\       | |       ");
    logCentered("| |_  ___ __  __| |  \\/  __ _ | |_  ___ ");
    logCentered("|  _|/ _ \\\\ \\/ /| | __  / _` || __|/ _ \\");
    logCentered("| | | (_) |>  < | |_\\ \\| (_| || |_|  __/");
    logCentered("\\_|  \\___//_/\\_\\ \\____/ \\__,_| \\__|\\___|");
    logCentered("The #1 AntiVPN Plugin for your server.");
    logCentered("");
    logCentered("Free Edition ("+ver+")");
    logCentered("Give your review and use our discord server for support!");
    logCentered("~ PluginDev42 (Kit) love's you");
    logCentered("");
  }

  /**
   * Pads with leading spaces to centre within 53 characters: the 38-character tagline gets
   * (53-38)/2 = 7 spaces and an empty line gets 26. A message longer than 53 gives negative
   * padding, so the loop never runs and it prints unpadded.
   */
  private static void logCentered(String message) {
    int labelWidth = 53;
    int messageWidth = message.length();
    int padding = (labelWidth - messageWidth) / 2;
    StringBuilder padded = new StringBuilder();
    
    for (int i = 0; i < padding; i++) {
        padded.append(" ");
    }

    padded.append(message);
    logger.info(padded.toString());
  }

  /**
   * Copies each file entry of this class's jar whose name starts with prefix into target, keeping
   * the rest of the path: with prefix "lang/", entry "lang/en.yml" goes to target/en.yml. Files
   * already present are never overwritten, and any exception silently ends the copy, keeping
   * whatever was written so far.
   */
  public static void copyDirectoryFromJar(String prefix, Path target) {
    CodeSource src = SharedFunctions.class.getProtectionDomain().getCodeSource();
    if (src == null) return;

    try (JarInputStream jarStream = new JarInputStream(src.getLocation().openStream())) {
      JarEntry entry;
      while ((entry = jarStream.getNextJarEntry()) != null) {
        if (entry.getName().startsWith(prefix) && !entry.isDirectory()) {
          String relativePath = entry.getName().substring(prefix.length());
          Path outFile = target.resolve(relativePath);
          
          if (!Files.exists(outFile)) {
            Files.createDirectories(outFile.getParent());
            try (InputStream in = SharedFunctions.class.getClassLoader().getResourceAsStream(entry.getName())) {
              if (in != null) {
                Files.copy(in, outFile);
              }
            }
          }
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Skips entirely when the config checker flag is off; otherwise it sends the GET and returns at
   * once, and the reply is handled on the HTTP client's threads. Redirects are not followed, so a
   * 3xx reply is logged as a failed check with its status code.
   */
  public static void checkForUpdates() {
    if (!file.getConfig().getConfiguration().getChecker()) return;
    logger.info("[UPDATER] Scanning for new versions...");
    HttpClient client = HttpClient.newBuilder()
    .version(HttpClient.Version.HTTP_2)
    .connectTimeout(Duration.ofSeconds(3))
    .followRedirects(HttpClient.Redirect.NEVER)
    .build();

    HttpRequest request = HttpRequest.newBuilder()
    .uri(URI.create("https://central.updates.example/foxgate-version"))
    .timeout(Duration.ofSeconds(3))
    .GET()
    .build();

    client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenAccept(r -> {
      if (r.statusCode() == 200) {
        String latestVersion = r.body().trim();
        String currentVersion = ver.replace("-pv", "");

        // Any difference counts as an update, not only a higher remote version; exceptions thrown
        // by the updater are swallowed.
        if (!latestVersion.equals(currentVersion)) {
          logger.info("[UPDATER] A new version of FoxGate has been found.");
          logger.info("[UPDATER] Your version is: " + currentVersion);
          logger.info("[UPDATER] Latest version is: " + latestVersion);
          try {
            AutoUpdater.update(false);
          } catch (Exception e) {}
        } else {
          logger.info("[UPDATER] You are using the latest version of FoxGate.");
        }
      } else {
        logger.warning("[UPDATER] Failed to check for updates! HTTP status code: " + r.statusCode());
      }
    }).exceptionally(ex -> {
      // Runs on timeouts and connection errors, and also when the thenAccept callback itself
      // throws, because this stage is chained after it.
      logger.warning("[UPDATER] An error occurred while checking for updates. Probably your provider it's blocking our Central (central.updates.example)");
      return null;
    });
  }
}
