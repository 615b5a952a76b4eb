package com.vellevex.claim;

import com.vellevex.claim.models.ClaimData;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plugin in the stand-in server, in a new server folder for each test, with the "Vault" stand-in. */
public abstract class ServerTest {

    /**
     * Each test gets a fresh folder, and start() reuses it, so a restart within a test sees the
     * files already saved.
     */
    @TempDir
    public File folder;
    public Server server;
    public VelleVex plugin;

    @BeforeEach
    void startServer() throws Exception {
        start(true, false);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Stops the running server, if any, and starts a new one in the same folder. */
    public void start(boolean vault, boolean dynmap) throws Exception {
        // Stopping first keeps two servers off one folder.
        if (server != null) server.stop();
        server = new Server(folder, vault, dynmap);
        // Console output, such as messages and sounds, is thrown away.
        server.out = new PrintStream(OutputStream.nullOutputStream());
        // The plugin is loaded with the tests' class loader so the cast to VelleVex matches.
        plugin = (VelleVex) server.load(getClass().getClassLoader());
    }

    /** A player who joined with this much money. */
    public Player join(String name, double money) {
        Player player = server.join(name);
        // Without Vault there is no economy, so no balance is stored.
        if (server.economy != null) server.economy.balances.put(player.getUniqueId(), money);
        return player;
    }

    public Location at(double x, double z) {
        // y 64 is the first air layer above the stone.
        return new Location(server.world, x, 64, z);
    }

    /** The player walks to x, z and runs the command line (without its slash). */
    public void run(Player player, double x, double z, String command) {
        // The move goes through a PlayerMoveEvent. If that is cancelled, the command still runs
        // from where the player stood.
        player.move(at(x, z));
        player.performCommand(command);
    }

    public ClaimData claimOf(Player player) {
        return plugin.getClaimManager().getClaimByOwner(player.getUniqueId());
    }

    public String last(Player player) {
        // This gives null when the player has no messages.
        return player.messages.isEmpty() ? null : player.messages.get(player.messages.size() - 1);
    }
}
