/*
 * Builds one entity-population snapshot: accept records entities one at a time and write logs the
 * accumulated totals through DiagLog. For each registry type it keeps a count and the largest
 * f_19797_ seen. Ballista bolts also get per-chunk counts, ground and motion tallies and age
 * stats. Nothing is ever reset, so each instance serves a single snapshot.
 */
package com.alvidor.diag;

import com.alvidor.entity.projectile.BallistaBoltEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/** Collects one read-only entity-population snapshot. */
final class EntityPopulationDiag {
    private final Map<String, long[]> types = new HashMap<>();
    private final Map<Long, Boolean> tickingChunks = new HashMap<>();
    private final Map<Long, Integer> boltChunks = new HashMap<>();
    private int bolts;
    private int grounded;
    private int slowAirborne;
    private int oldBolts;
    private int nonTicking;
    private int oldestAge = -1;
    private String oldestPosition = "none";

    /** Records one visited entity. */
    void accept(Entity entity) {
        String type = BuiltInRegistries.f_256780_
                .m_7981_(entity.m_6095_()).toString();
        // Slot 0 is the number of entities of this type, slot 1 the highest f_19797_ among them.
        long[] counts = types.computeIfAbsent(type, ignored -> new long[2]);
        counts[0]++;
        counts[1] = Math.max(counts[1], entity.f_19797_);
        if (!(entity instanceof BallistaBoltEntity bolt)) return;

        bolts++;
        long chunk = bolt.m_146902_().m_45588_();
        boltChunks.merge(chunk, 1, Integer::sum);
        // The level query is cached per chunk key, so it runs once per chunk; nonTicking counts
        // bolts, not chunks. Bolts outside a ServerLevel skip this and leave no cache entry.
        if (bolt.m_9236_() instanceof ServerLevel level && !tickingChunks.computeIfAbsent(chunk,
                ignored -> level.m_143340_(bolt.m_20183_()))) nonTicking++;
        // grounded and slowAirborne never overlap: a bolt counts as slow only when it is not in
        // the ground.
        if (bolt.diagnosticInGround()) grounded++;
        else if (bolt.m_20184_().m_82556_() < 1.0E-6) slowAirborne++;
        if (bolt.f_19797_ > 1_200) oldBolts++;
        // oldestAge starts at -1, so the first bolt always sets it; ties keep the earlier bolt.
        if (bolt.f_19797_ > oldestAge) {
            oldestAge = bolt.f_19797_;
            oldestPosition = bolt.m_20183_().m_123344_();
        }
    }

    /** Writes entity-type totals and bolt details for the current dimension. */
    void write(DiagLog log, String dimension) {
        StringBuilder top = new StringBuilder();
        types.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]))
                .limit(8)
                .forEach(e -> top.append(e.getKey()).append('=').append(e.getValue()[0])
                        .append("(max_loaded_ticks=").append(e.getValue()[1]).append(") "));
        // Types with equal counts appear in HashMap order.
        log.line("[entity-types] dim=%s top8=%s", dimension, top);
        if (bolts > 0) log.line(
                "[ballista-bolts] dim=%s total=%d in_ground=%d slow_airborne=%d over1200_loaded_ticks=%d oldest_loaded_ticks=%d oldest_pos=%s non_entity_ticking=%d",
                dimension, bolts, grounded, slowAirborne, oldBolts, oldestAge, oldestPosition, nonTicking);
        // entity_ticking prints null for chunks whose bolts were never checked.
        boltChunks.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(3)
                .forEach(e -> log.line(
                        "[bolt-hotspot] dim=%s chunk=%s count=%d entity_ticking=%s",
                        dimension, new ChunkPos(e.getKey()), e.getValue(), tickingChunks.get(e.getKey())));
    }
}
