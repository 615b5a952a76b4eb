// Stand-in for the Bukkit API: the sounds the plugin plays.
package org.bukkit;

public enum Sound { UI_BUTTON_CLICK, ENTITY_PLAYER_LEVELUP }
