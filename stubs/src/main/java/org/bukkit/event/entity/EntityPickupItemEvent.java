// Stand-in for the Bukkit API: a living entity picking up an item lying in the world.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class EntityPickupItemEvent extends Event {

    private final LivingEntity entity;
    private final Entity item;

    public EntityPickupItemEvent(LivingEntity entity, Entity item) {
        this.entity = entity;
        this.item = item;
    }

    public LivingEntity getEntity() { return entity; }
    public Entity getItem() { return item; }
}
