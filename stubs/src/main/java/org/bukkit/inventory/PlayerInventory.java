// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.inventory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The armour a player wears, one piece a slot. */
public class PlayerInventory {
    private final Map<String, ItemStack> armour = new ConcurrentHashMap<>();

    /** Host side: puts a piece on, in the slot that ends its name (IRON_HELMET goes to HELMET). */
    public void equip(ItemStack piece) {
        String name = piece.getType().name();
        armour.put(name.substring(name.lastIndexOf('_') + 1), piece);
    }

    public ItemStack getHelmet() { return armour.get("HELMET"); }
    public ItemStack getChestplate() { return armour.get("CHESTPLATE"); }
    public ItemStack getLeggings() { return armour.get("LEGGINGS"); }
    public ItemStack getBoots() { return armour.get("BOOTS"); }
}
