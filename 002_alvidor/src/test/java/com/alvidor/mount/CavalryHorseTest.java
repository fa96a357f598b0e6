package com.alvidor.mount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;

import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.junit.jupiter.api.Test;

/**
 * Jobs 31 and 45 (cavalry), and issue 29: a rider spawned by /ks gets a horse of its own, rides it and steers it, and the
 * pair ticks; in an op's debug mounted fight an unhorsed rider gets back on its horse, and the fight runs to its result
 * with no exception.
 */
class CavalryHorseTest {

    @Test
    void aSpawnedRiderSitsOnItsHorseAndAMountedFightRunsToItsResult() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main h = TestHost.server(1, out);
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

        h.op("Alice");
        assertEquals(1, h.runAs("Alice", "kenshi debug cavalry cav_melee inf_melee 2"));
        for (int i = 0; i < 20; i++) h.tick();
        KenshiMobBase cav = level.m_45976_(KenshiMobBase.class, null).stream().filter(m -> m != rider && m.m_20202_() != null).findFirst().orElseThrow();
        AbstractHorse itsHorse = (AbstractHorse) cav.m_20202_();
        cav.m_8127_();
        for (int i = 0; i < 100 && cav.m_20202_() == null; i++) h.tick();
        assertSame(itsHorse, cav.m_20202_(), "the unhorsed rider got back on its horse");
        for (int i = 0; i < 6100 && !out.toString(StandardCharsets.UTF_8).contains("конный бой: победа"); i++) h.tick();
        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("конный бой: победа"), "the fight reports its result");
        assertFalse(printed.contains("Exception"), printed);
    }
}
