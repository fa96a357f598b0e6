package com.alvidor.entity.ai;

import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiTeamRegistry;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.lod.SimIndex;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps allied combatants together.
 *
 * <p>Two behaviours in one goal:
 * <ul>
 *   <li><b>Transit</b> — with no attack target, an NPC whose nearest ally is
 *       beyond {@link #STRAY_DIST} moves toward the allied centroid until it
 *       is back within cohesion range.</li>
 *   <li><b>Isolation regroup</b> — during an attack an NPC that is alone
 *       while outnumbered pulls back to the allied centroid to regroup.</li>
 * </ul>
 */
public class GroupCohesionGoal<T extends PathfinderMob & CombatMobEntity>
        extends Goal {

    /** An NPC without a target moves to the pack when its nearest ally is beyond this. */
    private static final double STRAY_DIST = 14.0;
    /** How far to scan for allied combatants when locating the pack. */
    private static final double ALLY_SCAN = 30.0;
    /** Within this many blocks of an ally when isolation checking for regroup. */
    private static final double  ISOLATE_ALLY  = 10.0;
    /** Within this many blocks of enemies when isolation checking for regroup. */
    private static final double  ISOLATE_ENEMY = 8.0;
    /** Regroup only toward an ally within this range. */
    private static final double  REGROUP_MAX_DIST = 16.0;
    /** Regroup only when the target is at least this far away. */
    private static final double  REGROUP_MIN_ENEMY_DIST = 4.5;

    private final T     mob;
    private final Predicate<LivingEntity> isTeammate;

    /**
     * Set when a combat start passes the isolation test. It picks COMBAT over IDLE urgency in
     * m_8037_ and is the only way a run continues while a target lives.
     */
    private boolean isRegrouping = false;
    /** Re-probe the isolation check at most every 10 ticks, not every tick.
     * Only applies to the regroup branch. */
    private int     isolationCheckCooldown = 0;
    /** Re-probe the transit stray check every 10-19 ticks, not every tick. */
    private int     strayCheckCooldown = 0;

    public GroupCohesionGoal(T mob, Predicate<LivingEntity> isTeammate) {
        this.mob        = mob;
        this.isTeammate = isTeammate;
        // No flags, so this goal never blocks other goals.
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    @Override
    public boolean m_8036_() {
        if (!mob.m_6084_()) return false;

        LivingEntity target = mob.m_5448_();

        if (target != null && target.m_6084_()) {
            // In combat: run the isolation scan at most every 10 ticks.
            if (isolationCheckCooldown > 0) {
                isolationCheckCooldown--;
                return false;
            }
            if (isIsolatedAndOutnumbered() && regroupMakesSense(target)) {
                isRegrouping = true;
                return true;
            }
            // The cooldown resets only after a failed probe, and a passing probe leaves it at 0.
            // Counting 10 down to 0 skips ten calls, so the next probe runs on the eleventh.
            isolationCheckCooldown = 10;
            return false;
        }

        // No target: probe the ally scan every 10-19 ticks.
        isRegrouping = false;
        if (strayCheckCooldown > 0) { strayCheckCooldown--; return false; }
        // The random 10-19 spread keeps mobs from all scanning on the same tick.
        strayCheckCooldown = 10 + mob.m_217043_().m_188503_(10);
        double stray = STRAY_DIST;
        // Zero means no ally within ALLY_SCAN, so a mob with no allies in range never starts
        // transit. A 14-block threshold is compared as 196.
        return nearestAllyDistSq() > stray * stray;
    }

    @Override
    public boolean m_8045_() {
        if (!mob.m_6084_()) return false;

        LivingEntity target = mob.m_5448_();

        if (target != null && target.m_6084_()) {
            // A transit run ends as soon as a live target appears. Only a regroup that started in
            // combat keeps going.
            if (!isRegrouping) return false;
            // Regroup exit: rejoined an ally or regrouping no longer makes sense.
            return !hasNearbyAlly(ISOLATE_ALLY) && regroupMakesSense(target);
        }

        // Transit: end once we're back within cohesion range of the pack.
        isRegrouping = false;
        // Start beyond 14 blocks, stop within 14 × 0.6 = 8.4 (70.56 squared), so a mob near the
        // edge doesn't flip on and off. Losing every ally also ends the run, since that reads as
        // 0.
        double cohere = STRAY_DIST * 0.6;
        return nearestAllyDistSq() > cohere * cohere;
    }

    @Override
    public void m_8037_() {
        Vec3 centroid = allyCentroid();
        // With no allies found there is nothing to move toward, so the tick does nothing.
        if (centroid == null) return;

        // When mounted, the mount does the moving, so it gets the order.
        Mob nav = (mob.m_20202_() instanceof Mob vehicle) ? vehicle : mob;
        // A Mob vehicle, or a mob that isn't a KenshiMobBase, takes the pathfinder branch instead.
        if (nav == mob && mob instanceof KenshiMobBase kmb) {
            // Route cohesion moves through the locomotion service at
            // COMBAT (regroup) / IDLE (transit) urgency. In transit, yield
            // when another goal holds the move flag.
            if (!isRegrouping && kmb.moveFlagHeldByOther(this)) return;
            Urgency urgency = isRegrouping ? Urgency.COMBAT : Urgency.IDLE;
            kmb.locomotion.request(new MoveIntent(centroid, urgency, 1.0));
        } else {
            // Pathfinder fallback for mounts and non-Kenshi mobs.
            nav.m_21573_().m_26519_(centroid.f_82479_, centroid.f_82480_, centroid.f_82481_, 1.0);
        }
    }

    private boolean regroupMakesSense(LivingEntity target) {
        // Both start and continuation check this, so a target closing within 4.5 blocks ends a
        // regroup. So does losing the last ally within 16.
        if (mob.m_20270_(target) < REGROUP_MIN_ENEMY_DIST) return false;
        return hasNearbyAlly(REGROUP_MAX_DIST);
    }

    // ── Team dispatch (fast index vs bounded LOD fallback) ────────

    /** Any ally within {@code range}? Team index for mobs with a team;
     * bounded {@link SimIndex} ring otherwise. */
    private boolean hasNearbyAlly(double range) {
        int myTeam = ((CombatMobEntity) mob).getTeamId();
        // Team id 0 means no team. The isTeammate predicate is then applied over SimIndex instead.
        if (myTeam != 0) {
            return KenshiTeamRegistry.get(mob.m_9236_()).hasNearbyAlly(myTeam, mob, range);
        }
        if (mob instanceof KenshiMobBase self) {
            double rangeSq = range * range;
            // This is a one-element array because the lambda cannot assign a captured local.
            boolean[] found = {false};
            SimIndex.forEachNear(self, SimIndex.ringFor(range), e -> {
                // The distance test keeps results within range whatever area the ring covers.
                if (isTeammate.test(e) && mob.m_20280_(e) <= rangeSq) {
                    found[0] = true;
                    return false;
                }
                return true;
            });
            return found[0];
        }
        // A mob that is neither teamed nor a KenshiMobBase has no allies, so it never regroups or
        // transits.
        return false;
    }

    /** Distance² to the nearest ally within {@link #ALLY_SCAN}, or 0 if none. */
    private double nearestAllyDistSq() {
        int myTeam = ((CombatMobEntity) mob).getTeamId();
        if (myTeam != 0) {
            return KenshiTeamRegistry.get(mob.m_9236_()).nearestAllyDistSq(myTeam, mob, ALLY_SCAN);
        }
        if (mob instanceof KenshiMobBase self) {
            double rangeSq = ALLY_SCAN * ALLY_SCAN;
            double[] min = {Double.MAX_VALUE};
            SimIndex.forEachNear(self, SimIndex.ringFor(ALLY_SCAN), e -> {
                double d = mob.m_20280_(e);
                if (isTeammate.test(e) && d <= rangeSq && d < min[0]) min[0] = d;
                return true;
            });
            // Double.MAX_VALUE means nothing matched, and it is mapped to the documented 0 for no
            // ally.
            return min[0] == Double.MAX_VALUE ? 0 : min[0];
        }
        return 0;
    }

    /** Centroid of allied combatants within {@link #ALLY_SCAN}, or null if
     * the scan found none. */
    private Vec3 allyCentroid() {
        int myTeam = ((CombatMobEntity) mob).getTeamId();
        if (myTeam != 0) {
            return KenshiTeamRegistry.get(mob.m_9236_()).allyCentroid(myTeam, mob, ALLY_SCAN);
        }
        if (mob instanceof KenshiMobBase self) {
            double rangeSq = ALLY_SCAN * ALLY_SCAN;
            List<LivingEntity> allies = new ArrayList<>();
            SimIndex.forEachNear(self, SimIndex.ringFor(ALLY_SCAN), e -> {
                if (isTeammate.test(e) && mob.m_20280_(e) <= rangeSq) allies.add(e);
                return true;
            });
            if (allies.isEmpty()) return null;
            double sx = 0, sy = 0, sz = 0;
            for (LivingEntity a : allies) { sx += a.m_20185_(); sy += a.m_20186_(); sz += a.m_20189_(); }
            return new Vec3(sx / allies.size(), sy / allies.size(), sz / allies.size());
        }
        return null;
    }

    private boolean isIsolatedAndOutnumbered() {
        // Any ally within 10 blocks means the mob is not isolated, before any enemy count is made.
        if (hasNearbyAlly(ISOLATE_ALLY)) return false;
        int myTeam = ((CombatMobEntity) mob).getTeamId();
        if (myTeam != 0) {
            int enemies = KenshiTeamRegistry.get(mob.m_9236_())
                    .countEnemiesNear(myTeam, mob.m_20182_(), ISOLATE_ENEMY, 2);
            // Outnumbered means two or more enemies within 8 blocks.
            return enemies >= 2;
        }
        LivingEntity target = mob.m_5448_();
        if (target == null) return false;
        // The box is grown by 8, 4 and 8 around the mob.
        AABB box = mob.m_20191_().m_82377_(ISOLATE_ENEMY, 4, ISOLATE_ENEMY);
        long count = mob.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e.m_6084_() && e.m_6095_() == target.m_6095_()).size();
        // Matches share the target's m_6095_ value, and the target counts when inside the box. So
        // 2 means the target plus one more.
        return count >= 2;
    }
}
