// Stand-in for the Bukkit API: the entity types the plugin names, plus WOLF for taming.
package org.bukkit.entity;

public enum EntityType {
    CREEPER, WITHER, WITHER_SKULL, PRIMED_TNT, MINECART_TNT, ENDERMAN, SPIDER, CAVE_SPIDER, ZOMBIE, WOLF
}
