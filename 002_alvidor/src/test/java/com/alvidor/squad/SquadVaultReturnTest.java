package com.alvidor.squad;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.alvidor.TestHost;

import org.junit.jupiter.api.Test;

/**
 * SquadVault: a squad member killed leaves its level as fallen and is struck from the squad; one lost
 * without dying is brought back from its snapshot (the vault's own game test, run from the console beside a player).
 */
class SquadVaultReturnTest {

    @Test
    void aMemberLostWithoutDyingComesBack() throws Exception {
        Path dir = Files.createTempDirectory("vault");
        String out = TestHost.main(dir, "join Ana", "test run squadvaultdeathgametest.deadmemberisnotresurrected");
        assertTrue(out.contains("squadvaultdeathgametest.deadmemberisnotresurrected passed"), out);
    }
}
