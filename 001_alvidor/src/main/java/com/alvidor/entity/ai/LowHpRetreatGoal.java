package com.alvidor.entity.ai;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.Vec3;

/**
 * Moves a crossbow mob away from its target when blood is low, to a point
 * around the target's far side. Destinations are refreshed on a cooldown or
 * when the current path is done.
 */
public class LowHpRetreatGoal<T extends PathfinderMob & CombatMobEntity> extends Goal {

    /** Retreat only when blood falls below this fraction. */
    private static final float HP_THRESHOLD = 0.30f;

    /** Range of retreat distances from the target, in blocks. */
    private static final double ORBIT_MIN = 8.0;
    /**
     * ORBIT_MIN is also the near edge of crossbowSafe's band.
     */
    private static final double ORBIT_MAX = 12.0;

    /**
     * Ticks between destination refreshes. Re-plans also fire the moment the
     * current path reports done.
     */
    private static final int DEST_REFRESH = 40;

    private final T mob;
    private Vec3 currentDest = null;
    /**
     * Reset to 0 in m_8056_, so the first tick plans at once.
     */
    private int destCooldown = 0;

    public LowHpRetreatGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    private boolean isRanged() {
        // Only a crossbow counts. Bow users never retreat through this goal.
        return mob.m_21205_().m_41720_() instanceof CrossbowItem;
    }

    /** Blood below threshold → should retreat. */
    private boolean wantsDistance() {
        LimbHealthData limbs = mob.getLimbs();
        // For example, with a max blood of 100, retreat starts below 30.
        return limbs.getBlood() < limbs.getMaxBlood() * HP_THRESHOLD;
    }

    @Override
    public boolean m_8036_() {
        if (!mob.m_6084_() || !isRanged()) return false;
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        if (!wantsDistance()) return false;
        // Already at a safe standoff: no need to move.
        return !crossbowSafe(target);
    }

    @Override
    public boolean m_8045_() {
        if (!mob.m_6084_() || !isRanged()) return false;
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        if (!wantsDistance()) return false;
        return !crossbowSafe(target);
    }

    /**
     * True when a crossbow mob stands 8 to 16 blocks from the target with line
     * of sight; there it can hold position and shoot instead of retreating.
     */
    private boolean crossbowSafe(LivingEntity target) {
        if (!(mob.m_21205_().m_41720_() instanceof CrossbowItem)) return false;
        double dist = mob.m_20270_(target);
        // Retreat points lie 8 to 12 blocks from where the target stood at planning time. That is
        // inside this band, so reaching one can end the goal.
        return dist >= ORBIT_MIN && dist <= 16.0 && mob.m_21574_().m_148306_(target);
    }

    @Override
    public void m_8056_() {
        ((CombatMobEntity) mob).setCombatMode(false);
        currentDest = null;
        destCooldown = 0;
    }

    @Override
    public void m_8041_() {
        mob.m_6858_(false);
        PathfinderMob nav = navigator();
        // The locomotion API is used only when the mob moves itself. When mounted, the vehicle's
        // navigation is stopped instead.
        if (nav == mob && mob instanceof KenshiMobBase kmb) {
            kmb.locomotion.hold();
        } else {
            nav.m_21573_().m_26573_();
        }
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) return;

        mob.m_6858_(true);
        PathfinderMob nav = navigator();

        // Replan when the cooldown lapses or the current path reports done.
        if (destCooldown <= 0 || nav.m_21573_().m_26571_()) {
            currentDest = orbitDest(target);
            destCooldown = DEST_REFRESH;
        }
        // Decremented on the planning tick too, so the next timed refresh comes 40 ticks later.
        destCooldown--;

        if (currentDest != null) {
            if (nav == mob && mob instanceof KenshiMobBase kmb) {
                kmb.locomotion.request(
                        new MoveIntent(currentDest, Urgency.COMBAT, 1.3));
            } else {
                // The Y coordinate is the mob's height at planning time.
                nav.m_21573_().m_26519_(currentDest.f_82479_, currentDest.f_82480_, currentDest.f_82481_,
                        1.3);
            }
        }
        mob.m_21563_().m_24960_(target, 30.0f, 30.0f);
    }

    /** The ridden mob when mounted on a pathfinder, otherwise this mob. */
    private PathfinderMob navigator() {
        if (mob.m_20202_() instanceof PathfinderMob vehicle) return vehicle;
        return mob;
    }

    /**
     * Picks a retreat point around the target at a randomised distance in
     * [{@link #ORBIT_MIN}, {@link #ORBIT_MAX}] and a randomised angular offset
     * within ±60° of the direct-away bearing.
     */
    private Vec3 orbitDest(LivingEntity target) {
        double dx = mob.m_20185_() - target.m_20185_();
        double dz = mob.m_20189_() - target.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Under 0.5 blocks apart, the away bearing is too unstable to use. The random heading is
        // already unit length, hence len = 1.
        if (len < 0.5) {
            // Degenerate: pick a random horizontal heading.
            double a = mob.m_217043_().m_188500_() * Math.PI * 2.0;
            dx = Math.cos(a);
            dz = Math.sin(a);
            len = 1.0;
        }
        // Randomise angle by ±60° (≈ 1.047 rad) around the direct-away bearing.
        double angle = (mob.m_217043_().m_188500_() * 2.0 - 1.0) * (Math.PI / 3.0);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Rotates the unit away vector by angle in the XZ plane.
        double nx = (dx / len) * cos - (dz / len) * sin;
        double nz = (dx / len) * sin + (dz / len) * cos;
        // For example, a random 0.5 gives 10 blocks.
        double dist = ORBIT_MIN + mob.m_217043_().m_188500_() * (ORBIT_MAX - ORBIT_MIN);
        // The point is measured from the target but keeps the mob's own Y.
        return new Vec3(target.m_20185_() + nx * dist, mob.m_20186_(), target.m_20189_() + nz * dist);
    }
}
