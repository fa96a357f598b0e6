package com.alvidor.entity;

import com.alvidor.AlviDor;
import com.alvidor.block.MedBedBlock;
import com.alvidor.block.RepairBedBlock;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.CombatLog;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.KnockOut;
import com.alvidor.combat.Woundedness;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.WeaponArm;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.talk.TalkHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The mob's body and injury simulation split out of KenshiMobBase — knockout / wake
 * transitions, the per-tick prone + medical-rest logic, and the combat-power helper.
 * Holds its owning mob; KenshiMobBase delegates the matching tick calls.
 */
final class MobBody {

    /** Effective combat power: averaged melee skills scaled by condition, plus the
     *  condition-scaled max health contribution. */
    static double combatPower(KenshiMobBase m) {
        // Worked example: attack 30, defence 20, toughness 10 give skill 20. At cond 0.5 that adds
        // 20 * (0.35 + 0.325) = 13.5, and m_21233_() = 100 adds 2.5, so the total is 17.
        int atk = m.getSkillLevel(KenshiSkill.MELEE_ATTACK);
        int def = m.getSkillLevel(KenshiSkill.MELEE_DEFENCE);
        int tgh = m.getSkillLevel(KenshiSkill.TOUGHNESS);
        double skill = (atk + def + tgh) / 3.0;
        double cond = Woundedness.condition(m);
        // A floor fighting ability (35% of full-power skill) so a wounded mob still has
        // nonzero power and can tell a healthy attacker is stronger.
        return 1.0 + skill * (0.35 + 0.65 * cond) + m.m_21233_() * cond / 20.0;
    }

    private final KenshiMobBase mob;
    /** Set once the knockout transition has run; cleared again on waking. */
    private boolean wasKnockedOut = false;

    MobBody(KenshiMobBase mob) {
        this.mob = mob;
    }

    /** True if the mob was knocked out last tick (transition detector). */
    boolean wasKnockedOut() { return wasKnockedOut; }

    /* ---------------- per-tick body / injury ---------------- */

    /** Server-side knockout transition, run the first tick the mob goes down: dismount,
     *  drop aggro, suspend AI, put down whatever it carries and silence it. */
    void tickDown() {
        // Dead mobs and the m_5776_() side never run the transition.
        if (mob.m_9236_().m_5776_() || !mob.m_6084_()) return;
        if (mob.isDown()) {
            if (!wasKnockedOut) {
                LimbHealthData limbs = mob.getLimbs();
                float blood = limbs.getBlood();
                // The flag is set before the side effects, so the block runs once per knockout;
                // tickWake is what clears it.
                wasKnockedOut = true;
                // One diagnostic line with the KO / shock timers and blood state at the transition
                CombatLog.logKo(mob.m_7755_().getString(),
                        (mob.isShocked() ? "SHOCK" : "KO") + " start  blood="
                                + String.format("%.1f", blood)
                                + " shockSec=" + limbs.getShockTimer()
                                + " koSec=" + limbs.getKoTimerSec()
                                + " tgh=" + mob.getSkillLevel(KenshiSkill.TOUGHNESS));
                AlviDor.LOGGER.debug("{} '{}' KNOCKED OUT at ({},{},{}) blood={}",
                        mob.logTag(), mob.m_7755_().getString(),
                        Math.round(mob.m_20185_()), Math.round(mob.m_20186_()), Math.round(mob.m_20189_()),
                        String.format("%.1f", blood));
                if (mob.m_20159_()) mob.m_8127_();
                mob.m_6710_(null);                        // drop aggro — don't keep swinging, stand still
                KnockOut.onDown(mob);
                mob.suspendAi(AiSuspension.Reason.KNOCKED_OUT);
                // Drop its carry on the floor: if it was carrying a victim, free that victim
                KenshiMobBase droppedMob = CarrySystem.carried(mob); // mob->mob carry slot
                if (droppedMob != null) {                 // it was carrying a downed mob: set the body down
                    CarrySystem.clear(droppedMob);
                    mob.flingDropped(droppedMob);
                }
                if (mob.getCarriedPlayerId() != null) {
                    CarrySystem.releasePlayer(mob);    // it was carrying a subdued player: free them
                }
                if (mob.isGoalCarrying()) mob.dropGoalCarrying();
                mob.getMobSpeech().silence();                // mute — unconscious mob makes no talk sounds
                TalkHooks.onKnockedOut(mob);
                // Vertical motion is zeroed and horizontal motion cut to 30%, e.g. (1, 0.5, 1)
                // becomes (0.3, 0, 0.3).
                mob.m_20256_(mob.m_20184_().m_82542_(0.3, 0.0, 0.3)); // soft last momentum
                mob.m_6210_();
            }
        }
    }

    /** Waking: clear the guard and resume the suspended AI. */
    void tickWake() {
        // Waking needs both the guard set and isDown() false, so a mob that never went through
        // tickDown never resumes KNOCKED_OUT here.
        if (mob.m_21525_() && wasKnockedOut && !mob.isDown()) {
            mob.resumeAi(AiSuspension.Reason.KNOCKED_OUT);    // suspended organic goals come back
            wasKnockedOut = false;
            TalkHooks.onWake(mob);
            // The mob wakes "playing dead": it lies still until it moves or recovers.
            LimbHealthData l = mob.getLimbs();
            // Limb data is changed and then written back with setLimbs, the same pattern as
            // everywhere else in this class.
            KnockOut.onWake(mob, l);
            mob.setLimbs(l);
            mob.m_6210_();
            CombatLog.logKo(mob.m_7755_().getString(),
                    "RECOVER -> playing dead  blood="
                            + String.format("%.1f", mob.getLimbs().getBlood()));
            AlviDor.LOGGER.debug("{} '{}' REGAINED CONSCIOUSNESS", mob.logTag(), mob.m_7755_().getString());
        }
    }

    /** Prone-state driver, once per tick: the lying-rest movement of a knocked-out body,
     *  the prone-pose sync for every state that isn't vertical, and the weapon refresh. */
    void tickLying() {
        // Lying rest: a knocked-out body that isn't carried, riding or weightless moves on
        // its own — floating up in water, falling otherwise, with ground friction.
        if (wasKnockedOut && mob.getCarrierId() < 0 && !mob.m_20159_() && !mob.m_20068_()
                && !mob.lyingRest.sleep(mob, Vec3.f_82478_, false, mob.stuckMultiplier())) {
            // Manual motion runs only when lyingRest.sleep returns false. Afloat, each tick adds
            // 0.035 upward and then damps by 0.8: 0.035, 0.063, 0.085, 0.103, 0.118, then 0.129,
            // which is capped at 0.12.
            boolean afloat = mob.m_20069_();
            Vec3 motion = mob.m_20184_().m_82520_(0.0, afloat ? 0.035 : -0.08, 0.0);
            if (afloat && motion.f_82480_ > 0.12) {
                motion = new Vec3(motion.f_82479_, 0.12, motion.f_82481_);
            }
            mob.m_6478_(MoverType.SELF, motion);
            // On the ground the vertical speed is zeroed and horizontal speed keeps 60% per tick.
            // In the air it keeps 98%, and afloat 80%.
            mob.m_20256_(mob.m_20096_() ? new Vec3(motion.f_82479_ * 0.6, 0.0, motion.f_82481_ * 0.6)
                    : motion.m_82490_(afloat ? 0.8 : 0.98));
            mob.lyingRest.after(mob, Vec3.f_82478_, false, mob.stuckMultiplier());
        }
        // Crawling or knocked-out mobs can't sprint
        if ((mob.isCrawling() || wasKnockedOut) && mob.m_20142_()) {
            mob.m_6858_(false);
        }
        // A conscious mob that is playing dead stops doing so once it actually moves.
        if (!mob.isDown() && mob.getLimbs().isPlayingDead()
                && mob.m_20184_().m_165925_() > 0.004) {
            LimbHealthData l = mob.getLimbs();
            l.setPlayingDead(false);
            mob.setLimbs(l);
        }
        // Prone state is recomputed every tick from the real state.
        // Priority: dead / knocked-out / carried > crawling > playing dead or asleep > limping > standing.
        byte prone;
        // Pose codes are 0 standing, 1 crawling, 2 on back, 3 playing dead or asleep, and 4
        // limping. The if-chain order is the priority, so crawling overrides playing dead.
        if (mob.m_21224_() || mob.isDown() || mob.getCarrierId() >= 0) prone = 2;        // rolled on back — in death, KO or being carried
        else if (mob.isCrawling()) prone = 1;      // prone crawl
        else if (mob.getLimbs().isPlayingDead()
                || (mob.isAsleep() && !mob.m_5803_())) prone = 3;   // playing dead / asleep
        else prone = mob.getLimbs().isLimping(mob.getSkillLevel(
                KenshiSkill.TOUGHNESS))
                ? (byte) 4   // injured standing movement: limping
                : 0;         // awake and free: standing
        mob.setProne(prone);
        WeaponArm.refresh(mob);                               // visible held weapon
    }

    /** Once per second, while knocked out, sleeping or playing dead: bed-rest healing. */
    void tickBedRest() {
        if (mob.f_19797_ % 20 == 0 && (wasKnockedOut || mob.m_5803_() || mob.getLimbs().isPlayingDead())) {
            LimbHealthData l = mob.getLimbs();
            if (FirstAid.bedRestTick(mob, l)) {
                mob.setLimbs(l);
            }
        }
    }

    /** Medical rest at the mob's chosen bed: while its organic injuries aren't healed it is
     *  suspended, kept at the bed and lies there playing dead; once healed (or without a
     *  fitting bed) it stands up and resumes its AI. */
    void tickMedRest() {
        BlockPos bed = mob.medRestBed;
        BlockState bs = mob.m_9236_().m_8055_(bed);
        // A repair bed is handled by the repair rest; a robot on any other bed drops it
        if (bs.m_60734_() instanceof RepairBedBlock) {
            tickRepairRest(bed);
            return;
        }
        if (mob.raceProfile().isRobot()) {                           // machines are repaired, not treated
            mob.medRestBed = null;
            mob.resumeAi(AiSuspension.Reason.MED_REST);
            return;
        }
        boolean bedOk = bs.m_60734_() instanceof MedBedBlock
                || bs.m_60734_() instanceof BedBlock;
        LimbHealthData l = mob.getLimbs();
        // Only a MedBedBlock or a plain BedBlock counts. Any other block at medRestBed, for
        // example a bed that has been removed, ends the rest below.
        if (bedOk && !FirstAid.organicHealed(mob, l)) {
            mob.suspendAi(AiSuspension.Reason.MED_REST);
            // Pull the mob back onto the bed if it drifted away
            if (mob.m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(),
                    bed.m_123343_() + 0.5) > 4.0) {
                mob.m_6021_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.55, bed.m_123343_() + 0.5);
            }
            l.setPlayingDead(true);
            // On a plain bed the treatment is ticked here
            if (!(bs.m_60734_() instanceof MedBedBlock)) {
                FirstAid.medBedTick(mob, l);
            }
            mob.setLimbs(l);
            return;
        }
        // Healed (or no bed): stand up and resume.
        mob.medRestBed = null;
        l.setPlayingDead(false);
        mob.setLimbs(l);
        mob.resumeAi(AiSuspension.Reason.MED_REST);
    }

    /** Repair rest at a repair bed: a mob with mechanical parts that still need the bed
     *  stays suspended on it, lying there playing dead; otherwise it leaves the bed. */
    private void tickRepairRest(BlockPos bed) {
        LimbHealthData l = mob.getLimbs();
        if (!FirstAid.hasMechanicalParts(mob) || !FirstAid.needsRepairBed(mob, l)) {
            mob.medRestBed = null;
            l.setPlayingDead(false);
            mob.setLimbs(l);
            mob.resumeAi(AiSuspension.Reason.MED_REST);
            return;
        }
        mob.suspendAi(AiSuspension.Reason.MED_REST);
        if (mob.m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5) > 4.0) {
            mob.m_6021_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.55, bed.m_123343_() + 0.5);
        }
        // Lie on the bed exactly like medical rest: prone pose via playing-dead
        if (!l.isPlayingDead()) {
            l.setPlayingDead(true);
            mob.setLimbs(l);
        }
    }
}
