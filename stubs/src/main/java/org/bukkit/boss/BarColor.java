// Stand-in for the Bukkit API: the boss bar colours the plugin names.
package org.bukkit.boss;

public enum BarColor { YELLOW, RED }
