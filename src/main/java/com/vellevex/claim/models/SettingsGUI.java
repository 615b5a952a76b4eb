/*
 * Shows a 45-slot chest menu of fourteen on/off claim flags and flips the matching flag when a
 * slot is clicked. open looks up the clicker's own claim by UUID, while openForAdmin takes any
 * claim and puts its owner name in the title; both build the same layout in openInventory.
 * onInventoryClick recognises the menu only by its title and recovers the claim, either by owner
 * UUID or by the owner name parsed from the admin title. It then toggles the flag chosen by the
 * clicked item's material, saves every claim, syncs the clicker's live flight and reopens the menu
 * so the lore shows the new state.
 */
package com.vellevex.claim.models;

import com.vellevex.claim.VelleVex;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SettingsGUI implements Listener {

    private final VelleVex plugin;
    /**
     * Both titles are also what onInventoryClick matches open views against, so editing either
     * text changes which menus it handles; the admin one is only a prefix, because openInventory
     * appends the owner name to it.
     */
    private final String title = "§8Claim Settings";
    private final String adminTitle = "§8[ADMIN] Claim Settings";

    public SettingsGUI(VelleVex plugin) {
        this.plugin = plugin;
    }

    /** Open settings for the player's own claim */
    public void open(Player player) {
        ClaimData data = plugin.getClaimManager().getClaimByOwner(player.getUniqueId());
        if (data == null) {
            player.sendMessage("§cYou don't have a claim.");
            return;
        }
        openInventory(player, data, false);
    }

    /** Open settings for a specific claim as admin */
    public void openForAdmin(Player admin, ClaimData targetData) {
        openInventory(admin, targetData, true);
    }

    private void openInventory(Player player, ClaimData data, boolean adminMode) {
        // The owner name goes between the last pair of brackets so the click handler can read it
        // back, e.g. owner Steve gives adminTitle + " §7[Steve]".
        String guiTitle = adminMode
                ? adminTitle + " §7[" + data.getOwnerName() + "]"
                : title;
        // 45 slots is five rows of nine; slots 10-16 and 19-25 are columns 1-7 of the second and
        // third rows, leaving a glass border around the settings.
        Inventory inv = Bukkit.createInventory(null, 45, guiTitle);

        // Fill every slot with gray glass
        ItemStack glass = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 45; i++) inv.setItem(i, glass);

        // Row 1: core toggles (slots 10-16)
        inv.setItem(10, createSettingItem(Material.TNT,            "§c§lTNT Explosions",         data.isTntEnabled()));
        inv.setItem(11, createSettingItem(Material.DIAMOND_SWORD,  "§6§lPvP",                    data.isPvpEnabled()));
        // The stored flag means mobs are off, so it is negated here and "Enabled" reads as mobs
        // spawning; the click handler flips the stored flag, and the display stays inverted from
        // it.
        inv.setItem(12, createSettingItem(Material.ZOMBIE_HEAD,    "§a§lMob Spawning",           !data.isMobsDisabled()));
        inv.setItem(13, createSettingItem(Material.IRON_DOOR,      "§3§lVisitor Interaction",    data.isInteractableAllowed()));
        inv.setItem(14, createSettingItem(Material.CLOCK,          "§e§lAlways Day",             data.isAlwaysDay()));
        inv.setItem(15, createSettingItem(Material.WHITE_STAINED_GLASS, "§b§lClear Weather",    data.isClearWeather()));
        inv.setItem(16, createSettingItem(Material.FEATHER,        "§f§lFlight Mode",            data.isFlyEnabled()));

        // Row 2: advanced toggles (slots 19-25)
        inv.setItem(19, createSettingItem(Material.GUNPOWDER,           "§4§lCreeper & Wither Protection", data.isCreeperWitherDisabled()));
        inv.setItem(20, createSettingItem(Material.FLINT_AND_STEEL,     "§6§lFire Spread Protection",      data.isFireSpreadDisabled()));
        inv.setItem(21, createSettingItem(Material.OAK_LEAVES,          "§2§lLeaf Decay Protection",       data.isLeafDecayDisabled()));
        inv.setItem(22, createSettingItem(Material.ENDER_PEARL,         "§5§lEnderman Grief Protection",   data.isEndermanGriefDisabled()));
        inv.setItem(23, createSettingItem(Material.HOPPER,              "§e§lItem Pickup Protection",      data.isItemPickupProtected()));
        inv.setItem(24, createSettingItem(Material.BONE,                "§d§lAnimal Taming Protection",    data.isAnimalTamingProtected()));
        inv.setItem(25, createSettingItem(Material.TOTEM_OF_UNDYING,   "§b§lKeep Inventory On Death",    data.isKeepInventoryOnDeath()));

        // Admin info item at slot 4
        if (adminMode) {
            ItemStack infoItem = createItem(Material.NAME_TAG, "§6§lAdmin Mode §7– editing §e" + data.getOwnerName() + "§7's claim");
            ItemMeta infoMeta = infoItem.getItemMeta();
            if (infoMeta != null) {
                List<String> lore = new ArrayList<>();
                lore.add("§7Claim name: §f" + data.getClaimName());
                lore.add("§7Changes take effect immediately.");
                infoMeta.setLore(lore);
                infoItem.setItemMeta(infoMeta);
            }
            inv.setItem(4, infoItem);
        }

        player.openInventory(inv);
    }

    /**
     * The lore only reports the state passed in; the click handler picks what to toggle from the
     * material alone, so each material must stay unique across the layout.
     */
    private ItemStack createSettingItem(Material material, String name, boolean enabled) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add("§7Status: " + (enabled ? "§aEnabled" : "§cDisabled"));
            lore.add("");
            lore.add("§eClick to toggle!");
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Views are told apart only by title: the normal menu needs an exact match, the admin menu
        // only the prefix, since the owner name follows it.
        String viewTitle = event.getView().getTitle();
        boolean isNormal = viewTitle.equals(title);
        boolean isAdmin  = viewTitle.startsWith(adminTitle);
        if (!isNormal && !isAdmin) return;

        // Cancelled before any other check so items can't be moved into or out of the menu, even
        // from the player's own inventory below; only clicks in the top inventory go on to toggle.
        event.setCancelled(true);
        if (!event.getView().getTopInventory().equals(event.getClickedInventory())) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        ItemStack item = event.getCurrentItem();
        // Empty slots, filler glass and the admin info tag carry no setting, so they stop here
        // before any claim lookup.
        if (item == null || item.getType() == Material.AIR
                || item.getType() == Material.GRAY_STAINED_GLASS_PANE
                || item.getType() == Material.NAME_TAG) return;

        // Resolve which claim to edit
        ClaimData data;
        if (isAdmin) {
            // Extract owner name from title: "§8[ADMIN] Claim Settings §7[OwnerName]"
            String ownerName = viewTitle.substring(viewTitle.lastIndexOf('[') + 1, viewTitle.lastIndexOf(']'));
            data = plugin.getClaimManager().getAllClaims().stream()
                    .filter(c -> c.getOwnerName().equals(ownerName))
                    .findFirst().orElse(null);
            if (data == null) {
                player.sendMessage("§cCould not resolve claim owner from GUI title.");
                player.closeInventory();
                return;
            }
        } else {
            // Looked up again on each click, so a player whose claim is gone while the menu is
            // open gets no change.
            data = plugin.getClaimManager().getClaimByOwner(player.getUniqueId());
            if (data == null) return;
        }

        boolean changed = false;
        Material type = item.getType();

        // Each material maps to one flag, which is set to the opposite of its current value; a
        // material not listed leaves changed false, so nothing is saved or reopened.
        if      (type == Material.TNT)             { data.setTntEnabled(!data.isTntEnabled());                                 changed = true; }
        else if (type == Material.DIAMOND_SWORD)   { data.setPvpEnabled(!data.isPvpEnabled());                                 changed = true; }
        else if (type == Material.ZOMBIE_HEAD)     { data.setMobsDisabled(!data.isMobsDisabled());                            changed = true; }
        else if (type == Material.CLOCK)           { data.setAlwaysDay(!data.isAlwaysDay());                                  changed = true; }
        else if (type == Material.WHITE_STAINED_GLASS) { data.setClearWeather(!data.isClearWeather());                        changed = true; }
        else if (type == Material.FEATHER)         { data.setFlyEnabled(!data.isFlyEnabled());                                changed = true; }
        else if (type == Material.IRON_DOOR)       { data.setInteractableAllowed(!data.isInteractableAllowed());              changed = true; }
        else if (type == Material.GUNPOWDER)       { data.setCreeperWitherDisabled(!data.isCreeperWitherDisabled());           changed = true; }
        else if (type == Material.FLINT_AND_STEEL) { data.setFireSpreadDisabled(!data.isFireSpreadDisabled());                 changed = true; }
        else if (type == Material.OAK_LEAVES)      { data.setLeafDecayDisabled(!data.isLeafDecayDisabled());                   changed = true; }
        else if (type == Material.ENDER_PEARL)     { data.setEndermanGriefDisabled(!data.isEndermanGriefDisabled());           changed = true; }
        else if (type == Material.HOPPER)          { data.setItemPickupProtected(!data.isItemPickupProtected());               changed = true; }
        else if (type == Material.BONE)            { data.setAnimalTamingProtected(!data.isAnimalTamingProtected());           changed = true; }
        else if (type == Material.TOTEM_OF_UNDYING){ data.setKeepInventoryOnDeath(!data.isKeepInventoryOnDeath());            changed = true; }

        if (changed) {
            // Saves every claim, not just this one, after each single toggle, then the menu is
            // reopened to show the new states.
            plugin.getClaimManager().saveAll();
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);

            // Apply flight change live if relevant (flight is only granted inside the claim)
            if (data.isFlyEnabled()) {
                // This runs after any toggle, not only Flight Mode. With flight on, the clicker
                // gets flight only if they own or are trusted on the claim and stand in a chunk
                // that maps to this same claim object; in admin mode the check is made against the
                // admin.
                if ((data.getOwnerUUID().equals(player.getUniqueId()) || data.isTrusted(player.getUniqueId()))
                        && plugin.getClaimManager().getClaimByChunk(player.getLocation().getChunk()) == data) {
                    player.setAllowFlight(true);
                    data.getFlyingPlayers().add(player.getUniqueId());
                }
            } else {
                // With flight off, only players listed as flying through this claim lose it, and
                // creative or spectator players keep their own flight.
                if (data.getFlyingPlayers().contains(player.getUniqueId())) {
                    data.getFlyingPlayers().remove(player.getUniqueId());
                    if (player.getGameMode() != GameMode.CREATIVE
                            && player.getGameMode() != GameMode.SPECTATOR) {
                        player.setFlying(false);
                        player.setAllowFlight(false);
                    }
                }
            }

            // Re-open fresh GUI
            if (isAdmin) openInventory(player, data, true);
            else         open(player);
        }
    }
}
