package com.alvidor.entity.ai;

import com.alvidor.combat.FirstAid;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.XpFatigue;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

/**
 * A siege medic: walks to a downed or wounded ally of its own faction and
 * treats it with a medical kit or a repair kit, then moves on to the next.
 * Doesn't start while it has just been hit.
 */
public class SiegeMedicGoal extends Goal {

    /**
     * The scan box reaches 24 blocks on each horizontal side and 8 blocks up and down.
     */
    private static final double SCAN_RANGE = 24;
    private static final int PATIENT_COOLDOWN = 200;     // don't re-pick a mob you couldn't finish

    private final KenshiMobBase mob;
    @Nullable private KenshiMobBase patient;
    /** The kit chosen for the current patient. */
    private ItemStack kit = ItemStack.f_41583_;
    /**
     * Maps a patient's UUID to the tick until which it is skipped. Expired entries are pruned on
     * each scan.
     */
    private final Map<UUID, Integer> recent = new HashMap<>();
    /**
     * The first scan happens only after 40 ticks. After that, scans run at most every 20 ticks.
     */
    private int cooldown = 40;
    private int repath;
    private int healTick;

    public SiegeMedicGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (--cooldown > 0) return false;
        cooldown = 20;
        if (!mob.siege().medic() || mob.isDown() || mob.m_20159_()
                || !mob.m_20197_().isEmpty() || mob.medRestBed != null)
            return false;
        // hit in the last 2s by a nearby attacker: no treating
        LivingEntity ha = mob.m_21188_();
        if (ha != null && ha.m_6084_() && mob.m_20280_(ha) < 25
                && mob.f_19797_ - mob.m_21213_() < 40) return false;
        patient = pickPatient();
        if (patient == null) return false;
        kit = pickKit(patient);
        // No fitting kit for this patient: put them on cooldown so others can be tried. Only a
        // medic with no usable kit at all clears the medic flag; the goal then stays off until
        // something sets the flag again.
        if (kit.m_41619_()) {
            if (FirstAid.findOrTakeKit(mob, null, false).m_41619_()
                    && FirstAid.findOrTakeKit(mob, null, true).m_41619_()) {
                // nothing to treat with: stop being a medic
                mob.siege().medic(false);
                return false;
            }
            recent.put(patient.m_20148_(), mob.f_19797_ + PATIENT_COOLDOWN);
            patient = null;
            return false;
        }
        return true;
    }

    private ItemStack pickKit(KenshiMobBase patient) {
        return FirstAid.pickKit(mob, patient);
    }

    /** Switches to another kit that can still help this patient. Returns true
     *  when it took up the other kit. */
    private boolean trySwitchKit(KenshiMobBase patient) {
        ItemStack other = FirstAid.otherKit(mob, patient, kit);
        if (other.m_41619_()) return false;
        kit = other;
        mob.borrowHand(kit.m_41777_());           // visibly reach for the other kit
        // The cycle restarts, so the new kit waits a full cadence before its first use.
        healTick = 0;
        return true;
    }

    @Nullable private KenshiMobBase pickPatient() {
        recent.values().removeIf(until -> until < mob.f_19797_);
        KenshiMobBase best = null;
        double bestD = Double.MAX_VALUE;
        for (KenshiMobBase o : mob.m_9236_().m_6443_(KenshiMobBase.class,
                mob.m_20191_().m_82377_(SCAN_RANGE, 8, SCAN_RANGE), this::needsAid)) {
            double d = mob.m_20280_(o);
            // For example, a downed ally 10 blocks away (100 × 0.25 = 25) ranks level with a
            // wounded one 5 blocks away (25).
            if (o.isDown()) d *= 0.25;      // downed mobs first
            if (d < bestD) { bestD = d; best = o; }
        }
        return best;
    }

    private boolean needsAid(KenshiMobBase o) {
        if (o == mob || !o.m_6084_() || o.getFactionId() != mob.getFactionId()) return false;
        if (o.medRestBed != null || o.m_20159_()) return false;   // in a bed / riding
        if (recent.containsKey(o.m_20148_())) return false;
        if (!o.isDown() && !FirstAid.hasWounds(o)) return false;
        if (mob.siege().guardCenter() != null) {
            // The distances are kept as long so squaring a large offset or guard radius can't
            // overflow an int.
            long dx = o.m_146903_() - mob.siege().guardCenter().m_123341_();
            long dz = o.m_146907_() - mob.siege().guardCenter().m_123343_();
            if (dx * dx + dz * dz > (long) mob.siege().guardRadius() * mob.siege().guardRadius())
                return false;
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Treatment continues while the kit still has durability left and the patient stays within
        // 48 blocks.
        return mob.siege().medic() && patient != null && patient.m_6084_() && !mob.isDown()
                && !kit.m_41619_() && kit.m_41773_() < kit.m_41776_()
                && (patient.isDown() || FirstAid.hasWounds(patient))
                && mob.m_20280_(patient) < 48 * 48;
    }

    @Override
    public void m_8056_() {
        repath = 0;
        healTick = 0;
        // the kit is held in hand for the whole treatment
        mob.borrowHand(kit.m_41777_());
        mob.m_6710_(null);
    }

    @Override
    public void m_8041_() {
        mob.returnHand();
        mob.m_20260_(false);
        mob.setHealing((byte) 0);
        mob.m_6858_(false);
        mob.locomotion.hold();
        patient = null;
        // After any stop, the next patient scan is at least 20 ticks away.
        cooldown = 20;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        KenshiMobBase p = patient;
        if (p == null) return;
        mob.m_21563_().m_24960_(p, 30, 30);
        double d2 = mob.m_20280_(p);
        // 5 is squared, so treatment starts within about 2.24 blocks. The flag turns on beyond 6
        // blocks.
        if (d2 > 5) {
            // approaching the patient
            mob.m_20260_(false);
            mob.setHealing((byte) 0);
            mob.m_6858_(d2 > 6 * 6);
            // The first call requests at once. After that, a new move is requested every 11th call
            // (10 skipped, then one).
            if (repath-- <= 0) {
                repath = 10;
                mob.locomotion.request(new MoveIntent(p.m_20182_(), Urgency.COMBAT, 1.2).withSteering(false));
            }
            return;
        }
        mob.locomotion.hold();
        mob.m_6858_(false);
        mob.m_20260_(true);             // treating
        mob.setHealing((byte) 2);
        healTick++;
        // repair kits: cycle time, cost and amount depend on the Robotics skill
        if (kit.m_41720_() instanceof RepairKitItem) {
            int rl = mob.skillInPlay(KenshiSkill.ROBOTICS);
            // The cycle length, cost and amount all come from the same Robotics level.
            if (healTick % RepairKitItem.repairCycleTicks(rl) != 0) return;
            int cost = RepairKitItem.repairCost(rl);
            // Remaining durability is maxDamage minus damage. A kit with less left than one
            // repair's cost is treated as used up.
            if (kit.m_41776_() - kit.m_41773_() < cost
                    || !FirstAid.healMechanical(p, RepairKitItem.repairAmount(rl))) {
                // kit too worn or nothing left to repair: try the other kit, else move on
                if (!trySwitchKit(p)) { recent.put(p.m_20148_(), mob.f_19797_ + PATIENT_COOLDOWN); patient = null; }
                return;
            }
            kit.m_41721_(kit.m_41773_() + cost);
            mob.addSkillXp(KenshiSkill.ROBOTICS, XpFatigue.scale(
                    mob, KenshiSkill.ROBOTICS, XpFatigue.of(p), SkillConfig.ROBOTICS_XP_PULSE));
        } else {
            // A medical heal happens on every 4th call. A kit that isn't a MedicalKitItem heals
            // 1.0 per heal.
            if (healTick % 4 != 0) return;
            float healAmt = kit.m_41720_() instanceof MedicalKitItem mk ? mk.healAmountPerTick() : 1.0f;
            if (!FirstAid.heal(p, healAmt)) {
                // nothing left to heal: try the other kit, else move on
                if (!trySwitchKit(p)) { recent.put(p.m_20148_(), mob.f_19797_ + PATIENT_COOLDOWN); patient = null; }
                return;
            }
            // Each successful heal wears the kit by exactly one point.
            kit.m_41721_(kit.m_41773_() + 1);
        }
        // The last argument is true on every 16th tick of treatment.
        FirstAid.fx((ServerLevel) mob.m_9236_(), mob, p, healTick % 16 == 0);
    }
}
