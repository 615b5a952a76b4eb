/*
 * Reads the server's Bukkit version once, at class load, into major, minor and patch numbers. It
 * also resolves particle and attribute constants by name, so callers can use them across versions
 * whose constant names differ. Each value is set in a static initializer, in textual order, and is
 * afterwards only read through static getters.
 */
package com.vellevex.claim.util;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;

/**
 * Central version detector. Parses Bukkit.getBukkitVersion(), e.g.
 * "1.20.4-R0.1-SNAPSHOT", into major, minor and patch numbers.
 */
public final class VersionUtil {

    private static final int V_MAJOR;
    private static final int V_MINOR;
    private static final int V_PATCH;

    static {
        String raw        = Bukkit.getBukkitVersion();  // e.g. "1.20.4-R0.1-SNAPSHOT"
        String versionPart = raw.split("-")[0];          // e.g. "1.20.4"
        String[] parts    = versionPart.split("\\.");

        // Parts are parsed in order and parsing stops at the first failure. So "1.x" keeps major 1
        // but falls back to minor 20 and patch 0, while a non-numeric first part leaves all three
        // defaults.
        int major = 1, minor = 20, patch = 0;
        try {
            major = Integer.parseInt(parts[0]);
            // A missing segment counts as 0, so "1.21" yields patch 0.
            minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        } catch (NumberFormatException ignored) {}

        V_MAJOR = major;
        V_MINOR = minor;
        V_PATCH = patch;
    }

    private VersionUtil() {}

    public static int getMajor() { return V_MAJOR; }
    public static int getMinor() { return V_MINOR; }
    public static int getPatch() { return V_PATCH; }

    /**
     * True when the major version number is 20 or higher.
     */
    public static boolean isNewVersionScheme() {
        // With the parse above, "1.20.4" gives major 1 and so returns false; only a first number
        // of 20 or more returns true.
        return V_MAJOR >= 20;
    }

    // ------------------------------------------------------------------ //
    //  Safe Particle resolution
    //    The primary name is tried first, then the fallback name;
    //    FLAME is used when neither exists.
    // ------------------------------------------------------------------ //

    private static final Particle PARTICLE_HAPPY;
    private static final Particle PARTICLE_ANGRY;

    static {
        // Particle.valueOf throws IllegalArgumentException for an unknown name, and that exception
        // is what moves each lookup on to the second name.
        PARTICLE_HAPPY = getParticleSafe("VILLAGER_HAPPY", "HAPPY_VILLAGER");
        PARTICLE_ANGRY = getParticleSafe("VILLAGER_ANGRY", "ANGRY_VILLAGER");
    }

    public static Particle happyParticle() { return PARTICLE_HAPPY; }
    public static Particle angryParticle() { return PARTICLE_ANGRY; }

    private static Particle getParticleSafe(String primaryName, String fallbackName) {
        try { return Particle.valueOf(primaryName); }
        catch (IllegalArgumentException ignored) {
            // Because FLAME ends the chain, happyParticle and angryParticle never return null.
            try { return Particle.valueOf(fallbackName); }
            catch (IllegalArgumentException ignored2) { return Particle.FLAME; }
        }
    }

    // ------------------------------------------------------------------ //
    //  Safe Attribute resolution (null when neither name exists)
    // ------------------------------------------------------------------ //

    private static final Attribute ATTR_MAX_HEALTH;
    private static final Attribute ATTR_ATTACK_DAMAGE;
    private static final Attribute ATTR_MOVEMENT_SPEED;

    static {
        // Unlike the particles, these have no default, so each getter may return null and callers
        // must check before using it.
        ATTR_MAX_HEALTH       = getAttributeSafe("GENERIC_MAX_HEALTH",       "MAX_HEALTH");
        ATTR_ATTACK_DAMAGE    = getAttributeSafe("GENERIC_ATTACK_DAMAGE",    "ATTACK_DAMAGE");
        ATTR_MOVEMENT_SPEED   = getAttributeSafe("GENERIC_MOVEMENT_SPEED",   "MOVEMENT_SPEED");
    }

    public static Attribute maxHealth()    { return ATTR_MAX_HEALTH; }
    public static Attribute attackDamage() { return ATTR_ATTACK_DAMAGE; }
    public static Attribute movementSpeed() { return ATTR_MOVEMENT_SPEED; }

    private static Attribute getAttributeSafe(String primaryName, String fallbackName) {
        try { return Attribute.valueOf(primaryName); }
        catch (IllegalArgumentException ignored) {
            try { return Attribute.valueOf(fallbackName); }
            catch (IllegalArgumentException ignored2) { return null; }
        }
    }
}
