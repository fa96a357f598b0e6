package com.alvidor.combat.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;

import org.junit.jupiter.api.Test;

/** Melee swings: the blade traces come in through the reload listener SwingEvents adds on the
 *  FORGE bus; a humanoid clip wins over the player one, bad or foreign files are skipped, and a reload
 *  forgets the traces of removed files. */
class AttackTracesTest {

    @Test
    void reloadListenerLoadsBladeTraces() throws Exception {
        new Main(new PrintStream(new ByteArrayOutputStream()), false).load();
        AddReloadListenerEvent e = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(e);
        AttackTraces traces = (AttackTraces) e.getListeners().stream()
                .filter(l -> l instanceof AttackTraces).findFirst().orElseThrow();

        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        files.put(new ResourceLocation("alvidor", "player/slash"), json("{blade:[[0,0,0,0,10,0],[1,0,0,1,10,0]]}"));
        files.put(new ResourceLocation("alvidor", "humanoid/slash"), json("{blade:[[0,0,0,0,10,0],[1,0,0,1,10,0],[2,0,0,2,10,0]]}"));
        files.put(new ResourceLocation("alvidor", "player/kick"), json("{limb:false,blade:[[0,0,0,0,5,0],[0,1,0,0,6,0]]}"));
        files.put(new ResourceLocation("alvidor", "player/broken"), json("{blade:7}"));
        files.put(new ResourceLocation("other", "humanoid/stab"), json("{blade:[[0,0,0,0,1,0],[0,0,0,0,2,0]]}"));
        files.put(new ResourceLocation("alvidor", "norig"), json("{blade:[[0,0,0,0,1,0],[0,0,0,0,2,0]]}"));
        traces.m_5787_(files, null, null);

        assertEquals(2, traces.get("slash").ticks());      // humanoid over player
        assertFalse(traces.get("slash").limb);
        assertTrue(traces.get("kick").limb);                // player fallback; "limb" key counts by presence
        assertNull(traces.get("broken"));
        assertNull(traces.get("stab"));
        assertNull(traces.get("norig"));

        // The humanoid file is removed: the next reload falls back to the player trace.
        files.remove(new ResourceLocation("alvidor", "humanoid/slash"));
        traces.m_5787_(files, null, null);
        assertEquals(1, traces.get("slash").ticks());
    }

    private static JsonElement json(String s) {
        return JsonParser.parseString(s);
    }
}
