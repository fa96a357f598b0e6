package com.alvidor.combat.stealth;

import com.alvidor.combat.BodyRules;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mob.Near;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Hidden-shot suppression and the last-known-position search.
 *
 * <h2>Hidden shot</h2>
 * A hit made from beyond the victim's perception range is <em>hidden</em>: the victim
 * cannot tell who made it. Once the victim already targets the attacker, every hit is
 * seen.
 *
 * <h2>Search</h2>
 * An alerted mob records a search heading toward the attacker, with some scatter, that
 * lasts for a limited time.
 *
 * <p>The whole search rides one key, {@link #TAG}, on the mob's persistent data.
 */
public final class HiddenShot {

    /** NBT key holding the active search; see {@link #active}. */
    public static final String TAG = "kcSearch";

    /** Perception range at 0 skill; each perception level adds 0.2 blocks. */
    public static final float BASE_RANGE = 20.0f;
    public static final float HALF_CONE = 35.0f;
    /**
     * Most scatter, in degrees, either side of the true heading to the attacker.
     */
    private static final float AIM_ERROR = 10f;
    /**
     * A search lasts SEARCH_MIN game ticks plus a random extra below SEARCH_RAND.
     */
    private static final int SEARCH_MIN = 600, SEARCH_RAND = 300;
    /**
     * Alert radius in blocks; tested squared against the distance to the victim.
     */
    private static final double SQUAD_R = 16;

    private HiddenShot() {}

    /**
     * True when an unaware mob cannot see where the hit came from. Perception widens
     * the range; a sneaking attacker halves it, further trimmed by stealth skill.
     */
    public static boolean hidden(LivingEntity victim, LivingEntity attacker) {
        // Only Kenshi mobs can be surprised; a null attacker or a self-hit is never hidden.
        if (!(victim instanceof KenshiMobBase m) || attacker == null || attacker == victim) return false;
        if (m.m_5448_() == attacker) return false; // already engaged: nothing is hidden
        float range = BASE_RANGE + 0.2f * BodyRules.skill(victim, KenshiSkill.PERCEPTION);
        // At 0 perception: 20 blocks standing, 10 sneaking with 0 stealth, 5 with 100 stealth;
        // stealth 200 or more gives 0, so any hit from a distance is hidden.
        if (attacker.m_6047_()) range *= 0.50f * (1f - Math.min(1f, BodyRules.skill(attacker, KenshiSkill.STEALTH) / 200f));
        // Squared distance against squared range, so no square root is taken.
        return victim.m_20280_(attacker) > range * range;
    }

    /** Victim got hit: start its search and alert unaware teammates nearby. */
    public static void alert(KenshiMobBase victim, LivingEntity attacker) {
        start(victim, attacker);
        int team = victim.getTeamId();
        // Team id 0 alerts only the victim itself.
        if (team == 0) return;
        Near.team(victim, SQUAD_R, team, e -> {
            // Engaged teammates keep their target; only those with none, strictly inside SQUAD_R,
            // start a search.
            if (e != victim && e.getTeamId() == team
                    && e.m_5448_() == null && e.m_20280_(victim) < SQUAD_R * SQUAD_R)
                start(e, attacker);
            return true;
        });
    }

    private static void start(KenshiMobBase m, LivingEntity attacker) {
        RandomSource r = m.m_217043_();
        Vec3 d = attacker.m_20182_().m_82546_(m.m_20182_());
        // Heading toward the attacker with random scatter; reach scales with the distance.
        float yaw = (float) Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_))
                + (r.m_188501_() * 2 - 1) * AIM_ERROR;
        // Horizontal distance times 1.2, kept to 12-48 blocks: 5 blocks gives 12, 30 gives 36, 50
        // gives 48.
        float reach = (float) Mth.m_14008_(Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_) * 1.2, 12, 48);

        CompoundTag t = new CompoundTag();
        // The search is anchored where the mob stood when alerted, not at the attacker.
        t.m_128347_("x", m.m_20185_());
        t.m_128347_("y", m.m_20186_());
        t.m_128347_("z", m.m_20189_());
        t.m_128350_("yaw", yaw);
        t.m_128350_("reach", reach);
        t.m_128356_("until", m.m_9236_().m_46467_() + SEARCH_MIN + r.m_188503_(SEARCH_RAND));
        // Writing the key replaces any running search, so a new hit restarts it.
        m.getPersistentData().m_128365_(TAG, t);
    }

    /** The live search, or null. An expired search clears itself on read. */
    public static CompoundTag active(KenshiMobBase m) {
        CompoundTag d = m.getPersistentData();
        if (!d.m_128441_(TAG)) return null;
        CompoundTag t = d.m_128469_(TAG);
        // Still live on the tick equal to "until"; expires only after it.
        if (t.m_128454_("until") < m.m_9236_().m_46467_()) {
            d.m_128473_(TAG);
            return null;
        }
        return t;
    }

    public static void stop(KenshiMobBase m) {
        m.getPersistentData().m_128473_(TAG);
    }
}
