// Stand-in for the Bukkit API: a block of the flat world: stone up to y 63, air above, unless one was placed.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {

    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.modX, y, z); }

    public Material getType() {
        return world.blocks.getOrDefault(x + "," + y + "," + z, y <= 63 ? Material.STONE : Material.AIR);
    }

    public void setType(Material type) { world.blocks.put(x + "," + y + "," + z, type); }
}
