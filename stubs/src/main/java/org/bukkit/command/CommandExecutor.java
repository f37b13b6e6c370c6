// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
