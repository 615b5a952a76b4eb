/*
 * Bootstraps the land-claim plugin on a Bukkit server. onEnable stores a static instance, writes
 * the default config, builds every manager and GUI around the plugin, then wires the /claim and
 * /baltop commands and the event listeners. It also starts a repeating sub-claim expiry check.
 * onDisable saves all claims and clears border visuals. The getters give every other class shared
 * access to the single set of managers created here.
 */
package com.vellevex.claim;

import com.vellevex.claim.commands.ClaimCommand;
import com.vellevex.claim.listeners.ClaimListener;
import com.vellevex.claim.managers.ClaimChatManager;
import com.vellevex.claim.managers.ClaimManager;
import com.vellevex.claim.managers.EconomyManager;
import com.vellevex.claim.managers.MapIntegrationManager;
import com.vellevex.claim.managers.SiegeManager;
import com.vellevex.claim.models.BaltopGUI;
import com.vellevex.claim.models.SettingsGUI;
import com.vellevex.claim.models.UpgradesGUI;
import com.vellevex.claim.util.BorderVisualizer;

import org.bukkit.plugin.java.JavaPlugin;

public class VelleVex extends JavaPlugin {

    /**
     * Set at the start of onEnable and never cleared, so getInstance returns null until the plugin
     * has been enabled.
     */
    private static VelleVex instance;
    private ClaimManager claimManager;
    private EconomyManager economyManager;
    private SiegeManager siegeManager;
    private SettingsGUI settingsGUI;
    private BaltopGUI baltopGUI;
    private ClaimChatManager claimChatManager;
    private UpgradesGUI upgradesGUI;
    private BorderVisualizer borderVisualizer;
    private MapIntegrationManager mapIntegrationManager;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        // Each manager and GUI takes the plugin in its constructor, and all of them are created
        // before the command and listeners, so getters called from those later return these
        // instances.
        this.claimManager = new ClaimManager(this);
        this.economyManager = new EconomyManager(this);
        this.siegeManager = new SiegeManager(this);
        this.settingsGUI = new SettingsGUI(this);
        this.baltopGUI = new BaltopGUI(this);
        this.claimChatManager = new ClaimChatManager(this);
        this.upgradesGUI = new UpgradesGUI(this);
        this.borderVisualizer = new BorderVisualizer(this);
        this.mapIntegrationManager = new MapIntegrationManager(this);

        // Register commands
        ClaimCommand claimCmd = new ClaimCommand(this);
        // getCommand returns null when the command is not declared in plugin.yml, so both claim
        // and baltop must be declared there.
        getCommand("claim").setExecutor(claimCmd);
        getCommand("claim").setTabCompleter(claimCmd);
        // Console and other non-player senders get false, which makes Bukkit show the command's
        // usage text.
        getCommand("baltop").setExecutor((sender, command, label, args) -> {
            if (sender instanceof org.bukkit.entity.Player player) {
                baltopGUI.open(player);
                return true;
            }
            return false;
        });

        // Register event listeners
        getServer().getPluginManager().registerEvents(new ClaimListener(this), this);
        getServer().getPluginManager().registerEvents(settingsGUI, this);

        // Start sub-claim expiry check
        claimManager.checkSubClaimExpiry();
        // 20 ticks per second × 60 × 5 = 6000 ticks, used both as the initial delay and as the
        // period.
        getServer().getScheduler().runTaskTimer(this,
                () -> claimManager.checkSubClaimExpiry(), 20 * 60 * 5L, 20 * 60 * 5L); // Every 5 min

        getLogger().info("VelleVex enabled!");
    }

    @Override
    public void onDisable() {
        // These fields stay null if onEnable stopped before assigning them, so each is checked
        // before use.
        if (claimManager != null) {
            claimManager.saveAll();
        }
        if (borderVisualizer != null) {
            borderVisualizer.clearAll();
        }
        getLogger().info("VelleVex disabled!");
    }

    public static VelleVex getInstance() { return instance; }
    public ClaimManager getClaimManager() { return claimManager; }
    public EconomyManager getEconomyManager() { return economyManager; }
    public SiegeManager getSiegeManager() { return siegeManager; }
    public SettingsGUI getSettingsGUI() { return settingsGUI; }
    public BaltopGUI getBaltopGUI() { return baltopGUI; }
    public ClaimChatManager getClaimChatManager() { return claimChatManager; }
    public UpgradesGUI getUpgradesGUI() { return upgradesGUI; }
    public BorderVisualizer getBorderVisualizer() { return borderVisualizer; }
    public MapIntegrationManager getMapIntegrationManager() { return mapIntegrationManager; }
}
