// Stand-in for the Bukkit API: the materials the plugin names, plus STONE (the flat world's ground) and CHEST.
package org.bukkit;

public enum Material {
    AIR, STONE, CHEST, TNT, DIAMOND_SWORD, ZOMBIE_HEAD, IRON_DOOR, CLOCK, WHITE_STAINED_GLASS, FEATHER,
    GUNPOWDER, FLINT_AND_STEEL, OAK_LEAVES, ENDER_PEARL, HOPPER, BONE, TOTEM_OF_UNDYING, NAME_TAG,
    GRAY_STAINED_GLASS_PANE, GOLDEN_PICKAXE, GHAST_TEAR, HEART_OF_THE_SEA, GOLD_INGOT, PLAYER_HEAD,
    NETHERITE_HELMET;

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
