// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.entity;

/** An arrow, shot by an entity. */
public class Arrow implements Entity {
    private final Entity shooter;

    public Arrow(Entity shooter) {
        this.shooter = shooter;
    }

    public Entity getShooter() {
        return shooter;
    }
}
