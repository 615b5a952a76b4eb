// Stand-in for the Bukkit API: a 16x16 column of the flat world, equal when world, x and z are.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;

public class Chunk {

    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    /** A block of this chunk, x and z relative to its corner. */
    public Block getBlock(int bx, int y, int bz) { return world.getBlockAt((x << 4) + bx, y, (z << 4) + bz); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, z); }
}
