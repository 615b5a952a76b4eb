/*
 * Opens the claim menus, clicks their slots and checks the resulting claim flags, wallet, item
 * lore and persistence across a restart. click fires an InventoryClickEvent on whatever view the
 * player has open, so each test opens a menu by command first. A separate test covers the
 * balance-top menu, which fills in its heads only after server ticks.
 */
package com.vellevex.claim;

import static org.junit.jupiter.api.Assertions.*;

import com.vellevex.claim.models.ClaimData;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;

class GuiTest extends ServerTest {

    InventoryClickEvent click(Player player, int slot) {
        // The event is returned so callers can check whether the menu cancelled it.
        InventoryClickEvent event = new InventoryClickEvent(player.view, player, slot);
        server.getPluginManager().callEvent(event);
        return event;
    }

    @Test
    void settingsSlotsToggleTheirFlagSaveAndReopen() throws Exception {
        Player alice = join("alice", 5000);
        run(alice, 5, 5, "claim");
        alice.performCommand("claim settings");
        List<Predicate<ClaimData>> flags = List.of(ClaimData::isTntEnabled, ClaimData::isPvpEnabled,
                ClaimData::isMobsDisabled, ClaimData::isInteractableAllowed, ClaimData::isAlwaysDay,
                ClaimData::isClearWeather, ClaimData::isFlyEnabled, ClaimData::isCreeperWitherDisabled,
                ClaimData::isFireSpreadDisabled, ClaimData::isLeafDecayDisabled, ClaimData::isEndermanGriefDisabled,
                ClaimData::isItemPickupProtected, ClaimData::isAnimalTamingProtected, ClaimData::isKeepInventoryOnDeath);
        for (int i = 0; i < 14; i++) {
            // Flags sit in two rows: i 0 to 6 map to slots 10 to 16, and i 7 to 13 map to slots 19
            // to 25 (12 + 7 = 19).
            int slot = i < 7 ? 10 + i : 12 + i;
            assertFalse(flags.get(i).test(claimOf(alice)), "slot " + slot);
            // Every menu click is cancelled, so no item can be taken out of the menu.
            assertTrue(click(alice, slot).isCancelled());
            assertTrue(flags.get(i).test(claimOf(alice)), "slot " + slot);
            // slot 12 shows mob spawning, the inverse of mobsDisabled
            assertEquals(slot == 12 ? "§7Status: §cDisabled" : "§7Status: §aEnabled",
                    alice.view.getTopInventory().getItem(slot).getItemMeta().getLore().get(1));
        }
        server = null; // restart as after a crash: only the clicks' saves count
        start(true, false);
        for (Predicate<ClaimData> flag : flags) assertTrue(flag.test(claimOf(alice)));
        // After the restart the player rejoins as a fresh object and reopens the menu.
        alice = join("alice", 0);
        alice.performCommand("claim settings");
        // Clicking 10 through 25 also hits filler slots 17 and 18, which change nothing, so all 14
        // flags turn back off.
        for (int slot = 10; slot <= 25; slot++) click(alice, slot);
        for (Predicate<ClaimData> flag : flags) assertFalse(flag.test(claimOf(alice)));
    }

    @Test
    void settingsFillerChangesNothingAndAdminEditsNamedClaim() {
        Player alice = join("alice", 5000), bob = join("bob", 0);
        run(alice, 5, 5, "claim");
        alice.performCommand("claim settings");
        var view = alice.view;
        // The serialized claim is the baseline that shows filler clicks and clicks in her own
        // inventory change nothing.
        Map<String, Object> before = claimOf(alice).serialize();
        assertTrue(click(alice, 0).isCancelled());
        assertEquals(before, claimOf(alice).serialize());
        assertSame(view, alice.view);
        alice.inventory.setItem(0, new ItemStack(Material.CLOCK));
        assertTrue(click(alice, 45).isCancelled()); // the clock in her own inventory, under the menu
        assertEquals(before, claimOf(alice).serialize());

        // Slot 16, fly, grants flight at once while alice stands in her claim and revokes it on
        // the second click.
        click(alice, 16);
        assertTrue(alice.allowFlight);
        click(alice, 16);
        assertFalse(alice.allowFlight);
        alice.move(at(40, 40));
        // Outside the claim, the third toggle sets the flag but grants no flight; slot 10 toggles
        // a different flag.
        click(alice, 16);
        click(alice, 10);
        assertTrue(claimOf(alice).isFlyEnabled());
        assertFalse(alice.allowFlight);

        bob.op = true;
        bob.performCommand("claim admin alice");
        // Op bob's admin menu edits alice's claim: slot 11 turns on her PvP and the lore
        // refreshes.
        click(bob, 11);
        assertTrue(claimOf(alice).isPvpEnabled());
        assertEquals("§7Status: §aEnabled", bob.view.getTopInventory().getItem(11).getItemMeta().getLore().get(1));
    }

    @Test
    void upgradesSpendTheWalletUpToTheMaxLevel() {
        Player alice = join("alice", 100000);
        run(alice, 5, 5, "claim");
        // 4000 in the wallet is not enough for the first haste level.
        alice.performCommand("claim deposit 4000");
        alice.performCommand("claim upgrades");
        click(alice, 10);
        ClaimData data = claimOf(alice);
        assertEquals(0, data.getHasteLevel());
        assertEquals(4000, data.getWallet());
        assertEquals("§cInsufficient funds in claim wallet!", last(alice));
        // The wallet now holds 50000.
        alice.performCommand("claim deposit 46000");
        alice.inventory.setItem(0, new ItemStack(Material.GHAST_TEAR));
        click(alice, 27); // her own ghast tear, under the menu: buys nothing
        // Slots 10, 12, 14 and 16 each buy one level of haste, regen, fly radius and alliance
        // slots, costing 22000 in all (50000 down to 28000).
        for (int slot = 10; slot <= 16; slot += 2) click(alice, slot);
        assertEquals(List.of(1, 1, 1, 1), List.of(data.getHasteLevel(), data.getRegenLevel(),
                data.getFlyRadiusLevel(), data.getExtraAllianceSlots()));
        assertEquals(28000, data.getWallet());
        // Of two more haste clicks only one is charged: level 2 costs 10000, taking 28000 down to
        // 18000.
        click(alice, 10);
        click(alice, 10);
        assertEquals(2, data.getHasteLevel());
        assertEquals(18000, data.getWallet());
    }

    @Test
    void baltopShowsHeadsByBalanceAndIsEmptyWithoutVault() throws Exception {
        Player alice = join("alice", 500);
        join("bob", 2000);
        join("carl", 1000);
        join("dave", 0);
        alice.performCommand("baltop");
        // Heads appear after two ticks, ordered bob 2000, carl 1000, alice 500; dave with 0 gets
        // no head, leaving slot 13 as filler.
        server.tick(2);
        List<String> names = List.of("bob", "carl", "alice");
        for (int i = 0; i < 3; i++) {
            var meta = (SkullMeta) alice.view.getTopInventory().getItem(10 + i).getItemMeta();
            assertEquals(names.get(i), meta.getOwningPlayer().getName());
        }
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, alice.view.getTopInventory().getItem(13).getType());
        assertTrue(click(alice, 10).isCancelled());

        // After the restart with both flags false, the menu shows no heads, only filler at slot
        // 10.
        start(false, false);
        alice = join("alice", 0);
        alice.performCommand("baltop");
        server.tick(2);
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, alice.view.getTopInventory().getItem(10).getType());
    }
}
