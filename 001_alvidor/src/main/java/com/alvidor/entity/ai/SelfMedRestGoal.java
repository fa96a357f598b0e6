/*
 * Sends a badly hurt mob that has a guard post to rest: m_8036_ asks MedevacDirector for a free
 * bed near it and, failing that, picks the nearest city lot centre as a hiding spot. m_8037_ walks
 * toward whichever was found; on reaching a bed that is still free it stores the bed in the mob's
 * medRestBed field, which also ends this goal through m_8045_. Being down, holding a rest bed,
 * recovering to 70% blood without crawling, or travelling past TRAVEL_TIMEOUT ticks stops or
 * prevents the goal.
 */
package com.alvidor.entity.ai;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * A badly wounded mob (blood under half, or crawling) walks to a free bed
 * nearby and claims it for rest; with no bed it takes cover in the nearest
 * lot of the city it stands in. Gives up once recovered or after
 * {@value #TRAVEL_TIMEOUT} ticks. Not used by gunners, medics, mobs without
 * a guard post, or while riding or carrying passengers.
 */
public class SelfMedRestGoal extends Goal {

    /**
     * Limit for travel, which grows on every tick, so the goal ends after it even while waiting at
     * a hiding spot.
     */
    private static final int TRAVEL_TIMEOUT = 1200;

    private final KenshiMobBase mob;
    @Nullable private BlockPos bed;
    @Nullable private BlockPos hide;
    private int cooldown = 60;
    private int repath;
    private int travel;

    public SelfMedRestGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override public boolean m_8036_() {
        // Pre-decrement: the first check passes on the 60th call, later ones every 40 calls, or
        // 100 after the goal has stopped.
        if (--cooldown > 0) return false;
        cooldown = 40;
        if (mob.isDown() || mob.m_20159_() || !mob.m_20197_().isEmpty()) return false;
        if (mob.medRestBed != null) return false;
        var sc = mob.siege();
        if (sc.gunner() || sc.medic()) return false;
        // Only mobs with a guard post retreat to rest.
        if (sc.guardCenter() == null) return false;
        if (mob.f_19797_ < mob.medRestCooldownUntil) return false;
        if (!heavy()) return false;
        LivingEntity a = mob.m_21188_();
        // Stays in place if its last attacker is alive, within 8 blocks (squared 64) and the
        // last-hurt timestamp is under 60 ticks old.
        if (a != null && a.m_6084_() && mob.m_20280_(a) < 64 && mob.f_19797_ - mob.m_21213_() < 60) return false;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        bed = com.alvidor.entity.npc.MedevacDirector.freeBedNear(sl, mob);
        // A hiding spot is searched only when no bed was found, so bed and hide are never both
        // set.
        hide = bed == null ? findHide(sl) : null;
        return bed != null || hide != null;
    }

    /**
     * The start threshold of 50% blood and the stop threshold of 70% in recovered leave a gap:
     * with max blood 100 the goal starts below 50 and ends at 70 or more, so it does not flip on
     * and off around one value.
     */
    private boolean heavy() {
        LimbHealthData l = mob.getLimbs();
        return l.getBlood() < l.getMaxBlood() * 0.5f || mob.isCrawling();
    }

    private boolean recovered() {
        LimbHealthData l = mob.getLimbs();
        return l.getBlood() >= l.getMaxBlood() * 0.7f && !mob.isCrawling();
    }

    /**
     * Finds the city covering the mob's block column, builds its plan from the level seed, and
     * returns the lot centre closest by squared distance measured at the mob's own height, placed
     * one block above the city's flat Y.
     */
    @Nullable private BlockPos findHide(ServerLevel sl) {
        com.alvidor.worldgen.city.CitySites.City c =
                com.alvidor.territory.Territories.cityAt(sl, mob.m_146903_(), mob.m_146907_());
        if (c == null) return null;
        com.alvidor.worldgen.city.CityPlan plan = com.alvidor.worldgen.city.CityPlan.of(c, sl.m_7328_());
        com.alvidor.worldgen.city.CityPlan.Lot best = null;
        double bd = Double.MAX_VALUE;
        for (com.alvidor.worldgen.city.CityPlan.Lot l : plan.lots) {
            double d = mob.m_20275_(l.cx() + 0.5, mob.m_20186_(), l.cz() + 0.5);
            if (d < bd) { bd = d; best = l; }
        }
        return best == null ? null : new BlockPos(best.cx(), c.flatY() + 1, best.cz());
    }

    @Override public boolean m_8045_() {
        if (mob.isDown() || mob.medRestBed != null) return false;
        if (recovered()) return false;
        if (travel > TRAVEL_TIMEOUT) return false;
        return bed != null || hide != null;
    }

    @Override public void m_8056_() {
        repath = 0;
        travel = 0;
        mob.m_6710_(null);
        mob.siege().holdPos(null);
    }

    @Override public void m_8041_() {
        mob.locomotion.hold();
        bed = null;
        hide = null;
        // The 100-call cooldown applies after any stop; medRestBed is left as set, so a claimed
        // bed outlives this goal.
        cooldown = 100;
    }

    @Override public boolean m_183429_() {
        return true;
    }

    @Override public void m_8037_() {
        travel++;
        BlockPos target = bed != null ? bed : hide;
        if (target == null) return;
        double d = mob.m_20275_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5);
        // Within 2 blocks of the bed (squared 4) the claim is tried once and bed is cleared either
        // way; with hide null, the next m_8045_ fails, so a bed taken meanwhile ends the attempt.
        if (bed != null && d < 4) {
            // Claim the bed if it is still free.
            if (mob.m_9236_() instanceof ServerLevel sl && com.alvidor.entity.npc.MedevacDirector.bedFree(sl, bed)) {
                mob.locomotion.hold();
                mob.medRestBed = bed;
            }
            bed = null;
            return;
        }
        // Within 3 blocks of a hiding spot (squared 9) the mob only holds still until recovery or
        // the travel limit ends the goal.
        if (hide != null && d < 9) { mob.locomotion.hold(); return; }
        // Movement toward the target block's centre at its base is re-requested every 21 ticks.
        if (repath-- <= 0) {
            repath = 20;
            mob.locomotion.request(new MoveIntent(new Vec3(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5),
                    Urgency.COMBAT, 1.0).withSteering(false));
        }
    }
}
