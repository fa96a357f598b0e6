/*
 * Picks a place to wander and sends the mob there through MobLocomotion, keeping it near its herd
 * leader or, with no leader, around a home. When deciding whether to start, the goal either
 * targets the leader's position in catch-up mode, rarely picks a spot near the leader, or rarely
 * picks a spot around the pet home or herd home. The dest and catchUp fields carry that decision
 * into start and tick. In catch-up mode, tick follows the leader again every 20 ticks and stops
 * navigation once close enough, which ends the goal because continuing needs navigation still
 * running.
 */
package com.alvidor.animal;

import com.alvidor.entity.ai.GoalTicks;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * Бродит рядом с лидером стада, а без лидера — вокруг дома, возвращаясь,
 * если ушёл дальше его радиуса. Отставший от лидера догоняет его.
 */
public class AnimalRoamGoal<T extends PathfinderMob & KenshiAnimalEntity> extends Goal {

    private final T mob;
    private final double speed;
    private Vec3 dest;
    private boolean catchUp;

    public AnimalRoamGoal(T mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    private double keep(Mob leader) {
        // Example: leader width 1.2 and own width 0.9 give 4 + 1.68 + 0.9 = 6.58 blocks; callers
        // compare it squared with squared distance.
        return 4.0 + leader.m_20205_() * 1.4 + mob.m_20205_();
    }

    @Override
    public boolean m_8036_() {
        if (mob.isResting() || mob.isBuried() || mob.m_5448_() != null
            || mob.m_20160_() || mob.m_20159_()) return false;
        // питомец в отряде или сидящий сам не бродит
        AnimalKeep pet = mob.keep();
        if (pet != null && pet.owned() && (pet.inSquad() || pet.sitting())) return false;
        AnimalSocial social = mob.social();
        Mob leader = social.leader();
        catchUp = false;
        if (leader != null) {
            double k = keep(leader);
            double d = mob.m_20280_(leader);
            // отстал от лидера — догоняем
            if (d > k * k) {
                dest = leader.m_20182_();
                catchUp = true;
                return true;
            }
            // Within range of the leader, the mob only wanders on a 1-in-160 roll per check.
            if (mob.m_217043_().m_188503_(160) != 0) return false;
            // A random land spot near the leader, which can be null when none is found, so the
            // goal then does not start.
            dest = LandRandomPos.m_148492_(mob, 4, 2, leader.m_20182_());
            return dest != null;
        }
        // Herd animals roll 1 in 140, all others 1 in 100.
        if (mob.m_217043_().m_188503_(mob.species().kind == AnimalSpecies.Kind.HERD ? 140 : 100) != 0)
            return false;
        // дом питомца важнее дома стаи, если он хозяйский или у стаи дома нет
        boolean house = pet != null && pet.home() != null && (pet.owned() || social.home() == null);
        BlockPos home = house ? pet.home() : social.home();
        int range = house ? 14 : social.homeRange();
        // Outside the home radius, the mob heads toward home with a wider search; otherwise it
        // picks a random spot around itself.
        if (home != null && mob.m_20183_().m_123331_(home) > (double) range * range)
            dest = LandRandomPos.m_148492_(mob, 20, 7, Vec3.m_82539_(home));
        else
            dest = LandRandomPos.m_148488_(mob, 14, 7);
        return dest != null;
    }

    @Override
    public boolean m_8045_() {
        return !mob.m_21573_().m_26571_()
            && mob.m_5448_() == null
            && !mob.isResting() && !mob.isBuried();
    }

    @Override
    public void m_8056_() {
        // far is only measured in catch-up mode; beyond 18 blocks the starting speed rises by
        // half.
        double far = catchUp && dest != null ? mob.m_20182_().m_82554_(dest) : 0;
        MobLocomotion.move(mob, new MoveIntent(dest, Urgency.IDLE, catchUp && far > 18 ? speed * 1.5 : speed));
    }

    @Override
    public void m_8037_() {
        // Only catch-up runs act here, and only once every 20 ticks.
        if (!catchUp || !GoalTicks.every(mob, 20)) return;
        Mob leader = mob.social().leader();
        // Keeps following while farther than about 0.71 of the keep distance, since the squared
        // limit is halved; stopping navigation lets the goal end.
        if (leader != null && mob.m_20280_(leader) > keep(leader) * keep(leader) * 0.5) {
            MobLocomotion.follow(mob, leader, Urgency.IDLE, speed * (mob.m_20280_(leader) > 18 * 18 ? 1.5 : 1.0));
        } else {
            mob.m_21573_().m_26573_();
        }
    }
}
