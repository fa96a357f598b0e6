package com.alvidor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * Settlement protection: a mob that falls onto farmland posts Forge's FarmlandTrampleEvent as it lands;
 * {@code FarmlandGuardHandler} keeps the farmland under the mod's own mobs, while a horse's landing turns it to dirt.
 */
class FarmlandTrampleTest {

    @Test
    void aLandingOnFarmlandTramplesItUnlessTheModsOwnMobLands() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.join("Ana");
        h.op("Ana");
        assertEquals(21 * 21, h.run("fill -10 -65 -10 10 -65 10 minecraft:farmland"));
        h.run("tp Ana -5 -62 0");                                     // the mobs come in where she floats, two blocks up
        assertEquals(1, h.runAs("Ana", "ks human"));
        h.run("tp Ana 5 -62 0");
        assertEquals(1, h.runAs("Ana", "ks cavalry"));
        for (int i = 0; i < 40; i++) h.tick();

        KenshiMobBase human = level.m_45976_(KenshiMobBase.class, null).stream().filter(m -> m.m_20202_() == null).findFirst().orElseThrow();
        AbstractHorse horse = level.m_45976_(AbstractHorse.class, null).get(0);
        assertEquals(-64.0, human.m_20186_(), 1e-6, "the human landed");
        assertEquals(-64.0, horse.m_20186_(), 1e-6, "the horse landed");
        assertSame(Blocks.f_50093_, level.m_8055_(human.m_20183_().m_7495_()).m_60734_(), "the guard kept the farmland under the mod's mob");
        assertSame(Blocks.f_50493_, level.m_8055_(horse.m_20183_().m_7495_()).m_60734_(), "the horse trampled the farmland to dirt");
    }
}
