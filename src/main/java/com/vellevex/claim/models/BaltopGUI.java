/*
 * Shows a ranking inventory of the highest balances. open fetches up to 45 entries off the main
 * thread, then returns to the main thread, where buildAndOpen fills a 54-slot inventory with panes
 * and places one head per entry. onInventoryClick cancels clicks in any view whose title equals
 * the one buildAndOpen sets, so both title literals must stay identical.
 */
package com.vellevex.claim.models;

import com.vellevex.claim.VelleVex;
import com.vellevex.claim.managers.EconomyManager;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Builds and opens the richlist inventory.
 * Shows the players with the highest balances as player heads, ordered by rank.
 */
public class BaltopGUI implements Listener {

    private final VelleVex plugin;

    public BaltopGUI(VelleVex plugin) {
        this.plugin = plugin;
        // Registration happens in the constructor, so each new instance adds another listener.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player player) {
        // Fetch data in an async task to avoid blocking the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<EconomyManager.BalanceEntry> top = plugin.getEconomyManager().getTopBalances(45);
            // Switch back to the main thread to create and open the inventory.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The player may have logged out while the query ran; nothing is opened then.
                if (!player.isOnline()) return;
                buildAndOpen(player, top);
            });
        });
    }

    private void buildAndOpen(Player player, List<EconomyManager.BalanceEntry> top) {
        Inventory inv = Bukkit.createInventory(null, 54, "§0§lRichlist (Top Players)");

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) { fillerMeta.setDisplayName(" "); filler.setItemMeta(fillerMeta); }
        // Every slot gets the filler first, so heads later replace only their own slots and the
        // rest stays bordered.
        for (int i = 0; i < 54; i++) inv.setItem(i, filler);

        // Place heads in the inner 7 columns, starting at the second row.
        for (int i = 0; i < top.size(); i++) {
            int row = i / 7;
            int col = i % 7;
            // For example, i=8 gives row 1, col 1, slot 10+9+1=20; columns 0 and 8 of each row
            // stay filler.
            int slot = 10 + row * 9 + col;
            // Index 27 lands on slot 43 and index 28 on slot 46, so at most 28 heads are placed.
            if (slot >= 45) break;

            EconomyManager.BalanceEntry entry = top.get(i);
            // Rank follows list position, so the displayed order is whatever getTopBalances
            // returns.
            inv.setItem(slot, createPlayerHead(entry.name(), i + 1, entry.balance()));
        }

        player.openInventory(inv);
    }

    private ItemStack createPlayerHead(String name, int rank, double balance) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();

        if (meta != null) {
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(name));
            meta.setDisplayName("§6§lRank #" + rank + " §e" + name);
            meta.setLore(List.of(
                    "§7Balance: §a" + plugin.getEconomyManager().format(balance),
                    "",
                    "§8§oThe richest players on the server."
            ));
            head.setItemMeta(meta);
        }

        return head;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Matching is on the full title string, colour codes included.
        if (event.getView().getTitle().equals("§0§lRichlist (Top Players)")) {
            event.setCancelled(true);
        }
    }
}
