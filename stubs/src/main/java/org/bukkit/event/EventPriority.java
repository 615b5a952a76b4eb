// Stand-in for the Bukkit API: the order handlers run in, first to last.
package org.bukkit.event;

/**
 * Bukkit also has LOWEST, LOW, HIGHEST and MONITOR.
 */
public enum EventPriority { NORMAL, HIGH }
