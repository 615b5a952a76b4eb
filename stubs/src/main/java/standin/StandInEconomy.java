// Stand-in for a Vault economy plugin (such as EssentialsX): balances per player kept in memory.
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * Keeps balances in memory by player UUID, treating unknown players as 0.0; withdrawals fail only
 * when the balance is too low.
 */
public class StandInEconomy implements Economy {

    public final Map<UUID, Double> balances = new HashMap<>();

    @Override public String getName() { return "StandInEconomy"; }
    @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (getBalance(player) < amount) return new EconomyResponse(false);
        balances.put(player.getUniqueId(), getBalance(player) - amount);
        return new EconomyResponse(true);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), getBalance(player) + amount);
        return new EconomyResponse(true);
    }

    @Override
    public String format(double amount) { return String.format(Locale.ROOT, "$%,.2f", amount); }
}
