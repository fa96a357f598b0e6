package com.alvidor.entity.ai;

import com.alvidor.combat.FirstAid;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;
import com.alvidor.squad.SquadAiConfig;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

/**
 * Squad medic: walks to a downed owner and heals them with a med/repair kit, when the
 * owner's {@link SquadAiConfig.Toggle#HEAL_OWNER_IN_COMBAT} toggle allows it. Repairs
 * mechanical wounds with a repair kit, organic wounds with a med kit ({@link FirstAid}).
 *
 * Concurrency: at most {@link #MAX_HEALERS} squad members heal any one owner at once.
 */
public class SquadHealOwnerGoal extends Goal {

    /**
     * Starting needs the owner within 20 blocks (squared: 400). Continuing allows SCAN_RANGE² * 4,
     * i.e. 40 blocks.
     */
    private static final double SCAN_RANGE = 20.0;
    /** At most this many squad members heal one owner at a time. */
    private static final int MAX_HEALERS = 2;

    /** owner → number of squad members currently actively healing them. Static so all
     *  healers share the same counts. */
    private static final Map<UUID, Integer> ACTIVE = new ConcurrentHashMap<>();

    /** Clears all healer counts. */
    public static void clearAll() { ACTIVE.clear(); }

    private final KenshiMobBase mob;
    private ItemStack kit = ItemStack.f_41583_;
    private ItemStack savedHand = ItemStack.f_41583_;

    @Nullable
    private ServerPlayer owner;
    /**
     * Starts at 20, so the first scan happens on the 20th check.
     */
    private int cooldown = 20;
    private int repath;
    private int healTick;
    /**
     * Makes stop decrement only what start incremented; stays false if the mob had no owner id at
     * start.
     */
    private boolean counted = false;
    /** Owner id whose count was incremented at start. */
    @Nullable
    private UUID countedId;

    public SquadHealOwnerGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private static boolean wounded(ServerPlayer p) {
        return PlayerLimbState.get(p).isDown(Skills.get(p, KenshiSkill.TOUGHNESS));
    }

    @Override
    public boolean m_8036_() {
        // Throttle the scan to once every 20 ticks.
        if (--cooldown > 0) return false;
        cooldown = 20;

        if (this.mob.isDown() || this.mob.isInDialog() || this.mob.medRestBed != null) return false;
        if (!this.mob.ownerAiEnabled(SquadAiConfig.Toggle.HEAL_OWNER_IN_COMBAT)) return false;

        Optional<UUID> ownerId = this.mob.getOwnerUUID();
        if (ownerId.isEmpty()) return false;

        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return false;
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(ownerId.get());
        if (p == null || p.m_7500_() || p.m_5833_()) return false;
        if (this.mob.m_20280_(p) > SCAN_RANGE * SCAN_RANGE) return false;
        if (!wounded(p)) return false;
        if (ACTIVE.getOrDefault(ownerId.get(), 0) >= MAX_HEALERS) return false; // enough medics already

        kit = pickKit(p);
        if (kit.m_41619_()) return false;

        owner = p;
        return true;
    }

    /** Pick the right kit for the owner's wounds: a med kit first if there is any organic
     *  wound, else a repair kit if there is any mechanical wound. Empty if no suitable kit
     *  is available. */
    private ItemStack pickKit(ServerPlayer patient) {
        if (FirstAid.hasOrganicWounds(patient)) {
            ItemStack k = FirstAid.findOrTakeKit(this.mob, patient, false);
            if (!k.m_41619_()) return k;
        }
        if (FirstAid.hasMechanicalWounds(patient)) {
            ItemStack k = FirstAid.findOrTakeKit(this.mob, patient, true);
            if (!k.m_41619_()) return k;
        }
        return ItemStack.f_41583_;
    }

    /** The current kit can't help any more — adopt a kit of the other type if those wounds
     *  are still present. Returns false when nothing suitable remains so the goal can end cleanly. */
    private boolean trySwitchKit(ServerPlayer patient) {
        // The wanted type is the opposite of the current kit: anything but a repair kit means
        // switching to mechanical.
        boolean wantMechanical = !(kit.m_41720_() instanceof RepairKitItem);
        boolean needed = wantMechanical ? FirstAid.hasMechanicalWounds(patient)
                                        : FirstAid.hasOrganicWounds(patient);
        if (!needed) return false;
        ItemStack nk = FirstAid.findOrTakeKit(this.mob, patient, wantMechanical);
        if (nk.m_41619_()) return false;
        kit = nk;
        this.mob.borrowHand(kit.m_41777_()); // hold the fresh kit for the move + animation
        // Restarts the cadence for the new kit.
        healTick = 0;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Ends when the kit is used up, the owner is no longer down, or the owner is out of range.
        // The tick ends it by nulling owner.
        return this.owner != null && this.owner.m_6084_() && !this.mob.isDown()
                && !kit.m_41619_() && kit.m_41773_() < kit.m_41776_()
                && wounded(this.owner) && this.mob.m_20280_(this.owner) < SCAN_RANGE * SCAN_RANGE * 4;
    }

    @Override
    public void m_8056_() {
        this.repath = 0;
        this.healTick = 0;
        // Hold a copy of the kit while healing.
        this.mob.borrowHand(kit.m_41777_());
        this.mob.getOwnerUUID().ifPresent(id -> { ACTIVE.merge(id, 1, Integer::sum); counted = true; countedId = id; });
    }

    @Override
    public void m_8041_() {
        // Give back the hand and clear the heal pose.
        this.mob.returnHand();
        this.mob.m_20260_(false);
        this.mob.setHealing((byte) 0);
        this.mob.locomotion.hold();
        if (counted) {
            // A count that reaches 0 stays as a 0 entry, which reads the same as absent in the
            // start check.
            if (countedId != null) ACTIVE.merge(countedId, -1, Integer::sum);
            countedId = null;
            counted = false;
        }
        this.owner = null;
        this.cooldown = 20; // re-scan cadence starts fresh
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        ServerPlayer p = this.owner;
        if (p == null) return;

        this.mob.m_21563_().m_24960_(p, 30.0F, 30.0F);

        // Squared distance: 4.0 means the mob heals only within 2 blocks.
        if (this.mob.m_20280_(p) > 4.0) {
            this.mob.m_20260_(false);
            this.mob.setHealing((byte) 0);
            // repath starts at 0, so the first request goes out at once. After that a new request
            // goes out every 11 ticks while out of reach.
            if (this.repath-- <= 0) {
                this.repath = 10;
                this.mob.locomotion.request(new MoveIntent(p.m_20182_(), Urgency.COMBAT, 1.2)
                        .withSteering(false));
            }
            return;
        }

        // At the patient: hold still, keep the heal pose, and heal at the kit's cadence.
        this.mob.locomotion.hold();
        this.mob.m_20260_(true);
        this.mob.setHealing((byte) 2);

        this.healTick++;
        if (this.kit.m_41720_() instanceof RepairKitItem) {
            int roboLv = this.mob.getSkillLevel(KenshiSkill.ROBOTICS);
            if (this.healTick % RepairKitItem.repairCycleTicks(roboLv) != 0) return; // repair cadence
            int repairCost = RepairKitItem.repairCost(roboLv);
            // Durability left is max minus damage. If that can't cover one repair, the goal ends
            // rather than overdrawing the kit.
            if (this.kit.m_41776_() - this.kit.m_41773_() < repairCost) { this.owner = null; return; }
            if (!FirstAid.healMechanical(p, RepairKitItem.repairAmount(roboLv))) {
                // nothing mechanical left to repair — try a med kit instead
                if (!trySwitchKit(p)) this.owner = null;
                return;
            }
            // Damage is charged only after a successful repair, so an attempt that does nothing
            // costs nothing.
            this.kit.m_41721_(this.kit.m_41773_() + repairCost);
            this.mob.addSkillXp(KenshiSkill.ROBOTICS, 0.5f);
        } else {
            // healTick is incremented first, so the first organic heal lands on the 4th tick at
            // the patient.
            if (this.healTick % 4 != 0) return; // paced organic heal
            int medicLv = this.mob.getSkillLevel(KenshiSkill.FIELD_MEDIC);
            float amount = this.kit.m_41720_() instanceof MedicalKitItem mk
                    ? mk.healAmountPerTick() * MedicalKitItem.medicMult(medicLv)
                    : 1.0f;
            if (!FirstAid.heal(p, amount)) {
                // nothing organic left to heal — try a repair kit instead
                if (!trySwitchKit(p)) this.owner = null;
                return;
            }
            this.kit.m_41721_(this.kit.m_41773_() + 1);
            // Field Medic XP per successful organic heal.
            this.mob.addSkillXp(KenshiSkill.FIELD_MEDIC, 0.5f);
        }

        // The last flag is true on every 16th healTick, which for organic heals means every 4th
        // heal.
        FirstAid.fx((ServerLevel) this.mob.m_9236_(), this.mob, p, this.healTick % 16 == 0);
    }
}
