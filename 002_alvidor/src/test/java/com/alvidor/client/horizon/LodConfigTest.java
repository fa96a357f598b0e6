package com.alvidor.client.horizon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Far horizon settings: a lod.json from an older settings revision is reset to factory
 *  values but keeps its haze band, which is held to its limits (at least 64 blocks wide), and the
 *  file is written back at the current revision so the reset happens once. */
class LodConfigTest {

    @Test
    void oldRevisionResetsButKeepsHaze() throws Exception {
        Path game = Files.createTempDirectory("lod");
        System.setProperty("alvidor.gamedir", game.toString());
        Path file = game.resolve("config/alvidor/lod.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"settingsRev\":6,\"enabled\":false,\"radiusBlocks\":99999,"
                + "\"hazeStart\":5000,\"hazeEnd\":100}");

        LodConfig.load();
        assertTrue(LodConfig.enabled);
        assertEquals(12288, LodConfig.radiusBlocks);
        assertEquals(4096, LodConfig.hazeStart);
        assertEquals(4160, LodConfig.hazeEnd);

        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(7, saved.get("settingsRev").getAsInt());
        assertEquals(4096, saved.get("hazeStart").getAsInt());
        assertEquals(12288, saved.get("radiusBlocks").getAsInt());
    }
}
