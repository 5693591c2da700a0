package prideria.foxgate.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import prideria.foxgate.HostRun;
import standin.web.WebStandIn;

/**
 * What the services tests share, started once for all of them: the web stand-in serving a copy of
 * the test data in src/test/resources/services (the ISP database written from isp.txt by isp-db.pl,
 * also as the backend's download), and dnsmasq on 127.0.0.1:53 answering the reverse lookups of
 * dns-hosts. Hosts are Bukkit stand-in hosts given the stand-in's hosts file and trust store.
 */
final class Services {
    static final Path DATA = Path.of(URI.create(Services.class.getResource("/services/isp.txt").toString())).getParent();
    /** An ispfilter.yml taking the known hostnames from the stand-in, not from the backend, which would refuse them. */
    static final String KNOWN_HOSTNAMES = "blocker:\n  known:\n    provider:\n      enabled: true\n      url: {WEB}known-hostnames.json\n";
    private static Path dir;
    private static WebStandIn web;
    private static Process dns;

    static synchronized WebStandIn web() throws Exception {
        if (web == null) {
            dir = Files.createTempDirectory("foxgate-web");
            try (Stream<Path> s = Files.walk(DATA)) {
                for (Path p : s.filter(Files::isRegularFile).toList()) {
                    Path copy = dir.resolve(DATA.relativize(p).toString());
                    Files.createDirectories(copy.getParent());
                    Files.copy(p, copy);
                }
            }
            isp(Files.readString(DATA.resolve("isp.txt")));
            Files.copy(dir.resolve("www/isp.mmdb"), Files.createDirectories(dir.resolve("www/download")).resolve("ipinfo"));
            web = WebStandIn.start(dir, 0, 443);
            Runtime.getRuntime().addShutdownHook(new Thread(web::close));
        }
        return web;
    }

    /** Writes the served ISP database www/isp.mmdb from a list of networks and ISP names, with isp-db.pl. */
    static void isp(String list) throws Exception {
        Path txt = Files.writeString(dir.resolve("isp.txt"), list);
        Process p = new ProcessBuilder("perl", DATA.resolve("isp-db.pl").toString(), txt.toString(), dir.resolve("www/isp.mmdb").toString())
                .inheritIO().start();
        assertTrue(p.waitFor() == 0, "isp-db.pl failed");
    }

    /** Replaces a served file. */
    static void www(String name, String content) throws Exception {
        Files.writeString(dir.resolve("www").resolve(name), content);
    }

    /** Starts dnsmasq, once, on 127.0.0.1:53 with the records of dns-hosts. */
    static synchronized void dns() throws Exception {
        if (dns == null) {
            dns = new ProcessBuilder("dnsmasq", "-C", "/dev/null", "--keep-in-foreground", "--log-facility=-", "--port=53",
                    "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts", "--pid-file=",
                    "--addn-hosts=" + DATA.resolve("dns-hosts")).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(dns::destroy));
        }
    }

    /** Writes FoxGate files into the server folder, {WEB} standing for the stand-in's URL. */
    static void files(Path server, Map<String, String> files) throws Exception {
        String url = "http://127.0.0.1:" + web().port() + "/";
        for (Map.Entry<String, String> f : files.entrySet()) {
            Path p = server.resolve("plugins/FoxGate").resolve(f.getKey());
            Files.createDirectories(p.getParent());
            Files.writeString(p, f.getValue().replace("{WEB}", url));
        }
    }

    /** Starts a Bukkit stand-in host on the server folder, reaching the stand-in for the hosts the plugin names. */
    static HostRun host(Path server) throws Exception {
        return HostRun.start("standin.bukkit.BukkitHost", server, web().jvmOptions());
    }

    /** Starts a host with those files, and waits until the plugin is up. */
    static HostRun host(Path server, Map<String, String> files) throws Exception {
        files(server, files);
        return host(server).started();
    }
}
