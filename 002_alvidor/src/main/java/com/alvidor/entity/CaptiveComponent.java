package com.alvidor.entity;

import com.alvidor.block.cage.CageSanity;
import com.alvidor.captivity.Loyalty;
import com.alvidor.entity.npc.BehaviorRole;

import net.minecraft.nbt.CompoundTag;

/**
 * Состояние плена сущности {@link KenshiMobBase}: флаг заключения, время
 * пленения {@link #since}, лояльность и её темп; сохранение в NBT.
 */
public final class CaptiveComponent {

    /** Значение {@link #since} у непленённого. */
    public static final long NOT_CAPTIVE = -1L;

    boolean imprisoned = false;
    /** Время пленения в игровых тиках либо {@link #NOT_CAPTIVE}. */
    public long since = NOT_CAPTIVE;
    public float loyalty = 0f;
    /** Темп изменения лояльности; 1 — обычный. */
    public float pace = 1f;

    /** Стадия лояльности пленного или раба, {@code -1} — не пленник. */
    int stage(KenshiMobBase mob) {
        // Without a level the mob counts as not captive.
        if (mob.m_9236_() == null) return -1;
        if (imprisoned && since != NOT_CAPTIVE) return Loyalty.stage(loyalty);
        // Outside an imprisonment with a set time, only the SLAVE role has a stage.
        return mob.brain().role() == BehaviorRole.SLAVE ? Loyalty.stage(loyalty) : -1;
    }

    /** Лояльность в {@code 0..100}; {@code -1} — не пленник. */
    int loyaltyPct(KenshiMobBase mob) {
        if (stage(mob) < 0) return -1;
        // Rounded, then clamped. For example, 100.6 gives 100 and -3 gives 0.
        return Math.max(0, Math.min(100, Math.round(loyalty)));
    }

    /** Тик следующей проверки клетки; {@code -1} — ещё не назначен. */
    private int nextCageCheck = -1;

    /**
     * На сервере раз в 40 тиков (первый раз со смещением по id) проверяет, что
     * заключённый действительно в клетке, иначе освобождает его (см. {@link CageSanity}).
     */
    void tickCageSanity(KenshiMobBase mob) {
        // Skipped on the client side.
        if (!imprisoned || mob.m_9236_().m_5776_()) return;
        int t = mob.f_19797_;
        int every = 40;
        if (nextCageCheck >= 0 && t < nextCageCheck) return;
        // The first call checks at once. The offset 1 + id mod 40 sets only the second check: id
        // 83 at tick 100 gives tick 104, then every 40 ticks. floorMod keeps the offset
        // non-negative.
        nextCageCheck = t + (nextCageCheck < 0
                ? 1 + Math.floorMod(mob.m_19879_(), every) : every);
        if (!CageSanity.inRealCage(mob)) CageSanity.releaseFalseCaptive(mob);
    }

    // ── Сохранение ───────────────────────────────────────────────

    void save(CompoundTag tag) {
        // Default values are not written. load() restores the same defaults for absent keys.
        if (imprisoned) tag.m_128379_("KenshiImprisoned", true);
        if (since != NOT_CAPTIVE) tag.m_128356_("KenshiCaptiveSince", since);
        if (pace != 1f) tag.m_128350_("KenshiCaptivePace", pace);
        // Loyalty at or below zero is not saved and loads back as 0.
        if (loyalty > 0f) tag.m_128350_("KenshiLoyalty", loyalty);
    }

    void load(CompoundTag tag) {
        imprisoned = tag.m_128471_("KenshiImprisoned");
        since = tag.m_128441_("KenshiCaptiveSince")
                ? tag.m_128454_("KenshiCaptiveSince") : NOT_CAPTIVE;
        pace = tag.m_128441_("KenshiCaptivePace") ? tag.m_128457_("KenshiCaptivePace") : 1f;
        loyalty = tag.m_128441_("KenshiLoyalty") ? tag.m_128457_("KenshiLoyalty") : 0f;
    }
}
