package com.alvidor.client.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Movable HUD blocks: a corrupt layout file loads as "nothing moved"; offsets back at
 *  (0,0) are dropped, negative ones are kept, and a save replaces the corrupt file with one that
 *  loads back the same. */
class HudLayoutConfigTest {

    @Test
    void corruptLayoutFallsBackAndSaveRoundTrips() throws Exception {
        Path game = Files.createTempDirectory("hud");
        System.setProperty("alvidor.gamedir", game.toString());
        Path file = game.resolve("config/alvidor-hud-layout.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"hunger\": [12, oops");

        HudLayoutConfig.load();
        assertArrayEquals(new double[]{0, 0}, HudLayoutConfig.offset("hunger"));
        assertTrue(HudLayoutConfig.snapshot().isEmpty());

        HudLayoutConfig.set("hunger", -30, 4.5);
        HudLayoutConfig.set("stamina", 10, 10);
        HudLayoutConfig.set("stamina", 0, 0);
        HudLayoutConfig.save();

        HudLayoutConfig.load();
        assertEquals(1, HudLayoutConfig.snapshot().size());
        assertArrayEquals(new double[]{-30, 4.5}, HudLayoutConfig.offset("hunger"));
        assertArrayEquals(new double[]{0, 0}, HudLayoutConfig.offset("stamina"));
    }
}
