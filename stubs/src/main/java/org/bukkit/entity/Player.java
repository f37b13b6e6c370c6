// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

/**
 * Declares a few player methods; the real Bukkit Player has far more.
 */
public interface Player extends Entity, CommandSender {
    UUID getUniqueId();
    String getName();
    boolean getAllowFlight();
    GameMode getGameMode();
    boolean isInsideVehicle();
    boolean isOnGround();
    boolean isSwimming();
    boolean isGliding();
    boolean isOnline();
    Location getLocation();
    Vector getVelocity();
    PlayerInventory getInventory();
    void kickPlayer(String message);
    int getPing();
}
