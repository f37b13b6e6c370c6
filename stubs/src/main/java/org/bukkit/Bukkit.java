// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running server. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** Host side: the server that runs now. */
    public static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() { return server; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static BanList getBanList(BanList.Type type) { return server.getBanList(type); }
}
