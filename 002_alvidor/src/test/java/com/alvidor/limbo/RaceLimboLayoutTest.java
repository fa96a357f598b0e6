package com.alvidor.limbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.race.KenshiRace;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** Permadeath and races: a hall of races saved with an older layout is rebuilt in the current one. Its own
 *  class: the host is one a JVM, and the rebuild waits while anyone stands in the hall, as the cases of RaceLimboTest leave it. */
class RaceLimboLayoutTest {

    @Test
    void aHallSavedWithAnOlderLayoutIsRebuilt() throws Exception {
        Main h = TestHost.kenshi();
        RaceLimboData data = RaceLimboData.get(h.server().m_129783_());
        data.platformVersion = RaceLimbo.LAYOUT_VERSION - 1; // as saved by an older version
        ServerPlayer alice = h.join("Alice"); // her first login takes her into the hall
        assertTrue(RaceLimbo.isIn(alice));
        assertEquals(RaceLimbo.LAYOUT_VERSION, data.platformVersion);
        int sheks = 0;
        for (Entity e : alice.m_284548_().m_8583_())
            if (e instanceof KenshiMobBase m && !m.m_213877_() && RaceLimbo.rosterRaceOf(m) == KenshiRace.SHEK_MALE) sheks++;
        assertEquals(1, sheks, "the old hall's figures are gone, the new hall's stand");
    }
}
