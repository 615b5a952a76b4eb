// Stand-in for the Bukkit API: a living entity that can target another.
package org.bukkit.entity;

import org.bukkit.Location;

public class Mob extends LivingEntity {

    public LivingEntity target;

    public Mob(EntityType type, Location location) { super(type, location); }

    public void setTarget(LivingEntity target) { this.target = target; }
}
