package com.alvidor.entity.ai.path;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

import org.junit.jupiter.api.Test;

/** Movement: a blast forgets the cached jumps of every chunk within reach of any block it breaks. */
class JumpCacheExplosionTest {

    @Test
    void aBlastNearAChunkEdgeForgetsTheNeighbouringChunksJumps() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        JumpCache cache = new JumpCache();
        long next = BlockPos.m_121882_(18, 64, 4);  // one chunk east, 3 blocks past the edge at x 16
        cache.put(next, new JumpCache.Entry(new int[0], new float[0], 0L, JumpCache.epoch()));
        assertNotNull(cache.get(next, 1L));

        // Two blocks of one 8-block cube: the first seen at its far side, the other at the chunk edge.
        Explosion blast = new Explosion(level, null, null, 12, 64, 4, 4f);
        blast.m_46081_().addAll(List.of(new BlockPos(8, 64, 4), new BlockPos(15, 64, 4)));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, blast, List.of()));

        assertNull(cache.get(next, 1L), "a jump cached next to the broken block is still trusted");
    }
}
