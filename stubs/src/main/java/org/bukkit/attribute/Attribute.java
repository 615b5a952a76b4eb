// Stand-in for the Bukkit API: the mob attributes (1.20.4 names) that VersionUtil resolves by name.
package org.bukkit.attribute;

public enum Attribute { GENERIC_MAX_HEALTH, GENERIC_ATTACK_DAMAGE, GENERIC_MOVEMENT_SPEED }
