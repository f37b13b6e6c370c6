// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.event;

/** Handlers run from the first priority to the last. */
public enum EventPriority {
    NORMAL, HIGH
}
