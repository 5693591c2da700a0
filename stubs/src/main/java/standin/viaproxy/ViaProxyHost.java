// Stand-in ViaProxy host for this project (FoxGate): no real proxy, only what the plugin and the console lines need.
package standin.viaproxy;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Log4J2LoggerFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.raphimc.viaproxy.ViaProxy;
import net.raphimc.viaproxy.plugins.ViaProxyPlugin;
import net.raphimc.viaproxy.plugins.events.ConnectEvent;
import net.raphimc.viaproxy.plugins.events.ConsoleCommandEvent;
import net.raphimc.viaproxy.plugins.events.PreConnectEvent;
import net.raphimc.viaproxy.protocoltranslator.viaproxy.ProxyConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

import standin.LuckPermsStandIn;
import standin.StandInHost;

/**
 * Loads the plugins of plugins/ by their viaproxy.yml, fires PreConnectEvent and ConnectEvent for
 * `join` on a client channel (an EmbeddedChannel) that a kick or `quit` closes, and logs the
 * connect and disconnect lines through log4j2. Console lines go out as ConsoleCommandEvent.
 */
public class ViaProxyHost extends StandInHost {
    private static final Logger LOG = LogManager.getLogger("ViaProxy");
    private final Map<String, EmbeddedChannel> players = new ConcurrentHashMap<>();
    private final AtomicInteger port = new AtomicInteger(50000);
    private final List<ViaProxyPlugin> plugins = new ArrayList<>();

    ViaProxyHost(Path dir) {
        super(dir);
    }

    public static void main(String[] args) throws Exception {
        // With a common pool of parallelism 1 (two CPUs or fewer), CompletableFuture runs its async steps
        // on threads outside the pool, where the end-of-check wait in join() cannot see them; so the
        // parallelism is fixed for this JVM before anything uses the pool.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
        julToLog4j();
        InternalLoggerFactory.setDefaultFactory(Log4J2LoggerFactory.INSTANCE);
        ViaProxyHost host = new ViaProxyHost(Path.of(args.length > 0 ? args[0] : "."));
        host.load();
        host.run();
    }

    /**
     * Loads every jar of plugins/ that has a viaproxy.yml, each in a class loader of its own that also
     * sees the other plugins' classes, then enables them.
     */
    private void load() throws Exception {
        List<ClassLoader> loaders = new ArrayList<>();
        List<Map<String, Object>> descriptors = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir.resolve("plugins"))) {
            for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                String yml = readEntry(jar, "viaproxy.yml");
                if (yml == null) continue;
                loaders.add(pluginLoader(jar));
                descriptors.add(new Yaml().load(yml));
            }
        }
        // A console command that no plugin took is the proxy's own; the stand-in has none.
        ViaProxy.EVENT_MANAGER.register((Consumer<ConsoleCommandEvent>) ev -> {
            if (!ev.isCancelled()) LOG.warn("Unknown command: {}", (ev.getCommand() + " " + String.join(" ", ev.getArgs())).trim());
        }, Integer.MIN_VALUE, ConsoleCommandEvent.class);
        for (int i = 0; i < descriptors.size(); i++) {
            Map<String, Object> yml = descriptors.get(i);
            ViaProxyPlugin plugin = (ViaProxyPlugin) loaders.get(i).loadClass((String) yml.get("main")).getConstructor().newInstance();
            plugin.init(String.valueOf(yml.get("version")), dir.resolve("plugins").resolve((String) yml.get("name")).toFile());
            LOG.info("Loaded plugin {} v{}", yml.get("name"), yml.get("version"));
            plugins.add(plugin);
        }
        for (ViaProxyPlugin plugin : plugins) plugin.onEnable();
    }

    @Override
    protected void join(String name, String ip) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), port.incrementAndGet());
        String at = "(" + ip + ":" + address.getPort() + " | null) ";
        EmbeddedChannel channel = new EmbeddedChannel();
        ProxyConnection connection = new ProxyConnection(
                new ProxyConnection.LoginHello(name, LuckPermsStandIn.offlineId(name)),
                address, channel);
        channel.closeFuture().addListener(f -> {
            players.remove(name, channel);
            LOG.info("[ViaProxy] [DISCONNECT] " + at + "Connection closed");
            if (connection.getKickReason() != null) System.out.println("DENIED " + name + ": " + plain(connection.getKickReason()));
        });
        players.put(name, channel);
        ViaProxy.EVENT_MANAGER.call(new PreConnectEvent(address, channel));
        ViaProxy.EVENT_MANAGER.call(new ConnectEvent(connection));
        LOG.info("[ViaProxy] [CONNECT] " + at + "Connecting to 127.0.0.1:25565");
        // The check runs on the common pool after ConnectEvent returns, each step handing on to the
        // next there: it has ended once that pool holds and runs no task (twice in a row, to pass
        // over a hand-on).
        long end = System.currentTimeMillis() + 60_000;
        for (int idle = 0; idle < 2 && channel.isOpen() && System.currentTimeMillis() < end; Thread.sleep(50))
            idle = poolBusy() ? 0 : idle + 1;
        if (channel.isOpen()) System.out.println("ALLOWED " + name);
    }

    /** Whether the common pool holds or runs a task; a task waiting on another one counts as running. */
    private static boolean poolBusy() {
        ForkJoinPool pool = ForkJoinPool.commonPool();
        return pool.getQueuedSubmissionCount() + pool.getQueuedTaskCount() > 0
                || Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() instanceof ForkJoinWorkerThread w
                        && w.getPool() == pool && Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("doExec")));
    }

    @Override
    protected void quit(String name) {
        EmbeddedChannel channel = players.get(name);
        if (channel == null) System.out.println("ERROR " + name + " is not online");
        else channel.close();
    }

    @Override
    protected void console(String line) {
        String[] a = line.split(" ");
        ViaProxy.EVENT_MANAGER.call(new ConsoleCommandEvent(a[0], Arrays.copyOfRange(a, 1, a.length)));
    }

    @Override
    protected void stop() {
        for (ViaProxyPlugin plugin : plugins) plugin.onDisable();
    }
}
