/*
 * Checks startup and persistence. Enabling from plugin.yml must write the config and bind the
 * commands. Claims, with their trust, Discord pings, subclaim, visitors and PvP flag, must come
 * back after a restart. An entry without an owner UUID must stay in the file when claims are saved
 * again. At startup, only claims whose owners have been away too long may be removed.
 */
package com.vellevex.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellevex.claim.models.ClaimData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PluginLoadTest extends ServerTest {

    @Test
    void enablesFromPluginYmlWithConfigAndCommands() {
        assertTrue(new File(folder, "plugins/VelleVex/config.yml").isFile());
        assertNotNull(plugin.getCommand("claim").getExecutor());
        assertNotNull(plugin.getCommand("baltop").getExecutor());
        // Loading the claims is expected to be the very first log line.
        assertEquals("[VelleVex] Loaded 0 claims.", server.log.get(0));
        assertTrue(server.log.contains("[VelleVex] VelleVex enabled!"));
    }

    @Test
    void claimsSurviveRestart() throws Exception {
        Player alice = join("alice", 5000);
        Player bob = join("bob", 0);
        run(alice, 5, 5, "claim");
        alice.performCommand("claim trust bob");
        alice.performCommand("claim discord <@42>");
        alice.performCommand("claim subclaim create shop 0 0 7 7");
        // Bob leaves the chunk and carol steps in, so the visitor record may change before the
        // save.
        bob.move(at(40, 40));
        server.join("carol").move(at(6, 6));
        ClaimData before = claimOf(alice);
        before.setPvpEnabled(true);
        plugin.getClaimManager().saveAll();

        start(true, false);
        ClaimData after = claimOf(alice);
        assertEquals(before.getClaimedChunks(), after.getClaimedChunks());
        assertEquals(before.getTrustedPlayers(), after.getTrustedPlayers());
        assertTrue(after.isPvpEnabled());
        // Pings are stored by member name, so alice's own ping sits under "alice".
        assertEquals("<@42>", after.getMemberDiscordPings().get("alice"));
        assertEquals(before.getVisitors(), after.getVisitors());
        ClaimData.SubClaim shop = after.getSubClaims().get("shop");
        assertEquals(7, shop.maxZ);
        assertTrue(server.log.contains("[VelleVex] Loaded 1 claims."));

        server.stop();
        // Clearing the field stops start() from stopping this already stopped server a second
        // time.
        server = null;
        Path claims = folder.toPath().resolve("plugins/VelleVex/claims.yml");
        // The two-space indent places the entry among the existing claim entries; it has an
        // ownerName but no ownerUUID.
        Files.writeString(claims, "  broken:\n    ownerName: dave\n", StandardOpenOption.APPEND); // no ownerUUID
        start(true, false);
        // Saving after loading the broken entry must not drop it from the file, nor drop alice.
        plugin.getClaimManager().saveAll();
        assertTrue(Files.readString(claims).contains("ownerName: dave"));
        assertTrue(Files.readString(claims).contains("ownerName: alice"));
    }

    @Test
    void inactivityCleanupRemovesOnlyOldOwners() throws Exception {
        Player alice = join("alice", 5000);
        Player bob = join("bob", 5000);
        run(alice, 5, 5, "claim");
        run(bob, 40, 40, "claim");
        server.quit(alice);
        server.quit(bob);
        // One owner is 31 days and one 29 days away, on either side of the cutoff that start()
        // applies.
        alice.lastPlayed = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
        bob.lastPlayed = System.currentTimeMillis() - 29L * 24 * 60 * 60 * 1000;

        start(true, false);
        assertNull(claimOf(alice));
        assertNotNull(claimOf(bob));
    }
}
