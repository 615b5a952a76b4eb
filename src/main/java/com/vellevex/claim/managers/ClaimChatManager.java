/*
 * Routes chat from players who switched on claim chat to the members of one claim instead of
 * public chat. toggleChat flips a player's entry in an in-memory set of UUIDs, and onPlayerChat
 * reads that set. For a toggled player, it finds their claim through the plugin's claim manager,
 * cancels the public message and delivers a formatted copy on the main thread. The set is not
 * saved, so every player starts untoggled whenever this manager is created.
 */
package com.vellevex.claim.managers;

import com.vellevex.claim.VelleVex;
import com.vellevex.claim.models.ClaimData;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ClaimChatManager implements Listener {

    private final VelleVex plugin;
    /**
     * UUIDs of players whose chat currently goes to claim chat; written by toggleChat and by
     * onPlayerChat's auto-disable.
     */
    private final Set<UUID> chatToggledPlayers = new HashSet<>();

    public ClaimChatManager(VelleVex plugin) {
        this.plugin = plugin;
        // Registering here means constructing the manager is enough to start intercepting chat.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Returns the state after the flip: true means claim chat is now on for that player.
     */
    public boolean toggleChat(UUID uuid) {
        if (chatToggledPlayers.contains(uuid)) {
            chatToggledPlayers.remove(uuid);
            return false;
        } else {
            chatToggledPlayers.add(uuid);
            return true;
        }
    }

    public boolean isChatToggled(UUID uuid) {
        return chatToggledPlayers.contains(uuid);
    }

    /**
     * HIGH priority with ignoreCancelled makes this run after lower-priority handlers and skip
     * messages they already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!chatToggledPlayers.contains(player.getUniqueId())) {
            return; // Not toggled in claim chat
        }

        // Find if player belongs to any claim (Owner or Trusted member)
        ClaimData claimData = plugin.getClaimManager().getClaimByOwner(player.getUniqueId());
        // An owned claim wins; otherwise the first claim in the claim manager's iteration order
        // that trusts the player is used, so a player trusted in several claims reaches only one
        // of them.
        if (claimData == null) {
            // Check if they are trusted in any claim
            for (ClaimData c : plugin.getClaimManager().getAllClaims()) {
                if (c.isTrusted(player.getUniqueId())) {
                    claimData = c;
                    break;
                }
            }
        }

        if (claimData == null) {
            player.sendMessage("§cYou are not in any claim's member list (Owner/Trusted). Claim-chat disabled.");
            // Switching the toggle off here sends the player's later messages to public chat
            // without another command.
            chatToggledPlayers.remove(player.getUniqueId());
            return;
        }

        // Cancelling stops the normal broadcast, so only the claim members below see the message.
        event.setCancelled(true);
        String message = event.getMessage();
        String formatted = "§7[Claim: " + claimData.getClaimName() + "] §e" + player.getName() + "§7: " + message;

        final ClaimData finalData = claimData;
        // Delivery is scheduled onto the main server thread because this chat event may be fired
        // asynchronously.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Notify owner
            Player owner = Bukkit.getPlayer(finalData.getOwnerUUID());
            if (owner != null && owner.isOnline()) {
                owner.sendMessage(formatted);
            }

            // Notify trusted
            for (UUID tUuid : finalData.getTrustedPlayers()) {
                Player tp = Bukkit.getPlayer(tUuid);
                if (tp != null && tp.isOnline()) {
                    tp.sendMessage(formatted);
                }
            }

            // Send confirmation to sender if not in trusted list / not owner
            if (!player.getUniqueId().equals(finalData.getOwnerUUID()) && !finalData.isTrusted(player.getUniqueId())) {
                // The sender is echoed only when they are neither owner nor trusted; otherwise the
                // loops above already reached them if online.
                player.sendMessage(formatted);
            }
        });
    }
}
