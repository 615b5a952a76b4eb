// Stand-in for the Bukkit API: the game modes the plugin checks, and the survival mode players start in.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, SPECTATOR }
