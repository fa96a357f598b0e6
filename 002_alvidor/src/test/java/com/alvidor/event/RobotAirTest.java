package com.alvidor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.limbo.RaceLimbo;
import com.alvidor.network.EnterKenshiWorldPacket;
import com.alvidor.network.RacePreviewPacket;
import com.alvidor.race.KenshiRace;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** Races: standing in water three blocks deep a player runs out of air, and one who picked the robot race in the race hall keeps all 300. */
class RobotAirTest {
    @Test
    void aRobotKeepsItsAirUnderWater() throws Exception {
        Main h = TestHost.kenshi();
        ServerPlayer ana = TestHost.enterAtTheHub(h, "Ana"), bot = h.join("Bot");
        for (Entity e : bot.m_284548_().m_8583_())
            if (e instanceof KenshiMobBase m && RaceLimbo.rosterRaceOf(m) == KenshiRace.SKELETON) {
                bot.m_6034_(m.m_20185_() + 2, m.m_20186_(), m.m_20189_()); // walks up to its plinth
                TestHost.send(bot, new RacePreviewPacket(m.m_19879_()));
            }
        TestHost.send(bot, new EnterKenshiWorldPacket());
        assertSame(ana.m_9236_(), bot.m_9236_()); // the robot is at The Hub too
        h.op("Ana");
        for (ServerPlayer p : new ServerPlayer[] {ana, bot}) {
            int x = p.m_146903_(), y = (int) Math.floor(p.m_20186_()), z = p.m_146907_();
            h.runAs("Ana", "fill " + (x - 1) + " " + y + " " + (z - 1) + " " + (x + 1) + " " + (y + 2) + " " + (z + 1) + " minecraft:water");
        }
        for (int i = 0; i < 40; i++) h.tick();
        assertTrue(ana.m_20146_() <= 260, "her air " + ana.m_20146_());
        assertEquals(300, bot.m_20146_());
    }
}
