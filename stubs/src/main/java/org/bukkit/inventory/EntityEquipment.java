// Stand-in for the Bukkit API: what a living entity wears.
package org.bukkit.inventory;

public class EntityEquipment {

    public ItemStack helmet;
    public float helmetDropChance = 1f;

    public void setHelmet(ItemStack helmet) { this.helmet = helmet; }
    public void setHelmetDropChance(float chance) { this.helmetDropChance = chance; }
}
