// Stand-in for the Bukkit API: a projectile such as an arrow, with the entity that shot it.
package org.bukkit.entity;

public class Projectile extends Entity {

    private final LivingEntity shooter;

    public Projectile(LivingEntity shooter) {
        super(null, shooter.getLocation());
        this.shooter = shooter;
    }

    public LivingEntity getShooter() { return shooter; }
}
