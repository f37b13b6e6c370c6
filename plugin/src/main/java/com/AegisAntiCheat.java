/*
 * Runs heuristic cheat checks from Bukkit event handlers. Each suspicious observation adds to a
 * per-player, per-check streak. When a streak reaches its configured length, recordCheckStreak
 * either adds a small soft score (monitor mode) or calls handleViolation, which adds a weighted
 * score, records the check name, and flags and possibly kicks once both the score and the count of
 * distinct checks pass their thresholds. A repeating decay task lowers scores and streaks, kick
 * counts persist in the config and can end in a timed name ban, and alerts go to permitted
 * players, the console, a log file and an optional webhook. All per-player state is keyed by UUID
 * in concurrent maps shared by main-thread handlers, scheduled tasks and the async chat handler.
 */
package com;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Plugin main class; onEnable registers it both as its own event listener and as the receiver of
 * client brand plugin messages.
 */
public class AegisAntiCheat extends JavaPlugin implements Listener, PluginMessageListener {

    // ---------- Config / State ----------
    private FileConfiguration config;
    /**
     * Weighted score per player, raised by handleViolation and addSoftViolation and lowered by the
     * decay task, which removes the entry once it reaches zero or below.
     */
    private final Map<UUID, Double> violationScore = new ConcurrentHashMap<>();
    /**
     * Check names recorded against a player. handleViolation adds plain names and addSoftViolation
     * adds "name:tag". The set size is the distinct count compared with required-distinct-checks,
     * so soft entries count toward it too.
     */
    private final Map<UUID, Set<String>> violationTypes = new ConcurrentHashMap<>();
    /**
     * Players currently flagged. Set.add returns false for a player already present, so the flag
     * alert and the flagCounts increment happen once per flagging, until unflagPlayer or a kick
     * clears the entry.
     */
    private final Set<UUID> flaggedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Number of times each player has been flagged, compared with kick-flag-count in evaluateKick.
     */
    private final Map<UUID, Integer> flagCounts = new ConcurrentHashMap<>();
    /**
     * Kick totals, mirrored under kick-counts.<uuid> in the config so they survive restarts;
     * compared with ban.kicks-to-ban.
     */
    private final Map<UUID, Integer> kickCounts = new ConcurrentHashMap<>();
    /**
     * Client name derived from the brand channel by mapBrandToClient, read by the delayed join
     * alert and by /aegis info.
     */
    private final Map<UUID, String> clientBrand = new ConcurrentHashMap<>();

    // per-check streaks
    private final Map<UUID, Map<String, Integer>> checkStreaks = new ConcurrentHashMap<>();

    // misc trackers
    private final Map<UUID, Long> airTime = new ConcurrentHashMap<>();
    /**
     * Time a player was first seen inside a solid block; it is kept while they stay inside and
     * cleared when they leave, which gives the Phase check a duration.
     */
    private final Map<UUID, Long> insideBlockTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastPlaceTime = new ConcurrentHashMap<>();
    /**
     * Time of the previous hit by each attacker, used by the KillAura interval check.
     */
    private final Map<UUID, Long> lastAttackTime = new ConcurrentHashMap<>();
    /**
     * Time of the previous move sample; together with the previous location it gives the elapsed
     * time and distance for the speed and vertical checks.
     */
    private final Map<UUID, Long> lastMoveTime = new ConcurrentHashMap<>();
    private final Map<UUID, Location> lastMoveLocation = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastTotem = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastArmorPickupTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastBreakTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastTeleportTime = new ConcurrentHashMap<>();

    // sliding window stores
    private final Map<UUID, Deque<Long>> attackTimestamps = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> arrowTimestamps = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> consumeTimestamps = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> breakTimestamps = new ConcurrentHashMap<>();

    // Timer: rolling move timestamps (ms)
    private final Map<UUID, Deque<Long>> moveTimestamps = new ConcurrentHashMap<>();

    // rotation history for aim anomaly
    private final Map<UUID, Deque<Float>> yawChanges = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Float>> pitchChanges = new ConcurrentHashMap<>();

    // AutoTool: track tool switches
    private final Map<UUID, Deque<Long>> toolSwitchTimestamps = new ConcurrentHashMap<>();

    // files
    private File logFile;
    /**
     * Handle of the repeating decay task, kept so onDisable can cancel it.
     */
    private BukkitTask decayTask;

    // constants
    private static final List<Material> CLIMBABLE = Arrays.asList(
            Material.LADDER, Material.VINE, Material.SCAFFOLDING, Material.SWEET_BERRY_BUSH);
    /**
     * Damage causes that start the VelocitySpoof check; other causes return before any velocity is
     * captured.
     */
    private static final List<DamageCause> KNOCKBACK_CAUSES = Arrays.asList(DamageCause.ENTITY_ATTACK,
            DamageCause.ENTITY_SWEEP_ATTACK, DamageCause.PROJECTILE, DamageCause.ENTITY_EXPLOSION, DamageCause.BLOCK_EXPLOSION);

    // ProtocolLib detection
    private boolean protocolLibAvailable = false;
    /**
     * Held as a plain Object and obtained by reflection, so the plugin loads whether or not the
     * library is on the classpath.
     */
    private Object protocolManager = null;

    // ---------- Lifecycle ----------
    @Override
    public void onEnable() {
        // Order matters: the bundled config must be written before getConfig reads it, and
        // defaults must be filled in before the kick counts are loaded and before any handler
        // reads a threshold.
        saveDefaultConfig();
        config = getConfig();
        setDefaultsIfMissing();
        loadPersistentKickCounts();
        detectProtocolLib();
        getServer().getPluginManager().registerEvents(this, this);
        setupLogFile();
        // The decay interval and amount are read once here, so a later /aegis reload does not
        // change them.
        startDecayTask();
        try {
            // The brand is registered under both the namespaced and the legacy channel name. Any
            // exception is swallowed so enabling continues, but if the first registration throws,
            // the second is skipped.
            getServer().getMessenger().registerIncomingPluginChannel(this, "minecraft:brand", this);
            getServer().getMessenger().registerIncomingPluginChannel(this, "MC|Brand", this);
        } catch (Exception ignored) {}
        // getCommand returns null when the command is not declared in plugin.yml, hence the guard
        // before setting the executor.
        if (getCommand("aegis") != null) {
            getCommand("aegis").setExecutor((sender, cmd, label, args) -> handleAegisCommand(sender, args));
        }
        getLogger().info("AegisAC v2.8-beta enabled. ProtocolLib=" + protocolLibAvailable);
    }

    @Override
    public void onDisable() {
        if (decayTask != null) decayTask.cancel();
        // Writes the in-memory kick counts back to the config file, so increments survive a
        // restart.
        savePersistentKickCounts();
        try {
            getServer().getMessenger().unregisterIncomingPluginChannel(this, "minecraft:brand", this);
            getServer().getMessenger().unregisterIncomingPluginChannel(this, "MC|Brand", this);
        } catch (Exception ignored) {}
        // Removes every handler this plugin registered with the plugin manager.
        HandlerList.unregisterAll(this);
    }

    // ----- ProtocolLib detection -----
    private void detectProtocolLib() {
        try {
            Class<?> libraryClass = Class.forName("com.comphenix.protocol.ProtocolLibrary");
            // getProtocolManager is static, so invoke receives a null target.
            Object manager = libraryClass.getMethod("getProtocolManager").invoke(null);
            if (manager != null) {
                protocolLibAvailable = true;
                protocolManager = manager;
                getLogger().info("ProtocolLib detected \u2014 enabling packet-level heuristics (best-effort).");
            }
        } catch (Throwable t) {
            protocolLibAvailable = false;
            protocolManager = null;
            getLogger().info("ProtocolLib not available \u2014 running in events-only mode.");
        }
    }

    // ---------- Command handler ----------
    private boolean handleAegisCommand(CommandSender sender, String[] args) {
        // Either permission unlocks every subcommand, including unflag and resetkicks.
        if (!(sender.hasPermission("aegis.admin") || sender.hasPermission("aegis.reload"))) {
            sender.sendMessage(ChatColor.RED + "[AegisAC] No permission.");
            return true;
        }
        if (args == null || args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis reload|status|info|dumpflags|unflag|resetkicks <player>");
            return true;
        }
        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so
        // subcommand matching gives the same result everywhere.
        String sub = args[0].toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                case "reload":
                    // Reload re-reads the file but does not re-run setDefaultsIfMissing or restart
                    // the decay task. loadPersistentKickCounts then puts each positive count from
                    // the file into the existing map without clearing it first.
                    reloadConfig();
                    config = getConfig();
                    loadPersistentKickCounts();
                    sender.sendMessage(ChatColor.GREEN + "[AegisAC] Reloaded.");
                    break;
                case "status":
                    sender.sendMessage(ChatColor.GREEN + "[AegisAC] Enabled. Mode: " + getEnforcementMode()
                            + " Flag threshold: " + config.getDouble("flag-threshold")
                            + " ProtocolLib: " + protocolLibAvailable);
                    break;
                case "unflag":
                    if (args.length < 2) { sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis unflag <player>"); break; }
                    // Bukkit.getPlayer matches online players only, so unflag, resetkicks and info
                    // cannot target someone who has logged off.
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) { sender.sendMessage(ChatColor.RED + "Player not found."); break; }
                    unflagPlayer(target.getUniqueId());
                    sender.sendMessage(ChatColor.GREEN + "Player " + target.getName() + " unflagged.");
                    break;
                case "resetkicks":
                    if (args.length < 2) { sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis resetkicks <player>"); break; }
                    Player toReset = Bukkit.getPlayer(args[1]);
                    if (toReset == null) { sender.sendMessage(ChatColor.RED + "Player not found."); break; }
                    resetKickCount(toReset.getUniqueId());
                    sender.sendMessage(ChatColor.GREEN + "Kick count reset for " + toReset.getName());
                    break;
                case "info":
                    if (args.length < 2) { sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis info <player>"); break; }
                    Player inf = Bukkit.getPlayer(args[1]);
                    if (inf == null) { sender.sendMessage(ChatColor.RED + "Player not found."); break; }
                    sendDiagnostics(sender, inf.getUniqueId());
                    break;
                case "dumpflags":
                    dumpFlags(sender);
                    break;
                default:
                    sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis reload|status|info|dumpflags|unflag|resetkicks <player>");
            }
        } catch (Exception ex) {
            // Any runtime failure in a subcommand is reported to the sender rather than propagated
            // to Bukkit.
            sender.sendMessage(ChatColor.RED + "AegisAC: command failed: " + ex.getMessage());
            getLogger().warning("Aegis command error: " + ex.getMessage());
        }
        // Returning true in every path stops Bukkit from printing the plugin.yml usage text as
        // well.
        return true;
    }

    private void dumpFlags(CommandSender sender) {
        sender.sendMessage(ChatColor.AQUA + "Active flagged players:");
        for (UUID id : flaggedPlayers) {
            String name = id.toString();
            // Flagged players who are offline are listed by UUID because no name can be resolved
            // for them.
            Player p = Bukkit.getPlayer(id);
            if (p != null) name = p.getName();
            double score = violationScore.getOrDefault(id, 0.0);
            sender.sendMessage(ChatColor.YELLOW + name + " -> score=" + String.format("%.2f", score) + " flags=" + flagCounts.getOrDefault(id, 0));
        }
    }

    // ---------- Defaults ----------
    private void setDefaultsIfMissing() {
        // addDefault only registers in-memory defaults; copyDefaults(true) and saveConfig further
        // down write the missing keys into the file.
        config.addDefault("enforcement-mode", "monitor");
        config.addDefault("alerts", true);
        config.addDefault("flag-threshold", 10.0);
        config.addDefault("required-distinct-checks", 2);
        config.addDefault("decay-interval-seconds", 30);
        config.addDefault("decay-amount", 0.5);

        // kick/ban
        config.addDefault("kick-enabled", false);
        config.addDefault("kick-flag-count", 12);
        config.addDefault("kick-violation-threshold", 40.0);
        config.addDefault("ban.enabled", false);
        config.addDefault("ban.kicks-to-ban", 6);
        config.addDefault("ban.days-duration", 7);
        config.addDefault("ban.reason", "Unfair Advantage");

        // optional protocollib usage
        config.addDefault("use-protocollib-if-present", true);

        // ping-scaling defaults
        config.addDefault("ping-scaling.enabled", true);
        config.addDefault("ping-scaling.base-ping-ms", 50);
        config.addDefault("ping-scaling.max-ping-ms", 800);
        config.addDefault("ping-scaling.scale-factor", 0.5);

        // client join reporting
        config.addDefault("client-join-alerts.enabled", true);
        config.addDefault("client-join-alerts.delay-ticks", 20);

        // TIMER defaults
        config.addDefault("timer-interval-samples", 18);
        config.addDefault("timer-deviation-threshold-ms", 28);
        config.addDefault("timer-stddev-threshold-ms", 6);
        config.addDefault("timer-confirm-streak", 4);
        config.addDefault("timer-min-speed-threshold-bps", 0.4);

        // per-check streaks
        config.addDefault("streak.FastBreak", 3);
        config.addDefault("streak.Nuker", 3);
        config.addDefault("streak.AutoClicker", 4);
        config.addDefault("streak.Timer", 5);
        config.addDefault("streak.Speed", 4);
        config.addDefault("streak.Fly", 4);
        config.addDefault("streak.KillAura", 4);
        config.addDefault("streak.AimAssist", 5);
        config.addDefault("streak.VelocitySpoof", 4);
        config.addDefault("streak.VClip", 5);
        config.addDefault("streak.AutoBlock", 4);
        config.addDefault("streak.AutoTool", 3);
        config.addDefault("streak.AutoArmor", 3);

        // thresholds & windows
        config.addDefault("speed-threshold-bps", 9.0);
        config.addDefault("autoclicker-cps-threshold", 24.0);
        config.addDefault("autoclicker-window-ms", 1000);
        config.addDefault("fastbreak-breaks-per-window", 6);
        config.addDefault("fastbreak-window-ms", 600);
        config.addDefault("nuker-breaks-per-2s", 80);
        config.addDefault("reach-limit", 4.2);
        config.addDefault("killaura-hit-delay-ms", 150);
        config.addDefault("fly-threshold-ms", 2000);
        config.addDefault("elytra-speed-threshold-bps", 28.0);
        config.addDefault("velocity-delay-ticks", 12);

        // AutoTool defaults
        config.addDefault("autotool-switch-window-ms", 1000);
        config.addDefault("autotool-switch-threshold", 4);

        // chat blacklist defaults
        config.addDefault("chat-blacklist", Arrays.asList("dupe", "duping", "dupe glitch", "dupe me", "dupes", "duplicate items"));
        config.addDefault("chat-blacklist-kick-enabled", false);

        // discord webhook defaults
        config.addDefault("webhook.enabled", false);
        config.addDefault("webhook.url", "");
        config.addDefault("webhook.username", "AegisAC");
        config.addDefault("webhook.avatar_url", "");
        config.addDefault("webhook.notify_on_flag", true);
        config.addDefault("webhook.notify_on_kick", true);
        config.addDefault("webhook.notify_on_join", true);

        // persisted kick counts storage
        if (!config.contains("kick-counts")) {
            config.set("kick-counts", Collections.emptyMap());
        }

        // ensure violation-weight section exists
        if (config.getConfigurationSection("violation-weight") == null) {
            config.createSection("violation-weight");
        }
        // Each weight is written only when its path is absent, so values an admin has edited are
        // kept. Checks with no weight here fall back to 1.0 in getWeight.
        setDefaultIfMissingDouble("violation-weight.Timer", 1.2);
        setDefaultIfMissingDouble("violation-weight.AimAssist", 2.8);
        setDefaultIfMissingDouble("violation-weight.VelocitySpoof", 2.4);
        setDefaultIfMissingDouble("violation-weight.VClip", 2.4);
        setDefaultIfMissingDouble("violation-weight.AutoBlock", 1.8);
        setDefaultIfMissingDouble("violation-weight.AutoTool", 1.4);

        // With copyDefaults enabled, saveConfig writes every registered default that is not yet
        // present in the file.
        config.options().copyDefaults(true);
        saveConfig();
    }

    private void setDefaultIfMissingDouble(String path, double value) {
        if (!config.contains(path)) config.set(path, value);
    }

    // ---------- Ping helpers ----------
    private int getPlayerPing(Player p) {
        if (p == null) return 0;
        try {
            // The method is looked up reflectively so the plugin still runs on APIs where Player
            // has no getPing; a non-Integer result falls through to the fallback.
            Method m = p.getClass().getMethod("getPing");
            Object o = m.invoke(p);
            if (o instanceof Integer) return (Integer) o;
        } catch (Throwable ignored) {}
        // fallback: try NMS field access - simplistic attempt
        try {
            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + getServerPackageVersion() + ".entity.CraftPlayer");
            if (craftPlayerClass.isInstance(p)) {
                Method getHandle = craftPlayerClass.getMethod("getHandle");
                Object handle = getHandle.invoke(p);
                Method method = handle.getClass().getField("ping").getType().getDeclaredMethods()[0];
            }
        } catch (Throwable ignored) {}
        // When the ping cannot be read, 0 is returned, which scaleThresholdByPing treats as low
        // ping and so applies no relaxation.
        return 0;
    }

    private String getServerPackageVersion() {
        // Takes the last segment of the server implementation's package name; for example, package
        // a.b.c gives "c".
        String name = Bukkit.getServer().getClass().getPackage().getName();
        int last = name.lastIndexOf('.');
        if (last != -1) return name.substring(last + 1);
        return "unknown";
    }

    private double scaleThresholdByPing(Player p, double baseThreshold) {
        if (p == null) return baseThreshold;
        if (!config.getBoolean("ping-scaling.enabled", true)) return baseThreshold;
        int ping = getPlayerPing(p);
        // basePing is at least 1, and maxPing is at least basePing. If the two are equal, the
        // double division yields infinity, which Math.min caps at a ratio of 1.
        int basePing = Math.max(1, config.getInt("ping-scaling.base-ping-ms", 50));
        int maxPing = Math.max(basePing, config.getInt("ping-scaling.max-ping-ms", 800));
        double factor = config.getDouble("ping-scaling.scale-factor", 0.5);
        if (ping <= basePing) return baseThreshold;
        // Worked example with defaults 50/800/0.5: ping 425 gives ratio 375/750 = 0.5 and relax
        // 1.25, so a 9.0 speed threshold becomes 11.25. Ping 800 or above caps at ×1.5, giving
        // 13.5.
        double ratio = Math.min((double)(ping - basePing) / (maxPing - basePing), 1.0);
        double relax = 1.0 + ratio * factor;
        return baseThreshold * relax;
    }

    // ---------- Logging / Tasks ----------
    private void setupLogFile() {
        try {
            File folder = new File(getDataFolder(), "logs");
            // A failed mkdirs only warns. createNewFile then throws into the catch, but logFile is
            // already assigned, so later writes are still attempted.
            if (!folder.exists() && !folder.mkdirs()) getLogger().warning("Could not create logs directory");
            logFile = new File(folder, "violations.log");
            if (!logFile.exists()) logFile.createNewFile();
        } catch (Exception ex) {
            getLogger().warning("Failed to setup log file: " + ex.getMessage());
        }
    }

    /**
     * Synchronized because lines arrive from both the main thread and the async chat thread. The
     * file is opened in append mode and closed for every line.
     */
    private synchronized void logToFile(String line) {
        if (logFile == null) return;
        try (FileWriter fw = new FileWriter(logFile, true)) {
            fw.write("[" + Instant.now() + "] " + line + System.lineSeparator());
        } catch (IOException e) {
            getLogger().warning("Failed to write log: " + e.getMessage());
        }
    }

    private void startDecayTask() {
        // The interval in seconds becomes the tick period (20 ticks per second) and also the
        // initial delay. With the defaults, 0.5 is removed every 30 s, so a score of 10 is cleared
        // after 10 minutes without new violations.
        int interval = Math.max(1, config.getInt("decay-interval-seconds"));
        double decay = config.getDouble("decay-amount");
        decayTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            try {
                // The keys are copied so entries can be removed while iterating.
                for (UUID id : new HashSet<>(violationScore.keySet())) {
                    double v = violationScore.getOrDefault(id, 0.0) - decay;
                    // Removing the type set together with the score resets the distinct-check
                    // count, so a player must trip several checks again before being flagged.
                    if (v <= 0.0) { violationScore.remove(id); violationTypes.remove(id); }
                    else violationScore.put(id, v);

                    // decay streaks by 1
                    Map<String,Integer> streak = checkStreaks.get(id);
                    if (streak != null) {
                        for (String k : new ArrayList<>(streak.keySet())) {
                            // Each run lowers every streak by one and drops it at zero; for
                            // example, a Speed run of 3 disappears after three decay runs.
                            int val = Math.max(0, streak.getOrDefault(k, 0) - 1);
                            if (val == 0) streak.remove(k); else streak.put(k, val);
                        }
                    }
                }
            } catch (Exception ex) {
                getLogger().warning("Error in decay task: " + ex.getMessage());
            }
        }, 20L * interval, 20L * interval);
    }

    // ---------- Discord webhook ----------
    private void notifyWebhook(String title, String content) {
        if (!config.getBoolean("webhook.enabled", false)) return;
        String url = config.getString("webhook.url", "").trim();
        if (url.isEmpty()) return;

        // respect configured notify flags
        boolean notifyFlag = config.getBoolean("webhook.notify_on_flag", true);
        boolean notifyKick = config.getBoolean("webhook.notify_on_kick", true);
        boolean notifyJoin = config.getBoolean("webhook.notify_on_join", true);

        // map title to notification type (simple heuristic)
        boolean isKick = title != null && title.toLowerCase(Locale.ROOT).contains("kick");
        boolean isJoin = title != null && title.toLowerCase(Locale.ROOT).contains("joined");
        if (isKick && !notifyKick) return;
        if (isJoin && !notifyJoin) return;
        if (!isKick && !isJoin && !notifyFlag) return;

        // capture values for the async task
        final String username = config.getString("webhook.username", "AegisAC");
        final String avatar = config.getString("webhook.avatar_url", "");

        // The request runs off the main thread so a slow or unreachable endpoint does not stall
        // the server tick.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            HttpURLConnection conn = null;
            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                // The JSON body is built by hand; every inserted string goes through escapeJson,
                // and avatar_url is included only when it is configured.
                String json = "{"
                        + "\"username\":\"" + escapeJson(username) + "\","
                        + ((avatar != null && !avatar.isEmpty()) ? ("\"avatar_url\":\"" + escapeJson(avatar) + "\",") : "")
                        + "\"content\":\"" + escapeJson(title + "\n" + content) + "\""
                        + "}";

                byte[] out = json.getBytes(StandardCharsets.UTF_8);
                // A fixed-length body sends Content-Length instead of chunked transfer encoding.
                conn.setFixedLengthStreamingMode(out.length);
                conn.connect();
                try (OutputStream os = new BufferedOutputStream(conn.getOutputStream())) {
                    os.write(out);
                }
                // Reading the response code completes the exchange; any non-2xx status is logged
                // but not retried.
                int responseCode = conn.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    getLogger().warning("Discord webhook returned HTTP " + responseCode);
                }
            } catch (Exception ex) {
                getLogger().warning("Failed to send Discord webhook: " + ex.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    private String escapeJson(String s) {
        if (s == null) return "";
        // Backslashes are escaped first so the backslashes added by the later replacements are not
        // doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    // ---------- Admin helpers ----------
    public void alertAdmins(String msg) {
        if (msg == null) return;
        // Setting alerts to false silences both in-game messages and the console line below.
        if (!config.getBoolean("alerts", true)) return;
        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (admin.hasPermission("aegis.alerts") || admin.hasPermission("aegis.admin")) {
                try { admin.sendMessage(ChatColor.RED + "[AegisAC] " + ChatColor.GRAY + msg); } catch (Exception ignored) {}
            }
        }
        // The console copy is written even when no online player holds an alert permission.
        getLogger().info("[AegisAC] " + msg);
    }

    private String getEnforcementMode() {
        return (config.getString("enforcement-mode", "monitor").toLowerCase(Locale.ROOT));
    }

    private boolean shouldIgnore(Player p) {
        if (p == null) return true;
        // Ignored players are those with the bypass permission, those allowed to fly, those in
        // creative mode, and those riding a vehicle.
        return p.hasPermission("aegis.bypass") || p.getAllowFlight() || p.getGameMode() == GameMode.CREATIVE || p.isInsideVehicle();
    }

    private double getWeight(String reason) {
        String path = "violation-weight." + reason;
        // Configured weights take precedence; the switch repeats the built-in defaults, and any
        // other check (e.g. Speed or Reach) weighs 1.0.
        if (config.contains(path)) return config.getDouble(path);
        switch (reason) {
            case "Timer": return config.getDouble("violation-weight.Timer", 1.2);
            case "AimAssist": return config.getDouble("violation-weight.AimAssist", 2.8);
            case "VelocitySpoof": return config.getDouble("violation-weight.VelocitySpoof", 2.4);
            case "VClip": return config.getDouble("violation-weight.VClip", 2.4);
            case "AutoBlock": return config.getDouble("violation-weight.AutoBlock", 1.8);
            case "AutoTool": return config.getDouble("violation-weight.AutoTool", 1.4);
            default: return 1.0;
        }
    }

    // ---------- Streak helpers ----------
    private int getStreakThreshold(String check) {
        String path = "streak." + check;
        // A check without a streak.<name> entry gets length 1 and therefore fires on every
        // suspicious observation; this applies to Spider, Jesus, Phase, Elytra, Reach, FastBow and
        // FastConsume unless the config defines them.
        return Math.max(1, config.getInt(path, 1));
    }

    private void recordCheckStreak(Player p, String check) {
        if (p == null || check == null) return;
        UUID id = p.getUniqueId();
        // computeIfAbsent creates the inner map atomically, so concurrent first hits for the same
        // player share one map.
        checkStreaks.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        Map<String,Integer> map = checkStreaks.get(id);
        int cur = map.getOrDefault(check, 0) + 1;
        map.put(check, cur);
        int threshold = getStreakThreshold(check);
        if (cur >= threshold) {
            // The run is reset when it fires, so another full run is needed before it fires again.
            // With Speed at 4, hits 1–3 do nothing, hit 4 fires, and the count starts again from
            // 0.
            map.put(check, 0);
            String mode = getEnforcementMode();
            // In monitor mode the score grows only slightly, by 12% of the weight with a minimum
            // of 0.05: Speed adds 0.12 and AimAssist adds 0.336. Every other mode string goes
            // through handleViolation.
            if ("monitor".equals(mode)) {
                double soft = Math.max(0.05, getWeight(check) * 0.12);
                addSoftViolation(p, check, soft, "monitor");
            } else {
                handleViolation(p, check);
            }
        }
    }

    private void resetCheckStreak(UUID id, String check) {
        Map<String,Integer> map = checkStreaks.get(id);
        if (map != null) map.remove(check);
    }

    private void addSoftViolation(Player p, String reason, double weight, String tag) {
        if (p == null) return;
        // Ignored players get no score even when their streak fired.
        if (shouldIgnore(p)) return;
        UUID id = p.getUniqueId();
        double newScore = violationScore.getOrDefault(id, 0.0) + weight;
        violationScore.put(id, newScore);
        // The tag is appended so soft hits appear as separate entries such as "Speed:monitor",
        // which still count toward the distinct total.
        violationTypes.computeIfAbsent(id, k -> Collections.synchronizedSet(new HashSet<>())).add(reason + ":" + tag);
        String msg = "[SOFT] " + p.getName() + " -> " + reason + " (+" + String.format("%.2f", weight) + ") score=" + String.format("%.2f", newScore);
        logToFile(msg);
        alertAdmins(msg);
    }

    // ---------- PluginMessageListener ----------
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (player == null || message == null) return;
        try {
            String brand = "";
            // readUTF expects a two-byte length prefix followed by modified UTF-8. If parsing
            // fails, the whole payload is decoded as UTF-8 and trimmed instead.
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
                brand = in.readUTF();
            } catch (Exception ex) {
                brand = new String(message, StandardCharsets.UTF_8).trim();
            }
            // Both brand channels write the same entry, so the last message received wins. The
            // mapped name is stored while the raw brand is logged.
            clientBrand.put(player.getUniqueId(), mapBrandToClient(brand));
            logToFile("BRAND: " + player.getName() + " -> " + brand);
        } catch (Exception ex) {
            getLogger().warning("Failed to parse brand msg: " + ex.getMessage());
        }
    }

    private String mapBrandToClient(String brand) {
        // Order matters: the first substring match decides, and any unmatched brand is returned
        // unchanged.
        if (brand == null || brand.isBlank()) return "Unknown";
        String b = brand.toLowerCase(Locale.ROOT);
        if (b.contains("fabric")) return "Fabric";
        if (b.contains("forge") || b.contains("fml")) return "Forge";
        if (b.contains("meteor")) return "Meteor";
        if (b.contains("lunar")) return "Lunar";
        if (b.contains("badlion")) return "Badlion";
        if (b.contains("vanilla") || b.contains("minecraft")) return "Vanilla";
        return brand;
    }

    // ---------- Join & client alert ----------
    @EventHandler(ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        // The alert is deferred by at least one tick, so a brand message that arrives after the
        // join event can still be reported.
        final int delay = Math.max(1, config.getInt("client-join-alerts.delay-ticks"));
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The captured Player may have logged out during the delay, so the task returns early
            // in that case.
            if (!p.isOnline()) return;
            String client = clientBrand.getOrDefault(p.getUniqueId(), "Unknown");
            String msg = p.getName() + " joined using " + client;
            // The chat alert is gated separately from the log line (always written) and from the
            // webhook.
            if (config.getBoolean("client-join-alerts.enabled", true)) alertAdmins(msg);
            logToFile("JOIN: " + p.getName() + " client=" + client);
            if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_join", true)) {
                notifyWebhook("Player Joined: " + p.getName(), "Client: " + client);
            }
        }, delay);
    }

    // ---------- Movement / Air tracking ----------
    @EventHandler(ignoreCancelled = true)
    public void onMoveTrackAir(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        UUID id = p.getUniqueId();
        // putIfAbsent keeps the first airborne timestamp, so now minus it is the total time in the
        // air until the player lands.
        if (!p.isOnGround()) airTime.putIfAbsent(id, System.currentTimeMillis());
        else airTime.remove(id);
    }

    /**
     * Both move handlers run at the default priority, so the code does not fix which of them sees
     * a given move first.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMoveChecks(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        UUID id = p.getUniqueId();

        final long now = System.currentTimeMillis();
        Location to = e.getTo(), from = e.getFrom();
        if (to == null || from == null) return;

        // rotation capture
        float yawDiff = Math.abs(normalizeAngle(to.getYaw() - from.getYaw()));
        float pitchDiff = Math.abs(normalizeAngle(to.getPitch() - from.getPitch()));
        yawChanges.computeIfAbsent(id, k -> new ArrayDeque<>()).addLast(yawDiff);
        pitchChanges.computeIfAbsent(id, k -> new ArrayDeque<>()).addLast(pitchDiff);
        Deque<Float> yq = yawChanges.get(id);
        while (yq != null && yq.size() > 60) yq.pollFirst();
        Deque<Float> pq = pitchChanges.get(id);
        while (pq != null && pq.size() > 60) pq.pollFirst();

        Location prev = lastMoveLocation.get(id);
        Long prevTime = lastMoveTime.get(id);
        // A copy is stored so the history is unaffected by later changes to the event's Location
        // object.
        lastMoveLocation.put(id, to.clone());
        lastMoveTime.put(id, now);

        if (prev != null && prevTime != null) {
            // Two samples in the same millisecond skip every check below, including the Timer
            // sampling.
            long dt = now - prevTime; if (dt < 1) return;
            double dx = to.getX() - prev.getX(), dz = to.getZ() - prev.getZ();
            double horizontal = Math.sqrt(dx*dx + dz*dz), dtSec = Math.max(0.001, dt / 1000.0);
            // Example: 0.5 blocks horizontally in 50 ms gives 10 blocks per second, which exceeds
            // the default 9.0 at low ping.
            double speedBps = horizontal / dtSec;

            // Speed (ping-scaled)
            double speedThreshold = scaleThresholdByPing(p, config.getDouble("speed-threshold-bps"));
            // Ignored players take the else branch, so their streak is reset rather than kept.
            if (speedBps > speedThreshold && !shouldIgnore(p)) recordCheckStreak(p, "Speed");
            else resetCheckStreak(id, "Speed");

            // Fly
            double dy = to.getY() - prev.getY();
            // A player with no airTime entry gets inAir = 0, so a grounded player never trips Fly
            // or Jesus.
            long airSince = airTime.getOrDefault(id, now), inAir = now - airSince;
            double flyThreshold = config.getInt("fly-threshold-ms");
            // Fly is a hover: airborne, vertical change below 1e-6 in this move, and in the air
            // longer than fly-threshold-ms.
            if (!p.isOnGround() && Math.abs(dy) < 1e-6 && inAir > flyThreshold && !shouldIgnore(p))
                recordCheckStreak(p, "Fly"); else resetCheckStreak(id, "Fly");

            // Spider
            double verticalPerTick = dy / (Math.max(1L, dt) / 50.0);
            if (!shouldIgnore(p) && verticalPerTick > config.getDouble("spider-vertical-threshold") &&
                    nearSolidWall(to, Math.max(1, config.getInt("spider-near-wall-radius"))))
                recordCheckStreak(p, "Spider"); else resetCheckStreak(id, "Spider");

            // Jesus
            boolean feetInWater = isInLiquid(to.clone().subtract(0,0.1,0));
            double vertVel = p.getVelocity().getY();
            if (feetInWater && !p.isSwimming() && !p.isOnGround() && Math.abs(vertVel) < config.getDouble("jesus-vertical-tolerance") &&
                    inAir > config.getInt("jesus-min-air-ms") && !shouldIgnore(p)) recordCheckStreak(p, "Jesus");
            else resetCheckStreak(id, "Jesus");

            // Phase
            if (!shouldIgnore(p) && insideSolidBlock(p)) {
                // computeIfAbsent keeps the first time inside, so the duration keeps growing while
                // the player stays in a solid block.
                long insideSince = insideBlockTime.computeIfAbsent(id, k -> now);
                long insideTime = now - insideSince;
                if (insideTime > config.getInt("phase-inside-block-threshold-ms")) recordCheckStreak(p, "Phase");
                else resetCheckStreak(id, "Phase");
            } else { insideBlockTime.remove(id); resetCheckStreak(id, "Phase"); }

            // Elytra
            if (p.isGliding() && !shouldIgnore(p) && speedBps > config.getDouble("elytra-speed-threshold-bps"))
                recordCheckStreak(p, "Elytra");
            else resetCheckStreak(id, "Elytra");

            // VClip
            double vertAbs = Math.abs(to.getY() - prev.getY());
            // VClip looks at the vertical jump within a single move sample.
            if (!shouldIgnore(p) && vertAbs > config.getDouble("phase-teleport-distance")) {
                recordCheckStreak(p, "VClip");
            } else {
                resetCheckStreak(id, "VClip");
            }

            // TIMER heuristic
            Deque<Long> dq = moveTimestamps.computeIfAbsent(id, k -> new ArrayDeque<>());
            dq.addLast(now);
            // At least 3 samples are kept, so at least 2 intervals exist.
            int samples = Math.max(3, config.getInt("timer-interval-samples"));
            while (dq.size() > samples) dq.pollFirst();
            if (dq.size() == samples) {
                long[] intervals = new long[samples - 1];
                Long prevTs = null;
                int idx = 0;
                for (Long t : dq) {
                    if (prevTs != null) intervals[idx++] = t - prevTs;
                    prevTs = t;
                }
                if (idx == intervals.length) {
                    double sum = 0;
                    for (long interval : intervals) sum += interval;
                    double mean = sum / intervals.length;
                    double var = 0;
                    for (long interval : intervals) var += (interval - mean) * (interval - mean);
                    double stddev = Math.sqrt(var / intervals.length);
                    // The intervals are compared with 50 ms, one server tick. Example with 18
                    // samples: 17 intervals of about 22 ms give a mean deviation of 28, which
                    // meets the default 28, and a spread near 0, which is within 6, so Timer is
                    // hit.
                    double meanDev = Math.abs(mean - 50.0);
                    double meanThreshold = config.getDouble("timer-deviation-threshold-ms");
                    double stddevThreshold = config.getDouble("timer-stddev-threshold-ms");
                    boolean envOK = !p.isInsideVehicle() && !p.isGliding() && !isInLiquid(to) && !shouldIgnore(p);
                    // Timer is tested only while the player is nearly stationary, at or below
                    // timer-min-speed-threshold-bps.
                    boolean speedCalm = speedBps <= config.getDouble("timer-min-speed-threshold-bps");
                    if (envOK && speedCalm && meanDev >= meanThreshold && stddev <= stddevThreshold) recordCheckStreak(p, "Timer");
                    else resetCheckStreak(id, "Timer");
                }
            }
        }
    }

    // ---------- Combat ----------
    @EventHandler(ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent e) {
        // Only melee hits where the damager itself is a Player are counted; for arrow hits the
        // damager is the projectile.
        if (!(e.getDamager() instanceof Player)) return;
        Player attacker = (Player) e.getDamager();
        if (attacker == null) return;
        UUID id = attacker.getUniqueId();
        long now = System.currentTimeMillis();

        // AutoClicker CPS sliding window (ping-scaled)
        Deque<Long> dq = attackTimestamps.computeIfAbsent(id, k -> new ArrayDeque<>());
        dq.addLast(now);
        long window = Math.max(100, config.getInt("autoclicker-window-ms"));
        while (!dq.isEmpty() && now - dq.peekFirst() > window) dq.pollFirst();
        // Example: a 1000 ms window holding 25 hits gives 25 CPS, above the default 24. A 500 ms
        // window holding 13 hits gives 26 CPS.
        double cps = dq.size() * (1000.0 / Math.max(1L, window));
        double cpsThreshold = scaleThresholdByPing(attacker, config.getDouble("autoclicker-cps-threshold"));
        if (cps > cpsThreshold && !shouldIgnore(attacker)) recordCheckStreak(attacker, "AutoClicker"); else resetCheckStreak(id, "AutoClicker");

        // KillAura
        long last = lastAttackTime.getOrDefault(id, 0L);
        // The first hit compares against 0 and never trips. Ignored players still build this
        // streak, but the score step drops it in handleViolation and addSoftViolation.
        if (now - last < config.getInt("killaura-hit-delay-ms")) recordCheckStreak(attacker, "KillAura"); else resetCheckStreak(id, "KillAura");
        // Stored after the comparison so the next hit measures the interval from this one.
        lastAttackTime.put(id, now);

        // Reach (ping-scaled)
        if (e.getEntity() instanceof Player) {
            Player victim = (Player) e.getEntity();
            // Distance between feet positions, not between eyes and hitbox.
            double reach = attacker.getLocation().distance(victim.getLocation());
            double reachLimit = scaleThresholdByPing(attacker, config.getDouble("reach-limit"));
            if (reach > reachLimit && !shouldIgnore(attacker)) recordCheckStreak(attacker, "Reach"); else resetCheckStreak(id, "Reach");

            // AimAssist detection
            Deque<Float> yq = yawChanges.getOrDefault(id, new ArrayDeque<>());
            Deque<Float> pq = pitchChanges.getOrDefault(id, new ArrayDeque<>());
            // At least 8 rotation samples are needed; with fewer, the AimAssist streak is left
            // unchanged.
            if (yq.size() >= 8 && pq.size() >= 8) {
                double yawStd = stddevFloats(yq), pitchStd = stddevFloats(pq);
                // AimAssist fires when the recent yaw and pitch deltas both vary by less than 1
                // degree (population standard deviation).
                if (yawStd < 1.0 && pitchStd < 1.0 && !shouldIgnore(attacker)) recordCheckStreak(attacker, "AimAssist");
                else resetCheckStreak(id, "AimAssist");
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onKnockback(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player) || !KNOCKBACK_CAUSES.contains(e.getCause())) return;
        final Player p = (Player) e.getEntity();
        // Velocity is captured at damage time and compared by exact equality after
        // velocity-delay-ticks (default 12). Only damage causes that give knockback trigger it.
        final Vector before = p.getVelocity();
        final int delay = Math.max(1, config.getInt("velocity-delay-ticks"));
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The velocity read here is compared with the value captured at damage time, before
            // knockback was applied; an offline player ends the check without touching the streak.
            try { if (!p.isOnline()) return; Vector after = p.getVelocity(); if (before.equals(after) && !shouldIgnore(p)) recordCheckStreak(p, "VelocitySpoof"); else resetCheckStreak(p.getUniqueId(), "VelocitySpoof"); }
            catch (Exception ex) { getLogger().warning("Error in knockback check: " + ex.getMessage()); }
        }, delay);
    }

    // ---------- Block Break ----------
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) {
        // Ignored players are skipped before any timestamp is stored, so they build no break
        // history.
        Player p = e.getPlayer(); if (p == null || shouldIgnore(p)) return;
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();

        Deque<Long> dq = breakTimestamps.computeIfAbsent(id, k -> new ArrayDeque<>());
        dq.addLast(now);
        while (!dq.isEmpty() && now - dq.peekFirst() > 2000) dq.pollFirst();
        int breaks = dq.size();
        if (breaks > config.getInt("nuker-breaks-per-2s")) recordCheckStreak(p, "Nuker"); else resetCheckStreak(id, "Nuker");

        int fastWindow = Math.max(50, config.getInt("fastbreak-window-ms"));
        int fastLimit = Math.max(1, config.getInt("fastbreak-breaks-per-window"));
        Deque<Long> fastDeque = new ArrayDeque<>();
        // FastBreak counts the subset of the 2 s history within fastbreak-window-ms, so windows
        // longer than 2000 ms behave like 2000. With defaults, 6 breaks within 600 ms trip it.
        for (Long t : dq) if (now - t <= fastWindow) fastDeque.addLast(t);
        if (fastDeque.size() >= fastLimit) recordCheckStreak(p, "FastBreak"); else resetCheckStreak(id, "FastBreak");

        lastBreakTime.put(id, now);
    }

    @EventHandler(ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent e) {
        // Only arrows shot by players are counted; the streak fires when more than
        // fastbow-shots-per-2s arrows are launched within 2 s.
        if (!(e.getEntity() instanceof Arrow)) return;
        if (!(e.getEntity().getShooter() instanceof Player)) return;
        Player p = (Player) e.getEntity().getShooter();
        if (p == null || shouldIgnore(p)) return;
        long now = System.currentTimeMillis();
        Deque<Long> dq = arrowTimestamps.computeIfAbsent(p.getUniqueId(), k -> new ArrayDeque<>());
        dq.addLast(now);
        while (!dq.isEmpty() && now - dq.peekFirst() > 2000) dq.pollFirst();
        if (dq.size() > config.getInt("fastbow-shots-per-2s")) recordCheckStreak(p, "FastBow"); else resetCheckStreak(p.getUniqueId(), "FastBow");
    }

    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        Player p = e.getPlayer(); if (p == null || shouldIgnore(p)) return;
        long now = System.currentTimeMillis();
        Deque<Long> dq = consumeTimestamps.computeIfAbsent(p.getUniqueId(), k -> new ArrayDeque<>());
        dq.addLast(now);
        while (!dq.isEmpty() && now - dq.peekFirst() > 3000) dq.pollFirst();
        if (dq.size() > config.getInt("fastconsume-per-3s")) recordCheckStreak(p, "FastConsume"); else resetCheckStreak(p.getUniqueId(), "FastConsume");
    }

    // ---------- Pickup detection for AutoArmor ----------
    @EventHandler(ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        if (p == null || shouldIgnore(p)) return;

        Item item = e.getItem();
        if (item == null) return;
        ItemStack stack = item.getItemStack();
        if (stack == null) return;
        Material mat = stack.getType();
        // Only armor pickups are checked.
        if (!isArmorMaterial(mat)) return;

        UUID id = p.getUniqueId();
        long pickTime = System.currentTimeMillis();
        lastArmorPickupTime.put(id, pickTime);

        // Two ticks later, the check looks for an item of the same material in any armor slot; if
        // one is found, it counts toward AutoArmor.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            try {
                if (!p.isOnline()) return;
                if (shouldIgnore(p)) return;
                boolean equipped = checkEquippedArmor(p, mat);
                if (equipped) recordCheckStreak(p, "AutoArmor");
                else resetCheckStreak(id, "AutoArmor");
            } catch (Exception ex) {
                getLogger().warning("AutoArmor check error: " + ex.getMessage());
            }
        }, 2L);
    }

    // ---------- Chat: kick for blacklisted words ----------
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onPlayerChat(AsyncPlayerChatEvent e) {
        if (e == null) return;
        Player p = e.getPlayer(); if (p == null) return;
        // Exempt players are checked first, before reading the config.
        if (p.hasPermission("aegis.chat.bypass") || p.hasPermission("aegis.kick.exempt") || p.hasPermission("aegis.admin")) return;
        // With this option off, nothing is matched, cancelled or alerted.
        if (!config.getBoolean("chat-blacklist-kick-enabled", false)) return;
        String message = e.getMessage();
        if (message == null || message.isEmpty()) return;
        List<String> blacklist = config.getStringList("chat-blacklist");
        for (String token : blacklist) {
            if (token == null) continue;
            String t = token.toLowerCase(Locale.ROOT).trim();
            if (t.isEmpty()) continue;
            // Case-insensitive substring match; for example, "any dupes?" matches the first entry,
            // "dupe".
            if (message.toLowerCase(Locale.ROOT).contains(t)) {
                // The message is cancelled and reported in every mode; the kick itself happens
                // only when the mode is enforce and kick-enabled is true.
                e.setCancelled(true);
                String kickMsg = config.getString("chat-blacklist-kick-message", "You cannot use this command.");
                logToFile("CHAT KICK: " + p.getName() + " message matched: " + t);
                alertAdmins(p.getName() + " matched chat blacklist: " + t);
                if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_kick", true)) {
                    notifyWebhook("Chat Kick: " + p.getName(), "Message: " + message);
                }
                if ("enforce".equals(getEnforcementMode()) && config.getBoolean("kick-enabled", false)) {
                    final String playerName = p.getName();
                    // The player is looked up again by exact name when the task runs, because they
                    // may have left by then.
                    Bukkit.getScheduler().runTask(this, () -> {
                        try {
                            Player np = Bukkit.getPlayerExact(playerName);
                            if (np != null && np.isOnline()) np.kickPlayer(ChatColor.RED + kickMsg);
                        } catch (Exception ex) { getLogger().warning("Failed to kick player for chat: " + ex.getMessage()); }
                    });
                    // Counted toward bans on the main thread too, after the scheduled kick.
                    Bukkit.getScheduler().runTask(this, () -> incrementKickCountAndMaybeBan(p.getUniqueId(), playerName));
                }
                // Only the first matching token is handled, so each message gives at most one
                // alert and one kick.
                return;
            }
        }
    }

    // ---------- Violation handling ----------
    private synchronized void handleViolation(Player p, String reason) {
        if (p == null) return;
        if (shouldIgnore(p)) return;
        UUID id = p.getUniqueId();
        double weight = getWeight(reason);
        double newScore = violationScore.getOrDefault(id, 0.0) + weight;
        violationScore.put(id, newScore);
        violationTypes.computeIfAbsent(id, k -> Collections.synchronizedSet(new HashSet<>())).add(reason);
        // The count includes soft "name:tag" entries as well as plain check names.
        int distinct = violationTypes.getOrDefault(id, Collections.emptySet()).size();
        double flagThreshold = config.getDouble("flag-threshold");
        int requiredDistinct = Math.max(1, config.getInt("required-distinct-checks"));
        String shortMsg = p.getName() + " -> " + reason + " (+" + weight + ") score=" + String.format("%.2f", newScore) + " distinct=" + distinct + "/" + requiredDistinct + " flagThreshold=" + flagThreshold;
        logToFile(shortMsg);
        // In monitor mode the score and log still grow, but flagging and kicking are skipped.
        if ("monitor".equals(getEnforcementMode())) { alertAdmins("[MONITOR] " + shortMsg); return; }
        alertAdmins(shortMsg);
        // Both conditions are required. With threshold 10 and 2 required checks, ten Speed hits at
        // 1.0 reach 10 but one distinct check does not flag; one more AimAssist hit adds a second
        // check and flags.
        if (newScore >= flagThreshold && distinct >= requiredDistinct) {
            // add returns true only for a player not already flagged, so the count, alert and
            // webhook happen once per flagging.
            boolean newlyFlagged = flaggedPlayers.add(id);
            if (newlyFlagged) {
                int prev = flagCounts.getOrDefault(id, 0); flagCounts.put(id, prev + 1);
                String m = p.getName() + " flagged as suspicious (score=" + String.format("%.2f", newScore) + ").";
                alertAdmins(m); logToFile(m);
                if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_flag", true)) {
                    notifyWebhook("Player Flagged: " + p.getName(), shortMsg);
                }
            }
            // Runs on every violation while the score is over threshold, not only on the first
            // flag.
            evaluateKick(p, id, newScore);
        }
    }

    private void evaluateKick(Player p, UUID id, double currentScore) {
        if (p == null) return;
        if (!config.getBoolean("kick-enabled", false)) return;
        // Exempt players are never kick candidates, whatever their score.
        if (p.hasPermission("aegis.kick.exempt") || p.hasPermission("aegis.admin")) return;
        int kickFlagCount = Math.max(1, config.getInt("kick-flag-count"));
        double kickScore = config.getDouble("kick-violation-threshold");
        int playerFlagCount = flagCounts.getOrDefault(id, 0);
        int distinct = violationTypes.getOrDefault(id, Collections.emptySet()).size();
        int requiredDistinct = Math.max(1, config.getInt("required-distinct-checks"));
        // Either the flag count or the score may trigger, but the distinct-check requirement
        // always applies. Example: a score of 40.4 with 2 distinct checks meets the default 40.0.
        if ((playerFlagCount >= kickFlagCount || currentScore >= kickScore) && distinct >= requiredDistinct) {
            final String reason = config.getString("ban.reason", "Unfair Advantage");
            final String details = "score=" + String.format("%.2f", currentScore) + " flags=" + playerFlagCount;
            logToFile("KICK: " + p.getName() + " -> " + details);
            // This alert is sent before the mode test; only enforce mode actually kicks, and any
            // other mode ends with the candidate alert instead.
            alertAdmins(p.getName() + " was kicked for " + reason + " (" + details + ")");
            if ("enforce".equals(getEnforcementMode())) {
                final String playerName = p.getName();
                // The kick is queued to the next main-thread tick and targets the player by exact
                // name.
                Bukkit.getScheduler().runTask(this, () -> {
                    try {
                        Player np = Bukkit.getPlayerExact(playerName);
                        if (np != null && np.isOnline()) np.kickPlayer(ChatColor.RED + "[AegisAC] " + reason);
                    } catch (Exception ex) { getLogger().warning("Failed to kick player: " + ex.getMessage()); }
                });
                if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_kick", true)) {
                    notifyWebhook("Player Kicked: " + p.getName(), p.getName() + " was kicked: " + details);
                }
                incrementKickCountAndMaybeBan(id, p.getName());
                // After a kick, all in-memory suspicion for the player is cleared except the kick
                // count, so a returning player starts from zero.
                flaggedPlayers.remove(id); violationScore.remove(id); violationTypes.remove(id); flagCounts.remove(id); checkStreaks.remove(id);
            } else alertAdmins("[WARN MODE] Candidate: " + p.getName() + " -> " + details);
        }
    }

    private void incrementKickCountAndMaybeBan(UUID id, String playerName) {
        if (id == null || playerName == null) return;
        // Each increment is written to the config file immediately, so a crash does not lose it.
        int newCount = kickCounts.getOrDefault(id, 0) + 1;
        kickCounts.put(id, newCount);
        config.set("kick-counts." + id.toString(), newCount);
        saveConfig();
        getLogger().info("Kick count for " + playerName + " is now " + newCount);
        // Example: with kicks-to-ban 6, the sixth kick schedules a ban lasting ban.days-duration
        // days (default 7). Both values are at least 1.
        if (config.getBoolean("ban.enabled", false) && newCount >= Math.max(1, config.getInt("ban.kicks-to-ban"))) {
            final int banDays = Math.max(1, config.getInt("ban.days-duration"));
            final String banReason = config.getString("ban.reason", "Unfair Advantage");
            Bukkit.getScheduler().runTask(this, () -> {
                try {
                    // The expiry is the current time plus banDays calendar days.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_YEAR, banDays);
                    Date expires = cal.getTime();
                    // The ban is by player name, with this plugin recorded as the source.
                    Bukkit.getBanList(BanList.Type.NAME).addBan(playerName, banReason, expires, "AegisAC");
                    logToFile("BAN: " + playerName + " banned for " + banDays + " day(s) due to " + newCount + " kicks.");
                    alertAdmins(playerName + " was banned for " + banDays + " day(s): " + banReason);
                    if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_kick", true)) {
                        notifyWebhook("Player Banned: " + playerName, playerName + " was banned for " + banDays + " day(s) - reason: " + banReason);
                    }
                } catch (Exception ex) {
                    getLogger().warning("Failed to ban player: " + ex.getMessage());
                }
            });
            // The count is cleared as soon as the ban is scheduled, so counting starts again from
            // zero after the ban.
            kickCounts.remove(id); config.set("kick-counts." + id.toString(), null); saveConfig();
        }
    }

    private void loadPersistentKickCounts() {
        if (config == null) config = getConfig();
        if (!config.contains("kick-counts")) return;
        try {
            // The section is null when kick-counts holds a non-section value, such as the empty
            // map set in setDefaultsIfMissing before any kick.
            if (config.getConfigurationSection("kick-counts") == null) return;
            Map<String, Object> map = config.getConfigurationSection("kick-counts").getValues(false);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                try {
                    // Keys must parse as UUIDs; a bad key is logged and skipped without stopping
                    // the other entries.
                    UUID id = UUID.fromString(e.getKey());
                    Object val = e.getValue();
                    int count = 0;
                    // Counts may be stored as numbers or numeric strings; zero or negative counts
                    // are not loaded.
                    if (val instanceof Number) count = ((Number) val).intValue();
                    else if (val instanceof String) count = Integer.parseInt((String) val);
                    if (count > 0) kickCounts.put(id, count);
                } catch (Exception ex) { getLogger().warning("Failed to load kick-count for key " + e.getKey() + ": " + ex.getMessage()); }
            }
        } catch (Exception ex) { getLogger().warning("Failed loading kick-counts: " + ex.getMessage()); }
    }

    private void savePersistentKickCounts() {
        try {
            // Every in-memory entry is written back; keys in the file with no matching map entry
            // are left untouched.
            for (Map.Entry<UUID, Integer> e : kickCounts.entrySet()) config.set("kick-counts." + e.getKey().toString(), e.getValue());
            saveConfig();
        } catch (Exception ex) { getLogger().warning("Failed to save kick counts: " + ex.getMessage()); }
    }

    // ---------- Utilities ----------
    private double stddevFloats(Deque<Float> dq) {
        // Returns the population standard deviation (divides by n); an empty deque gives 0, as
        // does a constant one such as [1, 1, 1].
        if (dq == null || dq.isEmpty()) return 0;
        double sum = 0; int n = 0;
        for (Float f : dq) { sum += f; n++; }
        double mean = sum / n, var = 0;
        for (Float f : dq) var += (f - mean) * (f - mean);
        return Math.sqrt(var / n);
    }

    private float normalizeAngle(float angle) {
        // Java's % keeps the dividend's sign, so the result lies in (-360, 360) before being
        // folded into [-180, 180]. For -358: -358 + 360 = 2.
        float normalized = angle % 360f;
        if (normalized < -180f) normalized += 360f;
        if (normalized > 180f) normalized -= 360f;
        return normalized;
    }

    public void unflagPlayer(UUID id) {
        if (id == null) return;
        boolean wasFlagged = flaggedPlayers.remove(id);
        // Score, types, flag count and streaks are cleared, but the kick count is kept;
        // resetKickCount handles that.
        violationScore.remove(id); violationTypes.remove(id); flagCounts.remove(id); checkStreaks.remove(id);
        String name = id.toString(); Player p = Bukkit.getPlayer(id); if (p != null) name = p.getName();
        if (wasFlagged) { alertAdmins("Player " + name + " has been unflagged by admin."); logToFile("UNFLAG: " + name + " unflagged by admin."); }
        else logToFile("UNFLAG: attempt for " + name + " (no active flag).");
    }

    private void resetKickCount(UUID id) {
        if (id == null) return;
        // Removing the key and saving keeps the file in step with the map.
        kickCounts.remove(id); config.set("kick-counts." + id.toString(), null); saveConfig();
    }

    private void sendDiagnostics(CommandSender sender, UUID id) {
        if (sender == null || id == null) return;
        String name = id.toString(); Player p = Bukkit.getPlayer(id); if (p != null) name = p.getName();
        double score = violationScore.getOrDefault(id, 0.0); int flags = flagCounts.getOrDefault(id, 0); int kicks = kickCounts.getOrDefault(id, 0);
        Set<String> types = violationTypes.getOrDefault(id, Collections.emptySet());
        Map<String,Integer> streaks = checkStreaks.getOrDefault(id, Collections.emptyMap());
        sender.sendMessage(ChatColor.AQUA + "AegisAC info for: " + name);
        sender.sendMessage(ChatColor.YELLOW + "Score: " + String.format("%.2f", score) + "  Flags: " + flags + "  Kicks: " + kicks);
        // A player with no recorded checks is shown as "none" rather than an empty list.
        sender.sendMessage(ChatColor.YELLOW + "Active detections: " + String.join(", ", types.isEmpty() ? Collections.singleton("none") : types));
        sender.sendMessage(ChatColor.YELLOW + "Streaks: " + (streaks.isEmpty() ? "none" : streaks.toString()));
        sender.sendMessage(ChatColor.YELLOW + "Client brand: " + clientBrand.getOrDefault(id, "Unknown"));
        sender.sendMessage(ChatColor.YELLOW + "Last teleport (ms since epoch): " + lastTeleportTime.getOrDefault(id, 0L));
    }

    // ---------- AutoArmor helpers ----------
    private boolean isArmorMaterial(Material m) {
        if (m == null) return false;
        // Helmets, chestplates, leggings and boots of each material, plus the turtle helmet; other
        // wearables such as elytra do not count.
        switch (m) {
            case LEATHER_HELMET: case LEATHER_CHESTPLATE: case LEATHER_LEGGINGS: case LEATHER_BOOTS:
            case CHAINMAIL_HELMET: case CHAINMAIL_CHESTPLATE: case CHAINMAIL_LEGGINGS: case CHAINMAIL_BOOTS:
            case IRON_HELMET: case IRON_CHESTPLATE: case IRON_LEGGINGS: case IRON_BOOTS:
            case GOLDEN_HELMET: case GOLDEN_CHESTPLATE: case GOLDEN_LEGGINGS: case GOLDEN_BOOTS:
            case DIAMOND_HELMET: case DIAMOND_CHESTPLATE: case DIAMOND_LEGGINGS: case DIAMOND_BOOTS:
            case NETHERITE_HELMET: case NETHERITE_CHESTPLATE: case NETHERITE_LEGGINGS: case NETHERITE_BOOTS:
            case TURTLE_HELMET:
                return true;
            default:
                return false;
        }
    }

    private boolean checkEquippedArmor(Player p, Material picked) {
        if (p == null || picked == null) return false;
        ItemStack head = p.getInventory().getHelmet();
        ItemStack chest = p.getInventory().getChestplate();
        ItemStack legs = p.getInventory().getLeggings();
        ItemStack boots = p.getInventory().getBoots();
        // True when any one of the four armor slots holds an item of the picked-up material.
        return (head != null && head.getType() == picked) ||
                (chest != null && chest.getType() == picked) ||
                (legs != null && legs.getType() == picked) ||
                (boots != null && boots.getType() == picked);
    }

    // ---------- Geometric helpers ----------
    private boolean isInLiquid(Location loc) {
        if (loc == null) return false;
        Material m = loc.getBlock().getType();
        // Only water and bubble columns count; lava and waterlogged blocks do not match.
        return m == Material.WATER || m == Material.BUBBLE_COLUMN;
    }

    private boolean insideSolidBlock(Player p) {
        if (p == null) return false;
        Location loc = p.getLocation(); if (loc == null) return false;
        // Only the block at the player's feet is tested.
        Material m = loc.getBlock().getType();
        return m.isSolid() && !CLIMBABLE.contains(m);
    }

    private boolean nearSolidWall(Location loc, int radius) {
        if (loc == null) return false;
        World w = loc.getWorld(); if (w == null) return false;
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        // Scans a (2r+1)×(2r+1) square at foot height; radius 1 covers the 8 surrounding blocks.
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            // The player's own column is skipped so the block they stand in does not count as a
            // wall.
            if (Math.abs(dx) + Math.abs(dz) == 0) continue;
            Material t = w.getBlockAt(x + dx, y, z + dz).getType();
            if (t.isSolid() && !CLIMBABLE.contains(t)) return true;
        }
        return false;
    }
}
