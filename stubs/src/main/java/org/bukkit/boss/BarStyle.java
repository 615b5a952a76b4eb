// Stand-in for the Bukkit API: the boss bar style the plugin names.
package org.bukkit.boss;

public enum BarStyle { SOLID }
