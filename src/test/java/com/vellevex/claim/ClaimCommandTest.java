/*
 * Drives each /claim subcommand through the test server and checks the player's last chat line,
 * balance and claim state. Each test builds players with join and claimer and places them with
 * run. It reads results back through claimOf, balance and last, so assertions compare exact
 * colour-coded messages. Costs can be traced through balances: the first chunk costs 1000 and the
 * second 2000, and claim wallets pay for shields and rent. One test restarts the server to check
 * that rented sub-claims and wallets survive it.
 */
package com.vellevex.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellevex.claim.models.ClaimData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ClaimCommandTest extends ServerTest {

    /** A player with 10000 who claimed the chunk at x, 5. */
    Player claimer(String name, double x) {
        // Starting money of 10000 covers the first chunk's 1000, leaving the 9000 the first test
        // checks.
        Player player = join(name, 10000);
        run(player, x, 5, "claim");
        return player;
    }

    double balance(Player player) {
        // Reads the test economy's stored balance for the player's UUID instead of asking the
        // plugin.
        return server.economy.balances.get(player.getUniqueId());
    }

    @Test
    void claimsAdjacentChunksForTheirRisingCost() {
        // At x 5 the player is in chunk 0, and 10000 minus the 1000 first-chunk price gives 9000.
        Player alice = claimer("alice", 5);
        assertEquals(1, claimOf(alice).getChunkCount());
        assertEquals(9000, balance(alice));
        assertEquals("§aChunk claimed for $1,000.00.", last(alice));

        // x 40 is in chunk 2, two chunks from chunk 0, so it is refused as not adjacent.
        run(alice, 40, 5, "claim");
        assertEquals("§cThis chunk must be next to your claim.", last(alice));
        // x 20 is in chunk 1, next to chunk 0, and the second chunk costs 2000, taking 9000 down
        // to 7000.
        run(alice, 20, 5, "claim");
        assertEquals(2, claimOf(alice).getChunkCount());
        assertEquals(7000, balance(alice));

        Player bob = join("bob", 500);
        // Bob stands in alice's chunk 0, so the ownership check fires before any cost check.
        run(bob, 5, 5, "claim");
        assertEquals("§cThis chunk is already claimed by §ealice§c.", last(bob));
        // With no claim of his own, bob's first chunk would cost 1000, more than his 500, so
        // nothing is charged and no claim is made.
        run(bob, 100, 100, "claim");
        assertEquals("§cYou need $1,000.00 to claim this chunk.", last(bob));
        assertNull(claimOf(bob));
        assertEquals(500, balance(bob));
    }

    @Test
    void unclaimRemovesTheChunkAndTheLastOneTheClaim() {
        Player alice = claimer("alice", 5);
        run(alice, 20, 5, "claim");
        // The chunk at x 100 is outside alice's chunks 0 and 1.
        run(alice, 100, 5, "claim unclaim");
        assertEquals("§cThis chunk is not part of your claim.", last(alice));
        // Removing chunk 1 leaves one chunk and frees chunk 1 in the chunk lookup.
        run(alice, 20, 5, "claim unclaim");
        assertEquals(1, claimOf(alice).getChunkCount());
        assertNull(plugin.getClaimManager().getClaimByChunk(at(20, 5).getChunk()));
        // Unclaiming the last chunk deletes the whole claim, including its entry in the name
        // lookup.
        run(alice, 5, 5, "claim unclaim");
        assertNull(claimOf(alice));
        assertNull(plugin.getClaimManager().getClaimByName("alice"));

        // With the claim gone, the same command reports that there is no claim rather than giving
        // a chunk error.
        run(alice, 5, 5, "claim unclaim");
        assertEquals("§cYou don't have a claim.", last(alice));
    }

    @Test
    void trustAndUntrustAKnownPlayer() {
        Player alice = claimer("alice", 5);
        Player bob = join("bob", 0);
        // A missing argument shows the usage, an unknown name is refused as never having joined,
        // and the owner cannot trust herself.
        alice.performCommand("claim trust");
        assertEquals("§cUsage: /claim trust <player>", last(alice));
        alice.performCommand("claim trust nobody");
        assertEquals("§cnobody has never joined this server.", last(alice));
        alice.performCommand("claim trust alice");
        assertEquals("§cYou own this claim.", last(alice));
        assertTrue(claimOf(alice).getTrustedPlayers().isEmpty());

        // Bob can be trusted because he has joined; untrust then reverses it.
        alice.performCommand("claim trust bob");
        assertTrue(claimOf(alice).isTrusted(bob.getUniqueId()));
        alice.performCommand("claim untrust bob");
        assertFalse(claimOf(alice).isTrusted(bob.getUniqueId()));
        assertEquals("§abob is no longer trusted in your claim.", last(alice));
    }

    @Test
    void renameRefusesATakenName() {
        Player alice = claimer("alice", 5);
        Player bob = claimer("bob", 100);
        // The display name keeps its case while lookup by name ignores case, so bob's lowercase
        // castle counts as taken and his claim keeps its default name, which is the owner's name.
        alice.performCommand("claim rename Castle");
        assertEquals("Castle", claimOf(alice).getClaimName());
        assertEquals(claimOf(alice), plugin.getClaimManager().getClaimByName("castle"));
        bob.performCommand("claim rename castle");
        assertEquals("§cThe name castle is already taken.", last(bob));
        assertEquals("bob", claimOf(bob).getClaimName());
    }

    @Test
    void sethomeInsideTheClaimAndHomeTeleportsThere() {
        Player alice = claimer("alice", 5);
        // A new claim has no home, and sethome outside the claim at 100, 100 leaves it unset.
        alice.performCommand("claim home");
        assertEquals("§cYour claim has no home. Set one with §e/claim sethome§c.", last(alice));
        run(alice, 100, 100, "claim sethome");
        assertFalse(claimOf(alice).hasHome());

        // The home is set at block 7, 9 inside chunk 0, and home from far away teleports back to
        // exactly that x and z.
        run(alice, 7, 9, "claim sethome");
        run(alice, 100, 100, "claim home");
        assertEquals(7, alice.getLocation().getX());
        assertEquals(9, alice.getLocation().getZ());
        assertEquals("§aTeleported to your claim home.", last(alice));
    }

    @Test
    void welcomeFarewellInfoVisitorsAndLike() {
        Player alice = claimer("alice", 5);
        // Messages take the rest of the arguments, spaces included.
        alice.performCommand("claim welcome Hello there");
        alice.performCommand("claim farewell Bye");
        assertEquals("Hello there", claimOf(alice).getWelcomeMessage());
        assertEquals("Bye", claimOf(alice).getFarewellMessage());

        Player bob = join("bob", 0);
        // The like command toggles: the first call adds bob's like and the second removes it.
        run(bob, 5, 5, "claim like alice");
        assertEquals(1, claimOf(alice).getLikes().size());
        assertEquals("§aYou liked §ealice§a.", last(bob));
        // info reads the claim at the player's current spot, and bob is still at 5, 5 from run.
        bob.performCommand("claim info");
        assertTrue(bob.messages.containsAll(List.of("§6Claim: §ealice", "§7Owner: §falice", "§7Chunks: §f1",
                "§7Likes: §f1", "§7Allies: §fnone")));
        bob.performCommand("claim like alice");
        assertTrue(claimOf(alice).getLikes().isEmpty());
        assertEquals("§eYou unliked alice.", last(bob));
        // There is no claim at 100, 100, so info reports the chunk as unclaimed.
        run(bob, 100, 100, "claim info");
        assertEquals("§7This chunk is unclaimed.", last(bob));

        Player carol = join("carol", 0);
        // Carol entering the claim is logged as a visitor at the current time.
        carol.move(at(5, 5));
        // Bob's entry is backdated by 5 minutes (5 × 60000 ms), so the listing shows it as 5 min
        // ago.
        claimOf(alice).getVisitors().put("bob", System.currentTimeMillis() - 5 * 60000);
        alice.performCommand("claim visitors");
        // Only the last three messages are compared: the header, then the visitors, with carol's
        // newer visit listed before bob's.
        int n = alice.messages.size();
        assertEquals(List.of("§6Visitors of §ealice§6:", "§ecarol §7- 0 min ago", "§ebob §7- 5 min ago"),
                alice.messages.subList(n - 3, n));
    }

    @Test
    void depositMovesMoneyIntoTheWallet() {
        Player alice = claimer("alice", 5);
        // Non-numbers, non-positive amounts and amounts above the player's balance are all
        // rejected, and the wallet stays at 0.
        alice.performCommand("claim deposit abc");
        assertEquals("§cabc is not a number.", last(alice));
        alice.performCommand("claim deposit -5");
        assertEquals("§cThe amount must be positive.", last(alice));
        // 9001 is more than the 9000 alice has left after claiming.
        alice.performCommand("claim deposit 9001");
        assertEquals("§cYou don't have $9,001.00.", last(alice));
        assertEquals(0, claimOf(alice).getWallet());

        // 1500 moves out of her 9000 into the wallet, leaving 7500.
        alice.performCommand("claim deposit 1500");
        assertEquals(1500, claimOf(alice).getWallet());
        assertEquals(7500, balance(alice));
        assertEquals("§aDeposited $1,500.00. Claim wallet: §e$1,500.00", last(alice));
    }

    @Test
    void settingsUpgradesAndAdminOpenTheirInventory() {
        Player alice = claimer("alice", 5);
        // Each menu is checked only by the title of the view left open.
        alice.performCommand("claim settings");
        assertEquals("§8Claim Settings", alice.view.getTitle());
        alice.performCommand("claim upgrades");
        assertEquals("§8Claim Upgrades", alice.view.getTitle());

        Player bob = join("bob", 0);
        // Without op, bob gets a permission error and no view; as op, the admin settings menu
        // opens for the claim named alice.
        bob.performCommand("claim admin alice");
        assertEquals("§cYou don't have permission to do that.", last(bob));
        assertNull(bob.view);
        bob.op = true;
        bob.performCommand("claim admin alice");
        assertEquals("§8[ADMIN] Claim Settings §7[alice]", bob.view.getTitle());
    }

    @Test
    void chatAndBorderToggle() {
        Player alice = claimer("alice", 5);
        // Each command toggles per-player state, so a second call returns it to off.
        alice.performCommand("claim chat");
        assertTrue(plugin.getClaimChatManager().isChatToggled(alice.getUniqueId()));
        assertEquals("§aClaim chat on.", last(alice));
        alice.performCommand("claim chat");
        assertFalse(plugin.getClaimChatManager().isChatToggled(alice.getUniqueId()));
        assertEquals("§cClaim chat off.", last(alice));

        alice.performCommand("claim border");
        assertEquals("§aClaim border view on.", last(alice));
        alice.performCommand("claim border");
        assertEquals("§cClaim border view off.", last(alice));
    }

    @Test
    void attackStartsASiegeOnlyOnSomeoneElsesClaim() {
        Player alice = claimer("alice", 5);
        Player bob = join("bob", 0);
        // Attack needs a claim at the player's spot that belongs to someone else; only then is
        // alice's claim put under siege, keyed by the owner's UUID.
        run(bob, 100, 100, "claim attack");
        assertEquals("§cThere is no claim here to attack.", last(bob));
        alice.performCommand("claim attack");
        assertEquals("§cYou can't attack your own claim.", last(alice));
        assertFalse(plugin.getSiegeManager().isUnderSiege(alice.getUniqueId()));

        run(bob, 5, 5, "claim attack");
        assertTrue(plugin.getSiegeManager().isUnderSiege(alice.getUniqueId()));
    }

    @Test
    void shieldIsPaidFromTheWalletAndExtends() {
        Player alice = claimer("alice", 5);
        ClaimData claim = claimOf(alice);
        // The wallet is set directly to 3500 so shield prices can be traced: 2 hours cost 2000,
        // leaving 1500, and 1 more hour costs 1000, leaving 500.
        claim.setWallet(3500);
        alice.performCommand("claim shield 2");
        assertTrue(claim.isShielded());
        assertEquals(1500, claim.getWallet());
        long until = claim.getShieldUntil();
        alice.performCommand("claim shield 1");
        // Buying while already shielded adds 3600000 ms, one hour, to the existing end time.
        assertEquals(until + 3600000L, claim.getShieldUntil());
        assertEquals(500, claim.getWallet());

        // 500 cannot pay the 1000 hourly price, so both the wallet and the end time stay
        // unchanged.
        alice.performCommand("claim shield 1");
        assertEquals("§cInsufficient funds in claim wallet! A 1 hour shield costs $1,000.00.", last(alice));
        assertEquals(500, claim.getWallet());
        assertEquals(until + 3600000L, claim.getShieldUntil());
        // Three hours were bought, and because some time has passed, the remaining minutes show as
        // 179.
        alice.performCommand("claim info");
        assertEquals("§7Shield: §f179 minute(s) left", last(alice));
    }

    @Test
    void allyRequestAcceptSlotsAndUnally() {
        Player alice = claimer("alice", 5);
        Player bob = claimer("bob", 100);
        Player carol = claimer("carol", 200);
        // Allying with your own claim is refused; a first request only records a pending entry on
        // the target claim and notifies its owner.
        alice.performCommand("claim ally alice");
        assertEquals("§cYou can't ally with your own claim.", last(alice));
        alice.performCommand("claim ally bob");
        assertTrue(claimOf(bob).hasPendingAlliance(alice.getUniqueId()));
        assertEquals("§ealice §7wants to ally with your claim. Accept with §e/claim ally alice§7.", last(bob));

        // Bob answering with the same command accepts: both claims become allied and the pending
        // entry is cleared.
        bob.performCommand("claim ally alice");
        assertTrue(claimOf(alice).isAllied(bob.getUniqueId()));
        assertTrue(claimOf(bob).isAllied(alice.getUniqueId()));
        assertFalse(claimOf(bob).hasPendingAlliance(alice.getUniqueId()));
        assertEquals("§aYour claim is now allied with §ebob§a.", last(alice));
        alice.performCommand("claim ally bob");
        assertEquals("§cYou are already allied with bob.", last(alice));
        // info lists the allies of the claim at carol's spot, which is alice's.
        run(carol, 5, 5, "claim info");
        assertTrue(carol.messages.contains("§7Allies: §fbob"));

        // alice's one slot is taken until an upgrade adds one
        carol.performCommand("claim ally alice");
        assertEquals("§calice has no free alliance slot.", last(carol));
        assertFalse(claimOf(alice).hasPendingAlliance(carol.getUniqueId()));
        // With the extra slot, the same request is now stored as pending instead of being refused.
        claimOf(alice).setExtraAllianceSlots(1);
        carol.performCommand("claim ally alice");
        assertTrue(claimOf(alice).hasPendingAlliance(carol.getUniqueId()));

        // Unally removes the alliance from both claims.
        alice.performCommand("claim unally bob");
        assertFalse(claimOf(alice).isAllied(bob.getUniqueId()));
        assertFalse(claimOf(bob).isAllied(alice.getUniqueId()));
    }

    @Test
    void subclaimCreateListSetrentAndDelete() {
        Player alice = claimer("alice", 5);
        run(alice, 20, 5, "claim");
        // Without arguments, the usage line is shown.
        alice.performCommand("claim subclaim");
        assertTrue(last(alice).startsWith("§cUsage: /claim subclaim create"));
        // Corners given as 5 5 0 0 are stored sorted, as min 0, 0 and max 5, 5.
        alice.performCommand("claim subclaim create shop 5 5 0 0");
        ClaimData.SubClaim shop = claimOf(alice).getSubClaims().get("shop");
        assertEquals(List.of(0, 0, 5, 5), List.of(shop.minX, shop.minZ, shop.maxX, shop.maxZ));

        // The range 4 to 8 overlaps shop's 0 to 5 on both axes.
        alice.performCommand("claim subclaim create stall 4 4 8 8");
        assertEquals("§cThe sub-claim overlaps another sub-claim.", last(alice));
        // The claim spans chunks 0 and 1, x 0 to 31, so x 40 is outside it.
        alice.performCommand("claim subclaim create stall 20 0 40 5");
        assertEquals("§cThe sub-claim must lie entirely inside your claim.", last(alice));
        // The name check ignores case, so Shop clashes with shop.
        alice.performCommand("claim subclaim create Shop 20 0 25 5");
        assertEquals("§cA sub-claim named Shop already exists.", last(alice));
        assertEquals(1, claimOf(alice).getSubClaims().size());

        // setrent takes the price first, then the number of days.
        alice.performCommand("claim subclaim setrent shop 100 3");
        assertEquals(100, shop.rentPrice);
        assertEquals(3, shop.rentDurationDays);
        alice.performCommand("claim subclaim list");
        // Prices print with two decimals, so 100 shows as $100.00.
        assertEquals("§eshop §7(0, 0) - (5, 5) §7for rent: §f$100.00 §7for §f3 §7day(s)", last(alice));
        alice.performCommand("claim subclaim delete shop");
        assertTrue(claimOf(alice).getSubClaims().isEmpty());
    }

    @Test
    void rentPaysTheOwnerRefusesAnOccupiedPlotAndSurvivesARestart() throws Exception {
        Player alice = claimer("alice", 5);
        // Two plots are made so the restart below can check both a rented and an unrented plot.
        alice.performCommand("claim subclaim create shop 0 0 5 5");
        alice.performCommand("claim subclaim setrent shop 250 2");
        alice.performCommand("claim subclaim create stall 8 8 12 12");
        alice.performCommand("claim subclaim setrent stall 40 1");
        Player bob = join("bob", 1000);
        // Bob at 2, 2 stands in shop (0 to 5), so rent targets it: 250 moves from his 1000 into
        // alice's wallet.
        run(bob, 2, 2, "claim rent");
        ClaimData.SubClaim shop = claimOf(alice).getSubClaims().get("shop");
        assertEquals(bob.getUniqueId(), shop.tenantUUID);
        assertEquals(750, balance(bob));
        assertEquals(250, claimOf(alice).getWallet());
        // The expiry is two days (2 × 86400000 ms) ahead, with one minute of drift allowed.
        assertEquals(2 * 86400000L, shop.rentExpiry - System.currentTimeMillis(), 60000);

        Player carol = join("carol", 1000);
        // An occupied plot refuses carol and charges her nothing.
        run(carol, 2, 2, "claim rent");
        assertEquals("§cThe sub-claim shop is already rented by bob.", last(carol));
        assertEquals(1000, balance(carol));
        assertEquals(bob.getUniqueId(), shop.tenantUUID);

        // After the restart, the claim is looked up again by owner UUID, so the values checked
        // come from the reloaded data.
        UUID owner = alice.getUniqueId();
        start(true, false);
        ClaimData reloaded = plugin.getClaimManager().getClaimByOwner(owner);
        shop = reloaded.getSubClaims().get("shop");
        ClaimData.SubClaim stall = reloaded.getSubClaims().get("stall");
        assertEquals(List.of(bob.getUniqueId(), "bob", 250.0, 2), List.of(shop.tenantUUID, shop.tenantName, shop.rentPrice, shop.rentDurationDays));
        assertEquals(List.of(40.0, 1), List.of(stall.rentPrice, stall.rentDurationDays));
        assertEquals(250, reloaded.getWallet());
    }

    @Test
    void discordPingGoesToTheOwnOrTrustingClaim() {
        Player alice = claimer("alice", 5);
        Player bob = join("bob", 0);
        Player carol = join("carol", 0);
        alice.performCommand("claim trust bob");
        // Pings are stored on the claim keyed by player name, exactly as given, for the owner and
        // trusted members alike.
        alice.performCommand("claim discord 111");
        bob.performCommand("claim discord <@222>");
        assertEquals("111", claimOf(alice).getMemberDiscordPings().get("alice"));
        assertEquals("<@222>", claimOf(alice).getMemberDiscordPings().get("bob"));
        // Carol owns no claim and is trusted in none, so nothing is added.
        carol.performCommand("claim discord 333");
        assertEquals("§cYou are not in any claim's member list (Owner/Trusted).", last(carol));
        assertEquals(2, claimOf(alice).getMemberDiscordPings().size());
    }

    @Test
    void consoleIsRefusedAndTabCompletes() {
        List<String> console = new ArrayList<>();
        // A non-player sender, whose messages are collected into the list, is refused and creates
        // no claim.
        server.dispatch(console::add, "claim");
        assertEquals(List.of("§cOnly players can use this command."), console);
        assertTrue(plugin.getClaimManager().getAllClaims().isEmpty());

        Player alice = join("alice", 0);
        join("bob", 0);
        alice.performCommand("claim nonsense");
        // An unknown subcommand shows the usage line.
        assertTrue(last(alice).startsWith("§cUsage: /claim [unclaim|trust|"));
        // Completions keep the command's own order and are not sorted alphabetically.
        assertEquals(List.of("unclaim", "untrust", "upgrades", "unally"), server.tabComplete(alice, "claim u"));
        // Player names match regardless of case, so B finds bob.
        assertEquals(List.of("bob"), server.tabComplete(alice, "claim untrust B"));
        assertEquals(List.of("create", "delete", "list", "setrent"), server.tabComplete(alice, "claim subclaim "));
        // Subcommands that take no arguments complete to nothing.
        assertEquals(List.of(), server.tabComplete(alice, "claim home x"));
    }
}
