/*
 * Pays skill xp through XpFatigue.scale, which shrinks the amount while one source keeps feeding
 * one skill and restores it after idle time. The test drives a stub entity whose level clock is
 * the static now. Buckets are kept per entity, skill and source, so a tired rock source leaves the
 * tree source and toughness untouched.
 */
package com.alvidor.skills;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Skills: repeated xp from one source fatigues; another source or skill keeps full pay; idle time restores it. */
class XpFatigueTest {
    /**
     * Shared clock that the stub level answers, so moving it forward ages every bucket without
     * ticking a server; being static, its value carries across tests in this class.
     */
    static long now = 100L;

    static LivingEntity actor(UUID id) {
        Level level = new Level() { @Override public long m_46467_() { return now; } };
        return new LivingEntity() {
            @Override public Level m_9236_() { return level; }
            @Override public UUID m_20148_() { return id; }
        };
    }

    @Test
    void repeatedSourceFatiguesAndRecovers() {
        LivingEntity a = actor(UUID.randomUUID());
        // The first 31 grants still pay the full 10, so fatigue has not cut in by then.
        for (int i = 0; i < 31; i++) assertEquals(10f, XpFatigue.scale(a, KenshiSkill.STRENGTH, "b:rock", 10f));
        for (int i = 0; i < 39; i++) XpFatigue.scale(a, KenshiSkill.STRENGTH, "b:rock", 10f);
        assertEquals(5f, XpFatigue.scale(a, KenshiSkill.STRENGTH, "b:rock", 10f), 0.01f);   // load 70 -> half
        assertEquals(10f, XpFatigue.scale(a, KenshiSkill.STRENGTH, "b:tree", 10f));          // other source: own bucket
        assertEquals(10f, XpFatigue.scale(a, KenshiSkill.TOUGHNESS, "b:rock", 10f));         // other skill: own bucket
        now += 12_000L;                                                                       // idle 2 tau
        assertEquals(10f, XpFatigue.scale(a, KenshiSkill.STRENGTH, "b:rock", 10f));
        assertEquals(0f, XpFatigue.scale(a, KenshiSkill.STRENGTH, "b:rock", 0f));
        assertEquals(XpFatigue.FLOOR, XpFatigue.mult(10_000f));
    }
}
