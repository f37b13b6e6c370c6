// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.event;

public interface Listener {
}
