// Stand-in for a player on the game server, for the stand-in host of stubs/: the console acts it out. Not the real server.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

/** Public, since the plug-in looks up getPing by reflection. */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    final Set<String> permissions = ConcurrentHashMap.newKeySet();
    volatile Location location;
    volatile Vector velocity = new Vector(0, 0, 0);
    volatile GameMode gameMode = GameMode.SURVIVAL;
    volatile boolean op, allowFlight, gliding, swimming, inVehicle, online = true;
    volatile int ping;

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
        // As an offline-mode server makes it, so it is the same on every start.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A permission given to the player, else the default from plugin.yml: op, true or false; operators only when it names none. */
    @Override
    public boolean hasPermission(String permission) {
        if (permissions.contains(permission)) return true;
        return switch (server.permissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            default -> op;
        };
    }

    /** On the ground when y is a whole number and the block under the feet is solid. */
    @Override
    public boolean isOnGround() {
        Location at = location;
        return at.getY() == Math.floor(at.getY())
                && at.getWorld().getBlockAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ()).getType().isSolid();
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    @Override
    public void kickPlayer(String message) {
        server.kick(this, message);
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public boolean isInsideVehicle() { return inVehicle; }
    @Override public boolean isSwimming() { return swimming; }
    @Override public boolean isGliding() { return gliding; }
    @Override public boolean isOnline() { return online; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public Vector getVelocity() { return velocity; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public int getPing() { return ping; }
}
