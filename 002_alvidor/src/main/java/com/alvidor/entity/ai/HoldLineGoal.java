package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.squad.FormationSlotUtil;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.Vec3;

/**
 * Holds a fixed position in its squad's formation.
 *
 * <p>A held squad walks to its slot and stops there; it does not chase a
 * distant target. An enemy that closes to the slot may be fought, but only
 * inside a short leash around the slot, with hysteresis between engaging and
 * disengaging.
 */
public final class HoldLineGoal extends Goal {

    /** Melee: target distance to the slot at which the mob engages. */
    private static final double ENGAGE_RANGE = 5.5;
    /** Melee: target/mob distance to the slot past which an engaged mob lets go. */
    private static final double DISENGAGE_RANGE = 9.0;
    /**
     * How far the mob itself may stand from its slot when it starts to engage. Ranged mobs also
     * stay engaged only within this distance.
     */
    private static final double SLOT_ENGAGE_DIST = 4.0;
    /** Ranged: target distance at which a crossbowman engages. */
    private static final double RANGED_ENGAGE = 14.0;
    /** Distance to the slot treated as arrived. */
    private static final double ARRIVE_DIST = 1.2;
    /**
     * Beyond 6 blocks from the slot the mob sprints, at speed 1.5 instead of 1.0.
     */
    private static final double SPRINT_DIST = 6.0;
    /**
     * Re-plans every 5 ticks. In between, driveMovement re-issues the last command each tick.
     */
    private static final int CHECK_INTERVAL = 5;
    /** Depth (blocks) each further LINE rank stands behind the one in front. */
    private static final double RANK_DEPTH = 2.5;

    private final KenshiMobBase mob;
    private int tickTimer = 0;
    /** Whether the mob is currently committed to fighting its target. */
    private boolean engaged = false;

    /** Last movement command, re-driven every tick. */
    private Mob pendingNav;
    private Vec3 pendingTarget;
    private Urgency pendingUrgency = Urgency.PATROL;
    private double pendingSpeed = 1.0;
    private boolean pendingGapJump = true;

    public HoldLineGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Goal.Flag.LOOK));
    }

    /** True when the mob has no live target to fight. */
    private boolean yieldToCombat() {
        LivingEntity t = mob.m_5448_();
        return t == null || !t.m_6084_();
    }

    private static boolean activeAttackMode(SquadOrder order) {
        SquadOrder.AttackMode atk = order.getAttackMode();
        return atk == SquadOrder.AttackMode.ENEMIES || atk == SquadOrder.AttackMode.ALL;
    }

    /**
     * This runs on both the start and continue checks and updates engaged as a side effect. Only
     * unfolded SORTIE squads hold a slot.
     */
    private boolean wantsSlot() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        if (mob.isKnockedOut()) return false;
        Squad squad = getSquad(level);
        if (squad == null || squad.isFolded()) return false;
        if (squad.getCategory() != Squad.Category.SORTIE) return false;
        SquadOrder order = squad.getOrder();
        SquadOrder.MovementMode mode = order.getMovementMode();
        if (mode == SquadOrder.MovementMode.FREE) {
            // FREE stance: hold the slot only while there's nothing to fight.
            engaged = false;
            return yieldToCombat();
        }
        if (mode != SquadOrder.MovementMode.HOLD) {
            engaged = false;
            return false;
        }
        if (activeAttackMode(order)) {
            engaged = false;
            return yieldToCombat();
        }
        // HOLD with a passive attack mode: the slot is wanted only while the leash says not to
        // fight.
        return !leashAllowsFight(squad);
    }

    /**
     * The leashed engagement decision: engage a target only once it closes to
     * the slot, and only while the mob stays within the leash of its slot.
     * Engaging and releasing use different ranges (hysteresis).
     */
    private boolean leashAllowsFight(Squad squad) {
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) {
            engaged = false;
            return false;
        }
        Vec3 slot = slotPosition(squad);
        // Horizontal distance only; height differences never break the leash.
        double slotDist = flat(mob.m_20182_(), slot);
        boolean ranged = mob.m_21205_().m_41720_() instanceof CrossbowItem;
        if (ranged) {
            // Crossbowman: judged by its own distance to the target, with a
            // tighter leash to engage than to stay engaged.
            double dist = mob.m_20270_(target);
            // Ranged example: engages a target 12 blocks away while within 2.4 of its slot. It
            // stays engaged until the target passes 16 or the mob strays past 4.
            engaged = engaged
                    ? dist <= 16.0 && slotDist <= SLOT_ENGAGE_DIST
                    : dist <= RANGED_ENGAGE && slotDist <= 2.4;
        } else {
            double tgtSlot = flat(target.m_20182_(), slot);
            // Melee example: engages when the target is within 5.5 of the slot and the mob within
            // 4. It stays until either passes 9.
            engaged = engaged
                    ? tgtSlot <= DISENGAGE_RANGE && slotDist <= DISENGAGE_RANGE
                    : tgtSlot <= ENGAGE_RANGE && slotDist <= SLOT_ENGAGE_DIST;
        }
        return engaged;
    }

    /**
     * Distance in the XZ plane; points 3 apart in x and 4 in z give 5.
     */
    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    public boolean m_8036_() { return wantsSlot(); }
    public boolean m_8045_() { return wantsSlot(); }

    @Override
    public void m_8056_() {
        tickTimer = 0;
    }

    public void m_8041_() {
        stopMoving(navigator(), Urgency.PATROL);
        // Always drop sprint on deactivation.
        mob.m_6858_(false);
    }

    @Override
    public void m_8037_() {
        // tickTimer is 0 after start, so the first tick plans at once.
        if (--tickTimer > 0) {
            driveMovement();
            return;
        }
        tickTimer = CHECK_INTERVAL;

        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        Squad squad = getSquad(level);
        if (squad == null) return;

        Mob nav = navigator();

        Vec3 slot = slotPosition(squad);
        // Measured from the navigator, which is the mount when riding.
        double slotDist = flat(nav.m_20182_(), slot);

        navigateToSlot(nav, slot, slotDist);
        LivingEntity tgt = mob.m_5448_();
        if (tgt != null && tgt.m_6084_()) {
            mob.m_21563_().m_24946_(tgt.m_20185_(), tgt.m_20188_(), tgt.m_20189_());
        }
    }

    private void navigateToSlot(Mob nav, Vec3 slot, double slotDist) {
        // Already on the slot → stop.
        if (slotDist < ARRIVE_DIST) {
            stopMoving(nav, Urgency.PATROL);
            mob.m_6858_(false);
            return;
        }

        boolean sprinting = slotDist > SPRINT_DIST;
        mob.m_6858_(sprinting);
        // Keeps the navigator's own Y, so only the horizontal slot position is targeted.
        moveTo(nav, new Vec3(slot.f_82479_, nav.m_20186_(), slot.f_82481_),
                Urgency.PATROL, sprinting ? 1.5 : 1.0, true);
    }

    // ── movement helpers (nav may be the mount) ──

    /** Record and issue a move command; routing lives in {@link MobLocomotion#move}. */
    private void moveTo(Mob nav, Vec3 dest, Urgency urgency, double speed, boolean gapJump) {
        pendingNav = nav;
        pendingTarget = dest;
        pendingUrgency = urgency;
        pendingSpeed = speed;
        pendingGapJump = gapJump;
        driveMovement();
    }

    private void stopMoving(Mob nav, Urgency urgency) {
        pendingNav = nav;
        pendingTarget = null;
        pendingUrgency = urgency;
        driveMovement();
    }

    private void driveMovement() {
        // Nothing has been commanded yet.
        if (pendingNav == null) return;
        if (pendingTarget == null) {
            // The mob holds through its own locomotion. A mount is stopped through its own
            // m_21573_ instead.
            if (pendingNav == mob) {
                mob.locomotion.hold(pendingUrgency);
            } else {
                pendingNav.m_21573_().m_26573_();
            }
            return;
        }
        MobLocomotion.move(pendingNav,
                new MoveIntent(pendingTarget, pendingUrgency, pendingSpeed).withGapJump(pendingGapJump));
    }

    private static double sq(double v) { return v * v; }

    /** The entity that owns pathfinding: the mount if riding, else this mob. */
    private Mob navigator() {
        // Only a vehicle that is a Mob takes over navigation; any other vehicle leaves it with
        // this mob.
        return (mob.m_20202_() instanceof Mob vehicle) ? vehicle : mob;
    }

    /** World-space slot position: HOLD waypoint + cell-snapped formation offset. */
    private Vec3 slotPosition(Squad squad) {
        SquadOrder o = squad.getOrder();
        // FREE stance without a hold point: the slot is wherever the mob stands.
        if (o.getHoldX() == 0 && o.getHoldZ() == 0 && o.getMovementMode() == SquadOrder.MovementMode.FREE) {
            return mob.m_20182_();
        }
        // A mob missing from the member list gets index 0 and shares the first slot. total is at
        // least 1.
        int idx = Math.max(0, squad.getMembers().indexOf(mob.m_20148_()));
        int total = Math.max(1, squad.getMembers().size());
        Vec3 offset = FormationSlotUtil.slotOffset(o, idx, total, o.getHoldFacing());

        // LINE depth stagger: each further rank steps back along (−fwdX, −fwdZ).
        if (o.getFormation() == SquadOrder.Formation.LINE) {
            int rank = lineRank(squad);
            if (rank > 0) {
                double ang = o.getHoldFacing();
                // Facing 0 gives forward (0, 1). Rank 2 then shifts the slot 5 blocks toward −z.
                double fx = -Math.sin(ang), fz = Math.cos(ang);   // formation forward
                offset = offset.m_82520_(-fx * rank * RANK_DEPTH, 0, -fz * rank * RANK_DEPTH);
            }
        }

        // Snaps to the block centre: 10.3 + 1.4 = 11.7 becomes 11.5. Y is the mob's current Y.
        double tx = Math.floor(o.getHoldX() + offset.f_82479_) + 0.5;
        double tz = Math.floor(o.getHoldZ() + offset.f_82481_) + 0.5;
        return new Vec3(tx, mob.m_20186_(), tz);
    }

    /** Depth rank of this squad: the number of the owner's LINE+HOLD squads
     *  listed before it. Returns 0 without an owner. */
    private int lineRank(Squad squad) {
        Optional<UUID> uuid = mob.getOwnerUUID();
        if (uuid.isEmpty() || !(mob.m_9236_() instanceof ServerLevel sl)) return 0;
        // Counts only squads listed before this one. If this squad is not in the list, every
        // LINE+HOLD squad of the owner is counted. The squad's own mode is not checked.
        int rank = 0;
        for (Squad s : PlayerSquadData.get(sl).getSquads(uuid.get())) {
            if (s == squad) break;
            if (s.getOrder().getFormation() == SquadOrder.Formation.LINE
                    && s.getOrder().getMovementMode() == SquadOrder.MovementMode.HOLD) rank++;
        }
        return rank;
    }

    private Squad getSquad(ServerLevel level) {
        // Null when the mob has no owner or no squad id, or when findSquad finds nothing.
        return mob.getOwnerUUID()
                .flatMap(uuid -> mob.getSquadId()
                        .map(sqId -> PlayerSquadData.get(level).findSquad(uuid, sqId)))
                .orElse(null);
    }
}
