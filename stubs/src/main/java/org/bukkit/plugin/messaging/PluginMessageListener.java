// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
