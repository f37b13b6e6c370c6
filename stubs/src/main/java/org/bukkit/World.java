// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

/** A flat world: stone below y = 64, air from there up, except the blocks set by the host. */
public class World {
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();

    public Block getBlockAt(int x, int y, int z) {
        return new Block(blocks.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR));
    }

    /** Host side: sets one block. */
    public void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }
}
