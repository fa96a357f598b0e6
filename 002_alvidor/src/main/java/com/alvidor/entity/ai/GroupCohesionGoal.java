/*
 * Pulls a combat mob toward the centroid of its own side in one of two modes held in isRegrouping.
 * With a live target, no ally within 10 blocks, at least two enemies within 8, the target at least
 * 4.5 away and an ally within 16, it regroups at COMBAT urgency. Without a target, when fresh
 * perception puts the nearest mate between 14 and 30 blocks away, it returns at IDLE urgency. A
 * nonzero team id makes KenshiTeamRegistry decide who is an ally, otherwise the isTeammate
 * predicate does. Cooldowns throttle both start branches.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiTeamRegistry;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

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
 * 群体聚拢：向己方重心移动。
 *
 * <p>{@link #m_8036_()} 分两路：
 * <ul>
 *   <li>有目标：附近无同伴且被围（周围 8 格≥2 敌），且集合有意义 → 向己方重心集合。</li>
 *   <li>无目标：离最近同伴超过 {@link #STRAY_DIST} → 归队。</li>
 * </ul>
 * {@link #m_8045_()}：
 * <ul>
 *   <li>集合路：10 格内有同伴或集合不再有意义时停。</li>
 *   <li>归队路：离最近同伴不超过 8.4 格时停。</li>
 * </ul>
 */
public class GroupCohesionGoal<T extends PathfinderMob & CombatMobEntity> extends Goal {

    /** 无目标时离最近同伴超过此距离（方块）即归队。 */
    private static final double STRAY_DIST = 14.0;
    /**
     * Also the upper bound in strayed, so a mate farther than 30 blocks does not trigger
     * returning.
     */
    private static final double ALLY_SCAN = 30.0;  // 找己方重心的扫描距
    private static final double ISOLATE_ALLY = 10.0;
    /**
     * Horizontal radius for counting enemies; the no-team box uses 4 blocks vertically.
     */
    private static final double ISOLATE_ENEMY = 8.0;
    /**
     * Regrouping needs at least one ally this close, so there is a centroid to move to.
     */
    private static final double REGROUP_MAX_DIST = 16.0;
    /**
     * A target closer than this blocks regrouping.
     */
    private static final double REGROUP_MIN_ENEMY_DIST = 4.5;

    private final T mob;
    /** 无队伍时判定同伴的谓词；有队伍时走 registry 按队扫。 */
    private final Predicate<LivingEntity> isTeammate;

    /**
     * Set only when the target branch starts, and cleared whenever no live target remains.
     */
    private boolean isRegrouping = false;
    private int isolationCheckCooldown = 0;
    private int strayCheckCooldown = 0;

    public GroupCohesionGoal(T mob, Predicate<LivingEntity> isTeammate) {
        this.mob = mob;
        this.isTeammate = isTeammate;
        this.m_7021_(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean m_8036_() {
        if (!mob.m_6084_()) return false;

        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_()) {
            if (isolationCheckCooldown > 0) {
                isolationCheckCooldown--;
                return false;
            }

            if (isIsolatedAndOutnumbered() && regroupMakesSense(target)) {
                isRegrouping = true;
                return true;
            }
            // A failed check waits 10 calls; a successful start leaves the cooldown at 0.
            isolationCheckCooldown = 10;
            return false;
        }

        isRegrouping = false;
        if (strayCheckCooldown > 0) {
            strayCheckCooldown--;
            return false;
        }
        // Delay of 10 to 19 calls, which spreads stray checks across mobs.
        strayCheckCooldown = 10 + mob.m_217043_().m_188503_(10);
        return strayed(STRAY_DIST);
    }

    @Override
    public boolean m_8045_() {
        if (!mob.m_6084_()) return false;

        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_()) {
            // A mob that started by returning and then gains a target stops rather than switching
            // to regrouping.
            if (!isRegrouping) return false;
            return !hasNearbyAlly(ISOLATE_ALLY) && regroupMakesSense(target);
        }

        isRegrouping = false;
        // 8.4 is below the 14 that starts returning, so a mate 12 blocks away keeps the mob moving
        // but would not start it.
        return strayed(8.4);
    }

    @Override
    public void m_8037_() {
        Vec3 centroid = allyCentroid();
        // With no ally in range the tick does nothing, and the continue checks decide when to
        // stop.
        if (centroid == null) return;
        Mob nav = navigator();
        // 自身导航时走 locomotion 请求；骑乘时由坐骑移动。
        if (nav == mob && mob instanceof com.alvidor.entity.KenshiMobBase kmb) {
            // 归队时若移动权被其他 goal 占用则让路；集合不让。
            if (!isRegrouping && kmb.moveFlagHeldByOther(this)) return;
            // 集合用 COMBAT 紧急度，归队用 IDLE。
            Urgency urgency = isRegrouping ? Urgency.COMBAT : Urgency.IDLE;
            kmb.locomotion.request(new MoveIntent(centroid, urgency, 1.0));
        } else {
            // 骑乘或非 KenshiMobBase：直接驱动导航实体。
            MobLocomotion.move(nav, new MoveIntent(centroid, Urgency.IDLE, 1.0));
        }
    }

    private net.minecraft.world.entity.Mob navigator() {
        // When riding another Mob, that vehicle is the one that moves.
        if (mob.m_20202_() instanceof net.minecraft.world.entity.Mob vehicle) {
            return vehicle;
        }
        return mob;
    }

    private boolean regroupMakesSense(LivingEntity target) {
        if (mob.m_20270_(target) < REGROUP_MIN_ENEMY_DIST) return false;
        return hasNearbyAlly(REGROUP_MAX_DIST);
    }

    /**
     * 孤立 + 周围敌多我少。有队：registry 中半径内敌成员 ≥2；
     * 无队：周围 ≥2 个与目标同类型的存活实体。
     */
    private boolean isIsolatedAndOutnumbered() {
        if (hasNearbyAlly(ISOLATE_ALLY)) return false;
        int myTeam = ((CombatMobEntity) mob).getTeamId();
        if (myTeam != 0) {
            return KenshiTeamRegistry.get(mob.m_9236_()).countEnemiesNear(myTeam, mob.m_20182_(), ISOLATE_ENEMY, 2) >= 2;
        }
        LivingEntity target = mob.m_5448_();
        if (target == null) return false;
        AABB box = mob.m_20191_().m_82377_(ISOLATE_ENEMY, 4.0, ISOLATE_ENEMY);
        // Without a team, any live entity of the target's type within the box counts as an enemy;
        // the target itself counts if inside, so one more such entity is enough.
        return mob.m_9236_().m_6443_(LivingEntity.class, box, e -> e.m_6084_() && e.m_6095_() == target.m_6095_()).size() >= 2;
    }

    private boolean hasNearbyAlly(double range) {
        int myTeam = ((CombatMobEntity) mob).getTeamId();
        if (myTeam != 0) {
            return KenshiTeamRegistry.get(mob.m_9236_()).hasNearbyAlly(myTeam, mob, range);
        }
        if (mob instanceof KenshiMobBase self) {
            double rangeSq = range * range;
            // A one-element array lets the lambda record a hit, and returning false after the
            // first match lets the scan end early.
            boolean[] found = {false};
            com.alvidor.mob.Near.each(self, range, e -> {
                if (isTeammate.test(e) && mob.m_20280_(e) <= rangeSq) {
                    found[0] = true;
                    return false;
                }
                return true; // keep scanning
            });
            return found[0];
        }
        // A teamless mob that is not a KenshiMobBase never finds allies, so regroupMakesSense
        // always fails for it and it never regroups.
        return false;
    }

    /** 感知数据在 40 tick 内时，最近同伴距离超过 dist 且不超过 30 格。 */
    private boolean strayed(double dist) {
        if (mob instanceof KenshiMobBase self) {
            var p = self.perception;
            // Perception that was never set, or is older than 40 game ticks, counts as not strayed
            // for both starting and continuing.
            if (p.surroundAt < 0 || mob.m_9236_().m_46467_() - p.surroundAt > 40) return false;
            // Compared squared: with dist 14, mates between 196 and 900 squared blocks away count.
            return p.nearestMateSq > dist * dist && p.nearestMateSq <= ALLY_SCAN * ALLY_SCAN;
        }
        return false;
    }

    /** 己方成员重心（半径 {@link #ALLY_SCAN} 内，null = 无同伴）。有队：走 registry；
     * 无队：按谓词扫描附近实体。 */
    private Vec3 allyCentroid() {
        int myTeam = ((CombatMobEntity) mob).getTeamId();
        if (myTeam != 0) {
            return KenshiTeamRegistry.get(mob.m_9236_()).allyCentroid(myTeam, mob, ALLY_SCAN);
        }
        if (mob instanceof KenshiMobBase self) {
            double rangeSq = ALLY_SCAN * ALLY_SCAN;
            List<LivingEntity> allies = new ArrayList<>();
            com.alvidor.mob.Near.each(self, ALLY_SCAN, e -> {
                if (isTeammate.test(e) && mob.m_20280_(e) <= rangeSq) allies.add(e);
                return true;
            });
            if (allies.isEmpty()) return null;
            double sx = 0, sy = 0, sz = 0;
            for (LivingEntity a : allies) {
                sx += a.m_20185_();
                sy += a.m_20186_();
                sz += a.m_20189_();
            }
            // Plain average of ally positions, so allies at x=0 and x=10 give x=5.
            return new Vec3(sx / allies.size(), sy / allies.size(), sz / allies.size());
        }
        return null;
    }
}
