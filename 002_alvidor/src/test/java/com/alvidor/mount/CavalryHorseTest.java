package com.alvidor.mount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;

import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.junit.jupiter.api.Test;

/** Jobs 31 and 45 (cavalry): a rider spawned by /ks gets a horse of its own, rides it and steers it, and the pair ticks. */
class CavalryHorseTest {

    @Test
    void aSpawnedRiderSitsOnItsHorse() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.join("Alice");
        assertEquals(1, h.run("ks cavalry"));
        for (int i = 0; i < 40; i++) h.tick();

        List<KenshiMobBase> riders = level.m_45976_(KenshiMobBase.class, null);
        assertEquals(1, riders.size());
        KenshiMobBase rider = riders.get(0);
        AbstractHorse horse = (AbstractHorse) rider.m_20202_();
        assertTrue(horse.m_6084_(), "the horse lives");
        assertSame(rider, horse.m_146895_());
        assertSame(rider, horse.m_6688_(), "the rider steers");
        assertTrue(level.m_45976_(AbstractHorse.class, null).contains(horse), "the horse is in the level");
    }
}
