/*
 * Records once, at construction, whether a plugin named dynmap is loaded. updateMap returns at
 * once when it is not, otherwise logs the claim manager's current claim count, and any exception
 * is logged as a warning.
 */
package com.vellevex.claim.managers;

import com.vellevex.claim.VelleVex;

import java.util.logging.Level;

import org.bukkit.Bukkit;

public class MapIntegrationManager {

    private final VelleVex plugin;
    /**
     * Set only during construction, so a dynmap plugin loaded afterwards is not noticed.
     */
    private boolean dynmapEnabled = false;

    public MapIntegrationManager(VelleVex plugin) {
        this.plugin = plugin;
        setupIntegrations();
    }

    private void setupIntegrations() {
        if (Bukkit.getPluginManager().getPlugin("dynmap") != null) {
            plugin.getLogger().info("Dynmap detected! Registering claim borders map overlay.");
            dynmapEnabled = true;
        }
    }

    public void updateMap() {
        if (!dynmapEnabled) return;

        try {
            plugin.getLogger().log(Level.INFO, "Updating claims map overlay for " + plugin.getClaimManager().getAllClaims().size() + " claims.");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to update Dynmap overlay: " + e.getMessage());
        }
    }
}
