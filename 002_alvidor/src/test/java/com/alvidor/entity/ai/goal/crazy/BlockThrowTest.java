package com.alvidor.entity.ai.goal.crazy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * An operator's axewar on a stone floor runs for 2,000 ticks; its fighters hurl blocks from under their feet,
 * each flies and lands as a stone block where it comes down.
 */
class BlockThrowTest {

    @Test
    void thrownBlocksFlyAndLand() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.console(new BufferedReader(new StringReader("fill -40 63 -40 40 63 40 minecraft:stone\njoin Ana\nop Ana\nas Ana kenshi debug axewar 3 4\n")));
        Set<FallingBlockEntity> thrown = new HashSet<>();
        boolean landed = false;
        for (int i = 0; i < 2_000; i++) {
            h.tick();
            for (Entity e : level.m_8583_()) if (e instanceof FallingBlockEntity f) thrown.add(f);
            for (FallingBlockEntity f : thrown)
                landed |= f.m_213877_() && f.m_20186_() == 64.0 && level.m_8055_(f.m_20183_()).m_60713_(Blocks.f_50069_);
        }
        assertTrue(!thrown.isEmpty(), "no block was thrown");
        assertTrue(landed, "no thrown block landed as a block");
    }
}
