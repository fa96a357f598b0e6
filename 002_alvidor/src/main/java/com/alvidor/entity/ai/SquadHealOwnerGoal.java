package com.alvidor.entity.ai;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.FirstAid;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.XpFatigue;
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
 * Squad medic: when the owner's body is down, go over and treat them with a kit.
 * <ul>
 *   <li>Medical kit → field medic skill, heals the owner's body.</li>
 *   <li>Repair kit  → robotics skill, mends mechanical parts.</li>
 * </ul>
 */
public class SquadHealOwnerGoal extends Goal {

    private static final double SCAN_RANGE = 20.0;

    /** Cap on how many squad medics may work one owner at once, counted as medics engage. */
    private static final int MAX_RESPONDERS = 2;
    /**
     * Shared by every medic, keyed by owner UUID. An entry drops back to 0 but is not removed.
     */
    private static final Map<UUID, Integer> ACTIVE = new ConcurrentHashMap<>();

    /** Drop the responder tally. */
    public static void clearAll() { ACTIVE.clear(); }

    private final KenshiMobBase mob;
    /** The kit the medic works with, picked for the patient. */
    private ItemStack kit = ItemStack.f_41583_;
    private ItemStack savedHand = ItemStack.f_41583_;
    private @Nullable ServerPlayer owner;
    private int cooldown = 20;
    private int repath;
    private int healTick;
    /** Counted into {@link #ACTIVE} while engaged — uncounting must match, so it tracks itself. */
    private boolean counted = false;
    /** Owner id whose count was incremented at start. */
    @Nullable
    private UUID countedId;

    public SquadHealOwnerGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** Whether the owner needs the medic: their body is down. */
    private static boolean wounded(ServerPlayer p) {
        return BodyRules.isDown(p);
    }

    @Override
    public boolean m_8036_() {
        // Throttles the scan to every 20th call. cooldown starts at 20 and is reset to 20 when the
        // goal stops.
        if (--cooldown > 0) return false;
        cooldown = 20;
        if (mob.isDown() || mob.isInDialog()) return false;
        // A member resting in a med bed stays there.
        if (mob.medRestBed != null) return false;
        if (!mob.ownerAiEnabled(SquadAiConfig.Toggle.HEAL_OWNER_IN_COMBAT)) return false;
        Optional<UUID> ownerId = mob.getOwnerUUID();
        if (ownerId.isEmpty()) return false;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        ServerPlayer p = sl.m_7654_().m_6846_().m_11259_(ownerId.get());
        if (p == null || p.m_7500_() || p.m_5833_()) return false;
        // Compared against the squared range, 20² = 400. m_8045_() allows 40² = 1600 once engaged,
        // so a medic isn't dropped the moment the owner steps past 20.
        if (mob.m_20280_(p) > SCAN_RANGE * SCAN_RANGE) return false;
        if (!wounded(p)) return false;
        // Enough medics already on this owner.
        if (ACTIVE.getOrDefault(ownerId.get(), 0) >= MAX_RESPONDERS) return false;

        // Pick a kit that suits the patient; without one there's nothing to do.
        this.kit = pickKit(p);
        if (kit.m_41619_()) return false;
        this.owner = p;
        return true;
    }

    private ItemStack pickKit(ServerPlayer patient) {
        return FirstAid.pickKit(mob, patient);
    }

    /** Switch to another kit that still suits the patient; false if there is none. */
    private boolean trySwitchKit(ServerPlayer patient) {
        ItemStack newKit = FirstAid.otherKit(mob, patient, kit);
        if (newKit.m_41619_()) return false;
        kit = newKit;
        // healTick is reset so the new kit starts a fresh cycle.
        mob.borrowHand(kit.m_41777_());
        healTick = 0;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Requires the kit's damage to be below its maximum, i.e. it still has uses left. Setting
        // owner to null anywhere in m_8037_() ends the goal through this check.
        return owner != null && owner.m_6084_()
                && !mob.isDown() && !kit.m_41619_() && kit.m_41773_() < kit.m_41776_()
                && wounded(owner)
                && mob.m_20280_(owner) < 40 * 40;
    }

    @Override
    public void m_8056_() {
        repath = 0;
        healTick = 0;
        // The kit goes in the hand while the medic works — visibly doing it, not stood still.
        mob.borrowHand(kit.m_41777_());
        // Count this medic against MAX_RESPONDERS until m_8041_().
        mob.getOwnerUUID().ifPresent(id -> {
            ACTIVE.merge(id, 1, Integer::sum);
            // The flag makes sure m_8041_() only subtracts a count that was actually added. No
            // owner UUID means no count.
            counted = true;
            countedId = id;
        });
    }

    @Override
    public void m_8041_() {
        // Give the hand back.
        mob.returnHand();
        mob.m_20260_(false);
        mob.setHealing((byte) 0);
        // Release the movement request.
        mob.locomotion.hold();
        if (counted) {
            if (countedId != null) ACTIVE.merge(countedId, -1, Integer::sum);
            countedId = null;
            counted = false;
        }
        owner = null;
        cooldown = 20;
    }

    /** Runs every tick. */
    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        ServerPlayer p = owner;
        if (p == null) return;
        mob.m_21563_().m_24960_(p, 30.0F, 30.0F);

        // 4.0 is a squared distance, a 2-block reach.
        if (mob.m_20280_(p) > 4.0) {
            // Out of reach: walk over to the owner.
            mob.m_20260_(false);
            mob.setHealing((byte) 0);
            // repath starts at 0, so the first out-of-reach tick requests a path at once. After
            // that one is requested every 11 ticks, toward the owner's position at that moment.
            if (repath-- <= 0) {
                repath = 10;
                mob.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                        p.m_20182_(), com.alvidor.entity.ai.locomotion.Urgency.COMBAT, 1.2).withSteering(false));
            }
            return;
        }
        // In reach: stand still and work.
        mob.locomotion.hold();
        mob.m_20260_(true);
        mob.setHealing((byte) 2);
        // healTick keeps its value while walking, so a cycle started in reach continues when the
        // medic returns.
        healTick++;

        if (kit.m_41720_() instanceof RepairKitItem) {
            int rLv = mob.skillInPlay(KenshiSkill.ROBOTICS);
            // One mend per repair cycle; the cycle length depends on robotics skill.
            if (healTick % RepairKitItem.repairCycleTicks(rLv) != 0) return;
            // A kit that can't pay for the whole cycle ends the job.
            int cost = RepairKitItem.repairCost(rLv);
            // The cost is checked before mending, so kit damage never goes past its maximum.
            if (kit.m_41776_() - kit.m_41773_() < cost) { owner = null; return; }
            if (!FirstAid.healMechanical(p, RepairKitItem.repairAmount(rLv))) {
                // Nothing to mend with this kit: try another, else give up.
                if (!trySwitchKit(p)) owner = null;
                return;
            }
            kit.m_41721_(kit.m_41773_() + cost);
            mob.addSkillXp(KenshiSkill.ROBOTICS, XpFatigue.scale(mob, KenshiSkill.ROBOTICS, XpFatigue.of(p), SkillConfig.ROBOTICS_XP_PULSE));
        } else {
            // healTick is incremented first, so the first heal lands on the 4th tick in reach.
            if (healTick % 4 != 0) return;
            int mLv = mob.skillInPlay(KenshiSkill.FIELD_MEDIC);
            float amt = kit.m_41720_() instanceof MedicalKitItem mki
                    ? mki.healAmountPerTick() * MedicalKitItem.medicMult(mLv) : 1.0f;
            if (!FirstAid.heal(p, amt)) {
                // Nothing to heal with this kit: try another, else give up.
                if (!trySwitchKit(p)) owner = null;
                return;
            }
            // Each successful heal wears the kit by one.
            kit.m_41721_(kit.m_41773_() + 1);
            mob.addSkillXp(KenshiSkill.FIELD_MEDIC, XpFatigue.scale(mob, KenshiSkill.FIELD_MEDIC, XpFatigue.of(p), SkillConfig.MED_XP_PULSE));
        }
        // Only reached after a successful heal or mend. The last argument is true on every 16th
        // tick, which for medical kits means every 4th heal.
        FirstAid.fx((ServerLevel) mob.m_9236_(), mob, p, healTick % 16 == 0);
    }
}
