// Stand-in for the Bukkit API: an entity of the world, with a number the stand-in server lists it by.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.metadata.FixedMetadataValue;

public class Entity {

    private static int nextId = 1;
    public final int id = nextId++;
    private final EntityType type;
    private Location location;
    private boolean dead;
    private String customName;
    public final Map<String, FixedMetadataValue> metadata = new HashMap<>();

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public boolean isDead() { return dead; }
    public boolean isValid() { return !dead; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { this.customName = name; }
    /**
     * This ignores the flag, while Bukkit keeps it for isCustomNameVisible.
     */
    public void setCustomNameVisible(boolean visible) {}
    public void setMetadata(String key, FixedMetadataValue value) { metadata.put(key, value); }

    /**
     * This always succeeds, while Bukkit can refuse and return false.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public void remove() {
        dead = true;
        location.getWorld().entities.remove(this);
    }
}
