// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String permission);
    void sendMessage(String message);
}
