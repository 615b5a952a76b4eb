// Stand-in for the Bukkit API: the way from a block to its neighbour on the flat world (the two the console uses).
package org.bukkit.block;

public enum BlockFace {
    EAST(1), WEST(-1);

    final int modX;

    BlockFace(int modX) { this.modX = modX; }
}
