package com.alvidor.combat.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Limbs, knockout: a crawling player who is knocked out, wakes playing dead and gets up whole
 *  steps up no higher than before she crawled (its own class, as the host loads once a JVM). */
class CrawlStepTest {

    @Test
    void aCrawlerWhoPlaysDeadStandsUpAtTheUsualStepHeight() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer ana = h.join("Ana");
        h.op("Ana");
        float usual = ana.m_274421_();
        h.runAs("Ana", "kenshi debug player set left_leg -50");
        for (int i = 0; i < 3; i++) h.tick();
        assertEquals(1.0F, ana.m_274421_(), "crawling: she steps up a whole block");
        h.runAs("Ana", "kenshi debug player ko");
        h.tick();
        // her body is whole again: she wakes playing dead
        h.runAs("Ana", "kenshi debug player reset");
        for (int i = 0; i < 3; i++) h.tick();
        // she gets up and walks off
        ana.m_6034_(ana.m_20185_() + 1, ana.m_20186_(), ana.m_20189_());
        for (int i = 0; i < 3; i++) h.tick();
        assertEquals(usual, ana.m_274421_(), "standing: the usual step height");
    }
}
