package com.alvidor.combat;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;

import java.util.Random;

import net.minecraft.world.entity.LivingEntity;

/**
 * Severity facade for injury. A wound is not one number: a crawler that lost a leg is very different
 * from one with every joint intact. This facade reduces the structured limb state (LimbHealthData) to
 * one normalized condition and writes conditions back; an entity with no structured state falls back to
 * its vanilla health ratio.
 */
public final class Woundedness {

    /**
     * Static helpers only.
     */
    private Woundedness() {
    }

    /** Below this condition an entity counts as wounded. */
    public static final float WOUNDED = 0.35f;

    /**
     * Bounds for writing a condition back onto a limb pool:
     * <ul>
     *   <li>{@link #APPLY_FLOOR 0.20} - the lowest fraction a written-back condition, core part or
     *       blood level is set to.</li>
     *   <li>{@link #SHAPE_LIMB_CAP 0.85} - the most a limb part can lose in the seeded scatter.</li>
     *   <li>{@link #SHAPE_CORE_CAP 0.60} - the most a core part can lose in the seeded scatter.</li>
     * </ul>
     */
    static final float APPLY_FLOOR = 0.20f;

    /** Most a limb part can lose in the seeded scatter. */
    static final float SHAPE_LIMB_CAP = 0.85f;
    /** Most a core part can lose in the seeded scatter. */
    static final float SHAPE_CORE_CAP = 0.60f;

    /** Chunk size in which the seeded scatter hands out loss. */
    static final float SHAPE_STEP = 0.10f;

    /**
     * The condition of some entity: 1 = whole, 0 = dead. Structured limb state is authoritative when
     * present (the worse of the limb-integrity average and the blood level, since bleeding out is
     * wounding too); otherwise the vanilla health ratio.
     */
    public static float condition(LivingEntity e) {
        // Any KenshiMobBase is judged by its limb pool, even when the pool is null, which reads as
        // whole.
        if (e instanceof KenshiMobBase km) return condition(km.getLimbs());
        float max = e.m_21233_();
        // A non-positive max health counts as whole rather than dividing by it.
        return max <= 0 ? 1f : clamp01(e.m_21223_() / max);
    }

    /** The condition carried by a structured limb pool ({@link #condition}'s core). */
    public static float condition(LimbHealthData l) {
        if (l == null) return 1f;
        // A dead pool reads 0 whatever its blood or limbs show.
        if (l.isDead()) return 0f;
        float blood = l.getMaxBlood() <= 0 ? 1f : clamp01(l.getBlood() / l.getMaxBlood());
        // Blood at 60/100 with limbs averaging 0.8 gives 0.6. The worse of the two wins.
        return Math.min(blood, limbIntegrity(l));
    }

    /**
     * Writes back a normalized condition uniformly: every limb part and then the blood level scaled to
     * the same fraction, floored at {@link #APPLY_FLOOR}.
     */
    public static void applyCondition(LimbHealthData l, float condition) {
        // The negated form also rejects NaN. A condition of 1 or more leaves the pool untouched.
        if (l == null || !(condition < 1f)) return;
        // Condition 0.1 is written as 0.2, so this write-back never leaves a part or the blood at
        // zero.
        float c = Math.max(APPLY_FLOOR, condition);
        for (LimbType lt : LimbType.values())
            if (l.getMaxHp(lt) > 0) l.setHp(lt, l.getMaxHp(lt) * c);
        l.setBlood(l.getMaxBlood() * c);
    }

    /**
     * Writes back a normalized condition as a seeded scatter: the total loss over present parts is
     * handed out in {@link #SHAPE_STEP} chunks to weighted random parts, each capped at
     * {@link #SHAPE_LIMB_CAP} (limbs) or {@link #SHAPE_CORE_CAP} (core parts). Blood is scaled to the
     * condition, floored at {@link #APPLY_FLOOR}.
     */
    public static void applyCondition(LimbHealthData l, float condition, long seed) {
        if (l == null || !(condition < 1f)) return;
        float c = Math.max(APPLY_FLOOR, condition);
        LimbType[] types = LimbType.values();
        int n = types.length;
        int present = 0;
        float[] cap = new float[n];
        float[] weight = new float[n];
        float[] lost = new float[n];
        for (int i = 0; i < n; i++) {
            if (l.getMaxHp(types[i]) <= 0) continue;
            present++;
            cap[i] = types[i].isLimb ? SHAPE_LIMB_CAP : SHAPE_CORE_CAP;
            weight[i] = limbWeight(types[i]);
        }
        // The seed is mixed with a fixed constant. The same seed always yields the same scatter.
        Random rng = new Random(seed ^ 0x9e3779b97f4a7c15L);
        // Example: 4 present parts at c = 0.7 need 1.2 of loss in total, which is about twelve 0.1
        // chunks.
        float missing = present * (1f - c);
        // The guard caps the loop at 400 chunks. Any loss the caps cannot absorb is dropped, so
        // the parts may end above c.
        for (int guard = 0; missing > 0.0001f && guard < 400; guard++) {
            float total = 0f;
            for (int i = 0; i < n; i++) {
                if (lost[i] < cap[i]) total += weight[i];
            }
            if (total <= 0f) break; // every part is at its cap
            float r = rng.nextFloat() * total;
            int pick = -1;
            for (int i = 0; i < n; i++) {
                if (lost[i] >= cap[i]) continue;
                pick = i;
                r -= weight[i];
                // If rounding leaves r above zero, the pick falls to the last eligible part.
                if (r <= 0f) break;
            }
            float take = Math.min(Math.min(SHAPE_STEP, cap[pick] - lost[pick]), missing);
            lost[pick] += take;
            missing -= take;
        }
        for (int i = 0; i < n; i++) {
            float max = l.getMaxHp(types[i]);
            if (max > 0) l.setHp(types[i], max * (1f - lost[i]));
        }
        // Blood is scaled to c no matter how much loss the parts took.
        l.setBlood(l.getMaxBlood() * c);
    }

    /** Relative chance of a part being picked by the seeded scatter. */
    public static float limbWeight(LimbType t) {
        // A head is picked about half as often as an ordinary limb part.
        return switch (t) {
            case HEAD -> 0.1f;
            case CHEST, STOMACH -> 0.12f;
            default -> 0.22f;
        };
    }

    /**
     * Condition of a per-part profile (see {@link #partsOf}): the worse of the blood entry and the mean
     * of the part entries.
     */
    public static float conditionOf(float[] parts) {
        float sum = 0f;
        int n = LimbType.values().length;
        // The mean divides by every limb type, so a missing part counts as 0. limbIntegrity
        // instead skips absent parts.
        for (int i = 0; i < n; i++) sum += clamp01(parts[i]);
        // parts must hold one entry per limb type plus a trailing blood entry.
        return Math.min(clamp01(parts[n]), sum / n);
    }

    /**
     * Per-part profile of a structured limb pool: each limb type's natural HP fraction (0 when missing or
     * amputated), followed by the blood fraction.
     */
    public static float[] partsOf(LimbHealthData l) {
        float[] out = new float[LimbType.values().length + 1];
        LimbType[] types = LimbType.values();
        for (int i = 0; i < types.length; i++) {
            float max = l.getMaxHp(types[i]);
            // Amputated parts read 0 even if HP is still recorded.
            out[i] = max <= 0 || l.isAmputated(types[i]) ? 0f
                    : clamp01(l.getNaturalHp(types[i]) / max);
        }
        out[types.length] = l.getMaxBlood() <= 0 ? 1f
                : clamp01(l.getBlood() / l.getMaxBlood());
        return out;
    }

    /**
     * Writes a per-part profile back, each part scaled to its own maximum. Core parts and blood are
     * floored at {@link #APPLY_FLOOR}; limb parts are written as given.
     */
    public static void applyLimbs(LimbHealthData l, float[] parts) {
        if (l == null || parts == null) return;
        LimbType[] types = LimbType.values();
        for (int i = 0; i < types.length && i < parts.length; i++) {
            float max = l.getMaxHp(types[i]);
            // Limb parts can be written down to 0. Core parts stay at or above the floor.
            float is_cores = types[i].isLimb ? parts[i] : Math.max(APPLY_FLOOR, parts[i]);
            if (max > 0) l.setHp(types[i], max * is_cores);
        }
        // Blood comes from the slot after the parts, or from the last entry when the array is
        // shorter.
        l.setBlood(l.getMaxBlood() * Math.max(APPLY_FLOOR, parts[Math.min(types.length, parts.length - 1)]));
    }

    /** Average per-part condition of a structured limb pool. */
    private static float limbIntegrity(LimbHealthData l) {
        float sum = 0f;
        int n = 0;
        for (LimbType lt : LimbType.values()) {
            float max = l.getMaxHp(lt);
            if (max <= 0) continue;
            sum += clamp01(l.getNaturalHp(lt) / max);
            n++;
        }
        // A pool with no present parts counts as intact.
        return n == 0 ? 1f : sum / n;
    }

    /** True when the entity's condition falls below {@link #WOUNDED} — or it is already crawling. */
    public static boolean isWounded(LivingEntity e) {
        return isWounded(e, WOUNDED);
    }

    public static boolean isWounded(LivingEntity e, float threshold) {
        // Crawling counts as wounded whatever the condition number says.
        if (e instanceof KenshiMobBase km && km.isCrawling()) return true;
        return condition(e) < threshold;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
