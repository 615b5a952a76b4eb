// Stand-in for the Bukkit API: a metadata value a plugin sets on an entity.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public class FixedMetadataValue {

    public final Object value;

    public FixedMetadataValue(JavaPlugin plugin, Object value) { this.value = value; }
}
