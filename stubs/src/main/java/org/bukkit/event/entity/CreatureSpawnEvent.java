// Stand-in for the Bukkit API: a creature about to spawn somewhere, and why.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event {

    public enum SpawnReason { NATURAL, SPAWNER, CUSTOM }

    private final Location location;
    private final SpawnReason reason;

    public CreatureSpawnEvent(Location location, SpawnReason reason) {
        this.location = location;
        this.reason = reason;
    }

    public Location getLocation() { return location; }
    public SpawnReason getSpawnReason() { return reason; }
}
