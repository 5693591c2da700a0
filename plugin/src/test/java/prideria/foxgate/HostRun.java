package prideria.foxgate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;

/**
 * Drives a stand-in host in a JVM of its own, with the built plugin jar in its plugins/ folder, through
 * its console lines, as the README starts it.
 */
public class HostRun implements AutoCloseable {
    private final Process process;
    private final PrintWriter in;
    private final List<String> lines = new ArrayList<>();
    private int cursor = 0;

    private HostRun(Process process) {
        this.process = process;
        this.in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String l;
                while ((l = r.readLine()) != null) {
                    synchronized (lines) {
                        lines.add(l);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {}
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the host's main class on the server folder dir; extra are JVM options. */
    public static HostRun start(String mainClass, Path dir, String pluginsFolder, String... extra) throws IOException {
        Path plugins = dir.resolve(pluginsFolder);
        Files.createDirectories(plugins);
        Path jar = Path.of(System.getProperty("plugin.jar"));
        Files.copy(jar, plugins.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("standin.classpath")));
        cmd.addAll(List.of(extra));
        // Unless given one, an empty hosts file: the plugin's calls to outside hosts fail here at once.
        if (cmd.stream().noneMatch(o -> o.startsWith("-Djdk.net.hosts.file=")))
            cmd.add("-Djdk.net.hosts.file=" + Files.writeString(dir.resolve("no-hosts"), ""));
        cmd.add(mainClass);
        cmd.add(dir.toString());
        return new HostRun(new ProcessBuilder(cmd).redirectErrorStream(true).start());
    }

    public static HostRun start(String mainClass, Path dir, String... extra) throws IOException {
        return start(mainClass, dir, "plugins", extra);
    }

    /**
     * Packs another plugin into dir's plugins/ folder: its descriptor (a YAML one gets name, version 1
     * and main, and the extra lines) and its class.
     */
    public static void pluginJar(Path dir, String descriptor, Class<?> main, String extra) throws IOException {
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        String cls = main.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve(main.getSimpleName() + ".jar")));
                InputStream in = main.getClassLoader().getResourceAsStream(cls)) {
            jar.putNextEntry(new JarEntry(descriptor));
            jar.write((descriptor.endsWith(".json") ? extra
                    : "name: " + main.getSimpleName() + "\nversion: 1\nmain: " + main.getName() + "\n" + extra)
                    .getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry(cls));
            in.transferTo(jar);
        }
    }

    public void send(String line) {
        in.println(line);
    }

    /** The next line after the last one matched that contains a match of regex; fails after a minute. */
    public String next(String regex) throws InterruptedException {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 60_000;
        synchronized (lines) {
            while (true) {
                for (; cursor < lines.size(); cursor++) {
                    if (p.matcher(lines.get(cursor)).find()) return lines.get(cursor++);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !process.isAlive() && cursor >= lines.size())
                    throw new AssertionError("no line matching /" + regex + "/ in:\n" + output());
                lines.wait(Math.min(left, 500));
            }
        }
    }

    /** Sends a line, then waits for the next line matching regex. */
    public String ask(String line, String regex) throws InterruptedException {
        send(line);
        return next(regex);
    }

    /** Whether any line so far, matched or not, contains a match of regex. */
    public boolean seen(String regex) {
        Pattern p = Pattern.compile(regex);
        synchronized (lines) {
            return lines.stream().anyMatch(l -> p.matcher(l).find());
        }
    }

    /** Waits up to a minute until each regex has matched a line, matched before or not, in any order. */
    public void waitSeen(String... regexes) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        for (String regex : regexes)
            for (; !seen(regex); Thread.sleep(100))
                if (System.currentTimeMillis() > end) throw new AssertionError("no line matching /" + regex + "/ in:\n" + output());
    }

    /** Waits until the plugin is up: the loader's last start-up line, the cache and the whitelist; returns this. */
    public HostRun started() throws InterruptedException {
        next("\\[UPDATER\\] Scanning");
        waitSeen("\\[CACHE\\] Loaded", "\\[WHITELIST\\] Loaded");
        return this;
    }

    /** Asks for the status of ip until it shows text, as the plugin stores addresses after answering. */
    public void status(String ip, String text) throws InterruptedException {
        for (int i = 0; !ask("foxgate status " + ip, "Status: ").contains(text); i++) {
            if (i >= 100) throw new AssertionError(ip + " never shows " + text);
            Thread.sleep(100);
        }
    }

    public String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    /** Stops the host with `stop` and waits for it to exit. */
    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            send("stop");
            if (!process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }
}
