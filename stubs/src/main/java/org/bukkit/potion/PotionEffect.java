// Stand-in for the Bukkit API: a potion effect of a type, a duration in ticks and an amplifier.
package org.bukkit.potion;

public class PotionEffect {

    public final PotionEffectType type;
    public final int duration, amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }
}
