// Stand-in for the Bukkit API: an entity exploding; blocks taken out of blockList() survive.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;

public class EntityExplodeEvent extends Event {

    private final EntityType type;
    private final List<Block> blocks;

    public EntityExplodeEvent(EntityType type, List<Block> blocks) {
        this.type = type;
        this.blocks = blocks;
    }

    public EntityType getEntityType() { return type; }
    public List<Block> blockList() { return blocks; }
}
