// Stand-in for the Bukkit API: a player. Messages, flight, effects, player time and weather, particles, the open
// inventory and the player's own are kept (public fields) so the stand-in server's console and tests can read them.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends LivingEntity implements OfflinePlayer, CommandSender {

    private final Server server;
    private final String name;
    private final UUID uuid;
    public boolean online, op, allowFlight, flying;
    public long lastPlayed;
    public GameMode gameMode = GameMode.SURVIVAL;
    public final List<String> messages = new ArrayList<>();
    public final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    public Long playerTime;
    public WeatherType weather;
    public int particles;
    public InventoryView view;
    public final Inventory inventory = new Inventory("", 36);

    public Player(Server server, String name, UUID uuid) {
        super(null, new Location(server.world, 0.5, 64, 0.5));
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return lastPlayed > 0; }
    @Override public long getLastPlayed() { return lastPlayed; }
    /**
     * Any permission is granted exactly when op is set, with no per-permission check.
     */
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.out.println(name + " <- " + message.replaceAll("§.", ""));
    }

    /** Teleports after a PlayerTeleportEvent that nobody cancelled. */
    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to);
        server.getPluginManager().callEvent(event);
        return !event.isCancelled() && super.teleport(to);
    }

    /** Moves after a PlayerMoveEvent that nobody cancelled; false when cancelled. */
    public boolean move(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to);
        server.getPluginManager().callEvent(event);
        return !event.isCancelled() && super.teleport(to);
    }

    /** Says a line, which reaches every online player unless an AsyncPlayerChatEvent handler cancels it. */
    public boolean chat(String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, message);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) server.getOnlinePlayers().forEach(player -> player.sendMessage("<" + name + "> " + message));
        return !event.isCancelled();
    }

    public void performCommand(String line) { server.dispatch(this, line); }
    public GameMode getGameMode() { return gameMode; }
    public void setAllowFlight(boolean allow) { this.allowFlight = allow; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public void addPotionEffect(PotionEffect effect) { effects.put(effect.type, effect); }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    /**
     * The relative flag is ignored and the time is stored as given; in Bukkit, relative makes the
     * time an offset from the world's time.
     */
    public void setPlayerTime(long time, boolean relative) { this.playerTime = time; }
    public void resetPlayerTime() { this.playerTime = null; }
    public void setPlayerWeather(WeatherType type) { this.weather = type; }
    public void resetPlayerWeather() { this.weather = null; }
    public void closeInventory() { this.view = null; }

    public InventoryView openInventory(Inventory inventory) {
        view = new InventoryView(inventory);
        return view;
    }

    /**
     * Only the count is added up and nothing is drawn; in Bukkit the particles are shown to the
     * player.
     */
    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        particles += count;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.out.println(name + " hears " + sound);
    }
}
