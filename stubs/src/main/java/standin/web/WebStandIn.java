// Stand-in for the outside web services the plugin calls (this is no real service), on loopback: a
// VPN-check API answering as ip-api.com does (GET /json/<ip>) from a list of flagged addresses and
// networks; the files of a folder (known hostname and range lists, ISP databases, the version text,
// language files); and, over HTTPS on port 443, the hosts the plugin's code names with no setting (the
// maker's backend, the update check, the translations), reached through the hosts file and trust store
// it writes for the host JVM. Like the backend, it refuses every request carrying a licence (the HWID
// header): 503 for the plugin jar, 418 for anything else.
package standin.web;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Started on a folder holding flagged.txt (a line each: an address or network, then the answer's
 * fields that are true, proxy when none is given, and how it answers: slow, unreadable, or down, which
 * drops the connection) and www/, the files served. It writes standin.p12 (its key pair, made with the
 * JDK's keytool), trust.p12 and hosts there.
 */
public final class WebStandIn implements AutoCloseable {
    /** The hosts the plugin names in its code, all answered here. */
    public static final List<String> HOSTS = List.of("central.example", "central.updates.example", "translations.example");
    private static final String PASS = "standin";
    private static final List<String> FIELDS = List.of("mobile", "proxy", "hosting");

    private final Path dir;
    private final Path www;
    private final Map<String, Set<String>> flagged = new LinkedHashMap<>();
    /** The addresses the VPN-check API was asked about. */
    public final Set<String> asked = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer http;
    private final HttpsServer https;

    private WebStandIn(Path dir, int httpPort, int httpsPort) throws Exception {
        this.dir = dir.toAbsolutePath();
        this.www = this.dir.resolve("www");
        for (String line : Files.readAllLines(dir.resolve("flagged.txt"))) {
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            if (!w[0].isEmpty()) flagged.put(w[0], Set.copyOf(Arrays.asList(w).subList(1, w.length)));
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
        }
        Files.writeString(dir.resolve("hosts"), loopback.getHostAddress() + " localhost " + String.join(" ", HOSTS) + "\n");
    }

    /** Serves dir on 127.0.0.1: HTTP on httpPort (0 for any free port), HTTPS on httpsPort. */
    public static WebStandIn start(Path dir, int httpPort, int httpsPort) throws Exception {
        return new WebStandIn(dir, httpPort, httpsPort);
    }

    /** Usage: WebStandIn <folder> [<HTTP port, default 8080> [<HTTPS port, default 443>]] */
    public static void main(String[] args) throws Exception {
        WebStandIn web = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("WEB serving " + web.www + " on http://127.0.0.1:" + web.port() + "/ and https://"
                + String.join(", https://", HOSTS) + "/ (127.0.0.1:" + web.https.getAddress().getPort() + ")");
        System.out.println("WEB host JVM options: " + String.join(" ", web.jvmOptions()));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** What the host JVM is given to reach the HTTPS hosts here. */
    public String[] jvmOptions() {
        return new String[] { "-Djdk.net.hosts.file=" + dir.resolve("hosts"), "-Djavax.net.ssl.trustStore=" + dir.resolve("trust.p12"),
                "-Djavax.net.ssl.trustStorePassword=" + PASS };
    }

    /** The key pair, made once with keytool, and a trust store of its certificate. */
    private SSLContext tls() throws Exception {
        Path key = dir.resolve("standin.p12");
        if (Files.notExists(key)) {
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "standin", "-keyalg", "EC", "-validity", "3650", "-dname", "CN=" + HOSTS.get(0),
                    "-ext", "san=dns:" + String.join(",dns:", HOSTS), "-storetype", "PKCS12", "-keystore", key.toString(),
                    "-storepass", PASS).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance(key.toFile(), PASS.toCharArray());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", ks.getCertificate("standin"));
        try (OutputStream out = Files.newOutputStream(dir.resolve("trust.p12"))) {
            trust.store(out, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try (x) {
            if (path.startsWith("/json/")) {
                vpn(x, path.substring(6));
            } else if (x.getRequestHeaders().containsKey("HWID")) {
                send(x, path.equals("/download/plugin") ? 503 : 418, null);
            } else {
                Path f = www.resolve(path.substring(1)).normalize();
                send(x, f.startsWith(www) && Files.isRegularFile(f) ? 200 : 404, f);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void vpn(HttpExchange x, String ip) throws IOException, InterruptedException {
        asked.add(ip);
        Set<String> w = flags(ip);
        System.out.println("WEB " + x.getRequestURI() + ": " + (w == null ? "clean" : "flagged " + w));
        if (w != null && w.contains("slow")) Thread.sleep(3000);
        if (w != null && w.contains("down")) return; // closed with no answer
        StringBuilder json = new StringBuilder("{\"status\":\"success\",\"query\":\"" + ip + "\"");
        boolean fields = w != null && w.stream().anyMatch(FIELDS::contains);
        for (String f : FIELDS)
            json.append(",\"").append(f).append("\":").append(w != null && (w.contains(f) || !fields && f.equals("proxy")));
        byte[] body = (w != null && w.contains("unreadable") ? "<html><body>429 Too Many Requests</body></html>" : json + "}")
                .getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
    }

    private void send(HttpExchange x, int status, Path file) throws IOException {
        System.out.println("WEB " + x.getRequestURI() + " (" + x.getRequestHeaders().getFirst("Host") + "): " + status);
        byte[] body = status == 200 ? Files.readAllBytes(file) : new byte[0];
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    /** The words of the first flagged line whose address or network holds ip, or null when none does. */
    private Set<String> flags(String ip) {
        if (!ip.matches("[0-9a-fA-F.:]+")) return null; // literals only, never a name lookup
        try {
            byte[] a = InetAddress.getByName(ip).getAddress();
            for (Map.Entry<String, Set<String>> e : flagged.entrySet()) {
                String[] n = e.getKey().split("/");
                byte[] net = InetAddress.getByName(n[0]).getAddress();
                int bits = n.length > 1 ? Integer.parseInt(n[1]) : net.length * 8, i = 0;
                while (net.length == a.length && i < bits && ((a[i / 8] ^ net[i / 8]) & (0x80 >> (i % 8))) == 0) i++;
                if (net.length == a.length && i == bits) return e.getValue();
            }
        } catch (IOException ignored) {}
        return null;
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }
}
