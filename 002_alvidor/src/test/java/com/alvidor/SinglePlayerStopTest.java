package com.alvidor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** When single player's input ends its server stops as a dedicated one does: the player leaves, the event journal is closed. */
class SinglePlayerStopTest {
    @Test
    void theEndOfTheInputStopsTheServer(@TempDir Path game) throws Exception {
        String out = TestHost.clientMain(game, "kenshi perf");
        assertTrue(out.contains("Player left the game"), out);
        List<String> journal = Files.readAllLines(game.resolve("kenshi_events.log"));
        assertTrue(journal.get(journal.size() - 1).endsWith("[server] сервер остановлен"), String.join("\n", journal));
    }
}
