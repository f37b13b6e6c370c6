// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.event.entity;

import org.bukkit.entity.Arrow;

public class ProjectileLaunchEvent {
    private final Arrow arrow;

    public ProjectileLaunchEvent(Arrow arrow) {
        this.arrow = arrow;
    }

    public Arrow getEntity() {
        return arrow;
    }
}
