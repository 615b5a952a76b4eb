// Stand-in for the Bukkit API: an animal being tamed by its new owner.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class EntityTameEvent extends Event {

    private final LivingEntity entity, owner;

    public EntityTameEvent(LivingEntity entity, LivingEntity owner) {
        this.entity = entity;
        this.owner = owner;
    }

    public LivingEntity getEntity() { return entity; }
    public LivingEntity getOwner() { return owner; }
}
