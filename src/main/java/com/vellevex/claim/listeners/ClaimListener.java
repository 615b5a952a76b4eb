/*
 * Enforces per-claim rules by listening to Bukkit events and cancelling or trimming them according
 * to the ClaimData found for the chunk involved. Building and breaking share canBuild, which lets
 * admins, a sub-claim's tenant, the owner and players the claim marks as trusted through. Moves,
 * teleports and joins all go through updateClaimEffects, which acts only when the player changes
 * chunk: it sets flight, potion effects, border particles, personal time and weather, welcome and
 * farewell messages, and a boss bar. The per-player boss bar map is the only state held here; it
 * is emptied when a player leaves all claims or quits.
 */
package com.vellevex.claim.listeners;

import com.vellevex.claim.VelleVex;
import com.vellevex.claim.models.ClaimData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class ClaimListener implements Listener {

    private final VelleVex plugin;

    // Cache boss bars per player
    private final Map<UUID, BossBar> claimBossBars = new HashMap<>();

    public ClaimListener(VelleVex plugin) {
        this.plugin = plugin;
    }

    // =========================================================
    // HELPER
    // =========================================================

    private boolean canBuild(Player player, Block block) {
        // Admins can always build
        if (player.hasPermission("claims.admin")) return true;

        // Claim lookup is per chunk, so a block counts as claimed exactly when its 16x16 chunk
        // does; sub-claims then narrow this down by block coordinates.
        Chunk chunk = block.getChunk();
        ClaimData data = plugin.getClaimManager().getClaimByChunk(chunk);
        if (data == null) return true; // Unclaimed: allow

        // Check sub-claims first
        int bx = block.getX();
        int bz = block.getZ();
        // Bounds are inclusive, so with minX 10 and maxX 14 a block at x 14 is inside and one at x
        // 15 is not. The first matching sub-claim decides, and trusted players of the parent claim
        // are not consulted inside it.
        for (ClaimData.SubClaim sc : data.getSubClaims().values()) {
            if (bx >= sc.minX && bx <= sc.maxX && bz >= sc.minZ && bz <= sc.maxZ) {
                // If tenant is set only tenant can build
                if (sc.tenantUUID != null) {
                    return sc.tenantUUID.equals(player.getUniqueId());
                }
                // No tenant: only the parent owner can build
                return data.getOwnerUUID().equals(player.getUniqueId());
            }
        }

        // Reached only when no sub-claim covers the block.
        if (data.getOwnerUUID().equals(player.getUniqueId())) return true;
        return data.isTrusted(player.getUniqueId());
    }

    private void denyMessage(Player player) {
        player.sendMessage("§cThis land is claimed! You cannot build or break here.");
    }

    // =========================================================
    // BLOCK BREAK
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // At HIGH priority with ignoreCancelled, this runs after LOW and NORMAL handlers and is
        // skipped for events another plugin has already cancelled.
        if (!canBuild(player, event.getBlock())) {
            event.setCancelled(true);
            denyMessage(player);
        }
    }

    // =========================================================
    // BLOCK PLACE
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (!canBuild(player, event.getBlock())) {
            event.setCancelled(true);
            denyMessage(player);
        }
    }

    // =========================================================
    // INTERACT  (containers, buttons, etc.)
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Clicks on air have no clicked block and are left alone.
        if (event.getClickedBlock() == null) return;
        Player player = event.getPlayer();
        Chunk chunk = event.getClickedBlock().getChunk();
        ClaimData data = plugin.getClaimManager().getClaimByChunk(chunk);
        if (data == null) return;

        // Sub-claim check
        int bx = event.getClickedBlock().getX();
        int bz = event.getClickedBlock().getZ();
        // Unlike canBuild, only rented sub-claims decide here; a sub-claim without a tenant falls
        // through to the parent claim's rules below. Admins bypass rented sub-claims here because
        // this loop runs before the admin check.
        for (ClaimData.SubClaim sc : data.getSubClaims().values()) {
            if (bx >= sc.minX && bx <= sc.maxX && bz >= sc.minZ && bz <= sc.maxZ) {
                if (sc.tenantUUID != null) {
                    if (sc.tenantUUID.equals(player.getUniqueId()) || player.hasPermission("claims.admin")) return;
                    event.setCancelled(true);
                    player.sendMessage("§cThis is a rented sub-claim. Only the tenant can interact.");
                    return;
                }
            }
        }

        // Owner, trusted, admin and the claim-wide interactable flag each let the click through;
        // only when all fail does the block type matter.
        if (data.getOwnerUUID().equals(player.getUniqueId())) return;
        if (data.isTrusted(player.getUniqueId())) return;
        if (player.hasPermission("claims.admin")) return;
        if (data.isInteractableAllowed()) return;

        // Only block certain interactable blocks (containers, etc.)
        Material mat = event.getClickedBlock().getType();
        // Non-matching blocks are never cancelled here, because placing and breaking are handled
        // by the build handlers.
        if (isInteractable(mat)) {
            event.setCancelled(true);
            player.sendMessage("§cYou cannot interact with things in this claim.");
        }
    }

    private boolean isInteractable(Material mat) {
        // Matches by substring of the enum name, so for example OAK_DOOR, OAK_FENCE_GATE,
        // ENDER_CHEST and BLAST_FURNACE all count. BELL must match exactly.
        String name = mat.name();
        return name.contains("CHEST") || name.contains("DOOR") || name.contains("GATE")
                || name.contains("BUTTON") || name.contains("LEVER") || name.contains("TRAPDOOR")
                || name.contains("FURNACE") || name.contains("BARREL") || name.contains("HOPPER")
                || name.contains("SHULKER") || name.contains("ANVIL") || name.contains("ENCHANTING")
                || name.contains("CRAFTING") || name.contains("DROPPER") || name.contains("DISPENSER")
                || name.equals("BELL");
    }

    // =========================================================
    // ENTITY EXPLODE (TNT / Creeper / Wither)
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // The explosion is not cancelled. Protected blocks are removed from its block list, so
        // entities still take damage and blocks outside protected claims still break. For TNT on a
        // claim's edge with TNT off, only the blocks in unclaimed or permitting chunks are
        // destroyed.
        EntityType type = event.getEntityType();
        boolean isCreeperOrWither =
                type == EntityType.CREEPER ||
                type == EntityType.WITHER ||
                type == EntityType.WITHER_SKULL;
        boolean isTnt = type == EntityType.PRIMED_TNT ||
                        type == EntityType.MINECART_TNT;

        event.blockList().removeIf(block -> {
            ClaimData data = plugin.getClaimManager().getClaimByChunk(block.getChunk());
            if (data == null) return false;
            // Creepers and withers use a flag of opposite sense, where true means protect. Every
            // other source, TNT included, is protected when tntEnabled is false.
            if (isCreeperOrWither) return data.isCreeperWitherDisabled();
            if (isTnt) return !data.isTntEnabled();
            // Other explosions follow the TNT setting
            return !data.isTntEnabled();
        });
    }

    // =========================================================
    // BLOCK EXPLODE (beds, etc.)
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block-caused explosions are governed only by the TNT flag.
        event.blockList().removeIf(block -> {
            ClaimData data = plugin.getClaimManager().getClaimByChunk(block.getChunk());
            return data != null && !data.isTntEnabled();
        });
    }

    // =========================================================
    // PvP
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only player victims are checked, so damage to mobs and animals passes.
        if (!(event.getEntity() instanceof Player victim)) return;

        // The attacker is the direct damager or a projectile's shooter; any other damager, such as
        // a mob or TNT, leaves attacker null and the event passes.
        Player attacker = null;
        if (event.getDamager() instanceof Player p) {
            attacker = p;
        } else if (event.getDamager() instanceof Projectile proj
                && proj.getShooter() instanceof Player shooter) {
            attacker = shooter;
        }
        if (attacker == null) return;
        // Hurting yourself, for example with your own arrow, is never blocked.
        if (attacker.equals(victim)) return;

        // The victim's chunk decides, so an attacker standing outside a claim and shooting in is
        // still bound by that claim.
        Chunk chunk = victim.getLocation().getChunk();
        ClaimData data = plugin.getClaimManager().getClaimByChunk(chunk);
        if (data == null) return;

        // Check alliance: allies cannot PvP
        ClaimData attackerClaim = plugin.getClaimManager().getClaimByOwner(attacker.getUniqueId());
        if (attackerClaim != null && attackerClaim.isAllied(data.getOwnerUUID())) {
            event.setCancelled(true);
            attacker.sendMessage("§aYou cannot attack members of an allied claim!");
            return;
        }

        // A siege on the claim's owner lifts the PvP ban for that claim.
        if (!data.isPvpEnabled()) {
            // Exception: Siege mode allows PvP
            if (plugin.getSiegeManager().isUnderSiege(data.getOwnerUUID())) return;
            event.setCancelled(true);
            attacker.sendMessage("§cPvP is disabled in this claim.");
        }
    }

    // =========================================================
    // PISTON PROTECTION  (prevent cross-claim piston pushes)
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Each moved block's current chunk and the chunk one step along the push direction must
        // have the same owner as the piston's chunk, or all must be unclaimed. One mismatch
        // cancels the whole push; for example, a piston in a claimed chunk pushing a block into an
        // unclaimed neighbour is stopped.
        Chunk pistonChunk = event.getBlock().getChunk();
        ClaimData pistonClaim = plugin.getClaimManager().getClaimByChunk(pistonChunk);

        for (Block block : event.getBlocks()) {
            ClaimData blockClaim = plugin.getClaimManager().getClaimByChunk(block.getChunk());
            ClaimData destClaim = plugin.getClaimManager().getClaimByChunk(block.getRelative(event.getDirection()).getChunk());
            if (!claimsMatch(pistonClaim, blockClaim) || !claimsMatch(pistonClaim, destClaim)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Same rule for pulled blocks. A retract that moves no blocks has an empty list and is
        // never cancelled.
        Chunk pistonChunk = event.getBlock().getChunk();
        ClaimData pistonClaim = plugin.getClaimManager().getClaimByChunk(pistonChunk);

        for (Block block : event.getBlocks()) {
            ClaimData blockClaim = plugin.getClaimManager().getClaimByChunk(block.getChunk());
            ClaimData destClaim = plugin.getClaimManager().getClaimByChunk(block.getRelative(event.getDirection()).getChunk());
            if (!claimsMatch(pistonClaim, blockClaim) || !claimsMatch(pistonClaim, destClaim)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Compares owners rather than ClaimData objects, so two claims of one owner match. Two
     * unclaimed chunks also match, which leaves pistons in the wild free.
     */
    private boolean claimsMatch(ClaimData a, ClaimData b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.getOwnerUUID().equals(b.getOwnerUUID());
    }

    // =========================================================
    // MOB SPAWNING  (disable)
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Allow plugin-spawned mobs
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM) return;
        // Allow spawner mobs
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER) return;

        // Every spawn reason except CUSTOM and SPAWNER is cancelled in claims with mobs disabled.
        Chunk chunk = event.getLocation().getChunk();
        ClaimData data = plugin.getClaimManager().getClaimByChunk(chunk);
        if (data != null && data.isMobsDisabled()) {
            event.setCancelled(true);
        }
    }

    // =========================================================
    // FLY  &  POTION EFFECTS  &  WELCOME / FAREWELL / PARTICLES
    // =========================================================

    private void updateClaimEffects(Player player, Chunk fromChunk, Chunk toChunk) {
        // Movement inside one chunk returns here, so the work below runs only on chunk crossings.
        // A join passes a null from-chunk and always proceeds.
        if (fromChunk != null && toChunk != null
                && fromChunk.getX() == toChunk.getX()
                && fromChunk.getZ() == toChunk.getZ()) {
            return;
        }

        ClaimData toData = plugin.getClaimManager().getClaimByChunk(toChunk);
        // Null on join, which also means no farewell and no flight revocation for that call.
        ClaimData fromData = fromChunk != null ? plugin.getClaimManager().getClaimByChunk(fromChunk) : null;

        // ── Fly ──
        if (toData != null && toData.isFlyEnabled() && (toData.getOwnerUUID().equals(player.getUniqueId()) || toData.isTrusted(player.getUniqueId()))) {
            // Flight is granted only when the claim allows it and the player is the owner or
            // trusted. The player is recorded in the claim's flying set so that the branch below
            // revokes only flight granted here.
            player.setAllowFlight(true);
            toData.getFlyingPlayers().add(player.getUniqueId());
        } else if (fromData != null && fromData.getFlyingPlayers().contains(player.getUniqueId())) {
            // Flight is revoked only when the claim being left recorded the player. Creative and
            // spectator players keep flight.
            fromData.getFlyingPlayers().remove(player.getUniqueId());
            if (player.getGameMode() != org.bukkit.GameMode.CREATIVE && player.getGameMode() != org.bukkit.GameMode.SPECTATOR) {
                player.setFlying(false);
                player.setAllowFlight(false);
                player.sendMessage("§cYou left the claim. Flight disabled.");
            }
        }

        // ── Haste / Regeneration ──
        if (toData != null) {
            // Effects last 1200 ticks (60 s) and are reapplied on each chunk crossing within the
            // claim. The amplifier is level minus one because amplifier 0 is level I, so haste
            // level 2 gives Haste II.
            boolean isOwnerOrTrusted = toData.getOwnerUUID().equals(player.getUniqueId()) || toData.isTrusted(player.getUniqueId());
            if (isOwnerOrTrusted) {
                if (toData.getHasteLevel() > 0) {
                    player.addPotionEffect(new org.bukkit.potion.PotionEffect(
                            org.bukkit.potion.PotionEffectType.FAST_DIGGING, 1200, toData.getHasteLevel() - 1, true, false));
                }
                if (toData.getRegenLevel() > 0) {
                    player.addPotionEffect(new org.bukkit.potion.PotionEffect(
                            org.bukkit.potion.PotionEffectType.REGENERATION, 1200, toData.getRegenLevel() - 1, true, false));
                }
            }
        } else {
            // Entering unclaimed land strips both effects whatever their source. Entering a claim
            // where the player is neither owner nor trusted leaves existing effects in place.
            player.removePotionEffect(org.bukkit.potion.PotionEffectType.FAST_DIGGING);
            player.removePotionEffect(org.bukkit.potion.PotionEffectType.REGENERATION);
        }

        // ── Border Particles ──
        if (toData != null && (fromData == null || !fromData.getOwnerUUID().equals(toData.getOwnerUUID()))) {
            
            // Drawn only when entering a claim from unclaimed land or from a different owner's
            // claim. VersionUtil supplies a friendly particle for owner or trusted players and a
            // hostile one for others.
            boolean isOwnerOrTrusted = toData.getOwnerUUID().equals(player.getUniqueId()) || toData.isTrusted(player.getUniqueId());
            org.bukkit.Particle particle = isOwnerOrTrusted ? com.vellevex.claim.util.VersionUtil.happyParticle() : com.vellevex.claim.util.VersionUtil.angryParticle();

            // Runs at ticks 0, 20 and 40, drawing the outline three times, and cancels itself on
            // the fourth run. It stops earlier if the player goes offline.
            new org.bukkit.scheduler.BukkitRunnable() {
                int ticks = 0;
                @Override
                public void run() {
                    if (ticks >= 3 || !player.isOnline()) {
                        cancel();
                        return;
                    }
                    ticks++;

                    org.bukkit.World world = toChunk.getWorld();
                    // Shifting by 4 turns chunk X into its first block X, so chunk -2 starts at
                    // -32. Max is the next chunk's edge, and each pass sends 17 points per side,
                    // 68 in all, only to this player.
                    int minX = toChunk.getX() << 4;
                    int minZ = toChunk.getZ() << 4;
                    int maxX = minX + 16;
                    int maxZ = minZ + 16;
                    
                    // Y is read on every pass, so the outline follows the player's current height.
                    double y = player.getLocation().getY() + 0.5;

                    // Spawn particles on the edge of the chunk
                    for (int x = minX; x <= maxX; x++) {
                        player.spawnParticle(particle, x, y, minZ, 1, 0, 0, 0, 0);
                        player.spawnParticle(particle, x, y, maxZ, 1, 0, 0, 0, 0);
                    }
                    for (int z = minZ; z <= maxZ; z++) {
                        player.spawnParticle(particle, minX, y, z, 1, 0, 0, 0, 0);
                        player.spawnParticle(particle, maxX, y, z, 1, 0, 0, 0, 0);
                    }
                }
            }.runTaskTimer(plugin, 0, 20L);
        }

        // ── Time & Weather ──
        if (toData != null) {
            if (toData.isAlwaysDay()) {
                // 6000 is noon, and relative false fixes the player's time there. Time and weather
                // are per player and are reset to the server's values when the claim does not set
                // them.
                player.setPlayerTime(6000L, false);
            } else {
                player.resetPlayerTime();
            }
            if (toData.isClearWeather()) {
                player.setPlayerWeather(org.bukkit.WeatherType.CLEAR);
            } else {
                player.resetPlayerWeather();
            }
        } else {
            player.resetPlayerTime();
            player.resetPlayerWeather();
        }

        // ── Welcome / Farewell ──
        if (toData != null && (fromData == null || !fromData.getOwnerUUID().equals(toData.getOwnerUUID()))) {
            // The welcome message shows only when the owner changes, not on every chunk crossing.
            // Visitors are logged by name on each such entry, except owners and trusted players.
            if (toData.getWelcomeMessage() != null) {
                player.sendMessage(toData.getWelcomeMessage());
            }
            // Log visitor
            if (!toData.getOwnerUUID().equals(player.getUniqueId())
                    && !toData.isTrusted(player.getUniqueId())) {
                toData.addVisitor(player.getName());
            }
        }
        // The farewell message shows when leaving for unclaimed land or a claim with a different
        // owner.
        if (fromData != null && (toData == null || !toData.getOwnerUUID().equals(fromData.getOwnerUUID()))) {
            if (fromData.getFarewellMessage() != null) {
                player.sendMessage(fromData.getFarewellMessage());
            }
        }

        // ── Boss Bar ──
        if (toData != null) {
            // One bar per player is reused and only retitled when moving between claims; leaving
            // all claims removes it.
            BossBar bar = claimBossBars.get(player.getUniqueId());
            String title = "§6Claim: §e" + toData.getClaimName() + " §7(Owner: " + toData.getOwnerName() + ")";
            if (bar == null) {
                bar = Bukkit.createBossBar(title, BarColor.YELLOW, BarStyle.SOLID);
                bar.addPlayer(player);
                claimBossBars.put(player.getUniqueId(), bar);
            } else {
                bar.setTitle(title);
            }
        } else {
            BossBar bar = claimBossBars.remove(player.getUniqueId());
            if (bar != null) bar.removePlayer(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // The move event also fires for head turns, which the chunk comparison in
        // updateClaimEffects reduces to a quick return.
        updateClaimEffects(event.getPlayer(), 
                event.getFrom().getChunk(), 
                event.getTo().getChunk());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        updateClaimEffects(event.getPlayer(), 
                event.getFrom().getChunk(), 
                event.getTo().getChunk());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // With a null from-chunk, the claim at the login location applies its effects, bar and
        // welcome message immediately.
        updateClaimEffects(event.getPlayer(), null, event.getPlayer().getLocation().getChunk());
    }

    // =========================================================
    // KEEP INVENTORY ON DEATH
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // The claim at the death location decides.
        ClaimData data = plugin.getClaimManager().getClaimByChunk(player.getLocation().getChunk());
        if (data == null) return;
        if (data.isKeepInventoryOnDeath()) {
            // Drops are cleared so that items are not both kept and dropped, and dropped
            // experience is set to 0 so no orbs appear.
            event.setKeepInventory(true);
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    // =========================================================
    // FIRE SPREAD PROTECTION
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockIgnite(org.bukkit.event.block.BlockIgniteEvent event) {
        // Only fire spreading and lava igniting are blocked; all other causes of ignition pass.
        if (event.getCause() != org.bukkit.event.block.BlockIgniteEvent.IgniteCause.SPREAD
                && event.getCause() != org.bukkit.event.block.BlockIgniteEvent.IgniteCause.LAVA) return;
        ClaimData data = plugin.getClaimManager().getClaimByChunk(event.getBlock().getChunk());
        if (data != null && data.isFireSpreadDisabled()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBurn(org.bukkit.event.block.BlockBurnEvent event) {
        // Any burn destroying a block in such a claim is cancelled, whatever lit the fire.
        ClaimData data = plugin.getClaimManager().getClaimByChunk(event.getBlock().getChunk());
        if (data != null && data.isFireSpreadDisabled()) {
            event.setCancelled(true);
        }
    }

    // =========================================================
    // LEAF DECAY PROTECTION
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLeavesDecay(org.bukkit.event.block.LeavesDecayEvent event) {
        ClaimData data = plugin.getClaimManager().getClaimByChunk(event.getBlock().getChunk());
        if (data != null && data.isLeafDecayDisabled()) {
            event.setCancelled(true);
        }
    }

    // =========================================================
    // ENDERMAN GRIEF PROTECTION
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityChangeBlock(org.bukkit.event.entity.EntityChangeBlockEvent event) {
        // Only endermen are checked; other entities changing blocks pass.
        if (event.getEntityType() != EntityType.ENDERMAN) return;
        ClaimData data = plugin.getClaimManager().getClaimByChunk(event.getBlock().getChunk());
        if (data != null && data.isEndermanGriefDisabled()) {
            event.setCancelled(true);
        }
    }

    // =========================================================
    // ITEM PICKUP PROTECTION
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPickupItem(org.bukkit.event.entity.EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // The item's chunk decides, not the player's, and entities that are not players may pick
        // up freely.
        ClaimData data = plugin.getClaimManager().getClaimByChunk(event.getItem().getLocation().getChunk());
        if (data == null || !data.isItemPickupProtected()) return;
        if (data.getOwnerUUID().equals(player.getUniqueId())
                || data.isTrusted(player.getUniqueId())) return;
        if (player.hasPermission("claims.admin")) return;
        event.setCancelled(true);
    }

    // =========================================================
    // ANIMAL TAMING PROTECTION
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityTame(org.bukkit.event.entity.EntityTameEvent event) {
        if (!(event.getOwner() instanceof Player player)) return;
        // The animal's chunk decides; owner, trusted players and admins may still tame there.
        ClaimData data = plugin.getClaimManager().getClaimByChunk(event.getEntity().getLocation().getChunk());
        if (data == null || !data.isAnimalTamingProtected()) return;
        if (data.getOwnerUUID().equals(player.getUniqueId())
                || data.isTrusted(player.getUniqueId())) return;
        if (player.hasPermission("claims.admin")) return;
        event.setCancelled(true);
    }

    // =========================================================
    // QUIT  (cleanup)
    // =========================================================

    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        // Registered at default priority and without ignoreCancelled. Removing the entry keeps the
        // map from holding bars for offline players.
        BossBar bar = claimBossBars.remove(event.getPlayer().getUniqueId());
        if (bar != null) bar.removePlayer(event.getPlayer());
    }
}
