package com.alvidor.entity.ai;

import com.alvidor.combat.FirstAid;
import com.alvidor.dialog.UniqueRecruitReactions;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiMobSpeech;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.SquadAiConfig;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

/**
 * Patches up wounds with a medical or repair kit: the pawn itself first,
 * then the nearest wounded ally (squad mate, same-owner or same-faction
 * pawn, or the owning player) within 8 blocks.
 */
public class FirstAidGoal extends Goal {
    private static final double SCAN_RANGE = 8.0;

    private final KenshiMobBase mob;
    @Nullable private LivingEntity patient;
    private ItemStack kit = ItemStack.f_41583_;
    /**
     * The first scan waits 100 calls after the pawn spawns.
     */
    private int cooldown = 100;
    private int repath;
    private int healTick;
    /** Whether the pawn was playing dead with wounds when the goal started. */
    private boolean healingFreshlyDown;

    public FirstAidGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // A pawn playing dead with wounds skips the scan cooldown.
        boolean freshlyDown = mob.getLimbs().isPlayingDead() && FirstAid.hasWounds(mob);
        // Stored for the tick method, which keeps a self-healing pawn lying down.
        this.healingFreshlyDown = freshlyDown;
        if (!freshlyDown) {
            if (cooldown > 0) { cooldown--; return false; }
            // 40 calls between scans while the goal is not running.
            cooldown = 40;
        }
        if (!mob.ownerAiEnabled(SquadAiConfig.Toggle.HEAL_ALLIES)) return false;
        if (mob.isDown() || mob.isInDialog() || mob.m_5448_() != null) return false;
        // Don't tend mid-fight: only when not hurt in the last 100 ticks.
        if (!freshlyDown && (mob.m_21188_() != null && mob.f_19797_ - mob.m_21213_() < 100)) return false;
        patient = pickPatient();
        if (patient == null) return false;
        kit = pickKit(patient);
        // A wounded patient without a matching kit does not start the goal.
        return !kit.m_41619_();
    }

    /** Pick an available kit matching the patient's wounds: medical kit for
     *  organic, repair kit for mechanical. */
    private ItemStack pickKit(LivingEntity patient) {
        if (FirstAid.hasOrganicWounds(patient)) {
            ItemStack m = FirstAid.findOrTakeKit(mob, patient, false);
            if (!m.m_41619_()) return m;
        }
        if (FirstAid.hasMechanicalWounds(patient)) {
            ItemStack r = FirstAid.findOrTakeKit(mob, patient, true);
            if (!r.m_41619_()) return r;
        }
        return ItemStack.f_41583_;
    }

    /** Switch to the other kit type when the patient still has wounds of
     *  that type. Returns true if a new kit was found + swapped. */
    private boolean trySwitchKit(LivingEntity patient) {
        // Try the kit type other than the current one.
        boolean wantMech = !(kit.m_41720_() instanceof RepairKitItem);
        boolean stillNeeds = wantMech ? FirstAid.hasMechanicalWounds(patient)
                                      : FirstAid.hasOrganicWounds(patient);
        if (!stillNeeds) return false;
        ItemStack newKit = FirstAid.findOrTakeKit(mob, patient, wantMech);
        if (newKit.m_41619_()) return false;
        kit = newKit;
        // Update the visual: the borrowed hand item follows the active kit.
        mob.borrowHand(kit.m_41777_());
        // Resets the cadence so the new kit's first heal waits a full cycle.
        healTick = 0;
        return true;
    }

    /** Self first, then the nearest wounded ally in range. */
    @Nullable
    private LivingEntity pickPatient() {
        // The pawn's own wounds come first, whatever state the allies are in.
        if (FirstAid.hasWounds(mob)) return mob;
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        List<LivingEntity> cands = mob.m_9236_().m_6443_(
                LivingEntity.class, mob.m_20191_().m_82400_(SCAN_RANGE),
                e -> e != mob && e.m_6084_() && isAlly(e) && FirstAid.hasWounds(e));
        for (LivingEntity e : cands) {
            double d = mob.m_20280_(e);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    private boolean isAlly(LivingEntity e) {
        if (e instanceof KenshiMobBase other) {
            // The isPresent checks stop two pawns that both lack a squad or owner from counting as
            // matched.
            if (mob.getSquadId().isPresent() && mob.getSquadId().equals(other.getSquadId())) return true;
            if (mob.getOwnerUUID().isPresent() && mob.getOwnerUUID().equals(other.getOwnerUUID())) return true;
            // Same-faction pawns help each other.
            return other.getFactionId() == mob.getFactionId();
        }
        if (e instanceof ServerPlayer sp) {
            // Of players, only the owner counts as an ally.
            return mob.getOwnerUUID().map(u -> u.equals(sp.m_20148_())).orElse(false);
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // Continue range is 12 blocks, wider than the 8-block scan, so a patient who moves a
        // little is not dropped. Ends when the kit's durability is used up.
        return patient != null && patient.m_6084_() && !mob.isDown() && !mob.isInDialog()
                && mob.m_5448_() == null && !kit.m_41619_()
                && kit.m_41773_() < kit.m_41776_()
                && FirstAid.hasWounds(patient)
                && mob.m_20280_(patient) < 12 * 12;
    }

    @Override
    public void m_8056_() {
        repath = 0;
        healTick = 0;
        // Borrow the active kit's item (med kit OR repair kit) — visual only.
        mob.borrowHand(kit.m_41777_());
        // When healing someone else, the healer and the patient say their
        // reaction lines; self-patching stays silent.
        if (patient != null && patient != mob) {
            Component healerLine = UniqueRecruitReactions.line(mob.getUniqueRecruitId(),
                    UniqueRecruitReactions.ReactionType.HEALING_OTHER);
            if (healerLine != null) mob.say(healerLine, KenshiMobSpeech.Mood.NORMAL);
            if (patient instanceof KenshiMobBase patientMob) {
                Component thanks = UniqueRecruitReactions.line(patientMob.getUniqueRecruitId(),
                        UniqueRecruitReactions.ReactionType.HEALED_BY_OTHER);
                if (thanks != null) patientMob.say(thanks, KenshiMobSpeech.Mood.NORMAL);
            }
        }
    }

    @Override
    public void m_8041_() {
        mob.returnHand();
        mob.m_20260_(false);
        mob.setHealing((byte) 0);
        mob.locomotion.hold();
        patient = null;
        // After a run the goal waits 60 calls before it can start again, longer than the 40
        // between failed scans.
        cooldown = 60;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity p = patient;
        if (p == null) return;
        mob.m_21563_().m_24960_(p, 30.0f, 30.0f);

        boolean self = p == mob;
        // Treating someone else: walk to arm's reach first. Self-care
        // doesn't move.
        if (!self && mob.m_20280_(p) > 4.0) {
            // Walking over: stand up, no healing yet.
            mob.m_20260_(false);
            mob.setHealing((byte) 0);
            // The first request goes out at once, then one every 11 ticks, since repath counts 10
            // down to 0 and then resets.
            if (repath-- <= 0) {
                repath = 10;
                mob.locomotion.request(new MoveIntent(
                        p.m_20182_(), Urgency.COMBAT, 1.0).withSteering(false));
            }
            return;
        }

        mob.locomotion.hold();
        // Crouch while treating.
        mob.m_20260_(true);
        mob.setHealing(self ? (byte) 1 : (byte) 2);
        // A downed pawn healing itself keeps playing dead while it works.
        if (self && healingFreshlyDown) {
            var limbs = mob.getLimbs();
            // Sets playing dead again if something cleared it during the treatment.
            if (!limbs.isPlayingDead()) {
                limbs.setPlayingDead(true);
                mob.setLimbs(limbs);
            }
        }
        healTick++;

        // Repair kits heal mechanical wounds, medical kits organic ones. Each
        // heal wears the kit and gives the healer skill XP (less for self-care).
        float xpScale = self ? 0.4f : 1.0f;
        if (kit.m_41720_() instanceof RepairKitItem) {
            // Repair: cadence, heal amount and kit wear from Robotics skill.
            int robotics = mob.getSkillLevel(KenshiSkill.ROBOTICS);
            if (healTick % RepairKitItem.repairCycleTicks(robotics) != 0) return;
            int cost = RepairKitItem.repairCost(robotics);
            // A heal is only started if the kit has enough durability left to pay its full cost.
            if (kit.m_41776_() - kit.m_41773_() < cost) {
                // Kit too worn for another repair: stop.
                patient = null;
                return;
            }
            if (!FirstAid.healMechanical(p, RepairKitItem.repairAmount(robotics))) {
                // Nothing left this kit can fix: switch kit type or stop.
                if (!trySwitchKit(p)) patient = null;
                return;
            }
            // Wear and XP come only after a heal that succeeded.
            kit.m_41721_(kit.m_41773_() + cost);
            mob.addSkillXp(KenshiSkill.ROBOTICS, 0.5f * xpScale);
        } else {
            // Medical: one durability per heal, every 4 ticks.
            if (healTick % 4 != 0) return;
            // Field medic skill scales the heal amount.
            int medic = mob.getSkillLevel(KenshiSkill.FIELD_MEDIC);
            float perTick = kit.m_41720_() instanceof MedicalKitItem medKit
                    ? medKit.healAmountPerTick() * MedicalKitItem.medicMult(medic)
                    : 1.0f;
            if (!FirstAid.heal(p, perTick)) {
                // Nothing left this kit can heal: switch kit type or stop.
                if (!trySwitchKit(p)) patient = null;
                return;
            }
            kit.m_41721_(kit.m_41773_() + 1);
            mob.addSkillXp(KenshiSkill.FIELD_MEDIC, 0.5f * xpScale);
        }
        // The last argument is true on every 16th tick.
        FirstAid.fx((ServerLevel) mob.m_9236_(), mob, p, healTick % 16 == 0);
    }
}
