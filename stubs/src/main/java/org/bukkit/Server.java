// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** The running game server; the stand-in host implements it. */
public interface Server {
    PluginManager getPluginManager();
    Messenger getMessenger();
    BukkitScheduler getScheduler();
    /** An online player, name ignoring case. */
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    Collection<? extends Player> getOnlinePlayers();
    BanList getBanList(BanList.Type type);
}
