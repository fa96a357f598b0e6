package com.alvidor.entity.ai;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.SimIndex;
import com.alvidor.factions.FactionBlackboard;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;

/**
 * Cached combat judgements of a mob — will to survive and aggression — recomputed
 * at most once every {@link #RECALC_TICKS} ticks and stored on the mob.
 */
public final class CombatMind {

    /** Ticks between recalculations. */
    private static final int RECALC_TICKS = 20;

    /** Radius of the ally/enemy census. */
    private static final double SCAN_R = 16.0;

    private CombatMind() {}

    /** Urge to get out of the fight, 0..1.
     *  Rises with blood loss, crawling and being outnumbered. */
    public static float willToSurvive(KenshiMobBase m) {
        recalc(m);
        return m.mindWill;
    }

    /** Urge to press the attack, 0..1.
     *  Rises with numbers advantage, weak prey and faction morale. */
    public static float aggression(KenshiMobBase m) {
        recalc(m);
        return m.mindAggr;
    }

    private static void recalc(KenshiMobBase m) {
        // While fewer than 20 ticks have passed since mindAt, the cached values are returned
        // unchanged.
        if (m.f_19797_ - m.mindAt < RECALC_TICKS) return;
        m.mindAt = m.f_19797_;
        LimbHealthData l = m.getLimbs();
        // A max blood of 0 counts as full blood, and negative blood counts as none.
        float blood = l.getMaxBlood() > 0 ? Math.max(0f, l.getBlood()) / l.getMaxBlood() : 1f;
        // Count allies and enemies nearby, only while there is a live target.
        int[] al = {0, 0};
        LivingEntity tgt = m.m_5448_();
        if (tgt != null && tgt.m_6084_()) {
            double r2 = SCAN_R * SCAN_R;
            int tid = m.getTeamId();
            SimIndex.forEachNear(
                    m,
                    SimIndex.ringFor(SCAN_R),
                    o -> {
                        if (o.isKnockedOut() || o.m_20280_(m) > r2) return true;
                        // With a team assigned only teammates are allies; mobs
                        // without a team (0) count their whole faction.
                        boolean ally = tid != 0 ? o.getTeamId() == tid : o.getFactionId() == m.getFactionId();
                        if (ally) al[0]++;
                        else al[1]++;
                        return true;
                    });
        }
        int allies = al[0], foes = al[1];
        // The mob counts itself among allies. Example: no allies and 5 foes gives (5-0-1)/4 = 1.
        // No allies and 2 foes gives 0.25.
        float outnumbered = foes > allies + 1 ? Math.min(1f, (foes - allies - 1) / 4f) : 0f;
        float presence = allies + 1 > foes ? Math.min(1f, (allies + 1 - foes) / 4f) : 0f;
        // Example: half blood adds 0.25 x 1.2 = 0.3. No blood alone gives 1.2, which is clamped to
        // 1.
        float w = (1f - blood) * (1f - blood) * 1.2f
                + (m.isCrawling() ? 0.5f : 0f)
                + 0.45f * outnumbered;
        // Crossbow users want distance from a close target.
        if (m.m_21205_().m_41720_() instanceof CrossbowItem && tgt != null && m.m_20280_(tgt) < 25) w += 0.15f;
        m.mindWill = Mth.m_14036_(w, 0f, 1f);
        // Base 0.35, up to 0.75 from presence, plus 0.5 for weak prey. The faction bias is added
        // before clamping.
        float aggr = 0.35f + 0.4f * presence;
        // Weak prey (low blood or crawling) raises aggression.
        if (tgt instanceof KenshiMobBase kb) {
            LimbHealthData tl = kb.getLimbs();
            float tb = tl.getMaxBlood() > 0 ? Math.max(0f, tl.getBlood()) / tl.getMaxBlood() : 1f;
            if (tb < 0.35f || kb.isCrawling()) aggr += 0.5f;
        }
        float bias = FactionBlackboard.of(m.getFactionId()).moraleBias();
        m.mindAggr = Mth.m_14036_(aggr + bias, 0f, 1f);
    }
}
