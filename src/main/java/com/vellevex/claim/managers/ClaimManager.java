/*
 * Holds every claim in memory and persists all of them to claims.yml in the plugin data folder.
 * claimsByOwner is the primary store, and chunkOwners and claimsByName are indexes that must stay
 * in step with it. Each mutating method updates the indexes it affects and then calls saveAll,
 * which rewrites the whole claims section. Loading runs once from the constructor: it rebuilds all
 * three maps, keeps entries that fail to parse so later saves write them back, then runs
 * inactivity cleanup. Names are indexed lower-cased, so name lookups and clash checks ignore case.
 */
package com.vellevex.claim.managers;

import com.vellevex.claim.VelleVex;
import com.vellevex.claim.models.ClaimData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ClaimManager {

    private final VelleVex plugin;
    /**
     * Keyed by owner UUID, so an owner holds at most one claim in memory.
     */
    private final Map<UUID, ClaimData> claimsByOwner = new HashMap<>();
    /**
     * Chunk key ("world,x,z") to owner UUID; each entry should match a chunk listed in that
     * owner's ClaimData.
     */
    private final Map<String, UUID> chunkOwners = new HashMap<>(); // O(1) chunk ownership lookup
    /**
     * Lower-cased claim name to owner UUID; resolved through claimsByOwner by the getters.
     */
    private final Map<String, UUID> claimsByName = new HashMap<>(); // O(1) Name to UUID
    /**
     * Keyed by the full config path "claims.<uuid>" and holding the raw value read from the file,
     * so saveAll can restore it.
     */
    private final Map<String, Object> unloadedClaims = new HashMap<>(); // entries that failed to load, kept on save
    private File dataFile;
    private FileConfiguration dataConfig;

    public ClaimManager(VelleVex plugin) {
        this.plugin = plugin;
        loadData();
    }

    /**
     * World name, chunk X and chunk Z joined by commas, e.g. chunk (3, -2) in "world" gives
     * "world,3,-2"; both overloads build the same format so index keys and ClaimData keys compare
     * equal.
     */
    public static String chunkKey(Chunk chunk) {
        return chunk.getWorld().getName() + "," + chunk.getX() + "," + chunk.getZ();
    }

    public static String chunkKey(String world, int x, int z) {
        return world + "," + x + "," + z;
    }

    public ClaimData getClaimByOwner(UUID ownerUUID) {
        return claimsByOwner.get(ownerUUID);
    }

    /**
     * Returns the live values view of the owner map, so it reflects later creations and deletions
     * rather than a snapshot.
     */
    public Collection<ClaimData> getAllClaims() {
        return claimsByOwner.values();
    }

    /**
     * Two lookups: chunk key to owner UUID, then owner UUID to claim; null when the chunk is
     * unclaimed.
     */
    public ClaimData getClaimByChunk(Chunk chunk) {
        UUID ownerUUID = chunkOwners.get(chunkKey(chunk));
        if (ownerUUID == null) return null;
        return claimsByOwner.get(ownerUUID);
    }

    public boolean isChunkClaimed(Chunk chunk) {
        return chunkOwners.containsKey(chunkKey(chunk));
    }

    /**
     * Lower-cases the query so "Base" and "BASE" find the same claim; a null name throws
     * NullPointerException.
     */
    public ClaimData getClaimByName(String name) {
        UUID ownerUUID = claimsByName.get(name.toLowerCase());
        if (ownerUUID == null) return null;
        return claimsByOwner.get(ownerUUID);
    }

    public boolean isNameTaken(String name) {
        return claimsByName.containsKey(name.toLowerCase());
    }

    /**
     * Returns false when the owner has no claim or the name is taken in any case; this includes
     * changing only the case of the current name, since the old entry is still indexed when
     * checked (renaming "Home" to "HOME" finds "home" and fails).
     */
    public boolean renameClaim(UUID ownerUUID, String newName) {
        ClaimData data = claimsByOwner.get(ownerUUID);
        if (data == null) return false;
        if (isNameTaken(newName)) return false;

        // The old lower-case entry is removed before the new one is added so the index keeps one
        // name per claim.
        claimsByName.remove(data.getClaimName().toLowerCase());
        data.setClaimName(newName);
        claimsByName.put(newName.toLowerCase(), ownerUUID);
        saveAll();
        return true;
    }

    /**
     * Only the four edge-sharing neighbours in the same world count; a chunk touching the claim
     * only diagonally returns false, as does an owner with no claim or no chunks.
     */
    public boolean isAdjacentToOwnClaim(UUID ownerUUID, Chunk chunk) {
        ClaimData data = claimsByOwner.get(ownerUUID);
        if (data == null || data.getChunkCount() == 0) return false;

        String world = chunk.getWorld().getName();
        int cx = chunk.getX();
        int cz = chunk.getZ();

        int[][] neighbors = {{cx + 1, cz}, {cx - 1, cz}, {cx, cz + 1}, {cx, cz - 1}};
        for (int[] n : neighbors) {
            if (data.hasChunk(chunkKey(world, n[0], n[1]))) return true;
        }
        return false;
    }

    /**
     * Builds a new claim with flag defaults from the plugin config, each false when its key is
     * missing, then picks a unique name and indexes the first chunk.
     */
    public void createClaim(UUID ownerUUID, String ownerName, Chunk chunk) {
        ClaimData data = new ClaimData(ownerUUID, ownerName);
        // Apply defaults from config
        data.setTntEnabled(plugin.getConfig().getBoolean("defaults.tnt-enabled", false));
        data.setPvpEnabled(plugin.getConfig().getBoolean("defaults.pvp-enabled", false));
        data.setMobsDisabled(plugin.getConfig().getBoolean("defaults.mobs-disabled", false));
        data.setAlwaysDay(plugin.getConfig().getBoolean("defaults.always-day", false));
        data.setClearWeather(plugin.getConfig().getBoolean("defaults.clear-weather", false));
        data.setFlyEnabled(plugin.getConfig().getBoolean("defaults.fly-enabled", false));
        data.setInteractableAllowed(plugin.getConfig().getBoolean("defaults.interactable-allowed", false));
        data.setCreeperWitherDisabled(plugin.getConfig().getBoolean("defaults.creeper-wither-disabled", false));
        data.setFireSpreadDisabled(plugin.getConfig().getBoolean("defaults.fire-spread-disabled", false));
        data.setLeafDecayDisabled(plugin.getConfig().getBoolean("defaults.leaf-decay-disabled", false));
        data.setEndermanGriefDisabled(plugin.getConfig().getBoolean("defaults.enderman-grief-disabled", false));
        data.setItemPickupProtected(plugin.getConfig().getBoolean("defaults.item-pickup-protected", false));
        data.setAnimalTamingProtected(plugin.getConfig().getBoolean("defaults.animal-taming-protected", false));
        data.setKeepInventoryOnDeath(plugin.getConfig().getBoolean("defaults.keep-inventory-on-death", false));
        
        // Suffixes start at 1 and count up until free: with "Steve" and "Steve1" taken, the claim
        // becomes "Steve2".
        String finalName = ownerName;
        int counter = 1;
        while (isNameTaken(finalName)) {
            finalName = ownerName + counter;
            counter++;
        }
        data.setClaimName(finalName);
        
        String key = chunkKey(chunk);
        data.addChunk(key);
        claimsByOwner.put(ownerUUID, data);
        chunkOwners.put(key, ownerUUID);
        claimsByName.put(data.getClaimName().toLowerCase(), ownerUUID);
        saveAll();
    }

    /**
     * Does nothing for an owner without a claim, and overwrites any existing owner entry for that
     * chunk, so ownership and adjacency checks belong to the caller.
     */
    public void addChunk(UUID ownerUUID, Chunk chunk) {
        ClaimData data = claimsByOwner.get(ownerUUID);
        if (data == null) return;
        String key = chunkKey(chunk);
        data.addChunk(key);
        chunkOwners.put(key, ownerUUID);
        saveAll();
    }

    /**
     * Removing the last chunk also drops the claim from the owner and name maps, so the next save
     * leaves it out of the file.
     */
    public void removeChunk(UUID ownerUUID, Chunk chunk) {
        ClaimData data = claimsByOwner.get(ownerUUID);
        if (data == null) return;
        String key = chunkKey(chunk);
        data.removeChunk(key);
        chunkOwners.remove(key);

        if (data.getChunkCount() == 0) {
            claimsByOwner.remove(ownerUUID);
            claimsByName.remove(data.getClaimName().toLowerCase());
        }
        saveAll();
    }

    /**
     * Releases every chunk and the name of the claim; an owner without a claim is a no-op with no
     * save.
     */
    public void deleteClaim(UUID ownerUUID) {
        ClaimData data = claimsByOwner.remove(ownerUUID);
        if (data == null) return;
        for (String key : data.getClaimedChunks()) {
            chunkOwners.remove(key);
        }
        claimsByName.remove(data.getClaimName().toLowerCase());
        saveAll();
    }

    /**
     * Builds a fresh ClaimData for the new owner, and only the fields copied below carry over from
     * the old claim. The old owner loses the claim entirely.
     */
    public void transferClaim(ClaimData oldData, UUID newOwnerUUID, String newOwnerName) {
        UUID oldOwner = oldData.getOwnerUUID();

        // An existing claim of the recipient is deleted first, freeing its chunks and name,
        // because one owner can hold only one claim.
        if (claimsByOwner.containsKey(newOwnerUUID)) {
            deleteClaim(newOwnerUUID);
        }

        // The old owner's entries are removed before the new ones are added, so lookups by the old
        // owner or old name stop resolving.
        claimsByOwner.remove(oldOwner);
        claimsByName.remove(oldData.getClaimName().toLowerCase());

        ClaimData newData = new ClaimData(newOwnerUUID, newOwnerName);
        
        // Each chunk index entry is pointed at the new owner, replacing the old owner's UUID.
        for (String chunkKey : oldData.getClaimedChunks()) {
            newData.addChunk(chunkKey);
            chunkOwners.put(chunkKey, newOwnerUUID);
        }

        // Same suffix scheme as createClaim, starting from the new owner's name; the old name was
        // already released above.
        String finalName = newOwnerName;
        int counter = 1;
        while (isNameTaken(finalName)) {
            finalName = newOwnerName + counter;
            counter++;
        }
        newData.setClaimName(finalName);
        
        // Copy claim settings and upgrades
        newData.setTntEnabled(oldData.isTntEnabled());
        newData.setPvpEnabled(oldData.isPvpEnabled());
        newData.setMobsDisabled(oldData.isMobsDisabled());
        newData.setAlwaysDay(oldData.isAlwaysDay());
        newData.setClearWeather(oldData.isClearWeather());
        newData.setFlyEnabled(oldData.isFlyEnabled());
        newData.setWelcomeMessage(oldData.getWelcomeMessage());
        newData.setFarewellMessage(oldData.getFarewellMessage());
        newData.setInteractableAllowed(oldData.isInteractableAllowed());
        newData.setCreeperWitherDisabled(oldData.isCreeperWitherDisabled());
        newData.setFireSpreadDisabled(oldData.isFireSpreadDisabled());
        newData.setLeafDecayDisabled(oldData.isLeafDecayDisabled());
        newData.setEndermanGriefDisabled(oldData.isEndermanGriefDisabled());
        newData.setItemPickupProtected(oldData.isItemPickupProtected());
        newData.setAnimalTamingProtected(oldData.isAnimalTamingProtected());
        newData.setKeepInventoryOnDeath(oldData.isKeepInventoryOnDeath());
        newData.setWallet(oldData.getWallet());
        newData.getLikes().addAll(oldData.getLikes());
        newData.getVisitors().putAll(oldData.getVisitors());
        
        if (oldData.hasHome()) {
            newData.setHome(oldData.getHomeWorld(), oldData.getHomeX(), oldData.getHomeY(), oldData.getHomeZ(), oldData.getHomeYaw(), oldData.getHomePitch());
        }
        newData.setShieldUntil(oldData.getShieldUntil());
        newData.setHasteLevel(oldData.getHasteLevel());
        newData.setRegenLevel(oldData.getRegenLevel());
        newData.setFlyRadiusLevel(oldData.getFlyRadiusLevel());
        newData.setExtraAllianceSlots(oldData.getExtraAllianceSlots());
        newData.getSubClaims().putAll(oldData.getSubClaims());

        // Ally update logic
        newData.getAlliancedClaims().addAll(oldData.getAlliancedClaims());
        // Alliances are stored by owner UUID, so each allied claim swaps the old owner's UUID for
        // the new one.
        for (UUID alliedUUID : oldData.getAlliancedClaims()) {
            ClaimData alliedData = claimsByOwner.get(alliedUUID);
            if (alliedData != null) {
                alliedData.removeAlliance(oldOwner);
                alliedData.addAlliance(newOwnerUUID);
            }
        }

        claimsByOwner.put(newOwnerUUID, newData);
        claimsByName.put(newData.getClaimName().toLowerCase(), newOwnerUUID);
        saveAll();
    }

    /**
     * Cost grows linearly with chunks owned: base + owned × increase. With base 1000, increase
     * 1000 and 3 chunks owned, the next chunk costs 4000; an owner with no claim pays base. The
     * economy.* keys fall back to top-level keys, then 1000.
     */
    public int getNextChunkCost(UUID ownerUUID) {
        int base = plugin.getConfig().getInt("economy.base-cost", plugin.getConfig().getInt("base-cost", 1000));
        int increase = plugin.getConfig().getInt("economy.cost-increase", plugin.getConfig().getInt("cost-increase", 1000));
        ClaimData data = claimsByOwner.get(ownerUUID);
        int owned = (data == null) ? 0 : data.getChunkCount();
        return base + (owned * increase);
    }

    /**
     * Clears the claims section, writes each claim's serialized fields under claims.<uuid>,
     * restores the entries that failed to load, then writes the file. An IOException is only
     * logged, and the in-memory state is kept.
     */
    public void saveAll() {
        dataConfig.set("claims", null);
        for (Map.Entry<UUID, ClaimData> entry : claimsByOwner.entrySet()) {
            String path = "claims." + entry.getKey().toString();
            Map<String, Object> serialized = entry.getValue().serialize();
            for (Map.Entry<String, Object> se : serialized.entrySet()) {
                dataConfig.set(path + "." + se.getKey(), se.getValue());
            }
        }
        // A failed entry is put back only when no loaded claim wrote that path, so a claim now
        // held in memory under the same UUID takes precedence.
        unloadedClaims.forEach((path, raw) -> { if (!dataConfig.isConfigurationSection(path)) dataConfig.set(path, raw); });
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save claim data: " + e.getMessage());
        }
    }

    /**
     * A missing file is created empty; if that fails, the error is logged and loading goes on with
     * whatever loadConfiguration returns.
     */
    private void loadData() {
        dataFile = new File(plugin.getDataFolder(), "claims.yml");
        if (!dataFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create claims.yml: " + e.getMessage());
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);

        if (dataConfig.isConfigurationSection("claims")) {
            for (String uuidStr : dataConfig.getConfigurationSection("claims").getKeys(false)) {
                try {
                    // Starts from the section's top-level values, then replaces the core fields
                    // with typed reads, so missing chunk or trust lists arrive as empty lists and
                    // missing tnt or pvp flags as false.
                    Map<?, ?> raw = dataConfig.getConfigurationSection("claims." + uuidStr).getValues(false);
                    Map<Object, Object> fullMap = new LinkedHashMap<>(raw);
                    fullMap.put("ownerUUID", dataConfig.getString("claims." + uuidStr + ".ownerUUID"));
                    fullMap.put("ownerName", dataConfig.getString("claims." + uuidStr + ".ownerName"));
                    fullMap.put("chunks", dataConfig.getStringList("claims." + uuidStr + ".chunks"));
                    fullMap.put("trusted", dataConfig.getStringList("claims." + uuidStr + ".trusted"));
                    fullMap.put("tnt", dataConfig.getBoolean("claims." + uuidStr + ".tnt", false));
                    fullMap.put("pvp", dataConfig.getBoolean("claims." + uuidStr + ".pvp", false));
                    ClaimData data = ClaimData.deserialize(fullMap);
                    
                    // Pings are stored as a nested section keyed by player name and are applied
                    // after deserializing.
                    if (dataConfig.isConfigurationSection("claims." + uuidStr + ".discordPings")) {
                        for (String mcName : dataConfig.getConfigurationSection("claims." + uuidStr + ".discordPings").getKeys(false)) {
                            data.setDiscordPing(mcName, dataConfig.getString("claims." + uuidStr + ".discordPings." + mcName));
                        }
                    }
                    
                    claimsByOwner.put(data.getOwnerUUID(), data);
                    claimsByName.put(data.getClaimName().toLowerCase(), data.getOwnerUUID());
                    for (String key : data.getClaimedChunks()) {
                        chunkOwners.put(key, data.getOwnerUUID());
                    }
                } catch (Exception e) {
                    // Any exception leaves this entry out of memory and keeps its raw section, so
                    // the next saveAll writes it back unchanged instead of dropping it.
                    plugin.getLogger().warning("Failed to load claim for " + uuidStr + ": " + e.getMessage());
                    unloadedClaims.put("claims." + uuidStr, dataConfig.get("claims." + uuidStr));
                }
            }
        }
        // Cleanup runs on the freshly loaded data and may delete claims and save before the count
        // below is logged.
        checkInactivityCleanup();
        plugin.getLogger().info("Loaded " + claimsByOwner.size() + " claims.");
    }

    /**
     * Counts rented sub-claims (non-null tenant) before and after clearing expired rentals in each
     * claim, and saves once only if some count changed.
     */
    public void checkSubClaimExpiry() {
        long now = System.currentTimeMillis();
        boolean any = false;
        for (ClaimData data : claimsByOwner.values()) {
            int before = (int) data.getSubClaims().values().stream().filter(sc -> sc.tenantUUID != null).count();
            data.clearExpiredRentals(now);
            int after = (int) data.getSubClaims().values().stream().filter(sc -> sc.tenantUUID != null).count();
            if (after != before) any = true;
        }
        if (any) saveAll();
    }

    /**
     * Deletes claims whose owners are offline and last played longer ago than max-inactivity-days.
     * Cleanup is on by default, with a 30-day limit.
     */
    public void checkInactivityCleanup() {
        if (!plugin.getConfig().getBoolean("inactivity.cleanup-enabled", true)) return;
        long days = plugin.getConfig().getLong("inactivity.max-inactivity-days", 30);
        // Days converted to milliseconds: 30 days gives 30 × 86,400,000 = 2,592,000,000 ms.
        long maxInactivity = days * 24 * 60 * 60 * 1000L;
        long now = System.currentTimeMillis();

        // UUIDs are collected first because deleteClaim removes from claimsByOwner, which is being
        // iterated here.
        List<UUID> toRemove = new ArrayList<>();
        for (UUID uuid : claimsByOwner.keySet()) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            if (op.isOnline()) continue;
            long lastPlayed = op.getLastPlayed();
            // Bukkit reports 0 for a player it has no play record for, and those owners are
            // skipped so their claims are kept.
            if (lastPlayed > 0 && (now - lastPlayed) > maxInactivity) {
                toRemove.add(uuid);
            }
        }
        if (!toRemove.isEmpty()) {
            for (UUID uuid : toRemove) deleteClaim(uuid);
            saveAll();
        }
    }
}
