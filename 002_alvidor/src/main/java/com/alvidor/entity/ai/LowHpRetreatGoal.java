/*
 * Makes a crossbow-wielding mob with low blood back off and circle its target instead of holding
 * close range. The start and continue tests are the same: the mob is alive, holds a crossbow, is
 * not holding a siege post or squad line, has a live target, has blood below 30% of max, and is
 * not already inside the 8 to 16 block band with m_148306_ true. Each tick a radius-8-to-12 orbit
 * point may be chosen and passed to MobLocomotion at COMBAT urgency while the mob keeps facing the
 * target. A ridden PathfinderMob is moved in place of the mob.
 */
package com.alvidor.entity.ai;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.talk.TalkHooks;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.Vec3;

public class LowHpRetreatGoal<T extends PathfinderMob & CombatMobEntity> extends Goal {

    private static final float HP_THRESHOLD = 0.30f;
    private static final double ORBIT_MIN = 8.0;
    private static final double ORBIT_MAX = 12.0;
    private static final int DEST_REFRESH = 40;

    private final T mob;
    private Vec3 currentDest = null;
    private int destCooldown = 0;

    public LowHpRetreatGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    private boolean isRanged() {
        return mob.m_21205_().m_41720_() instanceof CrossbowItem;
    }

    private boolean wantsDistance() {
        LimbHealthData limbs = mob.getLimbs();
        // With a max blood of 100, retreat starts below 30.
        return limbs.getBlood() < limbs.getMaxBlood() * HP_THRESHOLD;
    }

    private boolean holdsPost() {
        return mob instanceof KenshiMobBase k && (k.siege().holdPos() != null || SquadAiConfig.holdsLine(k));
    }

    @Override
    public boolean m_8036_() {
        if (!mob.m_6084_() || !isRanged() || holdsPost()) return false;
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        if (!wantsDistance()) return false;
        // No retreat is needed once the mob is already in the safe band and the check succeeds.
        return !crossbowSafe(target);
    }

    @Override
    public boolean m_8045_() {
        if (!mob.m_6084_() || !isRanged() || holdsPost()) return false;
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        if (!wantsDistance()) return false;
        return !crossbowSafe(target);
    }

    private boolean crossbowSafe(LivingEntity target) {
        if (!(mob.m_21205_().m_41720_() instanceof CrossbowItem)) return false;
        double dist = mob.m_20270_(target);
        return dist >= 8.0 && dist <= 16.0 && mob.m_21574_().m_148306_(target);
    }

    @Override
    public void m_8056_() {
        if (mob instanceof KenshiMobBase km) TalkHooks.onFlee(km);
        mob.setCombatMode(false);
        // A null destination with a cooldown of 0 makes the first tick pick a new orbit point.
        currentDest = null;
        destCooldown = 0;
    }

    @Override
    public void m_8041_() {
        mob.m_6858_(false);
        // On foot, movement is stopped through locomotion hold; when riding, the vehicle's
        // navigation is stopped directly.
        if (navigator() == mob && mob instanceof KenshiMobBase kmb) kmb.locomotion.hold();
        else navigator().m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) return;

        mob.m_6858_(true);

        PathfinderMob nav = navigator();
        // A new point is picked every 40 ticks, or sooner when m_26571_ reports the navigation
        // finished.
        if (destCooldown <= 0 || nav.m_21573_().m_26571_()) {
            currentDest = orbitDest(target);
            destCooldown = DEST_REFRESH;
        }
        destCooldown--;

        if (currentDest != null) {
            // The same point is sent again every tick until it is refreshed.
            MobLocomotion.move(nav, new MoveIntent(currentDest, Urgency.COMBAT, 1.3));
        }

        mob.m_21563_().m_24960_(target, 30.0f, 30.0f);
    }

    private PathfinderMob navigator() {
        return mob.m_20202_() instanceof PathfinderMob vehicle ? vehicle : mob;
    }

    private Vec3 orbitDest(LivingEntity target) {
        double dx = mob.m_20185_() - target.m_20185_();
        double dz = mob.m_20189_() - target.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // If the mob is almost on the target, a random direction stands in so the division by len
        // stays well defined.
        if (len < 0.5) {
            double a = mob.m_217043_().m_188500_() * Math.PI * 2.0;
            dx = Math.cos(a);
            dz = Math.sin(a);
            len = 1.0;
        }
        // The away-from-target direction is turned by a random angle within plus or minus 60
        // degrees.
        double angle = (mob.m_217043_().m_188500_() * 2.0 - 1.0) * (Math.PI / 3.0);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double nx = (dx / len) * cos - (dz / len) * sin;
        double nz = (dx / len) * sin + (dz / len) * cos;
        // Example: the mob sits at target plus (3, 4), so len is 5 and the unit vector is (0.6,
        // 0.8). With an angle of 0 and a distance of 10, the destination is target plus (6, 8), at
        // the mob's own y.
        double dist = ORBIT_MIN + mob.m_217043_().m_188500_() * (ORBIT_MAX - ORBIT_MIN);
        return new Vec3(target.m_20185_() + nx * dist, mob.m_20186_(), target.m_20189_() + nz * dist);
    }
}
