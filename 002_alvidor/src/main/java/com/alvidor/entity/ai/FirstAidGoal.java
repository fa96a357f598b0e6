package com.alvidor.entity.ai;

import com.alvidor.character.PlayerSide;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.XpFatigue;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.talk.TalkContext;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;
import com.alvidor.talk.TalkFacts;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

/** Tends wounds with a kit: a medical kit heals flesh (scaled by Field Medic), a repair kit mends machine
 *  parts (scaled by Robotics). Own wounds come first; allies nearby are tended when the owner's
 *  HEAL_ALLIES toggle is on. A mob playing dead with wounds may still patch itself. Fires the
 *  healing-other / being-healed talk lines, and the kit-empty line when a repair kit runs dry. */
public class FirstAidGoal extends Goal {
    private static final double SCAN_RANGE = 8.0;

    /** The kit this mob would use on the patient. */
    private ItemStack pickKit(LivingEntity patient) { return FirstAid.pickKit(mob, patient); }

    /** Switch to another kit that suits the patient. False = none left. */
    private boolean trySwitchKit(LivingEntity patient) {
        ItemStack other = FirstAid.otherKit(mob, patient, kit);
        if (other.m_41619_()) return false;
        // Resets healTick so the new kit starts its cycle from zero.
        kit = other; mob.borrowHand(kit.m_41777_()); healTick = 0; return true;
    }

    private final KenshiMobBase mob;
    private @Nullable LivingEntity patient;
    private ItemStack kit = ItemStack.f_41583_;   // the kit in use
    private int cooldown = 100;
    private int repath;
    private int healTick;
    /** Set in canUse: this heal is a self-heal while playing dead. */
    private boolean healingFreshlyDown;

    public FirstAidGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Playing dead with wounds skips the scan throttle; otherwise scan every 40 ticks.
        LimbHealthData self = mob.getLimbs();
        boolean freshlyDown = self.isPlayingDead() && FirstAid.hasWounds(mob);
        healingFreshlyDown = freshlyDown;
        // Playing dead with wounds bypasses this; otherwise one scan per 40 calls, after the
        // initial 100 or the 60 set in stop().
        if (!freshlyDown) { if (cooldown > 0) { cooldown--; return false; } cooldown = 40; }
        if (mob.isDown() || mob.isInDialog() || mob.m_5448_() != null) return false;
        // Hurt within the last 100 ticks (5s)? No healing yet, unless playing dead.
        if (!freshlyDown && mob.m_21188_() != null && mob.f_19797_ - mob.m_21213_() < 100) return false;
        // patch yourself with your own kit first
        if (FirstAid.hasWounds(mob)) {
            ItemStack oneself = pickKit(mob);
            if (!oneself.m_41619_()) { patient = mob; kit = oneself; return true; }
        }
        // ally care: not while playing dead, and only with the owner's HEAL_ALLIES toggle on
        if (freshlyDown || !mob.ownerAiEnabled(SquadAiConfig.Toggle.HEAL_ALLIES)) return false;
        patient = pickPatient();
        if (patient == null) return false;
        kit = pickKit(patient);
        return !kit.m_41619_();
    }

    /** Nearest wounded ally within SCAN_RANGE. */
    private @Nullable LivingEntity pickPatient() {
        LivingEntity best = null; double bd = Double.MAX_VALUE;
        for (LivingEntity e : mob.m_9236_().m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(SCAN_RANGE),
                le -> le != mob && le.m_6084_() && isAlly(le) && FirstAid.hasWounds(le))) {
            double d = mob.m_20280_(e);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    private boolean isAlly(LivingEntity e) {
        // same player side; without one, an unowned mob on the same side
        UUID side = PlayerSide.of(mob);
        if (side != null) return side.equals(PlayerSide.of(e));
        // Without a player side, only unowned mobs on the same side count as allies.
        return e instanceof KenshiMobBase other && other.getOwnerUUID().isEmpty() && other.sameSideAs(mob);
    }

    @Override
    public boolean m_8045_() {
        if (patient == null || !patient.m_6084_()) return false;
        if (mob.isDown()) return false;
        if (mob.isInDialog() || mob.m_5448_() != null) return false;
        // A kit whose damage has reached its maximum is spent and ends the goal.
        if (kit.m_41619_() || kit.m_41773_() >= kit.m_41776_()) return false;
        if (!FirstAid.hasWounds(patient)) return false;
        // 144 is 12 blocks squared; a patient who wanders past 12 blocks ends the goal.
        return mob.m_20280_(patient) < 144;
    }

    @Override
    public void m_8056_() {
        repath = 0; healTick = 0; mob.borrowHand(kit.m_41777_());   // the kit is held in hand
        // talk lines only for ally patients, never for a self-heal
        if (patient != null && patient != mob && mob.m_9236_() instanceof ServerLevel sl) {
            TalkDirector.fire(new TalkContext(sl, TalkEvent.HEALING_OTHER_START, mob, patient)
                    .victim(TalkFacts.name(patient), TalkFacts.female(patient)));
            if (patient instanceof KenshiMobBase pm) TalkDirector.fire(TalkEvent.BEING_HEALED_START, pm, mob);
        }
    }

    @Override
    public void m_8041_() {
        mob.returnHand();
        mob.m_20260_(false);
        mob.setHealing((byte) 0);
        mob.locomotion.hold();
        patient = null; cooldown = 60;
    }

    /** Tick every game tick, so the heal cadence holds while playing dead. */
    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        LivingEntity target = patient;
        if (target == null) return;
        mob.m_21563_().m_24960_(target, 30, 30);
        boolean self = (target == mob);   // a self-heal needs no walk-over
        // 4 is 2 blocks squared; beyond that the healer walks and pauses the healing pose.
        if (!self && mob.m_20280_(target) > 4) {
            mob.m_20260_(false);
            mob.setHealing((byte) 0);
            // repath starts at 0 in start(), so the first move request goes out at once, then
            // every 10 ticks.
            if (repath-- <= 0) { repath = 10; mob.locomotion.request(new MoveIntent(
                    target.m_20182_(), Urgency.COMBAT, 1.0).withSteering(false)); }
            return;
        }
        mob.locomotion.hold();
        mob.m_20260_(true);
        mob.setHealing(self ? (byte)1 : (byte)2);   // 1 = self-heal, 2 = healing an ally
        // self-heal while playing dead: keep the playing-dead state on for the whole heal
        if (self && healingFreshlyDown) {
            LimbHealthData dl = mob.getLimbs();
            if (!dl.isPlayingDead()) { dl.setPlayingDead(true); mob.setLimbs(dl); }
        }
        healTick++;
        // repair kits mend machine parts on a Robotics-scaled cycle; other kits heal flesh every 4 ticks
        if (kit.m_41720_() instanceof RepairKitItem) {
            int rob = mob.skillInPlay(KenshiSkill.ROBOTICS);
            if (healTick % RepairKitItem.repairCycleTicks(rob) != 0) return;
            int bite = RepairKitItem.repairCost(rob);
            // A repair needs the full cost in remaining durability: max 100, damage 95, cost 10
            // leaves 5, so the kit counts as empty.
            if (kit.m_41776_() - kit.m_41773_() < bite) {   // not enough durability left for another repair
                // Clearing the patient ends the goal on the next canContinueToUse.
                talkKitEmpty(target); patient = null; return;
            }
            if (!FirstAid.healMechanical(target, RepairKitItem.repairAmount(rob))) {
                if (!trySwitchKit(target)) { talkDone(target); patient = null; }   // nothing left to mend with this kit; try another
                return;
            }
            // Durability is charged only after a repair actually mended something.
            kit.m_41721_(kit.m_41773_() + bite);
            // self-heals earn 40% of the XP
            mob.addSkillXp(KenshiSkill.ROBOTICS, XpFatigue.scale(mob, KenshiSkill.ROBOTICS, XpFatigue.of(target), SkillConfig.ROBOTICS_XP_PULSE * (self ? SkillConfig.ROBOTICS_XP_SELF_MULT : 1f)));
        } else {
            // Medical kits heal on every fourth tick; any other kit heals a flat 1 per pass.
            if (healTick % 4 != 0) return;
            int med = mob.skillInPlay(KenshiSkill.FIELD_MEDIC);   // Field Medic scales the heal amount
            float amt = kit.m_41720_() instanceof MedicalKitItem mk
                    ? mk.healAmountPerTick() * MedicalKitItem.medicMult(med) : 1f;
            if (!FirstAid.heal(target, amt)) {
                if (!trySwitchKit(target)) { talkDone(target); patient = null; }   // nothing left to heal with this kit; try another
                return;
            }
            // One durability point per successful heal.
            kit.m_41721_(kit.m_41773_() + 1);
            // self-heals earn 40% of the XP
            mob.addSkillXp(KenshiSkill.FIELD_MEDIC, XpFatigue.scale(mob, KenshiSkill.FIELD_MEDIC, XpFatigue.of(target), SkillConfig.MED_XP_PULSE * (self ? SkillConfig.MED_XP_SELF_MULT : 1f)));
        }
        // Effects play on every tick that heals; the flag is set only when healTick is a multiple
        // of 16.
        FirstAid.fx((ServerLevel) mob.m_9236_(), mob, target,
                healTick % 16 == 0);
    }

    /** Finished-healing talk lines, for ally patients only. */
    private void talkDone(LivingEntity p) {
        if (p != mob && mob.m_9236_() instanceof ServerLevel sl) {
            TalkDirector.fire(new TalkContext(sl, TalkEvent.HEALING_OTHER_FINISHED, mob, p)
                    .victim(TalkFacts.name(p), TalkFacts.female(p)));
            if (p instanceof KenshiMobBase pm) TalkDirector.fire(TalkEvent.BEING_HEALED_FINISHED, pm, mob);
        }
    }

    /** The kit ran dry — say so. */
    private void talkKitEmpty(LivingEntity p) {
        TalkDirector.fire(TalkEvent.FIRSTAID_KIT_EMPTY, mob, p);
    }
}
