package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.FarmBlock;
import org.junit.jupiter.api.Test;

/** Production: a hoe tills grass into farmland, which its random ticks wet beside water and dry away from it. */
class FarmlandMoistureTest {

    @Test
    void tilledFarmlandIsMoistBesideWaterAndDriesAwayFromIt() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -4 -65 -4 4 -65 4 minecraft:grass_block",
                "setblock 3 -65 0 minecraft:water", "join Ana", "give Ana minecraft:iron_hoe", "use Ana 0 -65 0"))));
        BlockPos soil = new BlockPos(0, -65, 0);
        assertEquals(7, moistureUntil(h, level, soil, 7), "beside water");
        h.console(new BufferedReader(new StringReader("setblock 3 -65 0 minecraft:grass_block")));
        assertEquals(6, moistureUntil(h, level, soil, 6), "the water gone, it dries");
    }

    /** The soil's moisture once it is the wanted one, or at a generous deadline. */
    private static int moistureUntil(Main h, ServerLevel level, BlockPos soil, int wanted) {
        long deadline = System.currentTimeMillis() + 120_000;
        while (level.m_8055_(soil).m_61143_(FarmBlock.f_53243_) != wanted && System.currentTimeMillis() < deadline) h.tick();
        return level.m_8055_(soil).m_61143_(FarmBlock.f_53243_);
    }
}
