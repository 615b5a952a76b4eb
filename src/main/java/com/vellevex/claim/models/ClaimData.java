/*
 * Holds the full mutable state of one land claim: owner, claimed chunk keys, trusted players,
 * protection flags, home point, entry messages, wallet, likes, visitor log, shield expiry,
 * alliances, upgrade levels and rentable rectangular sub-claims. It converts that state to and
 * from a tree of plain maps, lists, strings, numbers and booleans. Collection getters return the
 * live collections, so callers that change them change the claim directly. serialize builds an
 * ordered map whose keys deserialize reads back. deserialize starts from the constructor defaults
 * and overwrites only the keys it finds, so a stored map lacking newer keys loads with those
 * defaults; SubClaim has its own serialize/deserialize pair that the outer pair calls for each
 * entry.
 */
package com.vellevex.claim.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The owner UUID and the collection references are fixed at construction; every collection is
 * created once in the constructor and afterwards only its contents change.
 */
public class ClaimData {

    private final UUID ownerUUID;
    private String ownerName;
    private String claimName;
    /**
     * Chunk keys are opaque strings that this class only stores and compares, so callers must
     * build them in the same format every time for hasChunk to match.
     */
    private final Set<String> claimedChunks;
    /**
     * A set, so trusting the same player twice keeps one entry and removing an absent player does
     * nothing.
     */
    private final Set<UUID> trustedPlayers;
    private boolean tntEnabled;
    private boolean pvpEnabled;
    private boolean mobsDisabled;
    private boolean alwaysDay;
    private boolean clearWeather;
    /**
     * Maps a member's in-game name to a Discord id; setDiscordPing replaces any earlier id stored
     * for the same name.
     */
    private final Map<String, String> memberDiscordPings;
    /**
     * serialize never writes this set, so it starts empty after every load.
     */
    private final Set<UUID> flyingPlayers;
    private boolean flyEnabled;
    
    // Home System
    private String homeWorld;
    /**
     * Coordinates stay at 0 until setHome runs; hasHome tests only homeWorld, so a null world
     * marks the whole home as unset.
     */
    private double homeX, homeY, homeZ;
    private float homeYaw, homePitch;
    
    // Entry Message System
    private String welcomeMessage;
    private String farewellMessage;

    // Interaction
    private boolean interactableAllowed;
    private boolean creeperWitherDisabled;

    // Claim Options
    private boolean fireSpreadDisabled;
    private boolean leafDecayDisabled;
    private boolean endermanGriefDisabled;
    private boolean itemPickupProtected;
    private boolean animalTamingProtected;
    private boolean keepInventoryOnDeath;

    // Wallet
    private double wallet;

    // Reputation
    private final Set<String> likes;
    /**
     * The constructor makes this a LinkedHashMap, and addVisitor relies on its insertion order to
     * find the oldest name to evict.
     */
    private final Map<String, Long> visitors; // Name -> Timestamp

    // Shield
    private long shieldUntil; // System.currentTimeMillis when shield expires (0 = no shield)

    // Alliance
    private final Set<UUID> alliancedClaims; // Owner UUIDs
    /**
     * Request times are in epoch millis; serialize does not write this map, so pending requests
     * last only as long as this object.
     */
    private final Map<UUID, Long> pendingAlliances; // Owner UUID -> Timestamp

    // Upgrades
    private int hasteLevel;
    private int regenLevel;
    private int flyRadiusLevel;
    private int extraAllianceSlots; // upgrade ile kazanılan ekstra slot

    // ── Sub-Claims ──
    public static class SubClaim {
        /**
         * An axis-aligned X/Z rectangle with inclusive bounds, plus optional rental state. A null
         * tenantUUID means the plot is not rented; tenantName and rentExpiry only carry meaning
         * while it is set. The fields are public and unchecked, so min must not exceed max on
         * either axis, or contains and the overlap test match nothing.
         */
        public String name;
        public int minX, minZ, maxX, maxZ;
        // Kiralama
        public UUID tenantUUID;
        public String tenantName;
        public double rentPrice;
        public long rentExpiry;  // System.currentTimeMillis
        public int rentDurationDays;

        public SubClaim(String name, int minX, int minZ, int maxX, int maxZ) {
            this.name = name;
            this.minX = minX; this.minZ = minZ;
            this.maxX = maxX; this.maxZ = maxZ;
        }

        /**
         * True only when the plot is rented, the expiry is positive and now is strictly past it;
         * an expiry of 0 never expires. Example: with rentExpiry 1000, now 1000 gives false and
         * now 1001 gives true.
         */
        public boolean isExpired(long now) {
            return tenantUUID != null && rentExpiry > 0 && now > rentExpiry;
        }

        /**
         * Both edges are inclusive, and the method takes doubles so a player position can be
         * tested directly. Example: bounds 0..15 accept x 15.0 but reject x 15.5.
         */
        public boolean contains(double x, double z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * Price and duration are always written, but tenant fields only while rented; deserialize
         * uses the presence of tenantUUID to tell a rented plot from a free one.
         */
        public Map<String, Object> serialize() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", name);
            map.put("minX", minX); map.put("minZ", minZ);
            map.put("maxX", maxX); map.put("maxZ", maxZ);
            map.put("rentPrice", rentPrice);
            map.put("rentDurationDays", rentDurationDays);
            if (tenantUUID != null) {
                map.put("tenantUUID", tenantUUID.toString());
                map.put("tenantName", tenantName);
                map.put("rentExpiry", rentExpiry);
            }
            return map;
        }

        /**
         * The name and all four bounds must be present, and the bounds must be numbers, or the
         * casts fail. rentPrice and rentDurationDays stay 0 when absent. Once tenantUUID is
         * present, rentExpiry must be present too.
         */
        public static SubClaim deserialize(Map<?, ?> map) {
            String name = (String) map.get("name");
            int minX = ((Number) map.get("minX")).intValue();
            int minZ = ((Number) map.get("minZ")).intValue();
            int maxX = ((Number) map.get("maxX")).intValue();
            int maxZ = ((Number) map.get("maxZ")).intValue();
            SubClaim sc = new SubClaim(name, minX, minZ, maxX, maxZ);
            if (map.containsKey("rentPrice")) sc.rentPrice = ((Number) map.get("rentPrice")).doubleValue();
            if (map.containsKey("rentDurationDays")) sc.rentDurationDays = ((Number) map.get("rentDurationDays")).intValue();
            if (map.containsKey("tenantUUID")) {
                sc.tenantUUID = UUID.fromString((String) map.get("tenantUUID"));
                sc.tenantName = (String) map.get("tenantName");
                sc.rentExpiry = ((Number) map.get("rentExpiry")).longValue();
            }
            return sc;
        }
    }

    /**
     * Keyed by a caller-chosen string that serialize and deserialize preserve, while
     * subClaimOverlaps matches excludeName against SubClaim.name, so keys and names should agree.
     */
    private final Map<String, SubClaim> subClaims;

    public ClaimData(UUID ownerUUID, String ownerName) {
        this.subClaims = new HashMap<>();
        this.ownerUUID = ownerUUID;
        this.ownerName = ownerName;
        // The claim name starts as the owner's name until setClaimName or a stored claimName
        // replaces it.
        this.claimName = ownerName; 
        this.claimedChunks = new HashSet<>();
        this.trustedPlayers = new HashSet<>();
        // These explicit defaults are what deserialize leaves in place for every key a stored map
        // lacks.
        this.tntEnabled = false;
        this.pvpEnabled = false;
        this.mobsDisabled = false;
        this.alwaysDay = false;
        this.clearWeather = false;
        this.memberDiscordPings = new HashMap<>();
        this.flyingPlayers = new HashSet<>();
        this.flyEnabled = false;
        this.homeWorld = null;
        this.welcomeMessage = null;
        this.farewellMessage = null;
        this.interactableAllowed = false;
        this.creeperWitherDisabled = false;
        this.fireSpreadDisabled = false;
        this.leafDecayDisabled = false;
        this.endermanGriefDisabled = false;
        this.itemPickupProtected = false;
        this.animalTamingProtected = false;
        this.keepInventoryOnDeath = false;
        this.wallet = 0.0;
        this.likes = new HashSet<>();
        this.visitors = new LinkedHashMap<>();
        this.shieldUntil = 0;
        this.alliancedClaims = new HashSet<>();
        this.pendingAlliances = new HashMap<>();
        this.hasteLevel = 0;
        this.regenLevel = 0;
        this.flyRadiusLevel = 0;
        this.extraAllianceSlots = 0;
    }

    public UUID getOwnerUUID() { return ownerUUID; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String name) { this.ownerName = name; }
    
    public String getClaimName() { return claimName; }
    public void setClaimName(String claimName) { this.claimName = claimName; }

    /**
     * Returns the live set rather than a copy; adding or removing through it bypasses addChunk and
     * removeChunk but has the same effect.
     */
    public Set<String> getClaimedChunks() { return claimedChunks; }
    public void addChunk(String chunkKey) { claimedChunks.add(chunkKey); }
    public void removeChunk(String chunkKey) { claimedChunks.remove(chunkKey); }
    public boolean hasChunk(String chunkKey) { return claimedChunks.contains(chunkKey); }
    public int getChunkCount() { return claimedChunks.size(); }

    public Set<UUID> getTrustedPlayers() { return trustedPlayers; }
    public void addTrusted(UUID uuid) { trustedPlayers.add(uuid); }
    public void removeTrusted(UUID uuid) { trustedPlayers.remove(uuid); }
    public boolean isTrusted(UUID uuid) { return trustedPlayers.contains(uuid); }

    public boolean isTntEnabled() { return tntEnabled; }
    public void setTntEnabled(boolean tntEnabled) { this.tntEnabled = tntEnabled; }

    public boolean isPvpEnabled() { return pvpEnabled; }
    public void setPvpEnabled(boolean pvpEnabled) { this.pvpEnabled = pvpEnabled; }

    public boolean isMobsDisabled() { return mobsDisabled; }
    public void setMobsDisabled(boolean mobsDisabled) { this.mobsDisabled = mobsDisabled; }

    public boolean isAlwaysDay() { return alwaysDay; }
    public void setAlwaysDay(boolean alwaysDay) { this.alwaysDay = alwaysDay; }

    public boolean isClearWeather() { return clearWeather; }
    public void setClearWeather(boolean clearWeather) { this.clearWeather = clearWeather; }

    public boolean isFlyEnabled() { return flyEnabled; }
    public void setFlyEnabled(boolean flyEnabled) { this.flyEnabled = flyEnabled; }
    public Set<UUID> getFlyingPlayers() { return flyingPlayers; }

    public String getDiscordName() { return null; }
    public Map<String, String> getMemberDiscordPings() { return memberDiscordPings; }
    public void setDiscordPing(String mcName, String discordId) { memberDiscordPings.put(mcName, discordId); }

    // Home Methods
    public String getHomeWorld() { return homeWorld; }
    public double getHomeX() { return homeX; }
    public double getHomeY() { return homeY; }
    public double getHomeZ() { return homeZ; }
    public float getHomeYaw() { return homeYaw; }
    public float getHomePitch() { return homePitch; }
    
    /**
     * All six values are replaced together. A null world makes hasHome report no home even though
     * the coordinates stay set.
     */
    public void setHome(String world, double x, double y, double z, float yaw, float pitch) {
        this.homeWorld = world;
        this.homeX = x;
        this.homeY = y;
        this.homeZ = z;
        this.homeYaw = yaw;
        this.homePitch = pitch;
    }
    
    public boolean hasHome() { return homeWorld != null; }

    // Entry Messages
    public String getWelcomeMessage() { return welcomeMessage; }
    public void setWelcomeMessage(String msg) { this.welcomeMessage = msg; }
    
    public String getFarewellMessage() { return farewellMessage; }
    public void setFarewellMessage(String msg) { this.farewellMessage = msg; }

    // Interactable
    public boolean isInteractableAllowed() { return interactableAllowed; }
    public void setInteractableAllowed(boolean allowed) { this.interactableAllowed = allowed; }

    public boolean isCreeperWitherDisabled() { return creeperWitherDisabled; }
    public void setCreeperWitherDisabled(boolean disabled) { this.creeperWitherDisabled = disabled; }

    // Wallet
    public double getWallet() { return wallet; }
    public void setWallet(double val) { this.wallet = val; }
    public void deposit(double val) { this.wallet += val; }
    /**
     * Succeeds only when the balance covers the whole amount, leaving the balance unchanged
     * otherwise. Example: with 100 in the wallet, withdrawing 30 returns true and leaves 70;
     * withdrawing 150 returns false and keeps 100.
     */
    public boolean withdraw(double val) {
        if (this.wallet >= val) {
            this.wallet -= val;
            return true;
        }
        return false;
    }

    // --- Reputation (Likes) ---
    
    public Set<String> getLikes() { return likes; }
    
    /**
     * Likes are stored as UUID strings so the set serializes as a plain list. The return value is
     * the new state, so two calls for the same player return true and then false.
     */
    public boolean toggleLike(UUID playerUUID) {
        String uuidStr = playerUUID.toString();
        if (likes.contains(uuidStr)) {
            likes.remove(uuidStr);
            return false; // Unliked
        } else {
            likes.add(uuidStr);
            return true; // Liked
        }
    }

    // --- Visitor History ---
    
    public Map<String, Long> getVisitors() { return visitors; }
    
    /**
     * put on an existing name updates its timestamp but keeps its original position, because the
     * LinkedHashMap is in insertion order. Example: holding 50 names, a new 51st raises the size
     * to 51 and the first-inserted name is removed, back to 50.
     */
    public void addVisitor(String name) {
        visitors.put(name, System.currentTimeMillis());
        // Limit stored visitors to last 50
        if (visitors.size() > 50) {
            String firstKey = visitors.keySet().iterator().next();
            visitors.remove(firstKey);
        }
    }

    // --- Upgrades ---

    public int getHasteLevel() { return hasteLevel; }
    public void setHasteLevel(int lvl) { this.hasteLevel = lvl; }

    public int getRegenLevel() { return regenLevel; }
    public void setRegenLevel(int lvl) { this.regenLevel = lvl; }

    public int getFlyRadiusLevel() { return flyRadiusLevel; }
    public void setFlyRadiusLevel(int lvl) { this.flyRadiusLevel = lvl; }

    public int getExtraAllianceSlots() { return extraAllianceSlots; }
    public void setExtraAllianceSlots(int slots) { this.extraAllianceSlots = slots; }

    // --- Claim Options ---

    public boolean isFireSpreadDisabled() { return fireSpreadDisabled; }
    public void setFireSpreadDisabled(boolean v) { this.fireSpreadDisabled = v; }

    public boolean isLeafDecayDisabled() { return leafDecayDisabled; }
    public void setLeafDecayDisabled(boolean v) { this.leafDecayDisabled = v; }

    public boolean isEndermanGriefDisabled() { return endermanGriefDisabled; }
    public void setEndermanGriefDisabled(boolean v) { this.endermanGriefDisabled = v; }

    public boolean isItemPickupProtected() { return itemPickupProtected; }
    public void setItemPickupProtected(boolean v) { this.itemPickupProtected = v; }

    public boolean isAnimalTamingProtected() { return animalTamingProtected; }
    public void setAnimalTamingProtected(boolean v) { this.animalTamingProtected = v; }

    public boolean isKeepInventoryOnDeath() { return keepInventoryOnDeath; }
    public void setKeepInventoryOnDeath(boolean v) { this.keepInventoryOnDeath = v; }

    // --- Sub-Claims ---
    public Map<String, SubClaim> getSubClaims() { return subClaims; }

    /**
     * Yeni bir sub-claim'in mevcut sub-claim'lerle çakışıp çakışmadığını kontrol eder.
     */
    public boolean subClaimOverlaps(int minX, int minZ, int maxX, int maxZ, String excludeName) {
        // Closed-interval rectangle test, so rectangles that only share an edge count as
        // overlapping. Example: an existing 0..10 and a new 10..20 on X give 10 <= 10 and 20 >= 0,
        // so X overlaps. A null excludeName excludes nothing, since equalsIgnoreCase(null) is
        // false.
        for (SubClaim sc : subClaims.values()) {
            if (sc.name.equalsIgnoreCase(excludeName)) continue;
            boolean overlap = minX <= sc.maxX && maxX >= sc.minX && minZ <= sc.maxZ && maxZ >= sc.minZ;
            if (overlap) return true;
        }
        return false;
    }

    /**
     * Süresi geçmiş kiralamaları temizler
     */
    public void clearExpiredRentals(long now) {
        // Repeats SubClaim.isExpired's test inline, then clears only the tenant fields; rentPrice
        // and rentDurationDays stay on the plot.
        for (SubClaim sc : subClaims.values()) {
            if (sc.tenantUUID != null && sc.rentExpiry > 0 && now > sc.rentExpiry) {
                sc.tenantUUID = null;
                sc.tenantName = null;
                sc.rentExpiry = 0;
            }
        }
    }

    // --- Shield ---
    public long getShieldUntil() { return shieldUntil; }
    public void setShieldUntil(long millis) { this.shieldUntil = millis; }
    /**
     * Compares against the current clock on every call; the default of 0 always lies in the past,
     * so a new claim is unshielded.
     */
    public boolean isShielded() { return shieldUntil > System.currentTimeMillis(); }
    /**
     * Clamped at zero so an expired shield reports 0 rather than a negative value. Example:
     * shieldUntil set to now + 5000 gives about 5000.
     */
    public long getShieldRemainingMs() { return Math.max(0, shieldUntil - System.currentTimeMillis()); }

    // --- Alliance ---
    public Set<UUID> getAlliancedClaims() { return alliancedClaims; }
    /**
     * Holds owner UUIDs of other claims; adding one twice keeps a single entry.
     */
    public void addAlliance(UUID ownerUUID) { alliancedClaims.add(ownerUUID); }
    public void removeAlliance(UUID ownerUUID) { alliancedClaims.remove(ownerUUID); }
    public boolean isAllied(UUID ownerUUID) { return alliancedClaims.contains(ownerUUID); }

    public Map<UUID, Long> getPendingAlliances() { return pendingAlliances; }
    /**
     * Requesting again overwrites the stored time with the current one.
     */
    public void addPendingAlliance(UUID requesterUUID) { pendingAlliances.put(requesterUUID, System.currentTimeMillis()); }
    public void removePendingAlliance(UUID requesterUUID) { pendingAlliances.remove(requesterUUID); }
    public boolean hasPendingAlliance(UUID requesterUUID) { return pendingAlliances.containsKey(requesterUUID); }

    // --- Serialization ---

    public Map<String, Object> serialize() {
        // A LinkedHashMap keeps keys in the order written, so the saved output lists them in a
        // stable order. UUIDs become strings and sets become lists, so the result holds only plain
        // values.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("ownerUUID", ownerUUID.toString());
        map.put("ownerName", ownerName);
        map.put("claimName", claimName);
        
        List<String> chunkList = new ArrayList<>(claimedChunks);
        map.put("chunks", chunkList);

        List<String> trustedList = new ArrayList<>();
        for (UUID u : trustedPlayers) {
            trustedList.add(u.toString());
        }
        map.put("trusted", trustedList);
        map.put("tnt", tntEnabled);
        map.put("pvp", pvpEnabled);
        map.put("mobsDisabled", mobsDisabled);
        map.put("alwaysDay", alwaysDay);
        map.put("clearWeather", clearWeather);
        map.put("flyEnabled", flyEnabled);
        // Puts the live map rather than a copy, so changes made to the pings before the result is
        // written out appear in it.
        map.put("discordPings", memberDiscordPings);

        // Home
        if (homeWorld != null) {
            map.put("homeWorld", homeWorld);
            map.put("homeX", homeX);
            map.put("homeY", homeY);
            map.put("homeZ", homeZ);
            // Yaw and pitch are widened to double; deserialize reads them through
            // Number.floatValue, so either width loads.
            map.put("homeYaw", (double)homeYaw);
            map.put("homePitch", (double)homePitch);
        }
        
        // Messages
        if (welcomeMessage != null) map.put("welcomeMessage", welcomeMessage);
        if (farewellMessage != null) map.put("farewellMessage", farewellMessage);
        
        map.put("interactableAllowed", interactableAllowed);
        map.put("creeperWitherDisabled", creeperWitherDisabled);
        
        map.put("fireSpreadDisabled", fireSpreadDisabled);
        map.put("leafDecayDisabled", leafDecayDisabled);
        map.put("endermanGriefDisabled", endermanGriefDisabled);
        map.put("itemPickupProtected", itemPickupProtected);
        map.put("animalTamingProtected", animalTamingProtected);
        map.put("keepInventoryOnDeath", keepInventoryOnDeath);

        map.put("wallet", wallet);
        
        // Reputation
        map.put("likes", new ArrayList<>(likes));
        // Copied into a HashMap, so insertion order is not kept in the saved data.
        Map<String, Long> visitorsMap = new HashMap<>();
        for(Map.Entry<String, Long> e : visitors.entrySet()) visitorsMap.put(e.getKey(), e.getValue());
        map.put("visitors", visitorsMap);

        // Shield
        map.put("shieldUntil", shieldUntil);

        // Alliances
        List<String> allianceList = new ArrayList<>();
        for (UUID u : alliancedClaims) allianceList.add(u.toString());
        map.put("alliances", allianceList);

        // Upgrades
        map.put("hasteLevel", hasteLevel);
        map.put("regenLevel", regenLevel);
        map.put("flyRadiusLevel", flyRadiusLevel);
        map.put("extraAllianceSlots", extraAllianceSlots);

        // SubClaims
        Map<String, Object> subMap = new LinkedHashMap<>();
        // Each sub-claim is stored under its map key, and its own serialize output includes its
        // name separately.
        for (Map.Entry<String, SubClaim> entry : subClaims.entrySet()) {
            subMap.put(entry.getKey(), entry.getValue().serialize());
        }
        map.put("subClaims", subMap);
        
        return map;
    }

    public static ClaimData deserialize(Map<?, ?> map) {
        // ownerUUID must be present and a valid UUID string, or parsing throws before any other
        // key is read.
        UUID ownerUUID = UUID.fromString((String) map.get("ownerUUID"));
        String ownerName = (String) map.get("ownerName");
        
        // Starting from the constructor fills every field with its default, so each step below
        // only overwrites what the map supplies.
        ClaimData data = new ClaimData(ownerUUID, ownerName);

        if (map.containsKey("claimName")) {
            data.setClaimName((String) map.get("claimName"));
        }

        Object chunksObj = map.get("chunks");
        if (chunksObj instanceof List) {
            List<?> chunkList = (List<?>) chunksObj;
            for (Object c : chunkList) {
                data.addChunk((String) c);
            }
        }

        Object trustedObj = map.get("trusted");
        if (trustedObj instanceof List) {
            List<?> trustedList = (List<?>) trustedObj;
            for (Object t : trustedList) {
                data.addTrusted(UUID.fromString((String) t));
            }
        }

        // A present key must hold a Boolean: another type fails the cast, and a null value fails
        // when unboxed.
        if (map.containsKey("tnt")) data.setTntEnabled((Boolean) map.get("tnt"));
        if (map.containsKey("pvp")) data.setPvpEnabled((Boolean) map.get("pvp"));
        if (map.containsKey("mobsDisabled")) data.setMobsDisabled((Boolean) map.get("mobsDisabled"));
        if (map.containsKey("alwaysDay")) data.setAlwaysDay((Boolean) map.get("alwaysDay"));
        if (map.containsKey("clearWeather")) data.setClearWeather((Boolean) map.get("clearWeather"));
        if (map.containsKey("flyEnabled")) data.setFlyEnabled((Boolean) map.get("flyEnabled"));
        
        if (map.get("discordPings") instanceof Map) {
            Map<?, ?> pings = (Map<?, ?>) map.get("discordPings");
            for (Map.Entry<?, ?> entry : pings.entrySet()) {
                data.setDiscordPing((String) entry.getKey(), (String) entry.getValue());
            }
        }
        
        // Home
        if (map.containsKey("homeWorld")) {
            data.homeWorld = (String) map.get("homeWorld");
            // When homeWorld is present all five numeric keys must be too, since each is read
            // without a presence check.
            data.homeX = ((Number) map.get("homeX")).doubleValue();
            data.homeY = ((Number) map.get("homeY")).doubleValue();
            data.homeZ = ((Number) map.get("homeZ")).doubleValue();
            data.homeYaw = ((Number) map.get("homeYaw")).floatValue();
            data.homePitch = ((Number) map.get("homePitch")).floatValue();
        }
        
        // Messages
        if (map.containsKey("welcomeMessage")) data.welcomeMessage = (String) map.get("welcomeMessage");
        if (map.containsKey("farewellMessage")) data.farewellMessage = (String) map.get("farewellMessage");
        
        if (map.containsKey("interactableAllowed")) data.interactableAllowed = (Boolean) map.get("interactableAllowed");
        if (map.containsKey("creeperWitherDisabled")) data.creeperWitherDisabled = (Boolean) map.get("creeperWitherDisabled");
        
        if (map.containsKey("fireSpreadDisabled")) data.fireSpreadDisabled = (Boolean) map.get("fireSpreadDisabled");
        if (map.containsKey("leafDecayDisabled")) data.leafDecayDisabled = (Boolean) map.get("leafDecayDisabled");
        if (map.containsKey("endermanGriefDisabled")) data.endermanGriefDisabled = (Boolean) map.get("endermanGriefDisabled");
        if (map.containsKey("itemPickupProtected")) data.itemPickupProtected = (Boolean) map.get("itemPickupProtected");
        if (map.containsKey("animalTamingProtected")) data.animalTamingProtected = (Boolean) map.get("animalTamingProtected");
        if (map.containsKey("keepInventoryOnDeath")) data.keepInventoryOnDeath = (Boolean) map.get("keepInventoryOnDeath");
        
        // Reading through Number accepts a stored integer as well as a double.
        if (map.containsKey("wallet")) data.wallet = ((Number) map.get("wallet")).doubleValue();
        
        // Reputation
        if (map.containsKey("likes")) {
            Object lObj = map.get("likes");
            if (lObj instanceof List) {
                List<?> list = (List<?>) lObj;
                for (Object o : list) data.likes.add((String)o);
            }
        }
        if (map.containsKey("visitors")) {
            Object vObj = map.get("visitors");
            if (vObj instanceof Map) {
                Map<?, ?> vMap = (Map<?, ?>) vObj;
                for (Map.Entry<?, ?> entry : vMap.entrySet()) {
                    // The visitor log is rebuilt in the loaded map's iteration order, which then
                    // decides which name addVisitor evicts first.
                    data.visitors.put((String) entry.getKey(), ((Number) entry.getValue()).longValue());
                }
            }
        }

        // Shield
        if (map.containsKey("shieldUntil")) data.shieldUntil = ((Number) map.get("shieldUntil")).longValue();

        // Alliances
        if (map.containsKey("alliances")) {
            Object aObj = map.get("alliances");
            if (aObj instanceof List) {
                List<?> aList = (List<?>) aObj;
                // Each entry must be a valid UUID string, or parsing throws and the load fails.
                for (Object o : aList) data.alliancedClaims.add(UUID.fromString((String) o));
            }
        }

        // Upgrades
        if (map.containsKey("hasteLevel")) data.hasteLevel = ((Number) map.get("hasteLevel")).intValue();
        if (map.containsKey("regenLevel")) data.regenLevel = ((Number) map.get("regenLevel")).intValue();
        if (map.containsKey("flyRadiusLevel")) data.flyRadiusLevel = ((Number) map.get("flyRadiusLevel")).intValue();
        if (map.containsKey("extraAllianceSlots")) data.extraAllianceSlots = ((Number) map.get("extraAllianceSlots")).intValue();

        // SubClaims
        if (map.containsKey("subClaims") && map.get("subClaims") instanceof Map) {
            Map<?, ?> subMap = (Map<?, ?>) map.get("subClaims");
            for (Map.Entry<?, ?> entry : subMap.entrySet()) {
                // Entries whose value is not a map are skipped rather than failing the load.
                if (entry.getValue() instanceof Map) {
                    data.subClaims.put((String) entry.getKey(), SubClaim.deserialize((Map<?, ?>) entry.getValue()));
                }
            }
        }

        return data;
    }
}
