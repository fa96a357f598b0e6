package com.alvidor.entity.ai;

import com.alvidor.combat.RangedGate;
import com.alvidor.combat.swing.SwingRegistry;
import com.alvidor.entity.KenshiMobBase;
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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.Vec3;

/**
 * Slot keeping for sortie squads in HOLD or FREE movement. In HOLD without an
 * attack-on-sight order the mob keeps its slot, but a foe that comes close pulls
 * it off to fight — melee steps out and strikes, crossbows hold the slot and
 * fire — and then it returns to the slot.
 *
 * <p>Ranged defenders stop at the slot, face the target, charge a shot while
 * they have line of sight, and fire.</p>
 *
 * <p>See {@link #ownsRangedMovement} for when this goal owns a ranged mob's movement.</p>
 */
public final class HoldLineGoal extends Goal {

    // ---- Combat thresholds
    /** Start engaging a melee target this close (then advance into striking range). */
    private static final double ENGAGE_RANGE = 5.5;
    /** Melee strike range, added to the target's width. */
    private static final double STRIKE_RANGE = 2.2;
    /** Give up the chase and walk home beyond this distance. */
    private static final double DISENGAGE_RANGE = 9.0;
    /** Max distance from slot for a combat step to even be considered. */
    private static final double SLOT_ENGAGE_DIST = 4.0;

    // ---- Ranged thresholds (HOLD-adapted: no kiting — advance, halt, hold, fire)
    private static final double RANGED_ENGAGE = 14.0;
    /**
     * Charge grows by CHECK_INTERVAL on each re-evaluation that has line of sight, so five
     * evaluations with sight (about 25 ticks) load a shot.
     */
    private static final int RANGED_CHARGE = 25;
    /**
     * Counted down every tick in the per-tick method, so this is 50 ticks between shots.
     */
    private static final int RANGED_CD = 50;

    /**
     * Shared by slot walking (stop below it) and ranged holding (advance above it), so both settle
     * at the same distance.
     */
    private static final double ARRIVE_DIST = 1.2;
    /** Beyond this distance from the slot the mob sprints. */
    private static final double SPRINT_DIST = 6.0;
    /** Squared slot shift that breaks off any engagement and sends the mob to the new slot. */
    private static final double SLOT_CHANGE_SQ = 9.0;

    /** Re-evaluate the state machine every N ticks (keeps it cheap). */
    private static final int CHECK_INTERVAL = 5;

    /** Short pause between attacks so it reads as striking, not spamming. */
    private static final int ATTACK_CD = 20;

    /**
     * SLOT is the resting state; every engagement state falls back to it when the target is lost,
     * moves out of range, or the slot moves.
     */
    private enum State { SLOT, MELEE_ENGAGE, MELEE_STRIKE, RANGED }

    private final KenshiMobBase mob;
    private State state = State.SLOT;
    private int tickTimer = 0;
    private int attackCd = 0;
    private int chargeTicks = 0;
    /**
     * NaN means no slot recorded yet, so the first evaluation after a start never counts as a slot
     * change.
     */
    private double lastSlotX = Double.NaN;
    private double lastSlotZ = Double.NaN;

    // Deferred movement — applied by driveMovement(), re-applied on idle ticks.
    private net.minecraft.world.entity.Mob pendingNav;
    private net.minecraft.world.phys.Vec3 pendingTarget;

    public HoldLineGoal(KenshiMobBase mob) {
        this.mob = mob;
        // Claims MOVE and LOOK, so goals wanting either flag cannot run alongside this one.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** True when there is no live target; otherwise the combat goals take over. */
    private boolean yieldToCombat() {
        LivingEntity t = mob.m_5448_();
        return t == null || !t.m_6084_();
    }

    /** True when the squad is ordered to attack enemies on sight. */
    private boolean activeAttackMode(SquadOrder order) {
        SquadOrder.AttackMode atk = order.getAttackMode();
        return atk == SquadOrder.AttackMode.ENEMIES || atk == SquadOrder.AttackMode.ALL;
    }

    @Override
    public boolean m_8036_() {
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return false;
        // A downed mob must not walk/attack/fire.
        if (this.mob.isKnockedOut()) return false;
        // An ownerless or squadless mob never runs this goal.
        if (this.mob.getOwnerUUID().isEmpty() || this.mob.getSquadId().isEmpty()) return false;
        Squad squad = getSquad(level);
        if (squad == null || squad.isFolded()
                || squad.getCategory() != Squad.Category.SORTIE) return false;
        SquadOrder order = squad.getOrder();
        SquadOrder.MovementMode mode = order.getMovementMode();
        // HOLD without an attack-on-sight order runs even with a live target; with the order it
        // runs only while there is none.
        if (mode == SquadOrder.MovementMode.HOLD) {
            if (activeAttackMode(order)) return yieldToCombat();
            return true;
        }
        // FREE runs only with no live target; any other movement mode never runs this goal.
        if (mode == SquadOrder.MovementMode.FREE) return yieldToCombat();
        return false;
    }

    @Override
    public boolean m_8045_() {
        // The owner and squad id checks are not repeated here; a missing id makes getSquad return
        // null.
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return false;
        // Stand down at once if knocked out mid-run.
        if (this.mob.isKnockedOut()) return false;
        Squad squad = getSquad(level);
        if (squad == null || squad.isFolded()
                || squad.getCategory() != Squad.Category.SORTIE) return false;
        SquadOrder order = squad.getOrder();
        SquadOrder.MovementMode mode = order.getMovementMode();
        if (mode == SquadOrder.MovementMode.HOLD) {
            if (activeAttackMode(order)) return yieldToCombat();
            return true;
        }
        if (mode == SquadOrder.MovementMode.FREE) return yieldToCombat();
        return false;
    }

    @Override
    public void m_8056_() {
        this.state = State.SLOT;
        this.tickTimer = 0;
        // Delays the first swing or shot by at least 5 ticks after starting.
        this.attackCd = 5;
        this.chargeTicks = 0;
        this.lastSlotX = Double.NaN;
        this.lastSlotZ = Double.NaN;
    }

    @Override
    public void m_8041_() {
        this.state = State.SLOT;
        // Stand down through the locomotion port too.
        stopMoving(navigator(), Urgency.PATROL);
        // Clears the flag navigateToSlot sets when far off the slot.
        this.mob.m_6858_(false);
        // Reset so the next start does not compare against a stale slot and read a slot change.
        this.lastSlotX = Double.NaN;
        this.lastSlotZ = Double.NaN;
    }

    @Override
    public void m_8037_() {
        // Runs every tick, not only on evaluations, so ATTACK_CD and RANGED_CD are in ticks.
        if (this.attackCd > 0) this.attackCd--;
        // tickTimer starts at 0, so the first tick after a start evaluates at once.
        if (--this.tickTimer > 0) {
            // Re-send the deferred request every tick between the
            // 5-tick re-evaluations so movement doesn't stall.
            driveMovement();
            return;
        }
        this.tickTimer = CHECK_INTERVAL;

        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return;
        Squad squad = getSquad(level);
        if (squad == null) return;

        Mob nav = this.navigator();
        Vec3 slot = slotPosition(squad);
        if (slot == null) return;

        // Slot shifted materially (player re-formed / orders followed them) →
        // drop any engagement and head home to the new slot.
        boolean slotChanged = !Double.isNaN(this.lastSlotX)
                && sq(slot.f_82479_ - this.lastSlotX) + sq(slot.f_82481_ - this.lastSlotZ) > SLOT_CHANGE_SQ;
        // Stored on every evaluation, so the shift is measured against the previous evaluation
        // rather than the slot where the engagement began.
        this.lastSlotX = slot.f_82479_;
        this.lastSlotZ = slot.f_82481_;
        if (slotChanged) {
            this.state = State.SLOT;
            this.chargeTicks = 0;
        }

        // FREE movement: just keep to the slot, no engagement here.
        if (squad.getOrder().getMovementMode() == SquadOrder.MovementMode.FREE) {
            navigateToSlot(nav, slot, nav.m_20182_().m_82554_(slot));
            return;
        }

        LivingEntity target = this.mob.m_5448_();
        boolean hasTarget = target != null && target.m_6084_();
        double distToSlot = nav.m_20182_().m_82554_(slot);
        // Only decides how SLOT engages; tickRanged checks the held item again on every
        // evaluation.
        boolean isRanged = this.mob.m_21205_().m_41720_() instanceof CrossbowItem;

        switch (this.state) {
            case SLOT -> tickSlot(nav, slot, distToSlot, hasTarget, target, isRanged);
            case MELEE_ENGAGE -> tickMeleeEngage(nav, slot, distToSlot, hasTarget, target);
            case MELEE_STRIKE -> tickMeleeStrike(nav, slot, distToSlot, hasTarget, target);
            case RANGED -> tickRanged(nav, slot, distToSlot, hasTarget, target);
        }
    }

    /** At the slot: watch for a target close enough to pull off it. */
    private void tickSlot(Mob nav, Vec3 slot, double distToSlot, boolean hasTarget,
                           LivingEntity target, boolean isRanged) {
        if (hasTarget) {
            double dist = this.mob.m_20270_(target);
            // A target pulls the mob off only while it is within SLOT_ENGAGE_DIST of its slot;
            // farther out it keeps walking home.
            if (distToSlot <= SLOT_ENGAGE_DIST) {
                if (isRanged && dist <= RANGED_ENGAGE) {
                    this.state = State.RANGED;
                    this.chargeTicks = 0;
                    // The state handler runs right away, so the engagement starts on the same
                    // evaluation.
                    tickRanged(nav, slot, distToSlot, true, target);
                    return;
                }
                if (!isRanged && dist <= ENGAGE_RANGE) {
                    this.state = State.MELEE_ENGAGE;
                    tickMeleeEngage(nav, slot, distToSlot, true, target);
                    return;
                }
            }
        }
        navigateToSlot(nav, slot, distToSlot);
    }

    /** Off the slot, advancing on a melee target — but never out past the disengage range. */
    private void tickMeleeEngage(Mob nav, Vec3 slot, double distToSlot,
                                  boolean hasTarget, LivingEntity target) {
        if (!hasTarget) {
            this.state = State.SLOT;
            navigateToSlot(nav, slot, distToSlot);
            return;
        }
        double dist = this.mob.m_20270_(target);
        // Too far — break off and walk home.
        if (dist > DISENGAGE_RANGE) {
            this.state = State.SLOT;
            navigateToSlot(nav, slot, distToSlot);
            return;
        }
        // Reach grows with the target's width; a 0.6-wide target is struck within 2.8.
        if (dist <= STRIKE_RANGE + target.m_20205_()) {
            this.state = State.MELEE_STRIKE;
            tickMeleeStrike(nav, slot, distToSlot, true, target);
            return;
        }
        this.mob.m_6858_(false);
        // The destination keeps the navigator's own height, so only the horizontal position is
        // chased.
        moveTo(nav, new Vec3(target.m_20185_(), nav.m_20186_(), target.m_20189_()), Urgency.COMBAT, 1.1, true);
        this.mob.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
    }

    /** In melee range of the engaged target — stand, face, and swing on cooldown. */
    private void tickMeleeStrike(Mob nav, Vec3 slot, double distToSlot,
                                  boolean hasTarget, LivingEntity target) {
        if (!hasTarget) {
            this.state = State.SLOT;
            navigateToSlot(nav, slot, distToSlot);
            return;
        }
        double dist = this.mob.m_20270_(target);
        // The extra 1.0 keeps the strike state from flipping on small steps; a 0.6-wide target is
        // struck from 2.8 and only dropped beyond 3.8.
        if (dist > STRIKE_RANGE + target.m_20205_() + 1.0) {
            // Target stepped back out of reach — close in again next evaluation.
            this.state = State.MELEE_ENGAGE;
            // No new move is issued; the last pending request, usually the strike's stop, repeats
            // until the next evaluation.
            return;
        }
        stopMoving(nav, Urgency.COMBAT);
        this.mob.m_6858_(false);
        this.mob.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        // Swings only when the cooldown has run out and the target is in line of sight.
        if (this.attackCd <= 0 && this.mob.m_21574_().m_148306_(target)) {
            // Animated swing attack.
            SwingRegistry.get(this.mob.m_9236_())
                    .start(this.mob, target, AttackDirChoice.pick(this.mob, target));
            this.attackCd = ATTACK_CD;
        }
    }

    /** Crossbow HOLD: advance only to the slot, then hold still — open shot, face, charge, fire. */
    private void tickRanged(Mob nav, Vec3 slot, double distToSlot,
                             boolean hasTarget, LivingEntity target) {
        if (!(this.mob.m_21205_().m_41720_() instanceof CrossbowItem)) {
            this.state = State.SLOT;
            this.chargeTicks = 0;
            navigateToSlot(nav, slot, distToSlot);
            return;
        }
        if (!hasTarget) {
            this.state = State.SLOT;
            this.chargeTicks = 0;
            navigateToSlot(nav, slot, distToSlot);
            return;
        }
        double dist = this.mob.m_20270_(target);
        if (dist > RANGED_ENGAGE) {
            this.state = State.SLOT;
            this.chargeTicks = 0;
            navigateToSlot(nav, slot, distToSlot);
            return;
        }

        // Advance only TO the slot (we may be a bit behind it), then hold — a HOLD
        // defender stands still on the firing line, faces the foe, charges, fires.
        if (distToSlot > ARRIVE_DIST) {
            this.mob.m_6858_(false);
            moveTo(nav, new Vec3(slot.f_82479_, nav.m_20186_(), slot.f_82481_), Urgency.COMBAT, 1.0, true);
        } else {
            stopMoving(nav, Urgency.COMBAT);
        }
        this.mob.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());

        boolean hasLOS = this.mob.m_21574_().m_148306_(target);
        if (hasLOS && this.attackCd <= 0) {
            this.chargeTicks += CHECK_INTERVAL;
            if (this.chargeTicks >= RANGED_CHARGE) {
                shootAt(target);
                this.chargeTicks = 0;
                this.attackCd = RANGED_CD;
            }
        } else {
            // Also runs while the cooldown is active; losing sight drains 2 per evaluation, so a
            // full 25 charge empties in 13 evaluations.
            this.chargeTicks = Math.max(0, this.chargeTicks - 2);
        }
    }

    /** Fire one arrow at the engaged target (aims slightly high with distance, adds spread). */
    private void shootAt(LivingEntity aim) {
        // The caller resets charge and cooldown even when this gate stops the shot.
        if (!RangedGate.canShoot(this.mob)) return;
        Arrow arrow = new Arrow(this.mob.m_9236_(), this.mob);
        double dx = aim.m_20185_() - arrow.m_20185_();
        double dy = aim.m_20227_(0.33) - arrow.m_20186_();
        double dz = aim.m_20189_() - arrow.m_20189_();
        double gd = Math.sqrt(dx * dx + dz * dz);
        // Each step of the m_19028_ value cuts spread by 4: 0 gives 14, 3 gives 2.
        float inaccuracy = 14 - this.mob.m_9236_().m_46791_().m_19028_() * 4;
        // Lifts the aim by a fifth of the horizontal distance; a target 10 blocks away is aimed 2
        // blocks higher.
        arrow.m_6686_(dx, dy + gd * 0.2, dz, 1.6f, inaccuracy);
        this.mob.m_9236_().m_7967_(arrow);
        this.mob.m_9236_().m_6263_(null, this.mob.m_20185_(), this.mob.m_20186_(), this.mob.m_20189_(),
                SoundEvents.f_11847_, this.mob.m_5720_(), 1.0f,
                1.0f / (this.mob.m_9236_().m_213780_().m_188501_() * 0.4f + 0.8f));
        this.mob.m_6674_(InteractionHand.MAIN_HAND);
    }

    /**
     * Walk the (possibly mounted) navigator to the personal slot, sprinting only when
     * far off it.
     */
    private void navigateToSlot(Mob nav, Vec3 slot, double dist) {
        // Stopping below ARRIVE_DIST keeps the mob from circling a block-centred slot it can never
        // reach exactly.
        if (dist < ARRIVE_DIST) {
            stopMoving(nav, Urgency.PATROL);
            this.mob.m_6858_(false);
            return;
        }
        // Beyond 6 blocks the mob sets the flag and moves at speed 1.5; closer in it moves at 1.0.
        boolean sprint = dist > SPRINT_DIST;
        this.mob.m_6858_(sprint);
        moveTo(nav, new Vec3(slot.f_82479_, nav.m_20186_(), slot.f_82481_), Urgency.PATROL, sprint ? 1.5 : 1.0, true);
    }

    // ---- Movement. For this goal's own mob, requests go through its
    // locomotion port; a ridden vehicle is driven through its navigation.
    // The last request is re-applied on idle ticks between the 5-tick
    // re-evaluations, stops included.

    private Urgency pendingUrgency = Urgency.PATROL;
    /**
     * Defaults used until moveTo stores a request.
     */
    private double pendingSpeed = 1.0;
    private boolean pendingGapJump = true;

    /**
     * Blocks each rear rank of a Line formation stands behind its slot, along
     * the formation facing (see {@link #lineRank(Squad)}).
     */
    private static final double RANK_DEPTH = 2.5;

    /**
     * Stores the request so driveMovement can repeat it on each tick until the next evaluation,
     * then applies it at once.
     */
    private void moveTo(Mob nav, Vec3 dest, Urgency urgency, double speed, boolean gapJump) {
        pendingNav = nav;
        pendingTarget = dest;
        pendingUrgency = urgency;
        pendingSpeed = speed;
        pendingGapJump = gapJump;
        driveMovement();
    }

    /**
     * Keeps the previous speed and gap-jump setting; only the target and urgency change.
     */
    private void stopMoving(Mob nav, Urgency urgency) {
        pendingNav = nav;
        pendingTarget = null;
        pendingUrgency = urgency;
        driveMovement();
    }

    /**
     * Apply the pending move through the port (own mob) or the navigator
     * (vehicle); a null target means hold / stop.
     */
    private void driveMovement() {
        // Nothing is sent until the first moveTo or stopMoving after construction.
        if (pendingNav == null) return;
        if (pendingTarget == null) {
            // Identity test: the goal's own mob goes through its locomotion port, a vehicle
            // through its navigation.
            if (pendingNav == this.mob) {
                this.mob.locomotion.hold(pendingUrgency);
            } else {
                pendingNav.m_21573_().m_26573_();
            }
            return;
        }
        if (pendingNav == this.mob) {
            this.mob.locomotion.request(new MoveIntent(
                    pendingTarget, pendingUrgency, pendingSpeed)
                            .withGapJump(pendingGapJump));
        } else {
            pendingNav.m_21573_().m_26519_(
                    pendingTarget.f_82479_, pendingTarget.f_82480_, pendingTarget.f_82481_, pendingSpeed);
        }
    }

    private static double sq(double v) { return v * v; }

    /** The entity that should be walked/steered: the vehicle if mounted, else the mob. */
    private Mob navigator() {
        // A vehicle that is not a Mob cannot be navigated, so the mob itself is used.
        return this.mob.m_20202_() instanceof Mob v ? v : this.mob;
    }

    /** This mob's personal slot in the squad formation. */
    private Vec3 slotPosition(Squad squad) {
        SquadOrder order = squad.getOrder();
        // No hold point set in FREE mode — stay in place rather than snap to origin.
        if (order.getHoldX() == 0.0 && order.getHoldZ() == 0.0
                && order.getMovementMode() == SquadOrder.MovementMode.FREE) {
            return this.mob.m_20182_();
        }
        // A mob missing from the member list gets index 0 and shares the first slot.
        int index = Math.max(0, squad.getMembers().indexOf(this.mob.m_20148_()));
        // An empty member list still passes a total of 1.
        int total = Math.max(1, squad.getMembers().size());
        Vec3 offset = FormationSlotUtil.slotOffset(
                order, index, total, order.getHoldFacing());
        if (order.getFormation() == SquadOrder.Formation.LINE) {
            int rank = lineRank(squad);
            if (rank > 0) {
                double facing = order.getHoldFacing();
                // Forward is (-sin, cos) of the facing; with facing 0 forward is +Z, so rank 2
                // moves the slot 5 blocks toward -Z.
                double fwdX = -Math.sin(facing);
                double fwdZ = Math.cos(facing);
                offset = offset.m_82520_(-fwdX * rank * RANK_DEPTH, 0.0,
                        -fwdZ * rank * RANK_DEPTH);
            }
        }
        // Each slot is snapped to its block center so adjacent squadmates don't
        // chase fractional targets a hair apart and jostle for position.
        double slotX = Math.floor(order.getHoldX() + offset.f_82479_) + 0.5;
        double slotZ = Math.floor(order.getHoldZ() + offset.f_82481_) + 0.5;
        // Keeps the mob's own height, so slot distance is mostly horizontal.
        return new Vec3(slotX, this.mob.m_20186_(), slotZ);
    }

    /**
     * Rank of this squad among the owner's HOLD+Line squads, in roster order —
     * the count of Line-HOLD squads listed BEFORE our own (0 = front rank).
     */
    private int lineRank(Squad squad) {
        Optional<UUID> owner = this.mob.getOwnerUUID();
        if (owner.isEmpty()) return 0;
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return 0;
        int rank = 0;
        // Roster order decides ranks; if this squad is not in the list, every Line-HOLD squad is
        // counted.
        for (Squad s : PlayerSquadData.get(level).getSquads(owner.get())) {
            if (s == squad) break;
            if (s.getOrder().getFormation() == SquadOrder.Formation.LINE
                    && s.getOrder().getMovementMode() == SquadOrder.MovementMode.HOLD) {
                rank++;
            }
        }
        return rank;
    }

    private Squad getSquad(ServerLevel level) {
        // Null when either id is missing or the squad is not found.
        return this.mob.getOwnerUUID()
                .flatMap(owner -> this.mob.getSquadId().map(sqId ->
                        PlayerSquadData.get(level).findSquad(owner, sqId)))
                .orElse(null);
    }

    /**
     * True when this mob is in a sortie squad holding position without an
     * attack-on-sight order — the case where this goal drives its ranged
     * engagement.
     */
    public static boolean ownsRangedMovement(KenshiMobBase mob) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        // Unlike the start check, this never accepts FREE, or HOLD with an attack-on-sight order,
        // even when there is no target.
        if (mob.isKnockedOut()) return false;   // mirrors m_8036_
        Optional<UUID> owner = mob.getOwnerUUID();
        Optional<UUID> squadId = mob.getSquadId();
        if (owner.isEmpty() || squadId.isEmpty()) return false;
        Squad squad = PlayerSquadData.get(level)
                .findSquad(owner.get(), squadId.get());
        if (squad == null || squad.isFolded()
                || squad.getCategory() != Squad.Category.SORTIE) return false;
        SquadOrder order = squad.getOrder();
        if (order.getMovementMode() != SquadOrder.MovementMode.HOLD) return false;
        SquadOrder.AttackMode attack = order.getAttackMode();
        return attack != SquadOrder.AttackMode.ENEMIES && attack != SquadOrder.AttackMode.ALL;
    }
}
