/*
 * Drives the plugin's managers through player commands on the test server and checks what they
 * leave behind: money drawn for claims, who receives claim chat, border particles, freed rents and
 * map overlay log lines. Each test gets a fresh server from ServerTest. A call to start() replaces
 * the server and plugin in the same folder, so anything the old server saved on disk is loaded
 * again by the new one.
 */
package com.vellevex.claim;

import static org.junit.jupiter.api.Assertions.*;

import com.vellevex.claim.models.ClaimData.SubClaim;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ManagersTest extends ServerTest {

    @Test
    void claimsCostBaseAndIncreaseWithVaultAndAreFreeWithout() throws Exception {
        Player alice = join("alice", 2500);
        run(alice, 5, 5, "claim");
        // Under the default config the first claim takes 1000, leaving 1500 of the 2500.
        assertEquals(1500, server.economy.balances.get(alice.getUniqueId()));
        // The test expects the second chunk to cost the base plus one increase: 100 + 1400 = 1500,
        // which empties the 1500 that is left.
        plugin.getConfig().set("economy.base-cost", 100);
        plugin.getConfig().set("economy.cost-increase", 1400);
        run(alice, 20, 5, "claim");
        assertEquals(0, server.economy.balances.get(alice.getUniqueId()));
        assertEquals(2, claimOf(alice).getChunkCount());

        // Restarts without Vault: bob has no balance at all, yet he is still expected to claim two
        // chunks.
        start(false, false);
        Player bob = join("bob", 0);
        run(bob, 5, 40, "claim");
        run(bob, 5, 60, "claim");
        assertEquals(2, claimOf(bob).getChunkCount());
    }

    @Test
    void claimChatReachesOwnerAndTrustedOnly() {
        Player alice = join("alice", 5000), bob = join("bob", 0), carl = join("carl", 0);
        run(alice, 5, 5, "claim");
        // Bob must be trusted before his claim chat toggle can take effect.
        alice.performCommand("claim trust bob");
        bob.performCommand("claim chat");
        carl.messages.clear();
        bob.chat("hi");
        // The claim chat line is checked only after one tick, so the scheduler is advanced before
        // reading the messages.
        server.tick(1);
        assertEquals("§7[Claim: alice] §ebob§7: hi", last(alice));
        assertEquals(last(alice), last(bob));
        assertTrue(carl.messages.isEmpty());

        // Carl is neither owner nor trusted, so his toggle must not stick and his line goes out as
        // ordinary chat to everyone, alice included.
        carl.performCommand("claim chat");
        carl.chat("yo");
        assertFalse(plugin.getClaimChatManager().isChatToggled(carl.getUniqueId()));
        assertEquals("<carl> yo", last(alice));
    }

    @Test
    void borderDrawsChunkEdgesEverySecondUntilOff() {
        Player alice = join("alice", 5000);
        run(alice, 5, 5, "claim");
        run(alice, 20, 5, "claim");
        // Lets earlier ticks pass before the particle count is reset, so only draws made after the
        // command are counted.
        server.tick(60);
        alice.particles = 0;
        alice.performCommand("claim border");
        server.tick(1);
        assertEquals(2 * 68, alice.particles); // 4 edges of 17 points per chunk
        // With the first draw on tick 1, ticks 2 to 20 add nothing and tick 21 adds the second
        // draw: one draw every 20 ticks.
        server.tick(19);
        assertEquals(2 * 68, alice.particles);
        server.tick(1);
        assertEquals(4 * 68, alice.particles);
        // The same command turns the border off, so 40 more ticks add no particles.
        alice.performCommand("claim border");
        server.tick(40);
        assertEquals(4 * 68, alice.particles);
    }

    @Test
    void endedRentsAreFreedEveryFiveMinutesAndAtStart() throws Exception {
        Player alice = join("alice", 5000), bob = join("bob", 0);
        run(alice, 5, 5, "claim");
        Map<String, SubClaim> subs = claimOf(alice).getSubClaims();
        long now = System.currentTimeMillis();
        // One rent ended a second ago and one runs for another hour, both held by bob.
        for (String name : List.of("ended", "running")) {
            SubClaim sc = new SubClaim(name, 0, 0, 3, 3);
            sc.tenantUUID = bob.getUniqueId();
            sc.tenantName = "bob";
            sc.rentExpiry = name.equals("ended") ? now - 1000 : now + 3600000;
            subs.put(name, sc);
        }
        // 20 ticks × 60 × 5 = 6000 ticks is five minutes, so this stops one tick short of the
        // first sweep.
        server.tick(20 * 60 * 5 - 1);
        assertNotNull(subs.get("ended").tenantUUID);
        server.tick(1);
        assertNull(subs.get("ended").tenantUUID);
        assertEquals(bob.getUniqueId(), subs.get("running").tenantUUID);

        // The expiry is changed only in memory, so the new server can only see it if the old one
        // saved it as it stopped.
        subs.get("running").rentExpiry = now - 1000;
        start(true, false);
        assertNull(claimOf(alice).getSubClaims().get("running").tenantUUID);
    }

    @Test
    void dynmapLogsOverlayUpdatesOnClaimChanges() throws Exception {
        Player alice = join("alice", 5000);
        run(alice, 5, 5, "claim");
        assertTrue(server.log.stream().noneMatch(line -> line.contains("map overlay")));

        // The old Player objects belong to the stopped server, so alice joins again here.
        start(true, true);
        alice = join("alice", 5000);
        run(alice, 20, 5, "claim");
        assertEquals("[VelleVex] Updating claims map overlay for 1 claims.", server.log.get(server.log.size() - 1));
        // Unclaiming both chunks leaves her with no claim, and the overlay count drops to 0.
        run(alice, 5, 5, "claim unclaim");
        run(alice, 20, 5, "claim unclaim");
        assertEquals("[VelleVex] Updating claims map overlay for 0 claims.", server.log.get(server.log.size() - 1));
    }
}
