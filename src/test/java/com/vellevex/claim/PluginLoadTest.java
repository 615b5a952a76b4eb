package com.vellevex.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PluginLoadTest extends ServerTest {

    @Test
    void enablesFromPluginYmlWithConfigAndCommands() {
        assertTrue(new File(folder, "plugins/VelleVex/config.yml").isFile());
        assertNotNull(plugin.getCommand("claim").getExecutor());
        assertNotNull(plugin.getCommand("baltop").getExecutor());
        assertTrue(server.log.contains("[VelleVex] VelleVex enabled!"));
    }

    @Test
    void claimWorks() throws Exception {
        Player alice = join("alice", 5000);
        run(alice, 5, 5, "claim");
        assertEquals(1, claimOf(alice).getChunkCount());
    }
}
