/*
 * Runs sieges in which a player fights waves of spawned defender mobs to take over another
 * player's land claim. startSiege checks, in order: whether a siege is already running, the enable
 * switch, the attacker's cooldown, the claim's shield, the start cost, and whether the owner or a
 * trusted member is online. It then stores a SiegeSession keyed by the owner's UUID and spawns the
 * first wave. Event handlers route mob deaths, mob targeting, attacker death, quits and chunk
 * moves to the session that owns that entity or attacker. A repeating task keeps the attacker and
 * the mobs inside the claim. Clearing the wave after the last one transfers the claim, while the
 * attacker's death or disconnect ends the siege and starts a cooldown.
 */
package com.vellevex.claim.managers;

import com.vellevex.claim.VelleVex;
import com.vellevex.claim.models.ClaimData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;

public class SiegeManager implements Listener {

    private final VelleVex plugin;
    /**
     * Keyed by the owner's UUID, so at most one siege runs against a given owner at a time;
     * finishSiege and failSiege remove the entry.
     */
    private final Map<UUID, SiegeSession> activeSieges = new HashMap<>(); // ClaimOwner -> Session
    /**
     * Values are epoch milliseconds; expired entries are only dropped when that attacker next
     * calls startSiege.
     */
    private final Map<UUID, Long> attackCooldowns = new HashMap<>(); // AttackerUUID -> ExpiryTime

    public SiegeManager(VelleVex plugin) {
        this.plugin = plugin;
        // Registering here makes the handlers live as soon as the manager exists, so it should be
        // constructed once; a second instance would handle every event twice.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public boolean isUnderSiege(UUID claimOwner) {
        return activeSieges.containsKey(claimOwner);
    }

    public void startSiege(Player attacker, ClaimData claim) {
        // Checked first, so an attacker is never charged or refused for cooldown when the target
        // is simply busy.
        if (isUnderSiege(claim.getOwnerUUID())) {
            attacker.sendMessage(ChatColor.RED + "This claim is already under attack!");
            return;
        }

        if (!plugin.getConfig().getBoolean("attack.enabled", true)) {
            attacker.sendMessage(ChatColor.RED + "Attacks are currently disabled on this server.");
            return;
        }

        // Check Cooldown
        long now = System.currentTimeMillis();
        Long cooldownExpiry = attackCooldowns.get(attacker.getUniqueId());
        if (cooldownExpiry != null) {
            if (now < cooldownExpiry) {
                // Integer division truncates, so 90 seconds left shows as 1 minute and 30 seconds
                // left shows as 0.
                long remaining = (cooldownExpiry - now) / 1000 / 60;
                attacker.sendMessage(ChatColor.RED + "You must wait " + remaining + " more minute(s) before attacking again!");
                return;
            } else {
                attackCooldowns.remove(attacker.getUniqueId());
            }
        }

        // Check Shield
        if (claim.isShielded()) {
            long remainingMin = claim.getShieldRemainingMs() / 1000 / 60;
            attacker.sendMessage(ChatColor.RED + "This claim is protected by a shield for another " + remainingMin + " minute(s)!");
            return;
        }

        // Check Start Cost
        int startCost = plugin.getConfig().getInt("attack.start-cost", 0);
        // A cost of zero or below skips payment entirely, and the refund further down is guarded
        // the same way.
        if (startCost > 0) {
            if (!plugin.getEconomyManager().has(attacker, startCost)) {
                attacker.sendMessage(ChatColor.RED + "You need " + plugin.getEconomyManager().format(startCost) + " to start a siege!");
                return;
            }
            // The cost is taken before the online check, which is why the failure branch below
            // deposits it back.
            plugin.getEconomyManager().withdraw(attacker, startCost);
            attacker.sendMessage(ChatColor.GOLD + "Paid " + plugin.getEconomyManager().format(startCost) + " to start the siege.");
        }

        // At least one person must be online
        boolean anyoneOnline = false;
        // Bukkit.getPlayer returns null for players who are not online, so a null here means the
        // owner is away.
        Player owner = Bukkit.getPlayer(claim.getOwnerUUID());
        if (owner != null && owner.isOnline()) anyoneOnline = true;
        if (!anyoneOnline) {
            for (UUID trustedId : claim.getTrustedPlayers()) {
                Player tp = Bukkit.getPlayer(trustedId);
                if (tp != null && tp.isOnline()) {
                    anyoneOnline = true;
                    break;
                }
            }
        }

        if (!anyoneOnline) {
            if (startCost > 0) plugin.getEconomyManager().deposit(attacker, startCost); // refund
            attacker.sendMessage(ChatColor.RED + "Siege failed: The owner or a trusted member must be online!");
            return;
        }

        // The session constructor already creates the boss bar and starts the restriction task,
        // before any mobs exist.
        SiegeSession session = new SiegeSession(attacker, claim);
        activeSieges.put(claim.getOwnerUUID(), session);

        String msg = ChatColor.DARK_RED + "⚠ YOUR CLAIM AT (" + claim.getClaimName() + ") IS BEING ATTACKED BY " + attacker.getName() + "!";
        if (owner != null && owner.isOnline()) {
            owner.sendMessage(msg);
        }
        for (UUID trustedId : claim.getTrustedPlayers()) {
            Player tp = Bukkit.getPlayer(trustedId);
            if (tp != null && tp.isOnline()) tp.sendMessage(msg);
        }

        // Sent only when a webhook URL and member pings are configured; see
        // sendDiscordNotification.
        sendDiscordNotification(claim, "⚠ CLAIM UNDER ATTACK! (" + claim.getClaimName() + ") is being attacked by " + attacker.getName() + "!");

        // Read here only for the message; the session reads its own copy of the same setting.
        int maxWaves = plugin.getConfig().getInt("siege.max-waves", 20);
        attacker.sendMessage(ChatColor.GOLD + "Siege started! Defeat " + maxWaves + " waves of defenders to claim this land.");
        // Moves currentWave from 0 to 1 and spawns the first defenders.
        session.startNextWave();
    }

    @EventHandler
    public void onMobDeath(org.bukkit.event.entity.EntityDeathEvent event) {
        org.bukkit.entity.LivingEntity victim = event.getEntity();
        // Iterates a copy because handleEntityDeath can reach finishSiege, which removes from
        // activeSieges while the loop is running.
        for (SiegeSession session : new ArrayList<>(activeSieges.values())) {
            // A linear search over each session's list; a mob belongs to at most one session, so
            // the loop stops at the first match.
            if (session.entities.contains(victim)) {
                session.handleEntityDeath(victim);
                break;
            }
        }
    }

    @EventHandler
    public void onMobTarget(org.bukkit.event.entity.EntityTargetLivingEntityEvent event) {
        // Both checks use pattern variables, so non-living sources and non-player targets leave
        // the event untouched.
        if (!(event.getEntity() instanceof org.bukkit.entity.LivingEntity guard)) return;
        if (!(event.getTarget() instanceof Player target)) return;

        for (SiegeSession session : new ArrayList<>(activeSieges.values())) {
            if (session.entities.contains(guard)) {
                // Prevent siege mobs from targeting the claim owner or trusted players
                if (target.getUniqueId().equals(session.claim.getOwnerUUID()) || session.claim.isTrusted(target.getUniqueId())) {
                    event.setCancelled(true);
                }
                break;
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(org.bukkit.event.entity.PlayerDeathEvent event) {
        Player player = event.getEntity();
        for (SiegeSession session : new ArrayList<>(activeSieges.values())) {
            // Only the attacker's death ends a siege; deaths of defenders or bystanders are
            // ignored here.
            if (session.attacker.equals(player)) {
                session.failSiege("Attacker died!");
                break;
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        Player player = event.getPlayer();
        for (SiegeSession session : new ArrayList<>(activeSieges.values())) {
            if (session.attacker.equals(player)) {
                session.failSiege("Attacker disconnected!");
                break;
            }
        }
    }

    @EventHandler
    public void onPlayerMove(org.bukkit.event.player.PlayerMoveEvent event) {
        // Optimization: only check if player moved to a different chunk
        if (event.getFrom().getChunk().equals(event.getTo().getChunk())) return;

        Player player = event.getPlayer();
        for (SiegeSession session : new ArrayList<>(activeSieges.values())) {
            if (session.attacker.equals(player)) {
                org.bukkit.Chunk chunk = event.getTo().getChunk();
                // Moving within the claim's chunks is allowed; crossing into any chunk outside the
                // claim is cancelled.
                if (!session.claim.hasChunk(ClaimManager.chunkKey(chunk))) {
                    event.setCancelled(true);
                    player.sendMessage(ChatColor.RED + "You cannot leave the claim during a siege!");
                    
                    // Force them back to the first chunk of the claim area
                    String firstChunkKey = session.claim.getClaimedChunks().iterator().next();
                    // The key is parsed as world name, chunk x and chunk z separated by commas;
                    // the same parsing recurs in the task and in startNextWave.
                    String[] parts = firstChunkKey.split(",");
                    World world = Bukkit.getWorld(parts[0]);
                    int cx = Integer.parseInt(parts[1]);
                    int cz = Integer.parseInt(parts[2]);
                    // Block (8,64,8) is chunk-local, so for chunk 3,-2 it lands at world x 56 and
                    // z -24; the Y is then replaced by the surface height plus one.
                    org.bukkit.Location backLoc = world.getChunkAt(cx, cz).getBlock(8, 64, 8).getLocation();
                    backLoc.setY(world.getHighestBlockYAt(backLoc) + 1);
                    // Teleporting after cancelling puts the attacker back at the claim's first
                    // chunk rather than at the chunk border.
                    player.teleport(backLoc);
                }
                break;
            }
        }
    }

    /**
     * Holds one siege's state: the attacker, the claim, the boss bar, the live defender list, the
     * wave counter and the boundary task.
     */
    private class SiegeSession {
        final Player attacker;
        final ClaimData claim;
        final BossBar bossBar;
        final List<org.bukkit.entity.LivingEntity> entities = new ArrayList<>();
        /**
         * Captured once when the session is created, so config reloads do not change the wave
         * count of a running siege.
         */
        int maxWaves;
        org.bukkit.scheduler.BukkitTask restrictionTask;

        SiegeSession(Player attacker, ClaimData claim) {
            this.attacker = attacker;
            this.claim = claim;
            this.maxWaves = plugin.getConfig().getInt("siege.max-waves", 20);
            // The title shows wave 0 until startNextWave sets the real number.
            this.bossBar = Bukkit.createBossBar(ChatColor.DARK_RED + "Siege: " + claim.getClaimName() + " (Wave 0/" + maxWaves + ")", BarColor.RED, BarStyle.SOLID);
            bossBar.addPlayer(attacker);
            Player owner = Bukkit.getPlayer(claim.getOwnerUUID());
            // Only an owner who is online at the start sees the bar; trusted members are never
            // added.
            if (owner != null) bossBar.addPlayer(owner);

            // Start Restriction Task
            startRestrictionTask();
        }

        private void startRestrictionTask() {
            // The timer has a 20 tick delay and a 20 tick period, so it first runs after about one
            // second and then once per second at normal tick rate.
            this.restrictionTask = new BukkitRunnable() {
                @Override
                public void run() {
                    // Cancelling stops only this timer; the quit handler is what fails the siege
                    // itself.
                    if (!attacker.isOnline()) {
                        cancel();
                        return;
                    }

                    // Check Mobs
                    Iterator<org.bukkit.entity.LivingEntity> it = entities.iterator();
                    while (it.hasNext()) {
                        org.bukkit.entity.LivingEntity entity = it.next();
                        if (entity.isDead() || !entity.isValid()) {
                            it.remove();
                            continue;
                        }
                        org.bukkit.Chunk chunk = entity.getLocation().getChunk();
                        // A defender that wanders out of the claim is pulled back to the same
                        // surface point used for spawning.
                        if (!claim.hasChunk(ClaimManager.chunkKey(chunk))) {
                            String firstChunkKey = claim.getClaimedChunks().iterator().next();
                            String[] parts = firstChunkKey.split(",");
                            World world = Bukkit.getWorld(parts[0]);
                            int cx = Integer.parseInt(parts[1]);
                            int cz = Integer.parseInt(parts[2]);
                            org.bukkit.Location backLoc = world.getChunkAt(cx, cz).getBlock(8, 64, 8).getLocation();
                            backLoc.setY(world.getHighestBlockYAt(backLoc) + 1);
                            entity.teleport(backLoc);
                        }
                    }

                    // Check Attacker
                    org.bukkit.Chunk attackerChunk = attacker.getLocation().getChunk();
                    // Backs up the move handler, catching exits such as teleports that do not
                    // produce a chunk-changing move event.
                    if (!claim.hasChunk(ClaimManager.chunkKey(attackerChunk))) {
                        String firstChunkKey = claim.getClaimedChunks().iterator().next();
                        String[] parts = firstChunkKey.split(",");
                        World world = Bukkit.getWorld(parts[0]);
                        int cx = Integer.parseInt(parts[1]);
                        int cz = Integer.parseInt(parts[2]);
                        org.bukkit.Location backLoc = world.getChunkAt(cx, cz).getBlock(8, 64, 8).getLocation();
                        backLoc.setY(world.getHighestBlockYAt(backLoc) + 1);
                        attacker.teleport(backLoc);
                        attacker.sendMessage(ChatColor.RED + "You cannot leave the siege area!");
                    }
                }
            }.runTaskTimer(plugin, 20L, 20L);
        }

        /**
         * Stays 0 until the first wave and is incremented at the start of each wave.
         */
        int currentWave = 0;

        void startNextWave() {
            currentWave++;
            // With maxWaves 20, clearing wave 20 raises the counter to 21 and ends the siege as a
            // win.
            if (currentWave > maxWaves) {
                finishSiege();
                return;
            }

            bossBar.setTitle(ChatColor.DARK_RED + "Siege: " + claim.getClaimName() + " (Wave " + currentWave + "/" + maxWaves + ")");
            // Each new wave resets the bar to full; handleEntityDeath lowers it as defenders die.
            bossBar.setProgress(1.0);

            // Spawn point at the center of the claim's first chunk
            String firstChunkKey = claim.getClaimedChunks().iterator().next();
            String[] parts = firstChunkKey.split(",");
            World world = Bukkit.getWorld(parts[0]);
            int cx = Integer.parseInt(parts[1]);
            int cz = Integer.parseInt(parts[2]);
            org.bukkit.Location spawnLoc = world.getChunkAt(cx, cz).getBlock(8, 64, 8).getLocation();
            spawnLoc.setY(world.getHighestBlockYAt(spawnLoc) + 1);

            int baseCount = plugin.getConfig().getInt("siege.mobs-per-wave-base", 5);
            int multiplierCount = plugin.getConfig().getInt("siege.mobs-per-wave-multiplier", 2);
            // With the defaults, wave 3 spawns 5 + 3 × 2 = 11 defenders.
            int count = baseCount + (currentWave * multiplierCount);
            for (int i = 0; i < count; i++) {
                // Spawn mixed enemies
                org.bukkit.entity.EntityType type = org.bukkit.entity.EntityType.SPIDER;
                if (currentWave % 5 == 0) type = org.bukkit.entity.EntityType.CAVE_SPIDER;
                // Math.random() > 0.4 gives about a 60% chance per mob from wave 10 onward:
                // zombies on even waves, spiders on odd ones. Wave 10 therefore mixes cave spiders
                // and zombies, and wave 11 is all spiders.
                if (currentWave >= 10 && Math.random() > 0.4) type = currentWave % 2 == 0 ? org.bukkit.entity.EntityType.ZOMBIE : org.bukkit.entity.EntityType.SPIDER;

                // Each defender is offset by up to 2 blocks in x and z from the spawn point, at
                // the same height.
                org.bukkit.entity.LivingEntity guard = (org.bukkit.entity.LivingEntity) world.spawnEntity(spawnLoc.clone().add(Math.random() * 4 - 2, 0, Math.random() * 4 - 2), type);
                guard.setCustomName(ChatColor.DARK_RED + "Defender: " + claim.getClaimName() + " (" + currentWave + ")");
                guard.setCustomNameVisible(true);

                // RoseStacker compatibility
                guard.setMetadata("no-stack", new org.bukkit.metadata.FixedMetadataValue(plugin, true));
                guard.setMetadata("rosestacker.ignore", new org.bukkit.metadata.FixedMetadataValue(plugin, true));

                // Equip with config-specified helmet
                if (guard.getEquipment() != null) {
                    String helmetMatName = plugin.getConfig().getString("siege.helmet-material", "NETHERITE_HELMET");
                    Material helmetMat = Material.matchMaterial(helmetMatName);
                    // An unrecognised material name falls back to the default helmet instead of
                    // failing the spawn.
                    if (helmetMat == null) helmetMat = Material.NETHERITE_HELMET;
                    guard.getEquipment().setHelmet(new org.bukkit.inventory.ItemStack(helmetMat));
                    // A drop chance of zero means the helmet is never dropped on death.
                    guard.getEquipment().setHelmetDropChance(0f);
                }

                // Scale Stats
                double hp = plugin.getConfig().getDouble("siege.mob-hp-base", 50) + (currentWave * plugin.getConfig().getDouble("siege.mob-hp-multiplier", 15));
                double damage = plugin.getConfig().getDouble("siege.mob-damage-base", 5) + (currentWave * plugin.getConfig().getDouble("siege.mob-damage-multiplier", 2));
                double speed = plugin.getConfig().getDouble("siege.mob-speed-base", 0.3) + (currentWave * plugin.getConfig().getDouble("siege.mob-speed-multiplier", 0.01));

                // VersionUtil may yield null for an attribute, and a mob may lack one; either case
                // skips that stat.
                org.bukkit.attribute.AttributeInstance maxHpAttr = com.vellevex.claim.util.VersionUtil.maxHealth() != null ? guard.getAttribute(com.vellevex.claim.util.VersionUtil.maxHealth()) : null;
                // The maximum is raised before setHealth, since Bukkit rejects health above the
                // current maximum.
                if (maxHpAttr != null) { maxHpAttr.setBaseValue(hp); guard.setHealth(hp); }
                org.bukkit.attribute.AttributeInstance dmgAttr = com.vellevex.claim.util.VersionUtil.attackDamage() != null ? guard.getAttribute(com.vellevex.claim.util.VersionUtil.attackDamage()) : null;
                if (dmgAttr != null) dmgAttr.setBaseValue(damage);
                org.bukkit.attribute.AttributeInstance speedAttr = com.vellevex.claim.util.VersionUtil.movementSpeed() != null ? guard.getAttribute(com.vellevex.claim.util.VersionUtil.movementSpeed()) : null;
                if (speedAttr != null) speedAttr.setBaseValue(speed);

                entities.add(guard);
                // Only Mob instances can take a target; other living entities rely on their own
                // behaviour.
                if (guard instanceof org.bukkit.entity.Mob mob) mob.setTarget(attacker);
            }
        }

        void handleEntityDeath(org.bukkit.entity.LivingEntity entity) {
            entities.remove(entity);
            // The last defender's death announces the cleared wave and immediately spawns the next
            // one, or finishes the siege.
            if (entities.isEmpty()) {
                attacker.sendMessage(ChatColor.GREEN + "Wave " + currentWave + " completed!");
                startNextWave();
            } else {
                int baseCount = plugin.getConfig().getInt("siege.mobs-per-wave-base", 5);
                int multiplierCount = plugin.getConfig().getInt("siege.mobs-per-wave-multiplier", 2);
                // The fraction of the wave still alive, for example 4 of 11 gives about 0.36. The
                // wave size is recomputed from config, hence the clamp, because setProgress
                // accepts only 0 to 1.
                double progress = (double) entities.size() / (baseCount + (currentWave * multiplierCount));
                bossBar.setProgress(Math.max(0, Math.min(1, progress)));
            }
        }

        void finishSiege() {
            // Cancelling the task, clearing the bar and removing the map entry before the transfer
            // keeps the ended session from reacting to later events.
            if (restrictionTask != null) restrictionTask.cancel();
            bossBar.removeAll();
            activeSieges.remove(claim.getOwnerUUID());
            // Hands the claim to the attacker through ClaimManager, using their UUID and name.
            plugin.getClaimManager().transferClaim(claim, attacker.getUniqueId(), attacker.getName());
            attacker.sendMessage(ChatColor.GOLD + "CONGRATULATIONS! You have successfully conquered " + claim.getClaimName() + "!");
            
            Player oldOwner = Bukkit.getPlayer(claim.getOwnerUUID()); 
            if (oldOwner != null) oldOwner.sendMessage(ChatColor.DARK_RED + "Your claim has been CONQUERED by " + attacker.getName() + ".");
        }

        void failSiege(String reason) {
            if (restrictionTask != null) restrictionTask.cancel();
            bossBar.removeAll();
            activeSieges.remove(claim.getOwnerUUID());
            // Leftover defenders are removed from the world, not killed, so no death events
            // follow.
            for (org.bukkit.entity.LivingEntity e : entities) e.remove();
            
            int cooldownMinutes = plugin.getConfig().getInt("attack.cooldown-minutes", 30);
            if (cooldownMinutes > 0) {
                // The cast to long happens before multiplying, so large minute values cannot
                // overflow int; 30 minutes gives now plus 1,800,000 ms.
                attackCooldowns.put(attacker.getUniqueId(), System.currentTimeMillis() + (long) cooldownMinutes * 60 * 1000);
            }

            attacker.sendMessage(ChatColor.RED + "Siege failed: " + reason);
            if (cooldownMinutes > 0) {
                attacker.sendMessage(ChatColor.GOLD + "You must wait " + cooldownMinutes + " minute(s) before attacking again.");
            }
            
            Player owner = Bukkit.getPlayer(claim.getOwnerUUID()); 
            if (owner != null) owner.sendMessage(ChatColor.GREEN + "The siege on your claim has ended: " + reason);
        }
    }

    /**
     * Posts a message to a Discord webhook, preceded by the claim members' ping strings.
     */
    private void sendDiscordNotification(ClaimData data, String message) {
        // The nested key is preferred, then the flat key, then an empty string, which means no
        // webhook is set.
        String webhookUrl = plugin.getConfig().getString("discord.webhook-url", plugin.getConfig().getString("discord-webhook-url", ""));
        if (webhookUrl == null || webhookUrl.isEmpty()) return;

        Map<String, String> pings = data.getMemberDiscordPings();
        // Without any member pings the notification is skipped entirely, even when a URL is
        // configured.
        if (pings.isEmpty()) return;

        StringBuilder sb = new StringBuilder();
        for (String discordId : pings.values()) {
            // Values already in mention form are pinged as they are; anything else is shown as
            // bold text.
            if (discordId.startsWith("<@") && discordId.endsWith(">")) {
                sb.append(discordId).append(" ");
            } else {
                sb.append("**").append(discordId).append("** ");
            }
        }
        sb.append("\n").append(message);

        // Escape for a JSON string literal
        String finalContent = "{\"content\": \"" + sb.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"}";

        // The HTTP call blocks, so it runs on a new thread to keep the server thread free; any
        // failure is only logged.
        new Thread(() -> {
            try {
                java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder().build();
                java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                        .uri(java.net.URI.create(webhookUrl))
                        .header("Content-Type", "application/json")
                        .POST(java.net.http.HttpRequest.BodyPublishers.ofString(finalContent))
                        .build();
                // The response body and status are read but not checked; only exceptions reach the
                // warning.
                client.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send Discord webhook: " + e.getMessage());
            }
        }).start();
    }
}
