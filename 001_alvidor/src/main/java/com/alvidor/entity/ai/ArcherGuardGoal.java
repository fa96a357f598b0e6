package com.alvidor.entity.ai;

import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Bodyguard Goal: a mob without a crossbow and without a live target guards the nearest
 * same-team crossbow holder, standing {@link #GUARD_DIST} blocks from them on the enemy side.
 */
public class ArcherGuardGoal<T extends PathfinderMob & CombatMobEntity> extends Goal {

    /** Scan radius around the mob. */
    private static final double SCAN_RANGE = 14.0;

    /** How far from the ally (toward the enemy side) to stand. */
    private static final double GUARD_DIST = 2.5;

    private static final double AT_POS_SQ = 4.0; // within 2 blocks → stop

    private final T mob;
    private Mob    guardedArcher  = null;
    private int    repositionCd   = 0;
    private int    scanCd         = 0;

    public ArcherGuardGoal(T mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    // ── 啟用條件 ──────────────────────────────────────────────────────

    @Override
    public boolean m_8036_() {
        // Only check every third tick to share CPU with other goals
        if (mob.m_19879_() % 3 != 0) return false;

        // Crossbow holders don't guard
        if (mob.m_21205_().m_41720_() instanceof CrossbowItem) return false;

        // Active combat takes priority over guarding
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;

        // Scan for nearby friendly archer
        if (--scanCd > 0) return false;
        // Only reached on every third tick that passes the checks above. So 20 countdown steps
        // means at least 60 ticks between scans.
        scanCd = 20;
        guardedArcher = findFriendlyArcher();
        return guardedArcher != null;
    }

    @Override
    public boolean m_8045_() {
        if (guardedArcher == null || !guardedArcher.m_6084_()) return false;
        // Stop as soon as combat starts or archer left range
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;
        // The keep distance of 20 is wider than the scan reach. This lets the archer drift a
        // little without the guard dropping it and rescanning.
        return mob.m_20270_(guardedArcher) < 20.0;
    }

    @Override
    public void m_8041_() {
        // With the reference cleared, the per-tick update does nothing until a new scan picks an
        // archer.
        guardedArcher = null;
        holdStill();
    }

    /** Stop pathing — Kenshi path goes through Locomotion, vanilla path straight to navigator. */
    private void holdStill() {
        if (mob instanceof KenshiMobBase kb) kb.locomotion.hold();
        else mob.m_21573_().m_26573_();
    }

    // ── 每 tick ───────────────────────────────────────────────────────

    @Override
    public void m_8037_() {
        if (guardedArcher == null || !guardedArcher.m_6084_()) return;

        // Keep looking at the guarded archer
        mob.m_21563_().m_24960_(guardedArcher, 30f, 30f);

        if (--repositionCd > 0) return;
        repositionCd = 10; // Recompute every 0.5s

        Vec3 guardPos = calcGuardPos();
        if (guardPos == null) return;

        // Both sides are squared distances, so 4.0 means 2 blocks.
        if (mob.m_20275_(guardPos.f_82479_, guardPos.f_82480_, guardPos.f_82481_) > AT_POS_SQ) {
            if (mob instanceof KenshiMobBase kb) {
                kb.locomotion.request(new MoveIntent(guardPos, Urgency.COMBAT, 1.0).withSteering(false));
            } else {
                mob.m_21573_().m_26519_(guardPos.f_82479_, guardPos.f_82480_, guardPos.f_82481_, 1.0);
            }
        } else {
            // At guard position — stop, look at the archer's target
            holdStill();
            LivingEntity archerTarget = guardedArcher.m_5448_();
            if (archerTarget != null) mob.m_21563_().m_24960_(archerTarget, 30f, 30f);
        }
    }

    // ── 輔助 ──────────────────────────────────────────────────────────

    /**
     * Guard position = {@link #GUARD_DIST} blocks from archer along the
     * archer→enemy axis (i.e. on the enemy side).
     *
     * If no target: fallback = archer's forward direction.
     */
    private Vec3 calcGuardPos() {
        LivingEntity archerTarget = guardedArcher.m_5448_();
        Vec3 towardEnemy;

        if (archerTarget != null && archerTarget.m_6084_()) {
            // Enemy side: archer → target
            Vec3 diff = archerTarget.m_20182_().m_82546_(guardedArcher.m_20182_());
            double len = diff.m_165924_();
            // Horizontal length only. Under 0.01 the archer and target stand almost on one
            // vertical line, so dividing would blow up. The archer's facing vector is used as-is
            // instead.
            towardEnemy = len > 0.01 ? new Vec3(diff.f_82479_ / len, 0, diff.f_82481_ / len)
                                     : guardedArcher.m_20154_();
        } else {
            // No target: guard facing direction, forward of archer
            Vec3 look = guardedArcher.m_20154_();
            towardEnemy = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        }

        // Example: archer at (0, 64, 0) with target at (10, 64, 0) gives a direction of (1, 0, 0)
        // and a guard spot of (2.5, 64, 0). The spot keeps the archer's height, not the target's.
        return guardedArcher.m_20182_().m_82549_(towardEnemy.m_82490_(GUARD_DIST));
    }

    /** Same team, holding a crossbow, closest within SCAN_RANGE, alive. Null if none. */
    private Mob findFriendlyArcher() {
        int myTeam = ((CombatMobEntity) mob).getTeamId();
        if (myTeam == 0) return null; // no team — skip

        // The box grows the mob's own bounds by 14 sideways but only 4 up and down. Archers on
        // other floors are not picked.
        AABB box = mob.m_20191_().m_82377_(SCAN_RANGE, 4.0, SCAN_RANGE);
        return mob.m_9236_().m_6443_(
                Mob.class, box,
                e -> e != mob
                        && e.m_6084_()
                        && e instanceof CombatMobEntity otherCombat
                        && otherCombat.getTeamId() == myTeam
                        && e.m_21205_().m_41720_() instanceof CrossbowItem
        ).stream().min(Comparator.comparingDouble(mob::m_20270_)).orElse(null);
    }
}
