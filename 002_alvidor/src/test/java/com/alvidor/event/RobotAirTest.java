package com.alvidor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;
import host.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Job 78 (races): standing in water three blocks deep a player runs out of air, and one of the robot race keeps all 300. */
class RobotAirTest {
    @Test
    void aRobotKeepsItsAirUnderWater() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer ana = h.join("Ana"), bot = h.join("Bot");
        PlayerRaceState.apply(bot, KenshiRace.SKELETON);
        int x = ana.m_146903_(), y = (int) Math.floor(ana.m_20186_()), z = ana.m_146907_();
        h.run("fill " + (x - 1) + " " + y + " " + (z - 1) + " " + (x + 1) + " " + (y + 2) + " " + (z + 1) + " minecraft:water");
        for (int i = 0; i < 40; i++) h.tick();
        assertTrue(ana.m_20146_() <= 260, "her air " + ana.m_20146_());
        assertEquals(300, bot.m_20146_());
    }
}
