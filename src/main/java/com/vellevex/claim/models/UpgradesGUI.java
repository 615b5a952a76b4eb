/*
 * Sells four levelled claim upgrades through a 27-slot chest menu and pays for them from the
 * claim's own wallet. Constructing it registers it as a listener. open shows each upgrade's level,
 * cap and next-level price plus the wallet balance. onInventoryClick matches the menu by exact
 * title, picks the upgrade from the clicked material, withdraws (level + 1) times that upgrade's
 * base price if the wallet allows, raises the level, saves and reopens the menu. Prices and caps
 * are written in both open and the click handler, so the two must change together.
 */
package com.vellevex.claim.models;

import com.vellevex.claim.VelleVex;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class UpgradesGUI implements Listener {

    private final VelleVex plugin;
    /**
     * The title is the only thing onInventoryClick uses to recognise this menu.
     */
    private final String title = "§8Claim Upgrades";

    public UpgradesGUI(VelleVex plugin) {
        this.plugin = plugin;
        // Registering here means creating this object is enough to hook up its click handler.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player player) {
        ClaimData data = plugin.getClaimManager().getClaimByOwner(player.getUniqueId());
        if (data == null) {
            player.sendMessage("§cYou don't have a claim to upgrade.");
            return;
        }

        Inventory inv = Bukkit.createInventory(null, 27, title);

        // Fill with gray glass
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) { fm.setDisplayName(" "); filler.setItemMeta(fm); }
        for (int i = 0; i < 27; i++) inv.setItem(i, filler);

        // Row 1: Upgrades
        inv.setItem(10, createUpgradeItem(Material.GOLDEN_PICKAXE, "§e§lHaste Upgrade", data.getHasteLevel(), 2, 5000.0));
        inv.setItem(12, createUpgradeItem(Material.GHAST_TEAR, "§d§lRegeneration Upgrade", data.getRegenLevel(), 2, 8000.0));
        inv.setItem(14, createUpgradeItem(Material.FEATHER, "§b§lFlight Upgrade (Radius/Perms)", data.getFlyRadiusLevel(), 2, 6000.0));
        inv.setItem(16, createUpgradeItem(Material.HEART_OF_THE_SEA, "§a§lExtra Alliance Slots", data.getExtraAllianceSlots(), 5, 3000.0));

        // Info Box
        ItemStack info = new ItemStack(Material.GOLD_INGOT);
        ItemMeta im = info.getItemMeta();
        if (im != null) {
            im.setDisplayName("§6§lClaim Wallet Balance");
            im.setLore(List.of(
                    "§7Balance: §a" + plugin.getEconomyManager().format(data.getWallet()),
                    "",
                    "§7Deposit money to upgrade via: §e/claim deposit <amount>"
            ));
            info.setItemMeta(im);
        }
        inv.setItem(4, info);

        player.openInventory(inv);
    }

    /**
     * Price rises linearly as (currentLvl + 1) * costPerLvl, e.g. the fourth alliance slot at
     * level 3 costs 4 × 3000 = 12000; at or above the cap the lore shows MAXED OUT instead of a
     * price.
     */
    private ItemStack createUpgradeItem(Material mat, String name, int currentLvl, int maxLvl, double costPerLvl) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add("§7Current Level: §e" + currentLvl + "§7/§e" + maxLvl);
            if (currentLvl >= maxLvl) {
                lore.add("§a§lMAXED OUT!");
            } else {
                double cost = (currentLvl + 1) * costPerLvl;
                lore.add("§7Next Level Cost: §a" + plugin.getEconomyManager().format(cost));
                lore.add("");
                lore.add("§eClick to purchase upgrade!");
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!event.getView().getTitle().equals(title)) return;
        // Cancelled before the slot checks so no item can be taken or placed while the menu is
        // open; only clicks in the top inventory go on.
        event.setCancelled(true);
        if (!event.getView().getTopInventory().equals(event.getClickedInventory())) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        ItemStack item = event.getCurrentItem();
        // The gold ingot only shows the balance, so it is skipped like the filler.
        if (item == null || item.getType() == Material.AIR || item.getType() == Material.GRAY_STAINED_GLASS_PANE || item.getType() == Material.GOLD_INGOT) return;

        ClaimData data = plugin.getClaimManager().getClaimByOwner(player.getUniqueId());
        if (data == null) return;

        Material type = item.getType();
        boolean changed = false;

        if (type == Material.GOLDEN_PICKAXE) {
            int lvl = data.getHasteLevel();
            // A click on a maxed upgrade falls through silently, with no charge, message or
            // refresh. The price uses the same formula as the lore, so what is shown is what
            // withdraw is asked for.
            if (lvl < 2) {
                double cost = (lvl + 1) * 5000;
                // If withdraw returns false, the level stays as it was and changed stays false, so
                // nothing is saved.
                if (data.withdraw(cost)) {
                    data.setHasteLevel(lvl + 1);
                    changed = true;
                } else {
                    player.sendMessage("§cInsufficient funds in claim wallet!");
                }
            }
        } else if (type == Material.GHAST_TEAR) {
            int lvl = data.getRegenLevel();
            if (lvl < 2) {
                double cost = (lvl + 1) * 8000;
                if (data.withdraw(cost)) {
                    data.setRegenLevel(lvl + 1);
                    changed = true;
                } else {
                    player.sendMessage("§cInsufficient funds in claim wallet!");
                }
            }
        } else if (type == Material.FEATHER) {
            int lvl = data.getFlyRadiusLevel();
            if (lvl < 2) {
                double cost = (lvl + 1) * 6000;
                if (data.withdraw(cost)) {
                    data.setFlyRadiusLevel(lvl + 1);
                    changed = true;
                } else {
                    player.sendMessage("§cInsufficient funds in claim wallet!");
                }
            }
        } else if (type == Material.HEART_OF_THE_SEA) {
            int lvl = data.getExtraAllianceSlots();
            // Alliance slots cap at 5, while the other three upgrades cap at 2.
            if (lvl < 5) {
                double cost = (lvl + 1) * 3000;
                if (data.withdraw(cost)) {
                    data.setExtraAllianceSlots(lvl + 1);
                    changed = true;
                } else {
                    player.sendMessage("§cInsufficient funds in claim wallet!");
                }
            }
        }

        if (changed) {
            // Saves every claim after the purchase, then reopens the menu so the new level, price
            // and balance are shown.
            plugin.getClaimManager().saveAll();
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
            player.sendMessage("§aClaim upgrade purchased successfully!");
            open(player); // Refresh GUI
        }
    }
}
