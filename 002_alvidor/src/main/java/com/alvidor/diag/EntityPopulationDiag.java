package com.alvidor.diag;

import com.alvidor.entity.projectile.HarpoonEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Сводка по гарпунам среди сущностей: сколько их, сколько лежит, зависло в воздухе,
 * давно живёт, стоит в нетикающих чанках и в каком чанке их больше всего.
 */
public final class EntityPopulationDiag {
    public int bolts;
    public int grounded;
    public int slowAirborne;
    public int oldBolts;
    public int nonTicking;
    /**
     * -1 means no harpoon was seen.
     */
    public int oldestAge = -1;
    public long hotChunk;
    public int hotCount;

    // Проверка тика кешируется на чанк, счёт гарпунов — по чанкам.
    private final Map<Long, Boolean> tickingChunks = new HashMap<>();
    private final Map<Long, Integer> boltChunks = new HashMap<>();

    public void accept(Entity entity) {
        if (!(entity instanceof HarpoonEntity bolt)) return;
        bolts++;
        long chunk = bolt.m_146902_().m_45588_();
        int n = boltChunks.merge(chunk, 1, Integer::sum);
        // Strict comparison: on a tie the first chunk to reach the count stays the hot chunk.
        if (n > hotCount) {
            hotCount = n;
            hotChunk = chunk;
        }
        if (bolt.m_9236_() instanceof ServerLevel level
                && !tickingChunks.computeIfAbsent(chunk, ignored -> level.m_143340_(bolt.m_20183_()))) {
            nonTicking++;
        }
        if (bolt.diagnosticInGround()) grounded++;
        else if (bolt.m_20184_().m_82556_() < 1.0e-6) slowAirborne++;
        // Older than 1200 ticks, about a minute at 20 ticks per second.
        if (bolt.f_19797_ > 1200) oldBolts++;
        oldestAge = Math.max(oldestAge, bolt.f_19797_);
    }
}
