/*
 * Outlines the chunk borders of the claim a player stands in, with particles only that player
 * sees, for each player who turns it on. A repeating task per player is kept in a map by UUID.
 * toggleVisualization starts or cancels that task. Each run redraws the current claim in the
 * player's world, and clearAll stops every task.
 */
package com.vellevex.claim.util;

import com.vellevex.claim.VelleVex;
import com.vellevex.claim.models.ClaimData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class BorderVisualizer {

    private final VelleVex plugin;
    /**
     * Holds one live task per player. An entry is removed on toggle-off, when the task finds its
     * player offline, or on clearAll.
     */
    private final Map<UUID, BukkitTask> activeVisualizers = new HashMap<>();

    public BorderVisualizer(VelleVex plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true when a task was started and false when the running one was cancelled.
     */
    public boolean toggleVisualization(Player player) {
        UUID uuid = player.getUniqueId();
        if (activeVisualizers.containsKey(uuid)) {
            activeVisualizers.remove(uuid).cancel();
            return false;
        }

        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // Dropping the entry here means a later toggle starts a new task rather than
                // cancelling a dead one.
                if (!player.isOnline()) {
                    cancel();
                    activeVisualizers.remove(uuid);
                    return;
                }

                Chunk chunk = player.getLocation().getChunk();
                ClaimData data = plugin.getClaimManager().getClaimByChunk(chunk);
                // Outside any claim nothing is drawn, but the task keeps running and draws again
                // once the player is inside a claim.
                if (data == null) return;

                World world = chunk.getWorld();
                double pY = player.getLocation().getY();

                for (String chunkKey : data.getClaimedChunks()) {
                    String[] parts = chunkKey.split(",");
                    // Keys are read as world,chunkX,chunkZ; keys of any other shape and chunks in
                    // other worlds are skipped.
                    if (parts.length != 3) continue;
                    if (!parts[0].equals(world.getName())) continue;

                    int cx = Integer.parseInt(parts[1]);
                    int cz = Integer.parseInt(parts[2]);

                    // Chunk -2 gives minX -32 and maxX -16, the next chunk's first block, so each
                    // edge loop places 17 points, 68 per chunk with the corners drawn twice, one
                    // block above the player's feet.
                    int minX = cx << 4;
                    int minZ = cz << 4;
                    int maxX = minX + 16;
                    int maxZ = minZ + 16;

                    // Particle rendering along the 4 edges of the chunk
                    for (double x = minX; x <= maxX; x += 1.0) {
                        spawnParticle(player, world, x, pY + 1, minZ);
                        spawnParticle(player, world, x, pY + 1, maxZ);
                    }
                    for (double z = minZ; z <= maxZ; z += 1.0) {
                        spawnParticle(player, world, minX, pY + 1, z);
                        spawnParticle(player, world, maxX, pY + 1, z);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);

        activeVisualizers.put(uuid, task);
        return true;
    }

    /**
     * If the first call throws for any reason, including the constant being absent at runtime, the
     * lookup by name is tried; if that also fails, this point is skipped.
     */
    private void spawnParticle(Player p, World w, double x, double y, double z) {
        try {
            // Bukkit API signature: spawnParticle(Particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra)
            p.spawnParticle(Particle.VILLAGER_HAPPY, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
        } catch (Throwable t) {
            try {
                // Fallback by name for versions without the constant above
                p.spawnParticle(Particle.valueOf("HAPPY_VILLAGER"), x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Leaves the map empty, so any later toggle starts a new task.
     */
    public void clearAll() {
        for (BukkitTask task : activeVisualizers.values()) {
            task.cancel();
        }
        activeVisualizers.clear();
    }
}
