// Stand-in for the Bukkit API: the weather the plugin sets for a player.
package org.bukkit;

public enum WeatherType { CLEAR }
