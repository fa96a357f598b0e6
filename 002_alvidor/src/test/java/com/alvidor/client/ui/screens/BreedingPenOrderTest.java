package com.alvidor.client.ui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.work.WorkGraph;
import host.ClientHost;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Cow;
import org.junit.jupiter.api.Test;

/** On the mod's screens in single player a recruit goes to the city at WORK and is given a breeding pen's order; he feeds two summoned cows from a chest and a calf is born. */
class BreedingPenOrderTest {
    @Test
    void aPenOrderGivenOnTheScreensBreedsTwoCows() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        ServerLevel level = client.serverPlayer().m_284548_();
        TestHost.lines(client, buf, "fill -10 -65 -10 10 -65 10 minecraft:stone", "give Player alvidor:city_beacon", "use Player 0 -65 0",
                "setblock 4 -64 4 minecraft:chest", "give Player minecraft:wheat 8", "use Player 4 -64 4", "take Player 54", "close Player",
                "/kenshi spawn squad 1", "press key.alvidor.squad_management", "drag 100 55 300 100", "click 260 70");
        Squad squad = PlayerSquadData.get(level).getSquads(client.serverPlayer().m_20148_()).get(0);   // the header's drag, then WORK
        assertEquals(Squad.CityRole.WORK, squad.getCategory() == Squad.Category.CITY ? squad.getCityRole() : null);
        TestHost.lines(client, buf, "press key.keyboard.escape", "look 0.5 -63.5 0.5", "press key.use", "click 260 10", // the beacon's work orders
                "click 200 150 1", "click 210 229", "click 210 145", "click 214 182 1", "click 230 189", "click 230 189",  // breed template, assign
                "/summon minecraft:cow -4 -64 -4", "/summon minecraft:cow -3 -64 -4");
        assertTrue(WorkGraph.get(level).of(client.serverPlayer().m_20148_()).nodes().stream().anyMatch(n -> n.entityId != null), buf.toString(StandardCharsets.UTF_8));
        long deadline = System.currentTimeMillis() + 120_000;
        while (level.m_45976_(Cow.class, null).size() < 3 && System.currentTimeMillis() < deadline) client.tick();
        assertTrue(level.m_45976_(Cow.class, null).stream().anyMatch(Cow::m_6162_), "a calf is born");
    }
}
