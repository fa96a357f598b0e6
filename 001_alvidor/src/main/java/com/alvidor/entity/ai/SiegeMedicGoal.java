package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.item.RepairKitItem;
import com.alvidor.skills.KenshiSkill;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Siege field medic: a mob flagged as a siege medic walks to wounded or downed comrades of its
 * faction within {@link #SCAN_RANGE} and heals them with a medical kit or repairs them with a
 * repair kit, switching kits when the held one doesn't fit the wounds.
 */
public class SiegeMedicGoal extends Goal {

    private static final double SCAN_RANGE = 24.0;
    /** Per-patient re-treat cooldown — keeps the medic from camping one body. */
    private static final int PATIENT_COOLDOWN = 200;

    private final KenshiMobBase mob;
    @Nullable private KenshiMobBase patient;
    private net.minecraft.world.item.ItemStack kit = net.minecraft.world.item.ItemStack.f_41583_;
    private final Map<UUID, Integer> recent = new HashMap<>();
    private int cooldown = 40;
    private int repath;
    private int healTick;

    public SiegeMedicGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Pre-decrement. The first real check comes 39 ticks after construction, then every 20.
        if (--cooldown > 0) return false;
        cooldown = 20;
        if (!mob.siege().medic() || mob.isDown() || mob.m_20159_()
                || !mob.m_20197_().isEmpty() || mob.medRestBed != null) return false;
        // Not while under active attack.
        LivingEntity a = mob.m_21188_();
        if (a != null && a.m_6084_() && mob.m_20280_(a) < 25.0 && mob.f_19797_ - mob.m_21213_() < 40) return false;
        patient = pickPatient();
        if (patient == null) return false;
        kit = pickKit(patient);
        // No fitting kit for this patient: put them on cooldown so others can be tried; with no
        // usable kit at all, stop medicing.
        if (kit.m_41619_()) {
            if (com.alvidor.combat.FirstAid.findOrTakeKit(mob, null, false).m_41619_()
                    && com.alvidor.combat.FirstAid.findOrTakeKit(mob, null, true).m_41619_()) {
                mob.siege().medic(false); return false; // no kits at all → stop medicing
            }
            recent.put(patient.m_20148_(), mob.f_19797_ + PATIENT_COOLDOWN); patient = null; return false;
        }
        return true;
    }

    /** Kit for {@code patient}: an organic kit when they have organic wounds, otherwise a
     *  mechanical kit for mechanical wounds; empty when neither is available. */
    private net.minecraft.world.item.ItemStack pickKit(KenshiMobBase patient) {
        // Organic wounds are tried first.
        if (com.alvidor.combat.FirstAid.hasOrganicWounds(patient)) {
            net.minecraft.world.item.ItemStack k = com.alvidor.combat.FirstAid.findOrTakeKit(mob, patient, false);
            if (!k.m_41619_()) return k;
        }
        if (com.alvidor.combat.FirstAid.hasMechanicalWounds(patient)) {
            net.minecraft.world.item.ItemStack k = com.alvidor.combat.FirstAid.findOrTakeKit(mob, patient, true);
            if (!k.m_41619_()) return k;
        }
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    /**
     * Called mid-heal when the held kit fails on the patient. Switches to the other kit type if the
     * patient has wounds of that type and a kit is available, and restarts the heal cycle. Returns
     * {@code false} when no such kit exists — the caller then puts the patient on the
     * PATIENT_COOLDOWN window and abandons them.
     */
    private boolean trySwitchKit(KenshiMobBase patient) {
        // Wants the other kit type: mechanical unless a repair kit is held now.
        final boolean wantMechanical = !(kit.m_41720_()
                instanceof com.alvidor.item.RepairKitItem);
        final boolean needed = wantMechanical
                ? com.alvidor.combat.FirstAid.hasMechanicalWounds(patient)
                : com.alvidor.combat.FirstAid.hasOrganicWounds(patient);
        if (!needed) return false;
        final net.minecraft.world.item.ItemStack newKit =
                com.alvidor.combat.FirstAid.findOrTakeKit(mob, patient, wantMechanical);
        if (newKit.m_41619_()) return false;
        kit = newKit;
        mob.borrowHand(kit.m_41777_()); // hold the new kit
        healTick = 0;                   // restart the heal cycle
        return true;
    }

    /** Nearest faction comrade who needs aid and isn't on cooldown; downed comrades count as
     *  closer than they are. */
    @Nullable
    private KenshiMobBase pickPatient() {
        // Drops expired cooldowns before scanning. An entry ending this tick is kept one more
        // tick.
        recent.values().removeIf(until -> until < mob.f_19797_);
        KenshiMobBase best = null;
        double bd = Double.MAX_VALUE;
        for (KenshiMobBase o : mob.m_9236_().m_6443_(KenshiMobBase.class,
                mob.m_20191_().m_82377_(SCAN_RANGE, 8.0, SCAN_RANGE), this::needsAid)) {
            double d = mob.m_20280_(o);
            // This is 0.25 on squared distance, so half the real distance. For example, a downed
            // comrade at 10 blocks (100 becomes 25) beats an upright one at 6 blocks (36).
            if (o.isDown()) d *= 0.25; // downed comrades take priority
            if (d < bd) { bd = d; best = o; }
        }
        return best;
    }

    private boolean needsAid(KenshiMobBase o) {
        if (o == mob || !o.m_6084_() || o.getFactionId() != mob.getFactionId()) return false;
        if (o.medRestBed != null || o.m_20159_()) return false;
        if (recent.containsKey(o.m_20148_())) return false;
        // When guarding, only treat comrades inside the guard radius.
        if (mob.siege().guardCenter() != null) {
            // Long math keeps the squared radius from overflowing int.
            long dx = o.m_146903_() - mob.siege().guardCenter().m_123341_();
            long dz = o.m_146907_() - mob.siege().guardCenter().m_123343_();
            if (dx * dx + dz * dz > (long) mob.siege().guardRadius() * mob.siege().guardRadius()) return false;
        }
        return o.isDown() || com.alvidor.combat.FirstAid.hasWounds(o);
    }

    @Override
    public boolean m_8045_() {
        // Keep going while still a medic, the patient is alive, downed or wounded and within
        // 48 blocks, and the kit isn't used up.
        return mob.siege().medic() && patient != null && patient.m_6084_() && !mob.isDown()
                && !kit.m_41619_() && kit.m_41773_() < kit.m_41776_()
                && (patient.isDown() || com.alvidor.combat.FirstAid.hasWounds(patient))
                && mob.m_20280_(patient) < 48 * 48;
    }

    @Override
    public void m_8056_() {
        repath = 0; healTick = 0;
        // The borrowed kit stays in the hand for the whole heal.
        mob.borrowHand(kit.m_41777_());
        mob.m_6710_(null);
    }

    @Override
    public void m_8041_() {
        // Drop the healing pose and give back the borrowed hand.
        mob.returnHand();
        mob.m_20260_(false);
        mob.setHealing((byte) 0);
        mob.m_6858_(false);
        mob.locomotion.hold();
        patient = null;
        // Waits 20 ticks before looking for the next patient.
        cooldown = 20;
    }

    @Override public boolean m_183429_() { return true; } // tick every game tick

    @Override
    public void m_8037_() {
        KenshiMobBase p = patient; if (p == null) return;
        mob.m_21563_().m_24960_(p, 30.0F, 30.0F);
        double d = mob.m_20280_(p);
        // 5.0 is squared, so the reach is about 2.24 blocks.
        if (d > 5.0) { // out of reach → walk up
            mob.m_20260_(false);
            mob.setHealing((byte) 0);
            // Sprint only beyond 6 blocks.
            mob.m_6858_(d > 36.0);
            // Requests on the first tick, then every 11 ticks, since the counter counts 10 down to
            // 0.
            if (repath-- <= 0) {
                repath = 10;
                mob.locomotion.request(new MoveIntent(p.m_20182_(), Urgency.COMBAT, 1.2).withSteering(false));
            }
            return;
        }
        // In heal range → stop and heal.
        mob.locomotion.hold();
        mob.m_6858_(false);
        mob.m_20260_(true);
        mob.setHealing((byte) 2);
        healTick++;
        if (kit.m_41720_() instanceof com.alvidor.item.RepairKitItem) {
            // Repair: cycle length, kit cost and amount scale with Robotics skill.
            int lvl = mob.getSkillLevel(KenshiSkill.ROBOTICS);
            // healTick is 1 on the first heal tick, so the first repair lands after a full cycle.
            if (healTick % RepairKitItem.repairCycleTicks(lvl) != 0) return;
            int cost = RepairKitItem.repairCost(lvl);
            // The cost is checked against remaining durability before any repair is tried.
            if (kit.m_41776_() - kit.m_41773_() < cost
                    || !com.alvidor.combat.FirstAid.healMechanical(p, RepairKitItem.repairAmount(lvl))) {
                if (!trySwitchKit(p)) {
                    recent.put(p.m_20148_(), mob.f_19797_ + PATIENT_COOLDOWN);
                    // A null patient makes m_8045_ false.
                    patient = null; // m_8045_ drops the goal on the next check
                }
                return;
            }
            kit.m_41721_(kit.m_41773_() + cost);
            mob.addSkillXp(KenshiSkill.ROBOTICS, 0.5f);
        } else {
            // The first organic heal lands on healTick 4.
            if (healTick % 4 != 0) return;
            // Organic: heal every 4 ticks, one kit point per successful heal.
            float amt = (kit.m_41720_() instanceof com.alvidor.item.MedicalKitItem mk)
                    ? mk.healAmountPerTick() : 1.0f;
            if (!com.alvidor.combat.FirstAid.heal(p, amt)) {
                if (!trySwitchKit(p)) {
                    recent.put(p.m_20148_(), mob.f_19797_ + PATIENT_COOLDOWN);
                    patient = null;
                }
                return;
            }
            // One durability point per heal that succeeds; failed heals spend nothing.
            kit.m_41721_(kit.m_41773_() + 1);
        }
        // Healing effects; the flag marks every 16th heal tick.
        com.alvidor.combat.FirstAid.fx(
                (net.minecraft.server.level.ServerLevel) mob.m_9236_(), mob, p, healTick % 16 == 0);
    }
}
