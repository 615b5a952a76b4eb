// Stand-in for the Bukkit API: a click on a raw slot of the view a player has open: the top inventory's slots
// come first, then the player's own inventory's.
package org.bukkit.event.inventory;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {

    private final InventoryView view;
    private final Player whoClicked;
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, Player whoClicked, int rawSlot) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
    }

    public InventoryView getView() { return view; }
    public LivingEntity getWhoClicked() { return whoClicked; }

    public Inventory getClickedInventory() {
        return rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : whoClicked.inventory;
    }

    public ItemStack getCurrentItem() {
        int topSize = view.getTopInventory().getSize();
        return getClickedInventory().getItem(rawSlot < topSize ? rawSlot : rawSlot - topSize);
    }
}
