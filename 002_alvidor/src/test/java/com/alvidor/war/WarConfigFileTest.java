/*
 * Writes a war config file with npc_campaigns set to false and checks that an operator's debug
 * intercept scene is refused.
 */
package com.alvidor.war;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.alvidor.TestHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** War campaigns: the off-switch in {@code config/alvidor-war.toml} keeps NPC columns home. */
class WarConfigFileTest {

    @Test
    void npcCampaignsOffInTheFileRefusesAnNpcColumn(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/alvidor-war.toml"), "npc_campaigns = false\n");
        // Ana is joined and made an operator before she runs the debug command; the refusal is
        // matched by its translation key, addressed to her.
        String out = TestHost.main(game, "join Ana", "op Ana", "as Ana kenshi debug war scene intercept");
        assertTrue(out.contains("[to Ana] alvidor.war.refuse.npc_off"), out);
    }
}
