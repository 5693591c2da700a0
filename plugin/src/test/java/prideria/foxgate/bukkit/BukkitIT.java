/*
 * Runs the plugin on the Bukkit test host once for the whole class, so every test shares one
 * server, its data folder and its database. Setup packs CheckListener as a second plugin, waits
 * for start-up, edits the files the first start wrote and reloads them. Tests then drive the
 * console with join, quit, perm, tab and "as" lines and assert on the host's output, so each test
 * picks fresh addresses and names to stay independent of the others.
 */
package prideria.foxgate.bukkit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prideria.foxgate.HostRun;

/**
 * The plugin's jobs on the Bukkit stand-in host, beside another plugin (CheckListener), with the IP
 * limiter's maximum set to 1, a console command among the IP-range actions and a placeholder in a
 * language message. Every player joins from an address of their own, unless the test says otherwise.
 */
class BukkitIT {
    /**
     * JUnit fills the static field once for all tests.
     */
    @TempDir
    static Path dir;
    static Path fg;
    static HostRun host;

    @BeforeAll
    static void start() throws Exception {
        // The plugins folder and FoxGate's data folder in it exist only after the first start has
        // written them.
        Path plugins = dir.resolve("plugins");
        // An empty extra string leaves the YAML descriptor with just name, version and main.
        HostRun.pluginJar(dir, "plugin.yml", CheckListener.class, "");
        host = HostRun.start("standin.bukkit.BukkitHost", dir).started();
        fg = plugins.resolve("FoxGate");
        // Adds a console command after kick in the range actions;
        // rangeDetectionRunsItsActionsAndNotifiesStaff expects its output with the placeholders
        // filled.
        edit("modules/iprange.yml", "  actions:\n  - kick\n", "  actions:\n  - kick\n  - say {PLAYER} {IP} {COUNTRY}\n");
        // With a maximum of 1, a second player from an address already in use is denied, as Ben is
        // after Ann.
        edit("modules/iplimiter.yml", "maximum: 3", "maximum: 1");
        // Puts a %player_name% placeholder in the invalid-IP message: it becomes the name for a
        // player (Lea) and stays literal for the console.
        edit("languages/messages_en_us.yml", "alts:\n    invalidip: '{prefix} {IP}<red> is not a valid IP/Username!'",
                "alts:\n    invalidip: '{prefix} Hello %player_name%, {IP} is not valid!'");
        // Waiting for the reload message makes sure the edited files are in force before any test
        // runs.
        host.ask("foxgate reload", "MSG CONSOLE: FGT ► The configuration file has been reloaded\\.");
    }

    @AfterAll
    static void stop() throws Exception {
        // Stop is sent here and the disable and STOPPED lines awaited, so close only finds a
        // process that is already exiting.
        host.send("stop");
        host.next("\\[CORE\\] Disabled!");
        host.next("STOPPED");
        host.close();
    }

    /**
     * Failing on a missing from text keeps a changed default file from turning the replace into a
     * silent no-op.
     */
    static void edit(String file, String from, String to) throws Exception {
        String s = Files.readString(fg.resolve(file));
        assertTrue(s.contains(from), file);
        Files.writeString(fg.resolve(file), s.replace(from, to));
    }

    @Test
    void startWritesTheFilesAndTheH2Database() throws Exception {
        // All of these are written by the first start alone; h2db.mv.db is the H2 database file.
        for (String f : new String[] { "config.yml", "database.yml", "whitelist.yml", "modules/iplimiter.yml",
                "modules/iprange.yml", "languages/messages_en_us.yml", "databases/h2/h2db.mv.db" })
            assertTrue(Files.exists(fg.resolve(f)), f);
        assertTrue(Files.readString(fg.resolve("database.yml")).contains("type: H2"));
    }

    @Test
    void loginCheckAllowsCleanAddressesAndDeniesLimitedAndDeniedOnes() throws Exception {
        // Steve and Ann come from different addresses, so the IP limiter lets both in.
        host.ask("join Steve 81.2.69.160", "ALLOWED Steve");
        host.ask("join Ann 81.2.69.161", "ALLOWED Ann");
        Thread.sleep(1000); // the address is "being checked" until its allow entry is stored
        host.ask("join Ben 81.2.69.161", "DENIED Ben: ✘ You were blocked by FoxGate AntiVPN: .*Module: IPLimiter");
        // A manual deny entry refuses Eve through the Services module; the N/A parts are expected
        // because outside lookups fail in this host.
        host.ask("foxgate add 81.2.69.162 deny", "81\\.2\\.69\\.162 has been added to the dabatase!");
        host.ask("join Eve 81.2.69.162", "DENIED Eve: .*81\\.2\\.69\\.162 - N/A \\(N/A\\) Module: Services");
        host.ask("foxgate add 2a01:4f8:0:0:0:0:0:1 deny", "2a01:4f8:0:0:0:0:0:1 has been added"); // IPv6: the whole address is the key
        host.ask("join Sam 2a01:4f8:0:0:0:0:0:1", "DENIED Sam: ");
        // Tom's address differs from the denied one only in its last group and is still allowed.
        host.ask("join Tom 2a01:4f8:0:0:0:0:0:2", "ALLOWED Tom");
    }

    @Test
    void whitelistAndBypassPassWithTheVerboseIgnoredLine() throws Exception {
        // Verbose mode on the console makes the whitelist and bypass passes show up as [VERBOSE]
        // lines.
        host.ask("foxgate verbose", "You enabled verbose mode\\.");
        // Either duration rendering is accepted, as time may pass between the add and its message.
        host.ask("foxgate whitelist add Wendy trusted builder 1d", "Wendy was whitelisted in the config with type Name for (23h 59m|1d)");
        host.ask("join Wendy 130.185.255.40", "MSG CONSOLE: .*\\[VERBOSE\\] .* ignored due to being whitelisted in Name \\(130\\.185\\.255\\.40\\)");
        host.next("ALLOWED Wendy");
        host.ask("foxgate whitelist add 130.185.255.41 permanent", "130\\.185\\.255\\.41 was whitelisted in the config with type IP for permanent");
        host.ask("join Ivy 130.185.255.41", "whitelisted in IP \\(130\\.185\\.255\\.41\\)");
        host.next("ALLOWED Ivy");
        // foxav.bypass lets Pat in under the Permission (Bypass) type.
        host.send("perm Pat foxav.bypass");
        host.ask("join Pat 130.185.255.42", "whitelisted in Permission \\(Bypass\\) \\(130\\.185\\.255\\.42\\)");
        host.next("ALLOWED Pat");
        // With verbose off, Quin's bypass still works but no line names the address, which the
        // assertFalse below checks.
        host.ask("foxgate verbose", "You disabled verbose mode\\.");
        host.send("perm Quin foxav.bypass");
        host.ask("join Quin 130.185.255.43", "ALLOWED Quin");
        assertFalse(host.seen("\\(130\\.185\\.255\\.43\\)"));

        // The name entry answers with the address Wendy joined from.
        host.ask("foxgate whitelist info Wendy", "Whitelist information of 130\\.185\\.255\\.40");
        host.next("Reason: trusted builder");
        host.ask("foxgate whitelist remove Wendy", "Wendy was unwhitelisted in the config with type Name");
        host.ask("foxgate whitelist info Wendy", "Wendy isn.*t saved in the whitelist in type Name");
        // "soon" is not a valid duration, so the add is refused.
        host.ask("foxgate whitelist add Wendy friend soon", "The time format is invalid");
        host.ask("foxgate whitelist purge", "The whitelist has been purged\\.");
        host.ask("foxgate whitelist add Zed", "Zed was whitelisted");
        host.ask("foxgate whitelist info 130.185.255.41", "130\\.185\\.255\\.41 isn.*t saved in the whitelist in type IP");
        Path file = fg.resolve("whitelist.yml");
        // Polls up to 50 times at 100 ms, about five seconds.
        for (int i = 0; i < 50 && !(Files.exists(file) && Files.readString(file).contains("subject: Zed")); i++)
            Thread.sleep(100); // the add is saved after its message
        String wl = Files.readString(file);
        assertTrue(wl.contains("subject: Zed") && !wl.contains("130.185.255.41"), wl);
        // Without a subcommand the usage line is shown.
        host.ask("foxgate whitelist", "Use the command ''/fg whitelist <add/remove/info/purge>");
    }

    @Test
    void rangeDetectionRunsItsActionsAndNotifiesStaff() throws Exception {
        // Mod holds the notifications permission and joins first, so it is online to receive the
        // staff notice.
        host.send("perm Mod foxav.notifications");
        host.ask("join Mod 81.2.69.170", "ALLOWED Mod");
        host.ask("join Bob 130.185.255.9", "DENIED Bob: .*130\\.185\\.255\\.9 - N/A \\(N/A\\) Module: IPRange");
        // The three lines may come in any order; ZZ is the country CheckListener sets, so the
        // other plugin's value reaches the {COUNTRY} placeholder in the range action.
        host.waitSeen("MSG Mod: FGT ► Bob was kicked for joining with a blacklisted IPRange! \\(130\\.185\\.255\\.9\\)",
                "\\[Minecraft\\] \\[Server\\] Bob 130\\.185\\.255\\.9 ZZ$", "MSG Mod: \\[Server\\] Bob 130\\.185\\.255\\.9 ZZ$");
    }

    @Test
    void anotherPluginGetsFoxGateCheckAndCancellingItLetsThePlayerIn() throws Exception {
        // CheckListener logs every check and cancels only Trusted's, which lets the player in.
        host.ask("join Trusted 130.185.255.50", "\\[CheckListener\\] Got FoxGateCheck of Trusted \\(130\\.185\\.255\\.50\\)");
        host.next("ALLOWED Trusted");
        host.ask("quit Trusted", "Trusted \\(/130\\.185\\.255\\.50:\\d+\\) lost connection");
        host.ask("join Trusted 130.185.255.50", "ALLOWED Trusted"); // the cancelled check freed its address at once
    }

    @Test
    void commandsAnswerTheConsoleAndPermittedPlayers() throws Exception {
        // The console gets the help list, ending in the version line.
        host.ask("foxgate", "MSG CONSOLE:  ▪ /foxgate add <name/ip> \\[allow/deny\\] \\[--force\\]");
        host.next("MSG CONSOLE:  +\\[v1\\.0\\.0\\]");
        // debug toggles: the first call enables it, the second disables it.
        host.ask("fg debug", "Enabled debug mode\\. Check the console\\.");
        host.ask("fg debug", "Disabled debug mode\\.");
        host.ask("join Al 81.2.69.180", "ALLOWED Al");
        // The name resolves to Al's address, and Al is listed as online.
        host.ask("foxgate alts Al", "81\\.2\\.69\\.180 checking for alts\\.\\.\\.");
        host.next("Viewing Alts of 81\\.2\\.69\\.180");
        host.next("▪ Al - Last connection: .* \\(Online\\)");
        // With no target, the edited message is used with {IP} as N/A and %player_name% left
        // literal for the console.
        host.ask("foxgate alts", "MSG CONSOLE: FGT ► Hello %player_name%, N/A is not valid!");
        host.ask("foxgate clearcache", "The cache file has been purged\\.");

        host.ask("foxgate add 81.2.69.181 allow", "81\\.2\\.69\\.181 has been added");
        // Without --force, a second add of a known address is refused; with it, the entry is
        // switched to deny.
        host.ask("foxgate add 81.2.69.181", "81\\.2\\.69\\.181 is already added/removed from the database!");
        host.ask("foxgate add 81.2.69.181 deny --force", "81\\.2\\.69\\.181 has been added");
        host.ask("foxgate status 81.2.69.181", "Viewing status of 81\\.2\\.69\\.181");
        host.next("Status: Blocked\\.");
        host.ask("foxgate remove 81.2.69.181", "81\\.2\\.69\\.181 has been removed from the database!");
        // Removing an address that was never added gives the same already added/removed answer.
        host.ask("foxgate remove 81.2.69.183", "81\\.2\\.69\\.183 is already added/removed");
        host.ask("foxgate add nobody", "N/A is not a valid IP/Username!");
        host.ask("foxgate check 10.1.2.3", "10\\.1\\.2\\.3 was successfully checked");
        host.status("10.1.2.3", "Blocked for Bogon IP.");
        host.ask("foxgate db", "Use the command /foxgate db <purge/reconnect>\\.");
        // After the purge the address is no longer cached.
        host.ask("foxgate db purge", "The database has been purged\\.");
        host.ask("foxgate status 10.1.2.3", "Status: Not cached in the database\\.");
        host.ask("foxgate db reconnect", "The database was reconnected to\\.");

        // Nia holds only foxav.command: the reload gives her no message and the help shows only
        // its footer, with no /foxgate line, which the assertFalse checks.
        host.send("perm Nia foxav.command");
        host.ask("join Nia 81.2.69.182", "ALLOWED Nia");
        host.send("as Nia foxgate reload");
        host.ask("as Nia foxgate", "MSG Nia:  +BuiltByBit ▪ Polymart ▪ SpigotMC");
        assertFalse(host.seen("MSG Nia: .*(reloaded|/foxgate)"));
    }

    @Test
    void tabCompletionListsWhatTheSenderMayUse() throws Exception {
        // The console sees every subcommand starting with d; Tia, allowed db only, sees just that
        // and its purge option; Uma, with no permissions, gets an empty list.
        host.ask("tab foxgate d", "TAB \\[db, debug, dwdebug\\]");
        host.send("perm Tia foxav.command");
        host.send("perm Tia foxav.command.db");
        host.ask("join Tia 81.2.69.190", "ALLOWED Tia");
        host.ask("tab Tia foxgate d", "TAB \\[db\\]");
        host.ask("tab Tia fg db p", "TAB \\[purge\\]");
        host.ask("join Uma 81.2.69.191", "ALLOWED Uma");
        host.ask("tab Uma foxgate d", "TAB \\[\\]");
    }

    @Test
    void languageMessagesComeFromTheFileWithPlaceholders() throws Exception {
        // For a player the placeholder is filled, so Lea sees her own name.
        host.send("perm Lea foxav.command");
        host.send("perm Lea foxav.command.alts");
        host.ask("join Lea 81.2.69.200", "ALLOWED Lea");
        host.ask("as Lea foxgate alts", "MSG Lea: FGT ► Hello Lea, N/A is not valid!");
    }

    @Test
    void consoleFilterHidesTheRefusedAddressOnly() throws Exception {
        // Dan is refused while Cid is allowed; waiting for Verified makes Cid's connection lines
        // appear, while the assertFalse shows Dan's line with his address never does.
        host.ask("join Dan 130.185.255.30", "DENIED Dan");
        host.ask("join Cid 81.2.69.210", "ALLOWED Cid");
        host.status("81.2.69.210", "Verified."); // until then, its lines are hidden
        host.ask("quit Cid", "\\[Minecraft\\] Cid \\(/81\\.2\\.69\\.210:\\d+\\) lost connection: Disconnected");
        assertFalse(host.seen("Dan \\(/130\\.185\\.255\\.30"));
    }
}
