// Stand-in for a Bukkit-API game server: it loads the AegisAC plug-in and lets a person act out
// players from a console, one line a tick. Not the real server; no game client is involved.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;

/**
 * Runs a server from the console. Each 50 ms tick it first runs the scheduler's due tasks. Then,
 * once any wait has passed, it takes one queued line, splits it on " ; ", and turns each action
 * into the event a real server would fire from client traffic. Unlike a real server, nothing moves
 * or changes between lines, and run blocks its caller until the lines it queued, waits included,
 * have been handled.
 */
public class StandInServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;

    private final Consumer<String> out;
    private final World world = new World();
    private final PluginManager pluginManager = new PluginManager(this::print);
    private final Messenger messenger = new Messenger();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final BanList banList = new BanList();
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final CommandSender console = new CommandSender() {
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(String message) { print("[to CONSOLE] " + message); }
    };
    private final JavaPlugin plugin;
    private Thread thread;
    private volatile boolean running = true;
    private long tick, resumeTick, submitted, done;
    private boolean lineOpen;

    /**
     * Loads the plug-in (a jar or a classes folder) in a class loader of its own and enables it.
     * Its data folder is plugins/NAME/ in the given folder; out gets every line the server prints.
     */
    public StandInServer(File folder, File pluginFile, Consumer<String> out) throws Exception {
        this.out = out;
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException(pluginFile + " holds no plugin.yml");
        Map<String, Object> description;
        try (InputStream in = yml.openStream()) {
            description = FileConfiguration.read(in);
        }
        String name = String.valueOf(description.get("name"));
        ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(command -> commands.put(lower(command.toString()), new PluginCommand()));
        ((Map<?, ?>) description.getOrDefault("permissions", Map.of())).forEach((permission, properties) ->
                permissionDefaults.put(permission.toString(), properties instanceof Map<?, ?> m ? String.valueOf(m.get("default")) : "op"));
        Bukkit.setServer(this);
        plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), loader, logger(name), commands);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-standin-1.0-server.jar <plug-in jar or classes folder>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), new File(args[0]), System.out::println);
        server.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) server.console(line);
            } catch (IOException e) {
                server.print("Console input failed: " + e);
            }
            server.console("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.thread.join();
    }

    /** Starts the main thread, which ticks 20 times a second. */
    public void start() {
        thread = new Thread(this::loop, "Server thread");
        thread.start();
    }

    /** Queues a console line. */
    public synchronized void console(String line) {
        submitted++;
        input.add(line);
    }

    /** Queues console lines and returns once the server has handled them all, their waits included. */
    public synchronized void run(String... lines) throws InterruptedException {
        for (String line : lines) console(line);
        while (done < submitted && thread.isAlive()) wait(100);
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            tick++;
            for (Runnable task : scheduler.nextTick()) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    print("A task failed: " + e);
                }
            }
            if (tick >= resumeTick) {
                if (lineOpen) finishLine();
                String line = input.poll();
                if (line != null) {
                    lineOpen = true;
                    resumeTick = tick + 1;
                    for (String action : line.split(" ; ")) act(action.trim());
                }
            }
            // A late tick is not made up for by shorter ones.
            next = Math.max(next + TICK_NANOS, System.nanoTime());
            try {
                Thread.sleep(Math.max(0, next - System.nanoTime()) / 1_000_000);
            } catch (InterruptedException e) {
                running = false;
            }
        }
        if (lineOpen) finishLine();
    }

    private synchronized void finishLine() {
        lineOpen = false;
        done++;
        notifyAll();
    }

    private void act(String action) {
        String[] w = action.split("\\s+");
        if (action.isEmpty()) return;
        try {
            if (commands.containsKey(lower(w[0]))) {
                runCommand(console, action);
                return;
            }
            switch (w[0]) {
                case "join" -> join(w[1]);
                case "block" -> world.setType(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Material.valueOf(w[4]));
                case "wait" -> resumeTick = Math.max(resumeTick, tick + Math.max(1, Integer.parseInt(w[1])));
                case "stop" -> {
                    running = false;
                    plugin.onDisable();
                    print("Server stopped");
                }
                default -> {
                    StandInPlayer p = w.length > 1 ? online.get(lower(w[1])) : null;
                    if (w.length < 2) print("? unknown line: " + action);
                    else if (p == null) print("? " + w[1] + " is not online");
                    else actAs(p, w, action);
                }
            }
        } catch (RuntimeException e) {
            print("? cannot do '" + action + "': " + e);
        }
    }

    private void actAs(StandInPlayer p, String[] w, String action) {
        switch (w[0]) {
            case "quit" -> leave(p, p.getName() + " left the game");
            case "op" -> p.op = true;
            case "perm" -> p.permissions.add(w[2]);
            case "gamemode" -> p.gameMode = GameMode.valueOf(w[2].toUpperCase(Locale.ROOT));
            case "ping" -> p.ping = Integer.parseInt(w[2]);
            case "set" -> {
                boolean on = switch (w[3]) {
                    case "on" -> true;
                    case "off" -> false;
                    default -> throw new IllegalArgumentException("on or off, not " + w[3]);
                };
                switch (w[2]) {
                    case "allowflight" -> p.allowFlight = on;
                    case "gliding" -> p.gliding = on;
                    case "swimming" -> p.swimming = on;
                    case "vehicle" -> p.inVehicle = on;
                    default -> throw new IllegalArgumentException("no such state: " + w[2]);
                }
            }
            case "brand" -> messenger.dispatch("minecraft:brand", p, brandMessage(rest(action, 2)));
            case "move" -> {
                Location from = p.location;
                Location to = new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                        w.length > 5 ? Float.parseFloat(w[5]) : from.getYaw(), w.length > 6 ? Float.parseFloat(w[6]) : from.getPitch());
                Vector velocity = p.velocity;
                p.location = to;
                // Velocity becomes the displacement of this one move, not the physics value a real
                // server would report.
                p.velocity = new Vector(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ());
                PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
                pluginManager.callEvent(event);
                if (event.isCancelled()) {
                    p.location = from;
                    p.velocity = velocity;
                }
            }
            case "attack" -> {
                StandInPlayer victim = online.get(lower(w[2]));
                if (victim == null) print("? " + w[2] + " is not online");
                else pluginManager.callEvent(new EntityDamageByEntityEvent(p, victim));
            }
            case "damage" -> pluginManager.callEvent(new EntityDamageEvent(p, EntityDamageEvent.DamageCause.valueOf(w[2])));
            case "break" -> {
                int x = Integer.parseInt(w[2]), y = Integer.parseInt(w[3]), z = Integer.parseInt(w[4]);
                // The block turns to air whatever the handlers do, whereas a real BlockBreakEvent
                // is cancellable and cancelling it keeps the block.
                pluginManager.callEvent(new BlockBreakEvent(p));
                world.setType(x, y, z, Material.AIR);
            }
            case "shoot" -> pluginManager.callEvent(new ProjectileLaunchEvent(new Arrow(p)));
            case "eat" -> pluginManager.callEvent(new PlayerItemConsumeEvent(p));
            case "pickup" -> pluginManager.callEvent(new EntityPickupItemEvent(p, new Item(new ItemStack(Material.valueOf(w[2])))));
            case "equip" -> p.getInventory().equip(new ItemStack(Material.valueOf(w[2])));
            case "chat" -> {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, rest(action, 2));
                // The chat event is fired synchronously on the main thread here, while a real
                // server usually fires it on another thread.
                pluginManager.callEvent(event);
                if (!event.isCancelled()) print("<" + p.getName() + "> " + event.getMessage());
            }
            case "cmd" -> runCommand(p, rest(action, 2));
            default -> print("? unknown action: " + w[0]);
        }
    }

    private void join(String name) {
        String reason = banList.getBanReason(name);
        if (online.containsKey(lower(name))) {
            print("? " + name + " is already online");
        } else if (reason != null) {
            print(name + " may not join: banned: " + reason);
        } else {
            // Every player joins at 0, 64, 0 in the one world, not at a spawn point or a saved
            // position.
            StandInPlayer p = new StandInPlayer(this, name, new Location(world, 0, 64, 0, 0, 0));
            online.put(lower(name), p);
            print(name + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(p));
        }
    }

    private void runCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(lower(words[0]));
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The brand as a client sends it: its length as a VarInt, then its UTF-8 bytes. */
    private static byte[] brandMessage(String brand) {
        byte[] text = brand.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int n = text.length;
        do {
            int low = n & 0x7f;
            n >>>= 7;
            message.write(n == 0 ? low : low | 0x80);
        } while (n != 0);
        message.writeBytes(text);
        return message.toByteArray();
    }

    /** The text after the first words of a line. */
    private static String rest(String action, int words) {
        String[] parts = action.split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    /** Prints a line without its colour codes. */
    void print(String line) {
        out.accept(line.replaceAll("\u00a7.", ""));
    }

    void kick(StandInPlayer p, String message) {
        leave(p, p.getName() + " was kicked: " + message);
    }

    /** Takes a player offline, once, and prints the line that says why. */
    private void leave(StandInPlayer p, String line) {
        // The plug-in gets no quit or kick event here, unlike on a real server.
        if (online.remove(lower(p.getName()), p)) {
            p.online = false;
            print(line);
        }
    }

    String permissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public Messenger getMessenger() { return messenger; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    /**
     * Only an exact name matches here, ignoring case, whereas the real getPlayer also falls back
     * to a name prefix.
     */
    @Override public Player getPlayer(String name) { return online.get(lower(name)); }
    /**
     * Case matters here, whereas the real getPlayerExact ignores case.
     */
    @Override public Player getPlayerExact(String name) { return online.values().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null); }
    @Override public Player getPlayer(UUID id) { return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    /**
     * The same list comes back for every type, while a real server keeps name bans and IP bans
     * apart.
     */
    @Override public BanList getBanList(BanList.Type type) { return banList; }
}
