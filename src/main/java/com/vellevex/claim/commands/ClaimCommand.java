/*
 * Runs the /claim player command. With no arguments it buys the chunk the player stands in.
 * Otherwise the first argument picks a private handler. Each handler finds the claim it needs
 * through the plugin's ClaimManager: the player's own claim by owner UUID, the claim under the
 * player's feet by chunk, or another claim by name. Handlers that change a ClaimData themselves
 * call saveAll afterwards. Chunk purchases and rents take money from the player's economy balance,
 * while shields are paid from the claim's own wallet.
 */
package com.vellevex.claim.commands;

import com.vellevex.claim.VelleVex;
import com.vellevex.claim.managers.ClaimManager;
import com.vellevex.claim.managers.EconomyManager;
import com.vellevex.claim.models.ClaimData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Holds only the plugin reference. All claim state is read through the plugin's managers on each
 * call, so the instance keeps nothing between commands.
 */
public class ClaimCommand implements CommandExecutor, TabCompleter {

    /**
     * Feeds both the default usage text and the first-argument tab completions. It is not derived
     * from the switch in onCommand, so a new subcommand needs adding in both places.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "unclaim", "trust", "untrust", "rename", "sethome", "home", "welcome", "farewell",
            "info", "visitors", "like", "deposit", "settings", "upgrades", "admin", "chat",
            "border", "attack", "shield", "ally", "unally", "subclaim", "rent", "discord");
    /**
     * Second-argument completions for subclaim, matching the actions that subclaim() accepts.
     */
    private static final List<String> SUBCLAIM_ACTIONS = List.of("create", "delete", "list", "setrent");

    private final VelleVex plugin;

    public ClaimCommand(VelleVex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every handler needs a location and UUID, so non-player senders are turned away before
        // any dispatch.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }
        if (args.length == 0) {
            claimChunk(player);
            return true;
        }

        // Matching is done on the lowercased argument, so "/claim HOME" works; anything unmatched
        // lists all subcommands.
        switch (args[0].toLowerCase()) {
            case "unclaim" -> unclaim(player);
            case "trust" -> trust(player, args, true);
            case "untrust" -> trust(player, args, false);
            case "rename" -> rename(player, args);
            case "sethome" -> setHome(player);
            case "home" -> home(player);
            case "welcome" -> message(player, args, true);
            case "farewell" -> message(player, args, false);
            case "info" -> info(player);
            case "visitors" -> visitors(player);
            case "like" -> like(player, args);
            case "deposit" -> deposit(player, args);
            case "settings" -> plugin.getSettingsGUI().open(player);
            case "upgrades" -> plugin.getUpgradesGUI().open(player);
            case "admin" -> admin(player, args);
            // The toggle's returned flag picks the reply: true is reported as on.
            case "chat" -> player.sendMessage(plugin.getClaimChatManager().toggleChat(player.getUniqueId())
                    ? "§aClaim chat on." : "§cClaim chat off.");
            case "border" -> player.sendMessage(plugin.getBorderVisualizer().toggleVisualization(player)
                    ? "§aClaim border view on." : "§cClaim border view off.");
            case "attack" -> attack(player);
            case "shield" -> shield(player, args);
            case "ally" -> ally(player, args);
            case "unally" -> unally(player, args);
            case "subclaim" -> subclaim(player, args);
            case "rent" -> rent(player);
            case "discord" -> discord(player, args);
            default -> usage(player, "[" + String.join("|", SUBCOMMANDS) + "]");
        }
        return true;
    }

    // =========================================================
    // CLAIM / UNCLAIM
    // =========================================================

    private void claimChunk(Player player) {
        ClaimManager cm = plugin.getClaimManager();
        EconomyManager eco = plugin.getEconomyManager();
        UUID uuid = player.getUniqueId();
        Chunk chunk = player.getLocation().getChunk();

        // Runs the checks in order (taken, adjacency, funds) before any money moves, so a refused
        // claim costs nothing.
        ClaimData here = cm.getClaimByChunk(chunk);
        if (here != null) {
            player.sendMessage("§cThis chunk is already claimed by §e" + here.getClaimName() + "§c.");
            return;
        }
        ClaimData own = cm.getClaimByOwner(uuid);
        // Adjacency is only required once the player owns a claim, so the first chunk can be
        // anywhere unclaimed.
        if (own != null && !cm.isAdjacentToOwnClaim(uuid, chunk)) {
            player.sendMessage("§cThis chunk must be next to your claim.");
            return;
        }
        int cost = cm.getNextChunkCost(uuid);
        if (!eco.has(player, cost)) {
            player.sendMessage("§cYou need " + eco.format(cost) + " to claim this chunk.");
            return;
        }
        // Payment is taken before the manager creates or extends the claim.
        eco.withdraw(player, cost);
        // No existing claim means this chunk starts a new one under the player's name; otherwise
        // it is added to their claim.
        if (own == null) {
            cm.createClaim(uuid, player.getName(), chunk);
        } else {
            cm.addChunk(uuid, chunk);
        }
        player.sendMessage("§aChunk claimed for " + eco.format(cost) + ".");
        // Refreshes the map integration after claim shapes change, as unclaim does too.
        plugin.getMapIntegrationManager().updateMap();
    }

    private void unclaim(Player player) {
        ClaimData data = ownClaim(player);
        if (data == null) return;
        Chunk chunk = player.getLocation().getChunk();
        // Only the chunk under the player can be removed, matched by the manager's chunk key.
        if (!data.hasChunk(ClaimManager.chunkKey(chunk))) {
            player.sendMessage("§cThis chunk is not part of your claim.");
            return;
        }
        plugin.getClaimManager().removeChunk(player.getUniqueId(), chunk);
        // The count is read after removal, so 0 means the player just removed their only remaining
        // chunk.
        player.sendMessage(data.getChunkCount() == 0
                ? "§aChunk unclaimed. That was your last chunk, so your claim is gone."
                : "§aChunk unclaimed.");
        plugin.getMapIntegrationManager().updateMap();
    }

    // =========================================================
    // MEMBERS / NAME / HOME / MESSAGES
    // =========================================================

    private void trust(Player player, String[] args, boolean trust) {
        // Arguments are checked before the claim lookup, so a player without a claim still sees
        // the usage line first.
        if (args.length < 2) {
            usage(player, (trust ? "trust" : "untrust") + " <player>");
            return;
        }
        ClaimData data = ownClaim(player);
        if (data == null) return;
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // Rejects names that have never joined, so that a UUID is not stored for an unknown
        // player.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            player.sendMessage("§c" + args[1] + " has never joined this server.");
            return;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage("§cYou own this claim.");
            return;
        }
        // One method serves both trust and untrust; the flag picks add or remove and the reply.
        if (trust) {
            data.addTrusted(target.getUniqueId());
            player.sendMessage("§a" + args[1] + " is now trusted in your claim.");
        } else {
            data.removeTrusted(target.getUniqueId());
            player.sendMessage("§a" + args[1] + " is no longer trusted in your claim.");
        }
        plugin.getClaimManager().saveAll();
    }

    private void rename(Player player, String[] args) {
        if (args.length < 2) {
            usage(player, "rename <name>");
            return;
        }
        if (ownClaim(player) == null) return;
        // Only args[1] is used, so a name is one word and extra words are dropped. A false result
        // from the manager is reported as a name clash.
        if (!plugin.getClaimManager().renameClaim(player.getUniqueId(), args[1])) {
            player.sendMessage("§cThe name " + args[1] + " is already taken.");
            return;
        }
        player.sendMessage("§aYour claim is now called §e" + args[1] + "§a.");
    }

    private void setHome(Player player) {
        ClaimData data = ownClaim(player);
        if (data == null) return;
        Location loc = player.getLocation();
        // The home must lie in one of the player's own chunks.
        if (!data.hasChunk(ClaimManager.chunkKey(loc.getChunk()))) {
            player.sendMessage("§cYou must stand in your own claim to set its home.");
            return;
        }
        // Stores the world by name plus exact position and facing, so the teleport restores where
        // the player looked.
        data.setHome(loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        plugin.getClaimManager().saveAll();
        player.sendMessage("§aClaim home set.");
    }

    private void home(Player player) {
        ClaimData data = ownClaim(player);
        if (data == null) return;
        if (!data.hasHome()) {
            player.sendMessage("§cYour claim has no home. Set one with §e/claim sethome§c.");
            return;
        }
        // The world is looked up by the stored name at teleport time.
        player.teleport(new Location(Bukkit.getWorld(data.getHomeWorld()),
                data.getHomeX(), data.getHomeY(), data.getHomeZ(), data.getHomeYaw(), data.getHomePitch()));
        player.sendMessage("§aTeleported to your claim home.");
    }

    private void message(Player player, String[] args, boolean welcome) {
        if (args.length < 2) {
            usage(player, (welcome ? "welcome" : "farewell") + " <text>");
            return;
        }
        ClaimData data = ownClaim(player);
        if (data == null) return;
        // Joins every word after the subcommand, so "/claim welcome Hi there" stores "Hi there".
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        if (welcome) {
            data.setWelcomeMessage(text);
        } else {
            data.setFarewellMessage(text);
        }
        plugin.getClaimManager().saveAll();
        player.sendMessage("§a" + (welcome ? "Welcome" : "Farewell") + " message set.");
    }

    // =========================================================
    // INFO / VISITORS / LIKES
    // =========================================================

    private void info(Player player) {
        // Works for any player on any claimed chunk, not only the owner.
        ClaimData data = plugin.getClaimManager().getClaimByChunk(player.getLocation().getChunk());
        if (data == null) {
            player.sendMessage("§7This chunk is unclaimed.");
            return;
        }
        List<String> allies = new ArrayList<>();
        // Allies are stored as owner UUIDs and shown by claim name. Owners who no longer have a
        // claim are left out.
        for (UUID allyOwner : data.getAlliancedClaims()) {
            ClaimData ally = plugin.getClaimManager().getClaimByOwner(allyOwner);
            if (ally != null) allies.add(ally.getClaimName());
        }
        player.sendMessage("§6Claim: §e" + data.getClaimName());
        player.sendMessage("§7Owner: §f" + data.getOwnerName());
        player.sendMessage("§7Chunks: §f" + data.getChunkCount());
        player.sendMessage("§7Likes: §f" + data.getLikes().size());
        player.sendMessage("§7Allies: §f" + (allies.isEmpty() ? "none" : String.join(", ", allies)));
        if (data.isShielded()) {
            // Integer division truncates to whole minutes, e.g. 119999 ms left shows as 1 minute.
            player.sendMessage("§7Shield: §f" + data.getShieldRemainingMs() / 1000 / 60 + " minute(s) left");
        }
    }

    private void visitors(Player player) {
        ClaimData data = ownClaim(player);
        if (data == null) return;
        if (data.getVisitors().isEmpty()) {
            player.sendMessage("§7Your claim has had no visitors yet.");
            return;
        }
        List<Map.Entry<String, Long>> entries = new ArrayList<>(data.getVisitors().entrySet());
        // Sorts by timestamp descending, so the most recent visitor is listed first.
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        long now = System.currentTimeMillis();
        player.sendMessage("§6Visitors of §e" + data.getClaimName() + "§6:");
        for (Map.Entry<String, Long> e : entries) {
            // Elapsed time is truncated to whole minutes, e.g. a visit 150000 ms ago shows "2 min
            // ago".
            player.sendMessage("§e" + e.getKey() + " §7- " + (now - e.getValue()) / 1000 / 60 + " min ago");
        }
    }

    private void like(Player player, String[] args) {
        if (args.length < 2) {
            usage(player, "like <claimName>");
            return;
        }
        // Any claim can be liked by name; the player's own claim is not excluded.
        ClaimData data = findClaim(player, args[1]);
        if (data == null) return;
        // The toggle's result decides the reply: true means a like was added, false that it was
        // removed.
        boolean liked = data.toggleLike(player.getUniqueId());
        plugin.getClaimManager().saveAll();
        player.sendMessage(liked
                ? "§aYou liked §e" + data.getClaimName() + "§a."
                : "§eYou unliked " + data.getClaimName() + ".");
    }

    // =========================================================
    // WALLET / ADMIN
    // =========================================================

    private void deposit(Player player, String[] args) {
        if (args.length < 2) {
            usage(player, "deposit <amount>");
            return;
        }
        ClaimData data = ownClaim(player);
        if (data == null) return;
        // Rejects non-numbers and non-finite values; the sign is checked separately below.
        Double amount = parseDouble(player, args[1]);
        if (amount == null) return;
        EconomyManager eco = plugin.getEconomyManager();
        if (amount <= 0) {
            player.sendMessage("§cThe amount must be positive.");
            return;
        }
        if (!eco.has(player, amount)) {
            player.sendMessage("§cYou don't have " + eco.format(amount) + ".");
            return;
        }
        // Moves money from the player's balance into the claim wallet, which shield purchases
        // later draw on.
        eco.withdraw(player, amount);
        data.deposit(amount);
        plugin.getClaimManager().saveAll();
        player.sendMessage("§aDeposited " + eco.format(amount) + ". Claim wallet: §e" + eco.format(data.getWallet()));
    }

    private void admin(Player player, String[] args) {
        // Permission is checked before the argument count, so players without it never see the
        // usage.
        if (!player.hasPermission("claims.admin")) {
            player.sendMessage("§cYou don't have permission to do that.");
            return;
        }
        if (args.length < 2) {
            usage(player, "admin <claimName>");
            return;
        }
        ClaimData data = findClaim(player, args[1]);
        if (data == null) return;
        plugin.getSettingsGUI().openForAdmin(player, data);
    }

    // =========================================================
    // SIEGE / SHIELD
    // =========================================================

    private void attack(Player player) {
        ClaimData data = plugin.getClaimManager().getClaimByChunk(player.getLocation().getChunk());
        if (data == null) {
            player.sendMessage("§cThere is no claim here to attack.");
            return;
        }
        // Blocks self-attack only; every other rule is left to the siege manager.
        if (data.getOwnerUUID().equals(player.getUniqueId())) {
            player.sendMessage("§cYou can't attack your own claim.");
            return;
        }
        plugin.getSiegeManager().startSiege(player, data);
    }

    private void shield(Player player, String[] args) {
        if (args.length < 2) {
            usage(player, "shield <hours>");
            return;
        }
        ClaimData data = ownClaim(player);
        if (data == null) return;
        Integer hours = parseInt(player, args[1]);
        if (hours == null) return;
        if (hours <= 0) {
            player.sendMessage("§cThe hours must be positive.");
            return;
        }
        // Cost scales linearly with the configured hourly rate, default 1000, e.g. 3 hours cost
        // 3000. It is drawn from the claim wallet, not the player.
        double cost = hours * plugin.getConfig().getDouble("shield.cost-per-hour", 1000);
        if (!data.withdraw(cost)) {
            player.sendMessage("§cInsufficient funds in claim wallet! A " + hours + " hour shield costs "
                    + plugin.getEconomyManager().format(cost) + ".");
            return;
        }
        // An active shield is extended from its current end; an expired one starts now. E.g. 1
        // hour left plus 2 bought ends in 3 hours.
        long from = Math.max(data.getShieldUntil(), System.currentTimeMillis());
        // The long literal makes the product a long. With int arithmetic, hours of 597 or more
        // would overflow.
        data.setShieldUntil(from + hours * 3600000L);
        plugin.getClaimManager().saveAll();
        player.sendMessage("§aShield bought for " + plugin.getEconomyManager().format(cost)
                + ". It ends in " + data.getShieldRemainingMs() / 1000 / 60 + " minute(s).");
    }

    // =========================================================
    // ALLIANCES
    // =========================================================

    private void ally(Player player, String[] args) {
        // Alliances form in two steps. Owner A's ally command on claim B records a pending request
        // on B. When B's owner runs ally on A, B's pending entry from A turns it into a mutual
        // alliance.
        if (args.length < 2) {
            usage(player, "ally <claimName>");
            return;
        }
        ClaimData own = ownClaim(player);
        if (own == null) return;
        ClaimData target = findClaim(player, args[1]);
        if (target == null) return;
        if (target == own) {
            player.sendMessage("§cYou can't ally with your own claim.");
            return;
        }
        if (own.isAllied(target.getOwnerUUID())) {
            player.sendMessage("§cYou are already allied with " + target.getClaimName() + ".");
            return;
        }
        // Slots are checked on both sides before anything is written, so neither claim can exceed
        // its limit.
        if (own.getAlliancedClaims().size() >= allySlots(own)) {
            player.sendMessage("§cYour claim has no free alliance slot.");
            return;
        }
        if (target.getAlliancedClaims().size() >= allySlots(target)) {
            player.sendMessage("§c" + target.getClaimName() + " has no free alliance slot.");
            return;
        }

        Player targetOwner = Bukkit.getPlayer(target.getOwnerUUID());
        // The target owner is only messaged when online; the request itself is saved either way.
        boolean targetOnline = targetOwner != null && targetOwner.isOnline();
        // A pending request on the player's own claim from the target's owner means this command
        // is an acceptance.
        if (own.hasPendingAlliance(target.getOwnerUUID())) {
            own.addAlliance(target.getOwnerUUID());
            target.addAlliance(own.getOwnerUUID());
            // Only this claim's pending entry is cleared, since the request was stored on the
            // accepting side.
            own.removePendingAlliance(target.getOwnerUUID());
            plugin.getClaimManager().saveAll();
            player.sendMessage("§aYour claim is now allied with §e" + target.getClaimName() + "§a.");
            if (targetOnline) {
                targetOwner.sendMessage("§aYour claim is now allied with §e" + own.getClaimName() + "§a.");
            }
            return;
        }
        // The request is keyed by the sender's UUID, which equals their claim's owner UUID because
        // own was found by owner.
        target.addPendingAlliance(player.getUniqueId());
        plugin.getClaimManager().saveAll();
        player.sendMessage("§aAlliance request sent to §e" + target.getClaimName() + "§a.");
        if (targetOnline) {
            targetOwner.sendMessage("§e" + own.getClaimName() + " §7wants to ally with your claim. Accept with §e/claim ally "
                    + own.getClaimName() + "§7.");
        }
    }

    private void unally(Player player, String[] args) {
        if (args.length < 2) {
            usage(player, "unally <claimName>");
            return;
        }
        ClaimData own = ownClaim(player);
        if (own == null) return;
        ClaimData target = findClaim(player, args[1]);
        if (target == null) return;
        // Only this side's alliance list is checked, but both sides are cleared below.
        if (!own.isAllied(target.getOwnerUUID())) {
            player.sendMessage("§cYou are not allied with " + target.getClaimName() + ".");
            return;
        }
        own.removeAlliance(target.getOwnerUUID());
        target.removeAlliance(own.getOwnerUUID());
        plugin.getClaimManager().saveAll();
        player.sendMessage("§eYour alliance with " + target.getClaimName() + " has ended.");
    }

    private int allySlots(ClaimData data) {
        // Slots are the configured base (default 1) plus the claim's purchased extras, e.g. 1 + 2
        // = 3 allies.
        return plugin.getConfig().getInt("alliance.max-allies", 1) + data.getExtraAllianceSlots();
    }

    // =========================================================
    // SUB-CLAIMS / RENT
    // =========================================================

    private void subclaim(Player player, String[] args) {
        // A missing action becomes "", which falls to default and shows the usage.
        String action = args.length < 2 ? "" : args[1].toLowerCase();
        // Minimum argument counts include "subclaim" itself, e.g. create needs args[0] to args[6],
        // which is 7.
        boolean argsOk = switch (action) {
            case "create" -> args.length >= 7;
            case "delete" -> args.length >= 3;
            case "list" -> true;
            case "setrent" -> args.length >= 5;
            default -> false;
        };
        if (!argsOk) {
            usage(player, "subclaim create <name> <x1> <z1> <x2> <z2> | delete <name> | list | setrent <name> <price> <days>");
            return;
        }
        ClaimData data = ownClaim(player);
        if (data == null) return;
        Map<String, ClaimData.SubClaim> subClaims = data.getSubClaims();

        if (action.equals("list")) {
            if (subClaims.isEmpty()) {
                player.sendMessage("§7Your claim has no sub-claims.");
                return;
            }
            player.sendMessage("§6Sub-claims of §e" + data.getClaimName() + "§6:");
            for (ClaimData.SubClaim sc : subClaims.values()) {
                String terms;
                // A tenant is shown first, with the stored expiry even if it has passed. Otherwise
                // a positive day count marks the sub-claim as offered for rent.
                if (sc.tenantUUID != null) {
                    terms = "§7rented by §f" + sc.tenantName + " §7until §f"
                            + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(sc.rentExpiry));
                } else if (sc.rentDurationDays > 0) {
                    terms = "§7for rent: §f" + plugin.getEconomyManager().format(sc.rentPrice)
                            + " §7for §f" + sc.rentDurationDays + " §7day(s)";
                } else {
                    terms = "§7not for rent";
                }
                player.sendMessage("§e" + sc.name + " §7(" + sc.minX + ", " + sc.minZ + ") - (" + sc.maxX + ", " + sc.maxZ + ") " + terms);
            }
            return;
        }

        String name = args[2];
        // Sub-claims are keyed by lowercase name, so names are unique regardless of case while the
        // typed case is kept for display.
        String key = name.toLowerCase();
        if (action.equals("create")) {
            Integer x1 = parseInt(player, args[3]);
            // Each parse runs only if the previous one succeeded, so at most one "not a number"
            // message is sent.
            Integer z1 = x1 == null ? null : parseInt(player, args[4]);
            Integer x2 = z1 == null ? null : parseInt(player, args[5]);
            Integer z2 = x2 == null ? null : parseInt(player, args[6]);
            if (z2 == null) return;
            // Normalises the corners so any two opposite corners work, e.g. (10,5) and (-3,20)
            // give (-3,5) to (10,20).
            int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
            int minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);
            if (subClaims.containsKey(key)) {
                player.sendMessage("§cA sub-claim named " + name + " already exists.");
                return;
            }
            String world = player.getLocation().getWorld().getName();
            // A shift by 4 floor-divides block coordinates into chunk coordinates, also for
            // negatives (-3 >> 4 is -1). Every chunk the rectangle touches in the player's current
            // world must belong to the claim.
            for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                    if (!data.hasChunk(ClaimManager.chunkKey(world, cx, cz))) {
                        player.sendMessage("§cThe sub-claim must lie entirely inside your claim.");
                        return;
                    }
                }
            }
            if (data.subClaimOverlaps(minX, minZ, maxX, maxZ, name)) {
                player.sendMessage("§cThe sub-claim overlaps another sub-claim.");
                return;
            }
            subClaims.put(key, new ClaimData.SubClaim(name, minX, minZ, maxX, maxZ));
            plugin.getClaimManager().saveAll();
            player.sendMessage("§aSub-claim §e" + name + " §acreated from (" + minX + ", " + minZ + ") to (" + maxX + ", " + maxZ + ").");
            return;
        }

        // delete and setrent find the sub-claim by the same lowercase key.
        ClaimData.SubClaim sc = subClaims.get(key);
        if (sc == null) {
            player.sendMessage("§cYour claim has no sub-claim named " + name + ".");
            return;
        }
        if (action.equals("delete")) {
            subClaims.remove(key);
            plugin.getClaimManager().saveAll();
            player.sendMessage("§aSub-claim §e" + sc.name + " §adeleted.");
            return;
        }
        // setrent
        Double price = parseDouble(player, args[3]);
        Integer days = price == null ? null : parseInt(player, args[4]);
        if (days == null) return;
        // A price of 0 is allowed; days must be positive, because rent() treats 0 days as not for
        // rent.
        if (price < 0 || days <= 0) {
            player.sendMessage("§cThe price can't be negative and the days must be positive.");
            return;
        }
        // Changing the terms leaves any current tenant and expiry untouched.
        sc.rentPrice = price;
        sc.rentDurationDays = days;
        plugin.getClaimManager().saveAll();
        player.sendMessage("§aSub-claim §e" + sc.name + " §ais for rent: " + plugin.getEconomyManager().format(price)
                + " for " + days + " day(s).");
    }

    private void rent(Player player) {
        Location loc = player.getLocation();
        ClaimData data = plugin.getClaimManager().getClaimByChunk(loc.getChunk());
        // Owners cannot rent in their own claim.
        if (data == null || data.getOwnerUUID().equals(player.getUniqueId())) {
            player.sendMessage("§cYou must stand in someone else's claim to rent a sub-claim.");
            return;
        }
        ClaimData.SubClaim sc = null;
        for (ClaimData.SubClaim candidate : data.getSubClaims().values()) {
            // Uses the block under the player; the first sub-claim containing it wins.
            if (candidate.contains(loc.getBlockX(), loc.getBlockZ())) {
                sc = candidate;
                break;
            }
        }
        if (sc == null) {
            player.sendMessage("§cThere is no sub-claim here.");
            return;
        }
        if (sc.rentDurationDays <= 0) {
            player.sendMessage("§cThe sub-claim " + sc.name + " is not for rent.");
            return;
        }
        long now = System.currentTimeMillis();
        // An expired tenancy no longer blocks renting, so anyone, including the previous tenant,
        // can rent it again.
        if (sc.tenantUUID != null && !sc.isExpired(now)) {
            player.sendMessage("§cThe sub-claim " + sc.name + " is already rented by " + sc.tenantName + ".");
            return;
        }
        EconomyManager eco = plugin.getEconomyManager();
        if (!eco.has(player, sc.rentPrice)) {
            player.sendMessage("§cYou need " + eco.format(sc.rentPrice) + " to rent " + sc.name + ".");
            return;
        }
        // Rent goes from the renter's balance into the claim wallet, not to the owner's balance.
        eco.withdraw(player, sc.rentPrice);
        data.deposit(sc.rentPrice);
        sc.tenantUUID = player.getUniqueId();
        sc.tenantName = player.getName();
        // One day is 86400000 ms; the long literal keeps the multiplication in long, e.g. 7 days
        // add 604800000 ms.
        sc.rentExpiry = now + sc.rentDurationDays * 86400000L;
        plugin.getClaimManager().saveAll();
        player.sendMessage("§aYou rented §e" + sc.name + " §afor " + sc.rentDurationDays + " day(s) for "
                + eco.format(sc.rentPrice) + ".");
    }

    // =========================================================
    // DISCORD
    // =========================================================

    private void discord(Player player, String[] args) {
        if (args.length < 2) {
            usage(player, "discord <discordId>");
            return;
        }
        ClaimData data = plugin.getClaimManager().getClaimByOwner(player.getUniqueId());
        if (data == null) {
            // Falls back to the first claim, in the manager's iteration order, whose trusted list
            // holds the player.
            for (ClaimData c : plugin.getClaimManager().getAllClaims()) {
                if (c.isTrusted(player.getUniqueId())) {
                    data = c;
                    break;
                }
            }
        }
        if (data == null) {
            player.sendMessage("§cYou are not in any claim's member list (Owner/Trusted).");
            return;
        }
        // Stores the given ID under the player's name on that claim, without any check of its
        // format.
        data.setDiscordPing(player.getName(), args[1]);
        plugin.getClaimManager().saveAll();
        player.sendMessage("§aSiege alerts for §e" + data.getClaimName() + " §awill ping " + args[1] + ".");
    }

    // =========================================================
    // TAB COMPLETION
    // =========================================================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        // Suggestions are given for the first two arguments only; other positions get an empty
        // list.
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("trust") || sub.equals("untrust")) {
                // untrust also suggests online players, not the claim's trusted list.
                for (Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
            } else if (sub.equals("subclaim")) {
                options.addAll(SUBCLAIM_ACTIONS);
            }
        }
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        // Keeps options starting with the last typed word, ignoring case, e.g. "un" leaves
        // unclaim, untrust and unally.
        options.removeIf(option -> !option.toLowerCase().startsWith(typed));
        return options;
    }

    // =========================================================
    // HELPERS
    // =========================================================

    private ClaimData ownClaim(Player player) {
        // Sends the error itself, so callers only need to return on null.
        ClaimData data = plugin.getClaimManager().getClaimByOwner(player.getUniqueId());
        if (data == null) player.sendMessage("§cYou don't have a claim.");
        return data;
    }

    /**
     * Also reports the failure itself; callers just return on null.
     */
    private ClaimData findClaim(Player player, String name) {
        ClaimData data = plugin.getClaimManager().getClaimByName(name);
        if (data == null) player.sendMessage("§cThere is no claim named " + name + ".");
        return data;
    }

    private void usage(Player player, String text) {
        player.sendMessage("§cUsage: /claim " + text);
    }

    private Integer parseInt(Player player, String text) {
        // Out-of-range input such as "99999999999" also throws and gets the same message.
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            player.sendMessage("§c" + text + " is not a number.");
            return null;
        }
    }

    private Double parseDouble(Player player, String text) {
        try {
            double value = Double.parseDouble(text);
            // Double.parseDouble accepts "NaN", "Infinity" and overflowing values such as "1e400";
            // rethrowing sends them down the same error path.
            if (!Double.isFinite(value)) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException e) {
            player.sendMessage("§c" + text + " is not a number.");
            return null;
        }
    }
}
