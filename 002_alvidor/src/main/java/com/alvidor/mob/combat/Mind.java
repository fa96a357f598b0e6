package com.alvidor.mob.combat;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionBlackboard;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;

/**
 * The per-individual mood scalars, read from the body and the battle
 * around it. Cached {@value #RECALC_TICKS} ticks so the mood drifts
 * rather than flickers.
 *
 * <ul>
 *   <li><b>willToSurvive</b> — rises with missing blood, crawling,
 *       being outnumbered, and being cornered with a crossbow.</li>
 *   <li><b>aggression</b> — rises with a numbers advantage, weak prey,
 *       and the faction's morale bias.</li>
 * </ul>
 */
public final class Mind {
    private Mind() {}

    /** Ticks between recalculations. */
    private static final int RECALC_TICKS = 20;

    /** The mob's will-to-survive scalar, 0..1. */
    public static float willToSurvive(KenshiMobBase mob) {
        recalc(mob);
        return mob.mindWill;
    }

    /** The mob's aggression, 0..1. */
    public static float aggression(KenshiMobBase mob) {
        recalc(mob);
        return mob.mindAggr;
    }

    private static void recalc(KenshiMobBase mob) {
        // mindAt is kept on the mob, so the cache is per individual and the scalars are at most
        // RECALC_TICKS ticks stale.
        if (mob.f_19797_ - mob.mindAt < RECALC_TICKS) return;
        mob.mindAt = mob.f_19797_;

        LimbHealthData lh = mob.getLimbs();
        // Zero max blood reads as full, and negative blood reads as empty.
        float bloodFrac = lh.getMaxBlood() > 0
                ? Math.max(0f, lh.getBlood()) / lh.getMaxBlood() : 1f;
        LivingEntity tgt = mob.m_5448_();
        // Counts only mean something in a fight.
        boolean fighting = tgt != null && tgt.m_6084_();
        int allies  = fighting ? mob.perception.allies  : 0;
        int enemies = fighting ? mob.perception.enemies : 0;
        boolean crossbow = mob.m_21205_().m_41720_() instanceof CrossbowItem;
        // cornered does not require the target to pass the fighting check above.
        boolean cornered = crossbow && tgt != null && mob.m_20280_(tgt) < 25.0;

        mob.mindWill = will(bloodFrac, mob.isCrawling(), allies, enemies, cornered);

        // Weak prey: a target low on blood or crawling.
        float goad = 0f;
        if (tgt instanceof KenshiMobBase kt) {
            LimbHealthData tlh = kt.getLimbs();
            float tb = tlh.getMaxBlood() > 0
                    ? Math.max(0f, tlh.getBlood()) / tlh.getMaxBlood() : 1f;
            // Only a KenshiMobBase target can goad; any other target never does.
            if (tb < 0.35f || kt.isCrawling()) goad = 0.5f;
        }
        float morale = FactionBlackboard.of(mob.getFactionId()).moraleBias();
        mob.mindAggr = aggression(allies, enemies, goad > 0f, morale);
    }

    /**
     * Pure will-to-survive (testable without a level). Missing blood and
     * crawling are the spine; each enemy beyond allies plus one adds to it;
     * cornered on a crossbow adds a little more.
     */
    public static float will(float bloodFrac, boolean crawling, int allies, int enemies, boolean cornered) {
        // For example, 3 enemies and 0 allies give (3 - 0 - 1) / 4 = 0.5, adding 0.225. The term
        // saturates at allies + 5 enemies.
        float outnumber = enemies > allies + 1
                ? Math.min(1f, (enemies - allies - 1) / 4f) : 0f;
        float hurt = 1f - bloodFrac;
        // Missing blood counts quadratically: half blood adds 0.25 × 1.2 = 0.3, and none left adds
        // 1.2, which already clamps to 1.
        float w = hurt * hurt * 1.2f
                + (crawling ? 0.5f : 0f)
                + outnumber * 0.45f
                + (cornered ? 0.15f : 0f);
        return Mth.m_14036_(w, 0f, 1f);
    }

    /**
     * Pure aggression (testable without a level). Base 0.35; having the
     * numbers raises it; weak prey raises it further; morale shifts it.
     */
    public static float aggression(int allies, int enemies, boolean goaded, float morale) {
        // The mob counts itself, so one against one gives no press. For example, 2 allies and 1
        // enemy give (3 - 1) / 4 = 0.5, so 0.35 + 0.2 = 0.55 before goad and morale.
        float press = allies + 1 > enemies
                ? Math.min(1f, (allies + 1 - enemies) / 4f) : 0f;
        float a = 0.35f + press * 0.4f + (goaded ? 0.5f : 0f) + morale;
        return Mth.m_14036_(a, 0f, 1f);
    }
}
