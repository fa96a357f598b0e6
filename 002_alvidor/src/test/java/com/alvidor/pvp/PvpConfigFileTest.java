package com.alvidor.pvp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.alvidor.TestHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PvP: the dedicated server's PvP mode comes from its config file, {@code config/alvidor-pvp.toml}. */
class PvpConfigFileTest {

    private static final String[] ADMIN = {"join Ana", "op Ana", "as Ana kenshi admin pvp status Ana",
            "as Ana kenshi admin pvp set Ana peace", "as Ana kenshi admin pvp set Ana pvp", "as Ana kenshi admin pvp status Ana"};

    /** The first start writes the file with the defaults and comments; the admin's choice in it then rules the server. */
    @Test
    void theFirstStartWritesTheFileAndTheAdminsChoiceRules(@TempDir Path game) throws Exception {
        TestHost.main(game);
        Path file = game.resolve("config/alvidor-pvp.toml");
        String written = Files.readString(file);
        assertTrue(written.contains("pvp_mode = \"open\"") && written.contains("#Режим PvP сервера:")
                && written.contains("min_pvp_minutes = 120") && written.contains("#Range: 0 ~ 10080"), written);

        Files.writeString(file, written.replace("pvp_mode = \"open\"", "pvp_mode = \"choice\""));
        String out = TestHost.main(game, ADMIN);
        assertTrue(out.contains("alvidor.cmd.admin.pvp.status Ana choice alvidor.pvp.state.peace"), out);
        assertTrue(out.contains("alvidor.cmd.admin.pvp.set Ana alvidor.pvp.state.peace"), out);
        assertTrue(out.contains("alvidor.cmd.admin.pvp.set Ana alvidor.pvp.state.pvp"), out);
        assertTrue(out.contains("alvidor.cmd.admin.pvp.status Ana choice alvidor.pvp.state.pvp"), out);
    }

    /** A mode the spec refuses leaves the default, open (the admin can't set a player's peace), and is written back so. */
    @Test
    void aModeTheSpecRefusesLeavesOpen(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/alvidor-pvp.toml"), "pvp_mode = \"war\"\n");
        String out = TestHost.main(game, ADMIN);
        assertTrue(out.contains("alvidor.cmd.admin.pvp.status Ana open"), out);
        assertTrue(out.lines().anyMatch(l -> l.equals("[to Ana] alvidor.pvp.refuse.mode")), out); // her peace is refused
        String corrected = Files.readString(game.resolve("config/alvidor-pvp.toml"));
        assertTrue(corrected.contains("pvp_mode = \"open\"") && corrected.contains("ash_minutes = 60"), corrected);
    }
}
