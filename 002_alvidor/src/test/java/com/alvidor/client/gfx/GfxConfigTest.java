package com.alvidor.client.gfx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Graphics settings: a hand-edited graphics.json from an older lamp revision loads with
 *  its values held to their ranges, only the lamp strength reset, and is written back at the
 *  current revision. */
class GfxConfigTest {

    @Test
    void oldLampRevisionMigratesAndRangesHold() throws Exception {
        Path game = Files.createTempDirectory("gfx");
        System.setProperty("alvidor.gamedir", game.toString());
        Path file = game.resolve("config/alvidor/graphics.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"settingsRev\":1,\"shadowRev\":1,\"lampRev\":2,"
                + "\"pointLightStrength\":3.0,\"renderScale\":3.0,\"bloomScale\":0,\"tint\":[-1,0.5],"
                + "\"exposure\":2.5,\"sunShadowRes\":3000,\"hdr\":false}");

        GfxConfig.load();
        assertEquals(1.0f, GfxConfig.pointLightStrength);
        assertEquals(2.0f, GfxConfig.renderScale);
        assertEquals(1, GfxConfig.bloomScale);
        assertArrayEquals(new float[]{0.7147436f, 1.0f, 0.8299433f}, GfxConfig.tint);
        assertEquals(2.5f, GfxConfig.exposure);
        assertEquals(3000, GfxConfig.sunShadowRes);
        assertFalse(GfxConfig.hdr);
        // Fields absent from the file keep their defaults.
        assertEquals(2, GfxConfig.cloudQuality);

        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(3, saved.get("lampRev").getAsInt());
        assertEquals(1.0f, saved.get("pointLightStrength").getAsFloat());
        assertEquals(2.0f, saved.get("renderScale").getAsFloat());
        assertEquals(3000, saved.get("sunShadowRes").getAsInt());
        assertFalse(Files.exists(file.resolveSibling("graphics.json.tmp")));
    }
}
