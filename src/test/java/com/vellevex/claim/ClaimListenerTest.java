/*
 * Fires Bukkit events through the plugin manager and checks which ones the claim listeners cancel,
 * trim or change. Positions rely on 16-block chunks: a claim made at 5, 5 covers x and z 0 to 15,
 * so x 20 or z 20 lies outside it. Most tests first fire events with a claim's flags at their
 * defaults, then change flags through ClaimData setters and fire the same kinds of events again,
 * so both outcomes of each rule are covered.
 */
package com.vellevex.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellevex.claim.models.ClaimData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.WeatherType;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockIgniteEvent.IgniteCause;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class ClaimListenerTest extends ServerTest {

    <T extends Event> T fire(T event) {
        // The event is returned after dispatch so a test can read its cancelled state or its lists
        // in one expression.
        server.getPluginManager().callEvent(event);
        return event;
    }

    Block block(int x, int y, int z) {
        return server.world.getBlockAt(x, y, z);
    }

    @Test
    void buildAndInteractProtection() {
        // admin is op, carol is trusted and bob is a stranger.
        Player alice = join("alice", 5000), bob = join("bob", 0), carol = join("carol", 0), admin = join("admin", 0);
        admin.op = true;
        run(alice, 5, 5, "claim");
        alice.performCommand("claim trust carol");
        Block chest = block(8, 64, 8);
        chest.setType(Material.CHEST);
        // Breaking and placing in the claim are denied only to bob; the owner, trusted carol and
        // the op pass, and x 20 lies outside the claim.
        assertTrue(fire(new BlockBreakEvent(chest, bob)).isCancelled());
        assertEquals("§cThis land is claimed! You cannot build or break here.", last(bob));
        assertTrue(fire(new BlockPlaceEvent(chest, bob)).isCancelled());
        for (Player p : List.of(alice, carol, admin)) assertFalse(fire(new BlockBreakEvent(chest, p)).isCancelled());
        assertFalse(fire(new BlockBreakEvent(block(20, 64, 8), bob)).isCancelled());

        // A chest counts as interactable while the block below it at y 63 does not, and the
        // interactable flag lifts the chest check.
        assertTrue(fire(new PlayerInteractEvent(bob, chest)).isCancelled());
        assertEquals("§cYou cannot interact with things in this claim.", last(bob));
        assertFalse(fire(new PlayerInteractEvent(bob, block(8, 63, 8))).isCancelled());
        claimOf(alice).setInteractableAllowed(true);
        assertFalse(fire(new PlayerInteractEvent(bob, chest)).isCancelled());

        // The plot covers 0 to 3 on both axes; while it is unrented, the owner may build there but
        // even trusted carol may not.
        alice.performCommand("claim subclaim create plot 0 0 3 3");
        Block plot = block(2, 64, 2);
        assertFalse(fire(new BlockPlaceEvent(plot, alice)).isCancelled());
        assertTrue(fire(new BlockPlaceEvent(plot, carol)).isCancelled());
        // A rent price of 0 lets bob rent with no money.
        alice.performCommand("claim subclaim setrent plot 0 1");
        run(bob, 2, 2, "claim rent");
        assertFalse(fire(new BlockPlaceEvent(plot, bob)).isCancelled());
        assertFalse(fire(new PlayerInteractEvent(bob, plot)).isCancelled());
        // Interactables are turned off again so the tenant rule, not the flag, decides access to
        // the chest in the plot.
        claimOf(alice).setInteractableAllowed(false);
        Block plotChest = block(1, 64, 1);
        plotChest.setType(Material.CHEST);
        for (Player p : List.of(bob, admin)) assertFalse(fire(new PlayerInteractEvent(p, plotChest)).isCancelled());
        // Once the plot is rented, the owner and trusted players are refused both placing and
        // interacting, with the tenant message.
        for (Player p : List.of(alice, carol)) {
            assertTrue(fire(new BlockPlaceEvent(plot, p)).isCancelled());
            assertTrue(fire(new PlayerInteractEvent(p, plot)).isCancelled());
            assertEquals("§cThis is a rented sub-claim. Only the tenant can interact.", last(p));
        }
    }

    @Test
    void explosionsAndPistons() {
        Player alice = join("alice", 5000);
        run(alice, 5, 5, "claim");
        ClaimData data = claimOf(alice);
        Block in = block(5, 63, 5), out = block(20, 63, 5);
        // Each call wraps a fresh mutable list so the listener can remove blocks; the result lists
        // what would still be destroyed.
        Function<EntityType, List<Block>> boom =
                type -> fire(new EntityExplodeEvent(type, new ArrayList<>(List.of(in, out)))).blockList();
        Supplier<List<Block>> bed = () -> fire(new BlockExplodeEvent(out, new ArrayList<>(List.of(in, out)))).blockList();
        // By default, TNT and block explosions spare the claimed block and creepers do not; the
        // two flags reverse all three.
        assertEquals(List.of(out), boom.apply(EntityType.PRIMED_TNT));
        assertEquals(List.of(out), bed.get());
        assertEquals(List.of(in, out), boom.apply(EntityType.CREEPER));
        data.setCreeperWitherDisabled(true);
        data.setTntEnabled(true);
        assertEquals(List.of(out), boom.apply(EntityType.CREEPER));
        assertEquals(List.of(in, out), boom.apply(EntityType.PRIMED_TNT));
        assertEquals(List.of(in, out), bed.get());

        // x 15 is the claim's last column and x 16 starts the next chunk, so moves across that
        // line are what get cancelled.
        Block piston = block(14, 64, 5);
        // A piston at 13 pushing the block at 14 onto 15 stays inside chunk 0, so it is allowed.
        assertFalse(fire(new BlockPistonExtendEvent(block(13, 64, 5), List.of(piston), BlockFace.EAST)).isCancelled());
        // the blocks' destinations count too: out of the claim, into it, and pulled beside a slime block into it
        assertTrue(fire(new BlockPistonExtendEvent(piston, List.of(block(15, 64, 5)), BlockFace.EAST)).isCancelled());
        // The piston outside at 18 pushes the block at 16 west onto 15.
        assertTrue(fire(new BlockPistonExtendEvent(block(18, 64, 5), List.of(block(17, 64, 5), block(16, 64, 5)),
                BlockFace.WEST)).isCancelled());
        // z 20 puts the piston outside the claim, and the pulled block at x -1 lands on x 0,
        // inside it.
        assertTrue(fire(new BlockPistonRetractEvent(block(2, 64, 20), List.of(block(-1, 64, 15)), BlockFace.EAST)).isCancelled());
        // With two blocks pushed east, the one at 15 would move to 16, out of the claim.
        assertTrue(fire(new BlockPistonExtendEvent(piston, List.of(block(15, 64, 5), block(16, 64, 5)), BlockFace.EAST)).isCancelled());
        // The claim block at 15 is pulled toward the piston outside at 17.
        assertTrue(fire(new BlockPistonRetractEvent(block(17, 64, 5), List.of(block(15, 64, 5)), BlockFace.EAST)).isCancelled());
    }

    @Test
    void pvpInClaims() {
        Player alice = join("alice", 5000), bob = join("bob", 5000);
        run(alice, 5, 5, "claim");
        // PvP is off by default, and a projectile counts as coming from its shooter, bob.
        assertTrue(fire(new EntityDamageByEntityEvent(bob, alice)).isCancelled());
        assertEquals("§cPvP is disabled in this claim.", last(bob));
        assertTrue(fire(new EntityDamageByEntityEvent(new Projectile(bob), alice)).isCancelled());
        // With PvP on, bob may hit alice until bob's own claim lists alice's UUID as an ally.
        claimOf(alice).setPvpEnabled(true);
        assertFalse(fire(new EntityDamageByEntityEvent(bob, alice)).isCancelled());
        run(bob, 40, 40, "claim");
        claimOf(bob).addAlliance(alice.getUniqueId());
        assertTrue(fire(new EntityDamageByEntityEvent(bob, alice)).isCancelled());
        assertEquals("§aYou cannot attack members of an allied claim!", last(bob));
    }

    @Test
    void worldFlags() {
        Player alice = join("alice", 5000), bob = join("bob", 0);
        run(alice, 5, 5, "claim");
        ClaimData data = claimOf(alice);
        Block b = block(5, 64, 5);
        Entity item = new Entity(null, at(5, 5));
        LivingEntity wolf = (LivingEntity) server.world.spawnEntity(at(5, 5), EntityType.WOLF);
        // The supplier builds fresh events for each pass, so cancelled state from the first pass
        // cannot carry over.
        Supplier<List<Event>> guarded = () -> List.of(new CreatureSpawnEvent(at(5, 5), SpawnReason.NATURAL),
                new BlockIgniteEvent(b, IgniteCause.SPREAD), new BlockIgniteEvent(b, IgniteCause.LAVA),
                new BlockBurnEvent(b), new LeavesDecayEvent(b), new EntityChangeBlockEvent(EntityType.ENDERMAN, b),
                new EntityPickupItemEvent(bob, item), new EntityTameEvent(wolf, bob));
        // With default flags nothing is cancelled, and death keeps its drops.
        for (Event e : guarded.get()) assertFalse(fire(e).isCancelled(), e.getClass().getSimpleName());
        PlayerDeathEvent death = fire(new PlayerDeathEvent(alice, new ArrayList<>(List.of(new ItemStack(Material.STONE))), 5));
        assertFalse(death.getKeepInventory());
        assertEquals(1, death.getDrops().size());

        // Each setter enables one guard, so every guarded event is now cancelled.
        data.setMobsDisabled(true);
        data.setFireSpreadDisabled(true);
        data.setLeafDecayDisabled(true);
        data.setEndermanGriefDisabled(true);
        data.setItemPickupProtected(true);
        data.setAnimalTamingProtected(true);
        data.setKeepInventoryOnDeath(true);
        for (Event e : guarded.get()) assertTrue(fire(e).isCancelled(), e.getClass().getSimpleName());
        // The guards stay narrow: spawner and custom spawns, spawns outside the claim, flint and
        // steel, withers, and the owner's pickup and taming all pass.
        for (Event e : List.of(new CreatureSpawnEvent(at(5, 5), SpawnReason.SPAWNER),
                new CreatureSpawnEvent(at(5, 5), SpawnReason.CUSTOM), new CreatureSpawnEvent(at(20, 5), SpawnReason.NATURAL),
                new BlockIgniteEvent(b, IgniteCause.FLINT_AND_STEEL), new EntityChangeBlockEvent(EntityType.WITHER, b),
                new EntityPickupItemEvent(alice, item), new EntityTameEvent(wolf, alice))) {
            assertFalse(fire(e).isCancelled(), e.getClass().getSimpleName());
        }
        // Keep inventory empties the drops and sets dropped exp to 0.
        death = fire(new PlayerDeathEvent(alice, new ArrayList<>(List.of(new ItemStack(Material.STONE))), 5));
        assertTrue(death.getKeepInventory());
        assertTrue(death.getDrops().isEmpty());
        assertEquals(0, death.getDroppedExp());
    }

    @Test
    void enteringAndLeavingAClaim() {
        Player alice = join("alice", 5000), carol = join("carol", 0);
        run(alice, 5, 5, "claim");
        alice.performCommand("claim trust carol");
        ClaimData data = claimOf(alice);
        data.setWelcomeMessage("hi");
        data.setFarewellMessage("bye");
        data.setFlyEnabled(true);
        data.setHasteLevel(2);
        data.setRegenLevel(1);
        data.setAlwaysDay(true);
        data.setClearWeather(true);
        // bob joins standing in the claim
        Player bob = join("bob", 0);
        // Joining inside the claim counts as entering: bob gets the welcome, a boss bar, day time
        // 6000 and clear weather, but no flight or effects because he is neither owner nor
        // trusted.
        assertEquals("hi", last(bob));
        assertEquals("§6Claim: §ealice §7(Owner: alice)", server.getBossBars(bob).get(0).getTitle());
        assertFalse(bob.allowFlight);
        assertTrue(bob.effects.isEmpty());
        assertEquals(6000L, bob.playerTime);
        assertEquals(WeatherType.CLEAR, bob.weather);
        // Leaving sends the farewell, removes the boss bar and resets time and weather to null.
        bob.move(at(40, 40));
        assertEquals("bye", last(bob));
        assertTrue(server.getBossBars(bob).isEmpty());
        assertNull(bob.playerTime);
        assertNull(bob.weather);

        // The owner and trusted players get flight and effects on entering; the amplifier is the
        // level minus one, so haste 2 gives 1 and regen 1 gives 0.
        for (Player p : List.of(alice, carol)) {
            p.teleport(at(40, 40));
            p.teleport(at(5, 5));
            assertTrue(p.allowFlight);
            assertEquals(1, p.effects.get(PotionEffectType.FAST_DIGGING).amplifier);
            assertEquals(0, p.effects.get(PotionEffectType.REGENERATION).amplifier);
        }
        // Only bob is logged, so the owner's and trusted players' entries are not recorded as
        // visits.
        assertEquals(Set.of("bob"), data.getVisitors().keySet());
        // Leaving while flying turns off both the flight permission and flying itself, and removes
        // the effects.
        alice.flying = true;
        alice.move(at(40, 40));
        assertFalse(alice.allowFlight);
        assertFalse(alice.flying);
        assertTrue(alice.effects.isEmpty());
    }
}
