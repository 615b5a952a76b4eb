/*
 * Exercises sieges started with "claim attack". A siege is refused when attacks are disabled, the
 * claim is shielded, the attacker cannot pay, or the owner is offline. A full siege runs waves of
 * guards and ends with the attacker taking the claim and its alliances. A siege fails with a
 * cooldown when the attacker dies or quits. An attack also posts to a Discord webhook. Guards are
 * the entities of the test world; the test kills them itself by removing each one and firing
 * EntityDeathEvent, and fires targeting and damage events through the plugin manager.
 */
package com.vellevex.claim;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vellevex.claim.managers.SiegeManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.junit.jupiter.api.Test;

class SiegeManagerTest extends ServerTest {

    @Test
    void refusesWhenDisabledShieldedUnpaidOrNobodyOnline() {
        Player bob = join("bob", 5000), alice = join("alice", 100);
        run(bob, 5, 5, "claim");
        plugin.getConfig().set("attack.enabled", false);
        // The refusals are checked in order: disabled, shielded, unpaid, owner offline.
        run(alice, 5, 5, "claim attack");
        assertTrue(last(alice).contains("Attacks are currently disabled"));
        plugin.getConfig().set("attack.enabled", true);
        claimOf(bob).setShieldUntil(System.currentTimeMillis() + 3600000);
        alice.performCommand("claim attack");
        assertTrue(last(alice).contains("protected by a shield"));
        claimOf(bob).setShieldUntil(0);
        plugin.getConfig().set("attack.start-cost", 500);
        alice.performCommand("claim attack");
        assertTrue(last(alice).contains("You need"));
        // A refusal for lack of money must not charge anything.
        assertEquals(100, server.economy.balances.get(alice.getUniqueId()));
        server.economy.balances.put(alice.getUniqueId(), 600.0);
        // Alice can now pay 500 from her 600, so only bob being offline blocks the attack; no
        // money is taken and no guard spawns.
        server.quit(bob);
        alice.performCommand("claim attack");
        assertTrue(last(alice).contains("must be online"));
        assertEquals(600, server.economy.balances.get(alice.getUniqueId()));
        assertFalse(plugin.getSiegeManager().isUnderSiege(bob.getUniqueId()));
        assertTrue(server.world.entities.isEmpty());
    }

    @Test
    void wavesOfGuardsEndInTheAttackerConqueringTheClaim() {
        Player bob = join("bob", 5000), alice = join("alice", 0), carol = join("carol", 5000);
        run(bob, 5, 5, "claim");
        run(carol, 100, 100, "claim");
        bob.performCommand("claim ally carol");
        carol.performCommand("claim ally bob");
        assertTrue(claimOf(carol).isAllied(bob.getUniqueId()));
        // Two waves, so killing the second wave ends the siege.
        plugin.getConfig().set("siege.max-waves", 2);
        SiegeManager sieges = plugin.getSiegeManager();
        run(alice, 5, 5, "claim attack");
        assertTrue(sieges.isUnderSiege(bob.getUniqueId()));

        Entity guard = server.world.entities.get(0);
        EntityTargetLivingEntityEvent atOwner = new EntityTargetLivingEntityEvent(guard, bob);
        EntityTargetLivingEntityEvent atAttacker = new EntityTargetLivingEntityEvent(guard, alice);
        EntityDamageByEntityEvent pvp = new EntityDamageByEntityEvent(alice, bob);
        // Guards must ignore the owner yet keep targeting the attacker.
        for (Event event : List.of(atOwner, atAttacker, pvp)) server.getPluginManager().callEvent(event);
        assertTrue(atOwner.isCancelled());
        assertFalse(atAttacker.isCancelled());
        // bob's claim has PvP off, but it is under siege
        assertFalse(pvp.isCancelled());
        // The move out of the besieged chunk is cancelled, so alice stays in chunk 0,0.
        alice.move(at(40, 5));
        assertEquals(at(5, 5).getChunk(), alice.getLocation().getChunk());

        for (int wave = 1; wave <= 2; wave++) {
            List<Entity> mobs = List.copyOf(server.world.entities);
            // Wave w has 5 + 2w guards, each with 50 + 15w health: 7 guards with 65 in wave 1, and
            // 9 with 80 in wave 2.
            assertEquals(5 + wave * 2, mobs.size());
            for (Entity e : mobs) {
                Mob mob = (Mob) e;
                assertEquals(50 + wave * 15, mob.getHealth());
                assertEquals(50 + wave * 15, mob.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue());
                assertEquals("§4Defender: bob (" + wave + ")", mob.getCustomName());
                assertSame(alice, mob.target);
            }
            assertTrue(sieges.isUnderSiege(bob.getUniqueId()));
            // Removing each guard and then firing its death event counts it as killed; when the
            // last guard dies the next wave starts, or the siege ends.
            for (Entity e : mobs) {
                e.remove();
                server.getPluginManager().callEvent(new EntityDeathEvent((Mob) e));
            }
        }
        assertFalse(sieges.isUnderSiege(bob.getUniqueId()));
        // After the conquest bob's claim is gone, and chunk world,0,0 belongs to alice both by
        // owner and in the chunk lookup.
        assertNull(claimOf(bob));
        assertEquals(Set.of("world,0,0"), claimOf(alice).getClaimedChunks());
        assertSame(claimOf(alice), plugin.getClaimManager().getClaimByChunk(at(5, 5).getChunk()));
        // Carol's alliance moves from bob to alice.
        assertTrue(claimOf(carol).isAllied(alice.getUniqueId()));
        assertFalse(claimOf(carol).isAllied(bob.getUniqueId()));
    }

    @Test
    void attackerDeathOrQuitFailsTheSiegeWithACooldown() {
        Player bob = join("bob", 5000), alice = join("alice", 0), dave = join("dave", 0);
        SiegeManager sieges = plugin.getSiegeManager();
        run(bob, 5, 5, "claim");
        run(alice, 5, 5, "claim attack");
        assertTrue(sieges.isUnderSiege(bob.getUniqueId()));
        // The attacker's death ends the siege and removes the guards.
        server.getPluginManager().callEvent(new PlayerDeathEvent(alice, new ArrayList<>(), 0));
        assertFalse(sieges.isUnderSiege(bob.getUniqueId()));
        assertTrue(server.world.entities.isEmpty());
        alice.performCommand("claim attack");
        assertTrue(last(alice).contains("You must wait"));

        // The cooldown binds only alice, so dave can start a new siege on the same claim at once.
        run(dave, 5, 5, "claim attack");
        assertTrue(sieges.isUnderSiege(bob.getUniqueId()));
        server.quit(dave);
        assertFalse(sieges.isUnderSiege(bob.getUniqueId()));
        // The cooldown must outlast a quit and a rejoin.
        server.join("dave");
        dave.performCommand("claim attack");
        assertTrue(last(dave).contains("You must wait"));
        assertFalse(sieges.isUnderSiege(bob.getUniqueId()));
    }

    @Test
    void attackPostsTheDiscordPingsToTheWebhook() throws Exception {
        CompletableFuture<String> post = new CompletableFuture<>();
        // Port 0 on loopback lets the system pick a free port for the local webhook.
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/", ex -> {
            // Records the method, content type and body of the first request in one string.
            post.complete(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            // 204 with length -1 answers with no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        hook.start();
        try {
            plugin.getConfig().set("discord.webhook-url", "http://127.0.0.1:" + hook.getAddress().getPort() + "/hook");
            Player bob = join("bob", 5000), carol = join("carol", 0), alice = join("alice", 0);
            run(bob, 5, 5, "claim");
            bob.performCommand("claim trust carol");
            // Bob's ping is a mention and carol's is a plain name; the body should show the
            // mention as given and the name in bold.
            bob.performCommand("claim discord <@42>");
            carol.performCommand("claim discord carol");
            run(alice, 5, 5, "claim attack");
            // Waits up to ten seconds, since the post can arrive after the command returns.
            String body = post.get(10, SECONDS);
            assertTrue(body.startsWith("POST application/json {\"content\": \""), body);
            assertTrue(body.contains("<@42> ") && body.contains("**carol** "), body);
            // "\\n" is the JSON-escaped line break in front of the warning line.
            assertTrue(body.endsWith("\\n\u26a0 CLAIM UNDER ATTACK! (bob) is being attacked by alice!\"}"), body);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            hook.stop(0);
        }
    }
}
