// Stand-in for the Bukkit API: the particles the plugin names (1.20.4 names).
package org.bukkit;

public enum Particle { VILLAGER_HAPPY, VILLAGER_ANGRY, FLAME }
