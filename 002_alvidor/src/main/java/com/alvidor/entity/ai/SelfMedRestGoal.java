package com.alvidor.entity.ai;

import com.alvidor.combat.FirstAid;
import com.alvidor.combat.Woundedness;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.MedevacDirector;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Wounded mob walks to a free bed (claimed via KenshiMobBase.medRestBed); with no bed it shelters at the nearest city lot. */
public class SelfMedRestGoal extends Goal {

    /**
     * 1200 ticks. Counted in m_8037_ and checked in m_8045_, which stops once travel exceeds it.
     */
    private static final int TRAVEL_TIMEOUT = 20 * 60; // give up after 60s
    private static final double PEACE_CONDITION = 0.6;
    private final KenshiMobBase mob;
    @Nullable private BlockPos bed, hide;
    private boolean repairTrip;
    private int cooldown = 60;
    private int repath;
    private int travel;

    @Override public boolean m_183429_() { return true; }  // travel counter must tick every tick

    public SelfMedRestGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Checks are throttled. The first runs after 60 calls, later ones every 40 calls, and
        // after the goal ends the next waits 100 (m_8041_).
        if (--cooldown > 0) return false;
        cooldown = 40;
        if (mob.isDown() || mob.m_20159_() || !mob.m_20197_().isEmpty()) return false;
        // Already resting, or a siege gunner/medic: stay put
        if (mob.medRestBed != null || mob.siege().gunner() || mob.siege().medic()) return false;
        if (mob.f_19797_ < mob.medRestCooldownUntil) return false;
        // On siege duty only heavy wounds send a mob to rest; otherwise it must be at home
        boolean bound = mob.siege().guardCenter() != null;
        if (!bound && !atHome()) return false;
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;
        if (bound ? !heavy() : !needsBed()) return false;
        // Hit by a nearby live attacker in the last 3s → keep fighting
        LivingEntity lastHurtBy = mob.m_21188_();
        // 64.0 is a squared distance, so the attacker must be within 8 blocks. 60 ticks is the 3s
        // window.
        if (lastHurtBy != null && lastHurtBy.m_6084_() && mob.m_20280_(lastHurtBy) < 64.0
                && mob.f_19797_ - mob.m_21213_() < 60) return false;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        bed  = MedevacDirector.freeBedNear(sl, mob);
        // When a repair bed is needed but none is free, hide stays null and the goal does not
        // start.
        repairTrip = FirstAid.bedNeed(mob, mob.getLimbs()) == FirstAid.BedKind.REPAIR;
        hide = bed == null && !repairTrip ? findHide(sl) : null;   // no bed: shelter at a lot, unless a repair bed is needed
        return bed != null || hide != null;
    }

    /** At home: an unowned mob with a guard home, or an owned mob in a CITY squad. */
    private boolean atHome() {
        if (mob.getOwnerUUID().isEmpty()) return !mob.brain().guardHome().isEmpty();
        if (!(mob.m_9236_() instanceof ServerLevel sl) || mob.getSquadId().isEmpty()) return false;
        Squad s = PlayerSquadData.get(sl).findSquad(mob.getOwnerUUID().get(), mob.getSquadId().get());
        return s != null && s.getCategory() == Squad.Category.CITY;
    }

    /** Robots: mechanical parts that need the repair bed. Others: heavy wounds, or flesh or
     *  mechanical condition below {@link #PEACE_CONDITION}. */
    private boolean needsBed() {
        if (mob.raceProfile().isRobot())
            return FirstAid.hasMechanicalParts(mob) && FirstAid.needsRepairBed(mob, mob.getLimbs());
        return heavy() || Woundedness.condition(mob) < PEACE_CONDITION
                || FirstAid.mechanicalCondition(mob, mob.getLimbs()) < PEACE_CONDITION;
    }

    /** Blood below half, or crawling. */
    private boolean heavy() {
        LimbHealthData l = mob.getLimbs();
        // Below half blood starts resting. recovered() needs 70%, and the gap keeps the goal from
        // flipping on and off near one threshold.
        return l.getBlood() < l.getMaxBlood() * 0.5F || mob.isCrawling();
    }

    /** Blood back to 70% and not crawling; off siege duty the condition must also reach 0.85. */
    private boolean recovered() {
        LimbHealthData l = mob.getLimbs();
        boolean blood = l.getBlood() >= l.getMaxBlood() * 0.7F && !mob.isCrawling();
        if (mob.siege().guardCenter() == null) return blood && Woundedness.condition(mob) >= 0.85;
        return blood;
    }

    /** Nearest lot of the city we stand in, one block above the city's flat level. */
    @Nullable private BlockPos findHide(ServerLevel sl) {
        CitySites.City c = Territories.cityAt(sl, mob.m_146903_(), mob.m_146907_());
        if (c == null) return null;   // not in a city: nowhere to hide
        CityPlan p = CityPlan.of(c, sl.m_7328_());
        CityPlan.Lot best = null; double bd = Double.MAX_VALUE;
        for (CityPlan.Lot h : p.lots) {
            // The mob's own Y is used, so lots are ranked by horizontal distance only. On ties the
            // first lot in p.lots wins.
            double dd = mob.m_20275_(h.cx() + 0.5, mob.m_20186_(), h.cz() + 0.5);
            if (dd < bd) { bd = dd; best = h; }
        }
        // best is null only when the city has no lots.
        return best == null ? null : new BlockPos(best.cx(), c.flatY() + 1, best.cz());
    }

    @Override
    public boolean m_8045_() {
        // Once m_8037_ sets medRestBed the goal ends. m_8041_ leaves the claim, and m_8036_
        // refuses to start while it is set.
        if (mob.isDown() || mob.medRestBed != null) return false;   // down, or bed claimed → stop
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;   // danger walked in
        // Stop thresholds (0.7 blood, 0.85 condition) sit above the start thresholds (0.5, 0.6),
        // so a mob that just began resting does not stop at once.
        if (repairTrip ? !FirstAid.needsRepairBed(mob, mob.getLimbs())        // repaired → done
                       : mob.raceProfile().isRobot() ? !needsBed() : recovered()) return false;
        return travel <= TRAVEL_TIMEOUT && (bed != null || hide != null);
    }

    @Override
    public void m_8056_() { repath = 0; travel = 0; mob.m_6710_(null); mob.siege().holdPos(null); }

    @Override
    public void m_8041_() {
        mob.locomotion.hold();
        bed = null; hide = null; cooldown = 100;
        // medRestBed stays set
    }

    @Override
    public void m_8037_() {
        travel++;
        BlockPos target = bed != null ? bed : hide;
        if (target == null) return;
        double d = mob.m_20275_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5);
        // Squared distances: within 2 blocks of a bed, within 3 blocks of a lot.
        if (bed != null && d < 4.0) {
            // Claim the bed only if it is still free
            if (mob.m_9236_() instanceof ServerLevel sl && MedevacDirector.bedFree(sl, bed)) {
                mob.locomotion.hold(); mob.medRestBed = bed;
            }
            // hide is only looked up when no bed was found. A failed claim therefore leaves both
            // null, and m_8045_ ends the goal.
            bed = null;   // either way stop heading for it
            return;
        }
        if (hide != null && d < 9.0) { mob.locomotion.hold(); return; }   // sheltered
        // Post-decrement: a move is requested on the first tick, then every 21 ticks while
        // travelling.
        if (repath-- <= 0) {
            repath = 20;
            mob.locomotion.request(new MoveIntent(new Vec3(target.m_123341_() + 0.5, target.m_123342_(),
                target.m_123343_() + 0.5), Urgency.COMBAT, 1.0).withSteering(false));
        }
    }
}
