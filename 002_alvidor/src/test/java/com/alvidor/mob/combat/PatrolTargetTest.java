package com.alvidor.mob.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Combat: a bandit patrol a player spawns beside her picks her as its target by its own scan. */
class PatrolTargetTest {

    @Test
    void aHostilePatrolTargetsThePlayerNearIt() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader("join Alice\nop Alice\nas Alice kenshi spawn enemy patrol DUST_BANDITS\n")));
        ServerPlayer alice = h.server().m_6846_().m_11255_("Alice");
        List<KenshiMobBase> patrol = h.server().m_129783_().m_45976_(KenshiMobBase.class, null);
        assertFalse(patrol.isEmpty());
        java.util.Set<KenshiMobBase> picked = new java.util.HashSet<>();
        for (int i = 0; i < 100; i++) { // once she is beaten down they may let her be
            h.tick();
            for (KenshiMobBase m : patrol) if (m.m_5448_() == alice) picked.add(m);
        }
        for (KenshiMobBase m : patrol) assertTrue(picked.contains(m), m.toString());
    }
}
