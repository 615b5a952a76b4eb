/*
 * Wraps a Vault economy provider that is looked up once, at construction. When the Vault plugin or
 * a registered provider is missing, the money methods answer permissively. The balance reads as
 * unlimited, has, withdraw and deposit succeed, amounts format as whole numbers and the top list
 * is empty. Claims therefore cost nothing in that case.
 */
package com.vellevex.claim.managers;

import com.vellevex.claim.VelleVex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyManager {

    private Economy economy;
    private final VelleVex plugin;
    private boolean vaultAvailable = false;

    public EconomyManager(VelleVex plugin) {
        this.plugin = plugin;
        setupEconomy();
    }

    /**
     * Two separate checks: the Vault plugin must be loaded, and an Economy service must be
     * registered with the services manager.
     */
    private void setupEconomy() {
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().warning("Vault not found! Players can claim for free.");
            return;
        }

        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager()
                .getRegistration(Economy.class);

        if (rsp == null) {
            plugin.getLogger().warning("Vault found but no economy provider registered (is EssentialsX installed?). Players can claim for free.");
            return;
        }

        economy = rsp.getProvider();
        vaultAvailable = true;
        plugin.getLogger().info("Economy hooked: " + economy.getName());
    }

    public boolean isAvailable() { return vaultAvailable; }

    public double getBalance(Player player) {
        // Double.MAX_VALUE stands for unlimited funds when no provider is hooked.
        if (!vaultAvailable) return Double.MAX_VALUE;
        return economy.getBalance(player);
    }

    public boolean has(Player player, double amount) {
        if (!vaultAvailable) return true;
        return getBalance(player) >= amount;
    }

    /**
     * Returns the provider's success flag; a failed withdrawal is reported as false and the caller
     * decides what to do.
     */
    public boolean withdraw(Player player, double amount) {
        if (!vaultAvailable) return true;
        EconomyResponse resp = economy.withdrawPlayer(player, amount);
        return resp.transactionSuccess();
    }

    public boolean deposit(Player player, double amount) {
        if (!vaultAvailable) return true;
        EconomyResponse resp = economy.depositPlayer(player, amount);
        return resp.transactionSuccess();
    }

    public String format(double amount) {
        // Casting truncates toward zero, so 1500.75 prints as "1500".
        if (!vaultAvailable) return String.valueOf((int) amount);
        return economy.format(amount);
    }

    /**
     * Asks the provider for the balance of every offline player the server knows of, skipping null
     * names and balances of zero or less. It then sorts descending and keeps the first limit
     * entries. A negative limit throws IllegalArgumentException from Stream.limit.
     */
    public List<BalanceEntry> getTopBalances(int limit) {
        if (!vaultAvailable) return Collections.emptyList();
        List<BalanceEntry> entries = new ArrayList<>();
        for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
            if (op.getName() == null) continue;
            double bal = economy.getBalance(op);
            if (bal > 0) {
                entries.add(new BalanceEntry(op.getName(), bal));
            }
        }
        return entries.stream()
                .sorted(Comparator.comparingDouble(BalanceEntry::balance).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Name and balance pair returned by getTopBalances.
     */
    public record BalanceEntry(String name, double balance) {}
}
