// Stand-in for the Bukkit API: a block catching fire, and why.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockIgniteEvent extends BlockEvent {

    public enum IgniteCause { SPREAD, LAVA, FLINT_AND_STEEL }

    private final IgniteCause cause;

    public BlockIgniteEvent(Block block, IgniteCause cause) {
        super(block);
        this.cause = cause;
    }

    public IgniteCause getCause() { return cause; }
}
