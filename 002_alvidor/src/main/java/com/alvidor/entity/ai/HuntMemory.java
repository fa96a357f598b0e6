package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.sapper.SapperClaims;
import com.alvidor.factions.FactionBlackboard;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

/**
 * Pursuit memory: where a mob believes its target is, and who else learns it.
 *
 * <p><b>Real sight only.</b> The mob remembers a target it can actually SEE, or
 * one someone else saw and told it about. Proximity alone never grants
 * knowledge. (The one carve-out: a target with a live dig claim that is close
 * by is remembered while the claim lasts.)
 *
 * <p>The held record ({@code mob.perception.lastSeenEnemyPos/Tick/Id}) decays
 * after {@link #HIDE_MEMORY_TICKS}.
 */
public final class HuntMemory {

    /** How long a sighting stays remembered (~30s). */
    public static final int HIDE_MEMORY_TICKS = 600;

    private static final int OBSERVE_EVERY = 5;

    private HuntMemory() {}

    /**
     * Sample the mob's actual sight of its CURRENT target (not mere proximity).
     * Throttled to every {@link #OBSERVE_EVERY} ticks.
     */
    public static void observe(KenshiMobBase mob) {
        // Samples on one tick in five, counted by the mob's own f_19797_.
        if (mob.f_19797_ % OBSERVE_EVERY != 0) return;
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return; // keep memory — it decays on its own
        // Only count a current line of sight.
        if (mob.m_21574_().m_148306_(target)) {
            saw(mob, target);
        }
    }

    /** Record a real sighting of {@code target} by {@code mob}. */
    public static void saw(KenshiMobBase mob, LivingEntity target) {
        // Stored as the block the target stands on, not its exact position.
        mob.perception.lastSeenEnemyPos = KenshiSteering.standingBlock(target);
        mob.perception.lastSeenEnemyTick = mob.f_19797_;
        mob.perception.lastSeenEnemyId = target.m_19879_();
        // A mob with a guard home also reports the sighting to its faction.
        String home = mob.brain().guardHome();
        // An empty guard home counts as none, so nothing is reported.
        if (home != null && !home.isEmpty()) {
            // The blackboard is stamped with the level's m_46467_ value, not the mob's f_19797_
            // counter used by the perception record.
            FactionBlackboard.of(mob.getFactionId())
                    .noteSuspectSeen(home, target.m_20148_(),
                            mob.perception.lastSeenEnemyPos,
                            mob.m_9236_().m_46467_());
        }
    }

    /**
     * Rumor propagation: {@code teller} telling {@code listener} about {@code target}
     * — the listener adopts the teller's last-seen point, IF the teller has a fresh
     * real sighting of that same target. Timestamps are preserved (a 20s-old rumor
     * arrives 20s old).
     */
    public static void told(KenshiMobBase listener, KenshiMobBase teller, LivingEntity target) {
        if (listener == teller || target == null) return;
        if (teller.perception.lastSeenEnemyId != target.m_19879_()
                || teller.perception.lastSeenEnemyPos == null) return;
        // Age in the teller's ticks. An age of exactly HIDE_MEMORY_TICKS still passes.
        int age = teller.f_19797_ - teller.perception.lastSeenEnemyTick;
        if (age > HIDE_MEMORY_TICKS) return; // a stale teller has nothing fresh
        // Don't clobber the listener's own fresher sighting.
        if (listener.perception.lastSeenEnemyId == target.m_19879_()
                && listener.f_19797_ - listener.perception.lastSeenEnemyTick <= age) return;
        // An equally fresh or fresher sighting of the listener's own wins the tie above.
        listener.perception.lastSeenEnemyPos = teller.perception.lastSeenEnemyPos;
        // Backdated: a listener at tick 1000 told of a 400-tick-old sighting records tick 600, so
        // the sighting expires 200 ticks later.
        listener.perception.lastSeenEnemyTick = listener.f_19797_ - age; // keep the decay clock honest
        listener.perception.lastSeenEnemyId = target.m_19879_();
    }

    /** True while {@code mob} still knows about {@code target}: a live dig claim
     *  on it within 32 blocks, or a sighting of it within the memory window. */
    public static boolean remembers(KenshiMobBase mob, LivingEntity target) {
        if (target == null || !target.m_6084_()) return false;
        // 1024 is 32 squared. This check ignores sight and the perception record entirely.
        if (SapperClaims.anyDigging(target.m_20148_(), mob.m_9236_().m_46467_())
                && mob.m_20280_(target) < 1024.0)
            return true;
        return mob.perception.lastSeenEnemyId == target.m_19879_()
                && mob.perception.lastSeenEnemyPos != null
                && mob.f_19797_ - mob.perception.lastSeenEnemyTick <= HIDE_MEMORY_TICKS;
    }

    /** Where to walk to: the real target's block if the mob sees it, else the
     *  remembered last-seen point. Null if neither. */
    @Nullable
    public static BlockPos believedPos(KenshiMobBase mob, LivingEntity target) {
        // The remembered point is returned without an age check; freshness is judged only by
        // remembers.
        if (mob.m_21574_().m_148306_(target)) return target.m_20183_();
        return mob.perception.lastSeenEnemyId == target.m_19879_()
                ? mob.perception.lastSeenEnemyPos : null;
    }
}
