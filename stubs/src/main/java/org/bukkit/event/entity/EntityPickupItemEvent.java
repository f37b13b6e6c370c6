// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;

public class EntityPickupItemEvent {
    private final Entity entity;
    private final Item item;

    public EntityPickupItemEvent(Entity entity, Item item) {
        this.entity = entity;
        this.item = item;
    }

    public Entity getEntity() {
        return entity;
    }

    public Item getItem() {
        return item;
    }
}
