// Stand-in for the Bukkit API: an entity (such as an enderman) changing a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;

public class EntityChangeBlockEvent extends Event {

    private final EntityType type;
    private final Block block;

    public EntityChangeBlockEvent(EntityType type, Block block) {
        this.type = type;
        this.block = block;
    }

    public EntityType getEntityType() { return type; }
    public Block getBlock() { return block; }
}
