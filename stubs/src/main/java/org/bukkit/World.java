// Stand-in for the Bukkit API: one flat world whose ground top is at y 63; placed blocks are kept in a map.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;

public class World {

    private final String name;
    public final Map<String, Material> blocks = new HashMap<>();
    public final List<Entity> entities = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public int getHighestBlockYAt(Location location) {
        for (int y = 319; y > 63; y--) {
            if (getBlockAt(location.getBlockX(), y, location.getBlockZ()).getType() != Material.AIR) return y;
        }
        return 63;
    }

    /**
     * Every type becomes a Mob here, even non-living ones, while Bukkit spawns the entity class
     * the type stands for.
     */
    public Entity spawnEntity(Location location, EntityType type) {
        Mob mob = new Mob(type, location);
        entities.add(mob);
        return mob;
    }
}
