// Stand-in for the Bukkit API's Server, and the stand-in server itself: it loads a plugin from its plugin.yml,
// keeps the known players (players.yml in the server folder), the one flat world, boss bars, the scheduler's
// ticks and the event bus, and can hold the "Vault" (with the stand-in economy) and "dynmap" stand-in plugins.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.StandInEconomy;

public class Server {

    public final File folder;
    public final World world = new World("world");
    public final StandInEconomy economy;
    public final List<String> log = new ArrayList<>();
    public PrintStream out = System.out;
    final Map<UUID, Player> players = new LinkedHashMap<>();
    final List<BossBar> bossBars = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final File playersFile;

    public Server(File folder, boolean vault, boolean dynmap) {
        this.folder = folder;
        Bukkit.server = this;
        playersFile = new File(folder, "players.yml");
        YamlConfiguration known = YamlConfiguration.loadConfiguration(playersFile);
        for (String id : known.getKeys(false)) {
            Player player = new Player(this, known.getString(id + ".name"), UUID.fromString(id));
            player.lastPlayed = known.getLong(id + ".lastPlayed", 0);
            players.put(player.getUniqueId(), player);
        }
        economy = vault ? new StandInEconomy() : null;
        if (vault) {
            pluginManager.add(new JavaPlugin().init(this, "Vault", null, Map.of()));
            servicesManager.register(Economy.class, economy);
        }
        if (dynmap) pluginManager.add(new JavaPlugin().init(this, "dynmap", null, Map.of()));
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }

    /** Loads the plugin that plugin.yml of this class loader names, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException, IOException {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name),
                (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of()));
        pluginManager.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plugins (the stand-ins have nothing to do) and keeps who played when. */
    public void stop() {
        for (JavaPlugin plugin : pluginManager.plugins.values()) plugin.onDisable();
        for (Player player : getOnlinePlayers()) player.lastPlayed = System.currentTimeMillis();
        savePlayers();
    }

    public void tick(int ticks) { scheduler.tick(ticks); }

    public void log(String line) {
        log.add(line);
        out.println(line);
    }

    public Player join(String name) {
        Player player = (Player) getOfflinePlayer(name);
        players.put(player.getUniqueId(), player);
        player.online = true;
        player.lastPlayed = System.currentTimeMillis();
        savePlayers();
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.online = false;
        player.view = null;
        player.lastPlayed = System.currentTimeMillis();
        savePlayers();
    }

    /** Runs a command line (without its slash) for a sender; a false answer sends the command's usage. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Command command = pluginManager.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    /** The completions of a partial command line (without its slash). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = pluginManager.getCommand(words[0]);
        // With no completer set this gives nothing, whereas Bukkit tries the executor and then the
        // matching online player names.
        if (command == null || command.getTabCompleter() == null) return List.of();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        return command.getTabCompleter().onTabComplete(sender, command, words[0], args);
    }

    Player getPlayer(UUID uuid) {
        Player player = players.get(uuid);
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * Only an exact name, ignoring case, matches here, while Bukkit's server falls back to the
     * start of a name when no exact match exists.
     */
    public Player getPlayer(String name) {
        for (Player player : getOnlinePlayers()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = players.get(uuid);
        return player != null ? player : new Player(this, null, uuid);
    }

    OfflinePlayer getOfflinePlayer(String name) {
        for (Player player : players.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return new Player(this, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * This makes a fresh snapshot on each call, while Bukkit documents a reused view of the online
     * players.
     */
    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public List<BossBar> getBossBars(Player player) {
        return bossBars.stream().filter(bar -> bar.getPlayers().contains(player)).toList();
    }

    private void savePlayers() {
        YamlConfiguration known = new YamlConfiguration();
        for (Player player : players.values()) {
            known.set(player.getUniqueId() + ".name", player.getName());
            known.set(player.getUniqueId() + ".lastPlayed", player.lastPlayed);
        }
        try {
            known.save(playersFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
