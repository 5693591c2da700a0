/*
 * Runs the plugin's lifecycle as one shared singleton across several server platforms, and
 * forwards platform-specific calls to the matching Loader. enable runs on a background thread and
 * works in a fixed order: it loads libraries, then files, runs a malware check, sets up the
 * console filter, the database, the cache and whitelist (both in the background), the ISP filter
 * and IP ranges, and finally the platform loader. Each failure stops startup through unload, which
 * tears things down in roughly reverse order. The enabled flag and SharedFunctions' static fields
 * (file, database, cache, whitelist, SHUTDOWN) are the state that enable, unload and the getters
 * share. The remaining public methods switch on PlatformType.getPlatform() and return a neutral
 * value (false, null or nothing) when no case matches.
 */
package prideria.foxgate.proxy.common;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import prideria.foxgate.proxy.bukkit.Loader;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;

/**
 * An enum with a single constant, so all state lives on INSTANCE, and enable and unload act on
 * that one object.
 */
public enum FoxGateAPI {
    INSTANCE;

    /**
     * Kept as Object because it is only passed through to whichever platform Loader is active; set
     * by enable after the enabled check passes.
     */
    private Object plugin = null;
    private Object server = null;
    /**
     * Starts as whatever SharedFunctions.file holds when the enum is initialized; enable replaces
     * it and writes the loaded manager back to SharedFunctions.file.
     */
    private FilesManager files = SharedFunctions.file;
    /**
     * Volatile because it is read outside the synchronized block, by unload and by the checkpoints
     * inside enable's background task.
     */
    private volatile boolean enabled = false;
    /**
     * Stays null when the DatabaseManager constructor throws; getDatabase then returns null.
     */
    protected DatabaseManager dbManager = null;
    private CheckPermissions permissions = null;

    private FoxPlayer foxplayer;
    private ISPFilter isp;
    private IPRange ipr;
    /**
     * The flag is on only when the JVM was started with exactly "-Dfoxgate.enableLibrariesLog"
     * (case ignored), because isFlagAbsent returns true when the argument is absent. A form with a value
     * such as "=true" does not match.
     */
    public boolean librariesLog = !isFlagAbsent("-Dfoxgate.enableLibrariesLog");
    /**
     * Same exact-match rule as librariesLog: only the bare flag, ignoring case, turns it on.
     */
    public boolean hidePopups = !isFlagAbsent("-Dfoxgate.hidePopups");
    private boolean consoleFilter = false;
    /**
     * Set by either malware check in enable; unload reads it to decide whether to end the JVM.
     */
    private AtomicBoolean infected = new AtomicBoolean(false);
    protected String fg_api_type = "Premium";
    protected String fg_api_v = "v3";
    protected String fg_api_key = "";

    /**
     * Resolves the location of the code source that loaded this class to a File, returning null
     * when there is no CodeSource; a malformed location URI raises URISyntaxException.
     */
    public File getPluginFile() throws URISyntaxException {
        CodeSource codeSource = getClass().getProtectionDomain().getCodeSource();
        return (codeSource != null) ? new File(codeSource.getLocation().toURI()) : null;
    }

    /**
     * The returned future completes when the startup task ends, including every early return after
     * unload. The cache and whitelist loads are not awaited, so they may still be running at that
     * point. runAsync without an executor runs the task on the common ForkJoinPool.
     */
    public CompletableFuture<Void> enable(Object plugin, Object server) throws Throwable {
        return CompletableFuture.runAsync(() -> {
            // Check if the plugin is already enabled
            synchronized (this) {
                if (this.enabled)
                    return;
                // Set before any work, with the check in one step, so that a second enable call
                // returns at once, even while the first is still running. It also has to be true
                // before any unload call below, since unload returns early when it is false.
                this.enabled = true;
            }
            // Assigned only after the enabled check, so a second enable call that returns early
            // cannot overwrite the first call's plugin and server.
            this.plugin = plugin;
            this.server = server;

            SharedFunctions.logger.info("[CORE] Checking libraries...");
            DownloadLibraries downloader = new DownloadLibraries();
            // This blocks until every library check ends, because the steps below need the
            // libraries to be loaded.
            downloader.checkLibraries(librariesLog).join();
            try {
                // The shutdown error is swallowed so the failed check below still runs.
                downloader.shutdown();
            } catch (Exception ignored) {}
            if (downloader.failed){
                SharedFunctions.logger.severe("[CORE] Could not be loaded/downloaded a dependency.");
                SharedFunctions.logger.severe("[CORE] The plugin will shutdown. Probably an issue related to");
                SharedFunctions.logger.severe("[CORE] your hosting was happened or bad connection.");
                SharedFunctions.logger.severe("[CORE] Plugin disabled for cause of an unexcepted error.");
                // Because enabled is already true, unload runs its full teardown here, even though
                // foxplayer and dbManager are still null; the try blocks in unload absorb the
                // exceptions those steps throw.
                unload();
                return;
            }
            SharedFunctions.logger.info("[CORE] All libraries checked and loaded!");

            // Load the files and configuration
            try {
                // Blocks until the configuration has loaded; any Throwable aborts startup and
                // leaves SharedFunctions.file unchanged.
                this.files = FilesManager.initializeAndWait();
            } catch (Throwable thrw) {
                thrw.printStackTrace();
                SharedFunctions.logger.severe("[FILES] Failed to load the configuration file!");
                SharedFunctions.logger.severe("[CORE] Plugin disabled for cause of an unexcepted error.");
                unload();
                return;
            }
            // Published only after a successful load, so other code reading the static field sees
            // the loaded manager.
            SharedFunctions.file = this.files;
            // Antimalware checker for detect common infections
            try {
                File jarFile = getPluginFile();
                
                // Throwing here sends a detected infection into the same catch as any failure from
                // getPluginFile() or isInfected. Every exception in this block is therefore handled as a
                // compromise.
                if(AntiMalware.isInfected(jarFile))
                    throw new Throwable("Plugin seems to be compromised.");
            } catch(Throwable thrw2) {
                // The infected flag must be set before unload, because unload reads it to schedule
                // the JVM exit.
                AntiMalware.securityAlert();
                infected.set(true);
                unload();
                return;
            }
            // Check if it is disabled
            if(!AntiMalware.ENABLE){
                // When AntiMalware.ENABLE is false, startup stops and teardown runs, but infected
                // stays false, so the JVM is not exited.
                unload();
                return;
            }
                
            // Initialize the Console Filter
            try {
                // If the filter constructor or the DNS redirect throws, consoleFilter stays false, and the
                // notice near the end of startup reports it.
                new CFLog4J();
                consoleFilter = true;
                LogInterceptor.redirectDNS();
            } catch (Throwable thrw) {
                consoleFilter = false;
            }
        
            // Initialize manager
            if(SharedFunctions.SHUTDOWN || !this.enabled)
                return;
            // The check just above ends startup if unload has already run, since unload sets
            // SHUTDOWN and then clears enabled. The same check is repeated at the later stages.
            SharedFunctions.logger.info("[CORE] Loading...");
            this.foxplayer = new FoxPlayer();
            this.permissions = new CheckPermissions();

            // Connect to the database
            SharedFunctions.logger.info("[POOL] Trying to connect to the database...");
            try {
                // Inside the same try as the DatabaseManager construction, so an Exception here
                // also skips the connection and leaves dbManager null. An Error is not caught by
                // this block.
                LogInterceptor.redirectHikari();
                dbManager = new DatabaseManager();
                SharedFunctions.logger.info("[POOL] Connected to the database, working with it now.");
            } catch (Exception e) {
                SharedFunctions.logger.severe("[POOL] Database cannot be connected! Check the error or contact to support.");
                SharedFunctions.logger.severe("[POOL] Error: " + e.getMessage());
                e.printStackTrace();
            }

            // Covers both failure paths above: a thrown constructor and a failed redirect.
            if(dbManager == null){
                SharedFunctions.logger.severe("[POOL] Database seems to be invalid, some errors could happen.");
                SharedFunctions.logger.severe("[POOL] Try to fix your database for having a great experience in FoxGate.");
                SharedFunctions.logger.severe("[POOL] You fixed and don't want to restart? Use '/foxgate db reconnect'.");
            }
            // Published even when null, so SharedFunctions.database matches getDatabase().
            SharedFunctions.database = this.dbManager;

            // Load the cache and the whitelist asynchronously
            SharedFunctions.logger.info("[CACHE] Loading the cache, wait a moment...");
            // Built on another pool thread while startup continues; until it finishes, getCache
            // returns the previous value of SharedFunctions.cache. On failure the thenRun message
            // is skipped and exceptionally logs the error.
            CompletableFuture.runAsync(() -> SharedFunctions.cache = new CacheManager())
            .thenRun(() -> SharedFunctions.logger.info("[CACHE] Loaded the cache, working with it now."))
            .exceptionally(ex -> {
                SharedFunctions.logger.severe("[CACHE] Failed to load your cache! Check the error or contact to support.");
                SharedFunctions.logger.severe("[CACHE] Error: " + ex.getMessage());
                ex.printStackTrace();
                return null;
            });
            
            SharedFunctions.logger.info("[WHITELIST] Loading the whitelist, wait a moment...");
            // Loads in parallel with the cache, with the same handling, and is also not awaited.
            CompletableFuture.runAsync(() -> SharedFunctions.whitelist = new WhitelistManager())
            .thenRun(() -> SharedFunctions.logger.info("[WHITELIST] Loaded the whitelist, working with it now."))
            .exceptionally(ex -> {
                SharedFunctions.logger.severe("[WHITELIST] Failed to load your whitelist! Check the error or contact to support.");
                SharedFunctions.logger.severe("[WHITELIST] Error: " + ex.getMessage());
                ex.printStackTrace();
                return null;
        });
            if(SharedFunctions.SHUTDOWN || !this.enabled)
                return;

            // Initialize the ISP filter and the IP ranges
            this.isp = ISPFilter.initializeAndWait();
            // Both the ISP filter and the IP ranges block this thread until they are ready, and
            // the firewall cache loads after them, before the platform hooks are installed.
            this.ipr = IPRange.initializeAndWait();
            prideria.foxgate.proxy.common.firewalls.FirewallModule.loadCache();
            if(SharedFunctions.SHUTDOWN || !this.enabled)
                return;
            // The ViaProxy loader takes no arguments. An unmatched platform installs no hooks, but
            // startup still continues.
            switch(PlatformType.getPlatform()){
                case BUKKIT:
                    Loader.INSTANCE.loader(this.server, this.plugin);
                    break;

                case BUNGEECORD:
                    prideria.foxgate.proxy.bungee.Loader.INSTANCE.loader(this.server, this.plugin);
                    break;

                case NUKKIT:
                    prideria.foxgate.proxy.nukkit.Loader.INSTANCE.loader(this.server, this.plugin);
                    break;

                case VELOCITY:
                    prideria.foxgate.proxy.velocity.Loader.INSTANCE.loader(this.server, this.plugin);
                    break;

                case VIAPROXY:
                    prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.loader();
                    break;

                case WATERDOGPE:
                    prideria.foxgate.proxy.waterdogpe.Loader.INSTANCE.loader(this.server, this.plugin);
                    break;

                default:
                    break;
            }

            // consoleFilter is only set by the console-filter step above.
            if(!consoleFilter)
                SharedFunctions.logger.info("[CORE] Your server doesn't support Console Filter.");

            // Check for updates
            SharedFunctions.checkForUpdates();

            // Check if the plugin still is loaded and safe
            try {
                // A second malware check after everything has loaded, with the same handling; an
                // unload from here also tears down the platform hooks that were just installed.
                File jarFile = getPluginFile();
                
                if(AntiMalware.isInfected(jarFile))
                    throw new Throwable("Plugin seems to be compromised.");
            } catch(Throwable thrw2) {
                AntiMalware.securityAlert();
                infected.set(true);
                unload();
                return;
            }
        });
    }

    /**
     * Does nothing unless enable has set enabled. Steps run in order, and most are wrapped so that
     * one failing step does not stop the rest.
     */
    public void unload(){
        /* If the plugin was already disabled, do nothing. */
        if(!this.enabled)
            return;
        // Set first so any enable task still running stops at its next checkpoint.
        SharedFunctions.SHUTDOWN = true;
        SharedFunctions.logger.info("[CORE] Closing threads of the plugin...");

        try {
            ISPFilter.shutdown();
        } catch (Throwable ignored) {}
        try {
            IPRange.shutdown();
        } catch (Throwable ignored) {}
        // Unlike the steps around it, this switch is not wrapped, so an exception from a platform
        // shutdown leaves the remaining steps unrun.
        switch(PlatformType.getPlatform()){
            case BUKKIT:
                Loader.INSTANCE.shutdown(this.plugin);
                break;

            case BUNGEECORD:
                prideria.foxgate.proxy.bungee.Loader.INSTANCE.shutdown(this.server, this.plugin);
                break;

            case NUKKIT:
                prideria.foxgate.proxy.nukkit.Loader.INSTANCE.shutdown(this.plugin);
                break;

            case VELOCITY:
                prideria.foxgate.proxy.velocity.Loader.INSTANCE.shutdown(this.server, this.plugin);
                break;
            
            case VIAPROXY:
                prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.shutdown();
                break;

            case WATERDOGPE:
                prideria.foxgate.proxy.waterdogpe.Loader.INSTANCE.shutdown(this.server);
                break;
            
            default:
                break;
        }

        try {
            // Throws when startup stopped before foxplayer was created; the catch absorbs it.
            this.foxplayer.shutdown();
        } catch (Throwable ignored) {}

        try {
            // Saves the entries still pending and stops the cache's save task, before the database
            // it may write to is closed.
            SharedFunctions.cache.shutdown();
        } catch (Throwable ignored) {}

        SharedFunctions.logger.info("[CORE] Disconnecting from the database now...");
        try {
            // Comes after the cache shutdown so cache writes happen while the connection is still
            // open. A null dbManager throws here, which is swallowed.
            this.dbManager.closeConnection();
        } catch (Throwable ignored) {}
        SharedFunctions.logger.info("[CORE] Disabled!");
        if(infected.get()){
            // The exit runs on its own thread after a one-second sleep, so unload can return and
            // clear enabled first. Exit status 1 marks the abnormal stop.
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                    System.exit(1);
                } catch (Throwable ignored) {
                    Thread.currentThread().interrupt();
                }
            }).start();
        }
        // Cleared last, so a later enable call can start again and a repeated unload becomes a
        // no-op.
        this.enabled = false;
    }

    /**
     * Reads the verbose state for the sender from the active platform's Loader, or returns false
     * for an unmatched platform.
     */
    public boolean getVerbose(Object sender){
        switch(PlatformType.getPlatform()){
            case BUKKIT:
                return Loader.INSTANCE.getVerbose(sender);
                
            case BUNGEECORD:
                return prideria.foxgate.proxy.bungee.Loader.INSTANCE.getVerbose(sender);
                
            case NUKKIT:
                return prideria.foxgate.proxy.nukkit.Loader.INSTANCE.getVerbose(sender);
                
            case VELOCITY:
                return prideria.foxgate.proxy.velocity.Loader.INSTANCE.getVerbose(sender);
                
            case VIAPROXY:
                return prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.getVerbose(sender);

            case WATERDOGPE:
                return prideria.foxgate.proxy.waterdogpe.Loader.INSTANCE.getVerbose(sender);
                
            default:
                return false;
        }
    }

    /**
     * Flips the sender's verbose state on the active platform; does nothing for an unmatched
     * platform.
     */
    public void toggleVerbose(Object sender){
        switch(PlatformType.getPlatform()){
            case BUKKIT:
                Loader.INSTANCE.toggleVerbose(sender);
                return;
                
            case BUNGEECORD:
                prideria.foxgate.proxy.bungee.Loader.INSTANCE.toggleVerbose(sender);
                return;
                
            case NUKKIT:
                prideria.foxgate.proxy.nukkit.Loader.INSTANCE.toggleVerbose(sender);
                return;
                
            case VELOCITY:
                prideria.foxgate.proxy.velocity.Loader.INSTANCE.toggleVerbose(sender);
                return;
                
            case VIAPROXY:
                prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.toggleVerbose(sender);
                return;

            case WATERDOGPE:
                prideria.foxgate.proxy.waterdogpe.Loader.INSTANCE.toggleVerbose(sender);
                return;
                
            default:
                return;
        }
    }

    /**
     * Forwards the message to the active platform's verbose notification; does nothing for an
     * unmatched platform.
     */
    public void verboseNotify(String message){
        switch(PlatformType.getPlatform()){
            case BUKKIT:
                Loader.INSTANCE.verboseNotify(message);
                return;
                
            case BUNGEECORD:
                prideria.foxgate.proxy.bungee.Loader.INSTANCE.verboseNotify(message);
                return;
                
            case NUKKIT:
                prideria.foxgate.proxy.nukkit.Loader.INSTANCE.verboseNotify(message);
                return;
                
            case VELOCITY:
                prideria.foxgate.proxy.velocity.Loader.INSTANCE.verboseNotify(message);
                return;
                
            case VIAPROXY:
                prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.verboseNotify(message);
                return;

            case WATERDOGPE:
                prideria.foxgate.proxy.waterdogpe.Loader.INSTANCE.verboseNotify(message);
                return;
                
            default:
                return;
        }
    }

    // API code
    public Object getPlugin(){
        // Null until enable has passed its enabled check.
        return this.plugin;
    }

    public Object getProxy(){
        return this.server;
    }

    public FilesManager getFiles(){
        return this.files;
    }

    /**
     * Removes every "-pv" in the version string; for example "1.2.0-pv" becomes "1.2.0".
     */
    public String getVersion(){
        return SharedFunctions.ver.replace("-pv", "");
    }

    public DatabaseManager getDatabase(){
        return this.dbManager;
    }

    /**
     * Null until enable reaches the loading stage, or if startup stopped earlier.
     */
    public FoxPlayer getPlayer(){
        return this.foxplayer;
    }

    public CheckPermissions getPermissions(){
        return this.permissions;
    }

    /**
     * Read straight from the static field, so it shows the background load once that finishes.
     */
    public CacheManager getCache(){
        return SharedFunctions.cache;
    }

    public WhitelistManager getWhitelist(){
        return SharedFunctions.whitelist;
    }

    public ISPFilter getISP(){
        return this.isp;
    }

    public IPRange getIPR(){
        return this.ipr;
    }

    // Returns true when the given JVM argument is absent
    public boolean isFlagAbsent(String flag) {
        // Only JVM options are listed, not program arguments. Matching is on the whole string,
        // ignoring case, so "-DFOXGATE.HIDEPOPUPS" matches but "-Dfoxgate.hidePopups=true" does
        // not.
        List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (String argument : arguments)
            if (argument.equalsIgnoreCase(flag))
                return false;
        return true;
    }

    /**
     * Sends the component through the active platform's Loader; does nothing for an unmatched
     * platform.
     */
    public void sendMessage(Object sender, Component component){
        switch(PlatformType.getPlatform()){
            case BUKKIT:
                Loader.INSTANCE.sendMessage(sender, component);
                return;
                
            case BUNGEECORD:
                prideria.foxgate.proxy.bungee.Loader.INSTANCE.sendMessage(sender, component);
                return;
                
            case NUKKIT:
                prideria.foxgate.proxy.nukkit.Loader.INSTANCE.sendMessage(sender, component);
                return;
                
            case VELOCITY:
                prideria.foxgate.proxy.velocity.Loader.INSTANCE.sendMessage(sender, component);
                return;
                
            case VIAPROXY:
                prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.sendMessage(sender, component);
                return;

            case WATERDOGPE:
                prideria.foxgate.proxy.waterdogpe.Loader.INSTANCE.sendMessage(sender, component);
                return;
                
            default:
                return;
        }
    }

    /**
     * Looks up the address of the named player through the active platform's Loader, passing the
     * stored server; returns null for an unmatched platform.
     */
    public String getAddress(String name){
        switch(PlatformType.getPlatform()){
            case BUKKIT:
                return Loader.INSTANCE.getAddress(name, this.server);
                
            case BUNGEECORD:
                return prideria.foxgate.proxy.bungee.Loader.INSTANCE.getAddress(name, this.server);
                
            case NUKKIT:
                return prideria.foxgate.proxy.nukkit.Loader.INSTANCE.getAddress(name, this.server);
                
            case VELOCITY:
                return prideria.foxgate.proxy.velocity.Loader.INSTANCE.getAddress(name, this.server);
                
            case VIAPROXY:
                return prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.getAddress(name, this.server);

            case WATERDOGPE:
                return prideria.foxgate.proxy.waterdogpe.Loader.INSTANCE.getAddress(name, this.server);
                
            default:
                return null;
        }
    }

    /**
     * Returns null for ViaProxy and for an unmatched platform, so callers must handle null.
     */
    public Set<String> getOnlinePlayers(){
        switch(PlatformType.getPlatform()){
            case BUKKIT:
                return Loader.INSTANCE.getOnlinePlayers();
                
            case BUNGEECORD:
                return prideria.foxgate.proxy.bungee.Loader.INSTANCE.getOnlinePlayers();
                
            case NUKKIT:
                return prideria.foxgate.proxy.nukkit.Loader.INSTANCE.getOnlinePlayers();
                
            case VELOCITY:
                return prideria.foxgate.proxy.velocity.Loader.INSTANCE.getOnlinePlayers();
                
            case VIAPROXY:
                return null;

            case WATERDOGPE:
                return prideria.foxgate.proxy.waterdogpe.Loader.INSTANCE.getOnlinePlayers();
                
            default:
                return null;
        }
    }
}
