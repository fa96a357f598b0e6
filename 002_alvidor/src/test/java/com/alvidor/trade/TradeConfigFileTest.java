/*
 * Writes a trade config file capping the ambush chance at 0.1, then runs a debug ambush command
 * against that game folder and checks that the reported chance is 10%.
 */
package com.alvidor.trade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.alvidor.TestHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Caravans: the ambush chance cap in {@code config/alvidor-trade.toml} bounds a caravan's ambush odds. */
class TradeConfigFileTest {

    @Test
    void theChanceCapInTheFileBoundsTheAmbushChance(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/alvidor-trade.toml"), "chance_cap = 0.1\n");
        // The expected 10% is the 0.1 cap written as a percentage.
        String out = TestHost.main(game, "kenshi debug trade ambush 0.9 1 1");
        assertTrue(out.contains("шанс засады 10%"), out);
    }
}
