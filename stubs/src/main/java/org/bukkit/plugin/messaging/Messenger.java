// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Hands the messages that clients send on a channel to the listeners of that channel. */
public class Messenger {
    private final Map<String, Set<PluginMessageListener>> channels = new ConcurrentHashMap<>();

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        channels.computeIfAbsent(channel, k -> ConcurrentHashMap.newKeySet()).add(listener);
    }

    public void unregisterIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        channels.getOrDefault(channel, Set.of()).remove(listener);
    }

    /** Host side: a client sends a message on a channel. */
    public void dispatch(String channel, Player player, byte[] message) {
        for (PluginMessageListener listener : channels.getOrDefault(channel, Set.of())) {
            listener.onPluginMessageReceived(channel, player, message);
        }
    }
}
