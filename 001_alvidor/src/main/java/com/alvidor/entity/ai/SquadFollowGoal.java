package com.alvidor.entity.ai;

import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.squad.FormationSlotUtil;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;
import com.alvidor.squad.SquadTeleport;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a recruit following its owner while it belongs to a SORTIE squad whose movement
 * order is FOLLOW. The recruit heads for its formation slot around the owner or, in the
 * caravan style, for the unit directly ahead of it in the column.
 */
public final class SquadFollowGoal extends Goal {

    /**
     * Radii are horizontal distances (see flatDist); height differences never count toward any of
     * them.
     */
    private static final double OUTER_RADIUS = 7.0;
    private static final double INNER_RADIUS = 3.5;
    /** Beyond this distance from the owner the recruit sprints. */
    private static final double SPRINT_RADIUS = 11.0;
    /** Inside this distance from the slot the recruit stops re-navigating. */
    private static final double SETTLE_RADIUS = 1.8;
    /** Sideways spacing between the slots of the owner's different squads. */
    private static final double LANE_SPACING = 5.5;
    /** Re-decide the target every N ticks — slot/leader motion is slow enough to not need per-tick. */
    private static final int CHECK_INTERVAL = 4;

    private static final double CATCH_UP_RADIUS = 40.0; // beyond this, teleport into the slot
    /**
     * Minimum game ticks between catch-up teleports: 300 ticks is 15 seconds at 20 ticks per
     * second.
     */
    private static final int TELEPORT_COOLDOWN = 300;
    private final KenshiMobBase mob;
    private Player owner;
    /**
     * Starts at 0 so the first tick after starting makes a decision at once.
     */
    private int tickTimer = 0;
    /** gameTime of this mob's last catch-up teleport — throttles how often it can snap. */
    private long lastTeleportTick = 0L;
    /** Previous decision's leader position, used to derive the leader's movement heading. */
    private Vec3 prevPlayerPos = null;
    /** Cached formation facing (radians), updated only while the leader is moving. When the
     *  leader stands still this is held, so the slot positions don't rotate underfoot. */
    private double cachedMovYaw = 0.0;
    /**
     * Speed added per block of lag beyond SETTLE_RADIUS. At 10 blocks from the slot, 1.0 + (10 -
     * 1.8) * 0.07 ≈ 1.57. MAX_SPEED is reached from about 13.2 blocks of lag.
     */
    private static final double LAG_TO_SPEED = 0.07;
    private static final double MIN_SPEED = 0.85;
    private static final double MAX_SPEED = 1.8;
    private static final double SPRINT_SPEED = 1.3;
    /** Fraction of the remaining speed difference applied per decision: ramp/ease, never snap. */
    private static final double SPEED_SMOOTH = 0.25;
    /** Speed currently being eased toward the desired value (smoothed). */
    private double followSpeed = 1.0;
    /** Navigator for the in-flight move (the mob itself, or the Mob it rides). */
    private Mob pendingNav;
    /** Null → stop; else the destination of the current move. */
    private Vec3 pendingTarget;
    /** Smoothed speed to pass to the navigator on the next move. */
    private double pendingSpeed = 1.0;

    public SquadFollowGoal(KenshiMobBase mob) {
        this.mob = mob;
        // Claims only MOVE, so goals using other flags can run alongside this one.
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Every check must pass before the owner is cached. The continuation check and the tick
        // read that cached owner and never look it up again.
        if (this.mob.squadLost) return false;
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return false;

        Optional<UUID> ownerUUID = this.mob.getOwnerUUID();
        if (ownerUUID.isEmpty()) return false;

        Optional<UUID> squadId = this.mob.getSquadId();
        if (squadId.isEmpty()) return false;

        Player player = level.m_46003_(ownerUUID.get());
        if (player == null || !player.m_6084_()) return false;

        // Owner is imprisoned: don't follow.
        if (CageBlockEntity.isImprisoned(player)) return false;

        PlayerSquadData data = PlayerSquadData.get(level);
        Squad squad = data.findSquad(ownerUUID.get(), squadId.get());
        if (squad == null) return false;

        if (squad.isFolded()) return false;
        if (squad.getCategory() != Squad.Category.SORTIE) return false;
        if (squad.getOrder().getMovementMode() != SquadOrder.MovementMode.FOLLOW) return false;

        // Retreating squads keep following even with a live target.
        if (squad.getOrder().getAttackMode() == SquadOrder.AttackMode.RETREAT) {
            this.owner = player;
            return true;
        }

        if (this.mob.m_5448_() != null && this.mob.m_5448_().m_6084_()) return false;

        this.owner = player;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (this.mob.squadLost) return false;
        // Uses the owner cached at start rather than looking it up again. Ends once the squad id
        // or squad is gone, or the squad leaves SORTIE/FOLLOW.
        if (this.owner == null || !this.owner.m_6084_()) return false;
        if (CageBlockEntity.isImprisoned(this.owner)) return false;

        if (this.mob.getSquadId().isEmpty()) return false;

        Squad squad = getSquad();
        if (squad == null) return false;

        if (squad.getCategory() != Squad.Category.SORTIE) return false;
        if (squad.getOrder().getMovementMode() != SquadOrder.MovementMode.FOLLOW) return false;

        // With a live target, keep following only while retreating.
        if (this.mob.m_5448_() != null && this.mob.m_5448_().m_6084_()) {
            return squad.getOrder().getAttackMode() == SquadOrder.AttackMode.RETREAT;
        }
        return true;
    }

    @Override
    public void m_8056_() {
        // A null previous position makes the first decision skip the heading calculation, so a
        // position left from an earlier run can't produce a false heading.
        this.prevPlayerPos = null;
        this.tickTimer = 0;
        // Seed the formation facing so the first target computes before the owner even moves.
        if (this.owner != null) {
            this.cachedMovYaw = Math.toRadians(this.owner.m_6080_());
        }
    }

    @Override
    public void m_8041_() {
        this.owner = null;
        this.prevPlayerPos = null;
        // navigator() is re-evaluated here, so the stop goes to whatever is carrying the mob right
        // now.
        stopMoving(this.navigator());
        this.mob.m_6858_(false);
    }

    @Override
    public void m_8037_() {
        if (this.owner == null) return;
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return;

        // Pre-decrement: with CHECK_INTERVAL 4 the timer runs 4→3,2,1 (re-issue only), and the
        // decision comes on the fourth tick.
        if (--this.tickTimer > 0) {
            driveMovement(); // re-issue the pending move every tick between decisions
            return;
        }
        this.tickTimer = CHECK_INTERVAL;

        Squad squad = getSquad();
        // A missing squad skips this decision, but the pending move is still re-issued on the
        // ticks in between.
        if (squad == null) return;

        Mob nav = this.navigator();
        Vec3 ownerPos = this.owner.m_20182_();
        // This is the distance to the owner, not the slot. It drives teleport and sprint; lag
        // below drives speed.
        double dist = flatDist(nav.m_20182_(), ownerPos);

        // Far from the owner — snap into the slot (throttled). Only when not riding anything.
        if (dist > CATCH_UP_RADIUS && this.mob == nav && !this.mob.m_20159_()
                && level.m_46467_() - this.lastTeleportTick > TELEPORT_COOLDOWN) {
            // Only the mob itself on foot teleports. lastTeleportTick starts at 0, so the first
            // catch-up is unthrottled once game time passes TELEPORT_COOLDOWN.
            Vec3 slot = slotTarget(ownerPos, squad);
            SquadTeleport.moveTo(level, this.mob, slot.f_82479_, slot.f_82481_, ownerPos);
            // Drops the move issued before the teleport so the next ticks don't re-issue that old
            // destination.
            stopMoving(this.mob);
            this.lastTeleportTick = level.m_46467_();
            return;
        }

        // Track the leader's heading. Update the formation facing only while it's actually
        // moving, so a static leader keeps static slots.
        if (this.prevPlayerPos != null) {
            double mx = ownerPos.f_82479_ - this.prevPlayerPos.f_82479_;
            double mz = ownerPos.f_82481_ - this.prevPlayerPos.f_82481_;
            if (mx * mx + mz * mz > 0.0025) { // leader moved >0.05 over the check interval → movement
                // Same convention as slotTarget's head vector (-sin, cos). Moving +Z gives yaw 0;
                // moving +X gives -π/2, head (1, 0).
                this.cachedMovYaw = Math.atan2(-mx, mz);
            }
            // else: leader static — hold the last heading so slots don't rotate.
        }
        // Stored every decision, even when the leader is still, so movement is always measured
        // over one CHECK_INTERVAL.
        this.prevPlayerPos = ownerPos;

        Vec3 target = this.slotTarget(ownerPos, squad);
        double lag = flatDist(nav.m_20182_(), target); // how far from the slot we are

        // Settled in the slot — stop re-navigating and stop sprinting.
        final double SETTLE = SETTLE_RADIUS;
        if (lag < SETTLE) {
            // followSpeed is kept as it is, so the next move resumes from the last eased speed
            // rather than from 1.0.
            stopMoving(nav);
            this.mob.m_6858_(false);
            return;
        }

        // Smooth-follow: speed scaled by how badly we lag the slot, clamped between the
        // saunter floor and the sprint ceiling; retreating always goes at the ceiling.
        double desired = 1.0 + (lag - SETTLE) * LAG_TO_SPEED;
        if (squad.getOrder().getAttackMode() == SquadOrder.AttackMode.RETREAT) desired = MAX_SPEED;
        // Lag is at least SETTLE here, so the formula alone never drops below 1.0.
        desired = Math.max(MIN_SPEED, Math.min(MAX_SPEED, desired));

        // ease the speed toward the target so it ramps/slows instead of snapping
        this.followSpeed += (desired - this.followSpeed) * SPEED_SMOOTH;

        // Sprint when moving fast, far from the owner, or retreating.
        boolean sprint = this.followSpeed > 1.3 || dist > SPRINT_RADIUS
                || squad.getOrder().getAttackMode() == SquadOrder.AttackMode.RETREAT;
        // Easing from 1.0 toward 1.8 gives 1.2, then 1.35. Sprinting on speed alone therefore
        // starts on the second decision.
        this.mob.m_6858_(sprint);

        // Retarget: between decisions driveMovement re-issues this same move every tick.
        moveTo(nav, new Vec3(target.f_82479_, nav.m_20186_(), target.f_82481_), this.followSpeed);
    }

    /** The mob whose locomotion/navigation should drive movement: the Mob it rides while
     *  mounted, else the mob itself. */
    private Mob navigator() {
        // A vehicle that isn't a Mob is ignored, and the mob navigates itself.
        if (this.mob.m_20202_() instanceof Mob vm) return vm;
        return this.mob;
    }

    private void stopMoving(Mob nav) {
        // A null target means stand still. driveMovement keeps re-issuing this to the same
        // navigator until the next decision.
        this.pendingNav = nav; this.pendingTarget = null; driveMovement();
    }

    private void moveTo(Mob nav, Vec3 dest, double speed) {
        this.pendingNav = nav; this.pendingTarget = dest; this.pendingSpeed = speed; driveMovement();
    }

    /**
     * Issue the pending move/stand at its speed. The mob itself goes through its locomotion
     * controller; a ridden Mob uses its vanilla navigation.
     */
    private void driveMovement() {
        // Nothing to re-issue until the first stop or move has been set.
        if (this.pendingNav == null) return;
        if (this.pendingTarget == null) {
            if (this.pendingNav == this.mob) this.mob.locomotion.hold(Urgency.PATROL);
            else this.pendingNav.m_21573_().m_26573_();
        } else if (this.pendingNav == this.mob) {
            this.mob.locomotion.request(new MoveIntent(this.pendingTarget, Urgency.PATROL, this.pendingSpeed).withGapJump(true));
        } else {
            this.pendingNav.m_21573_().m_26519_(this.pendingTarget.f_82479_, this.pendingTarget.f_82480_, this.pendingTarget.f_82481_, this.pendingSpeed);
        }
    }

    /**
     * Target position for this recruit. In the caravan style it is the unit ahead in the
     * column; otherwise the formation slot around the leader, shifted sideways by the
     * squad's lane so the owner's squads don't stack.
     */
    private Vec3 slotTarget(Vec3 leaderPos, Squad squad) {
        // indexOf gives -1 when the mob isn't listed, so it is clamped to slot 0.
        int idx = Math.max(0, squad.getMembers().indexOf(this.mob.m_20148_()));
        // At least 1, so an empty member list never reaches slotOffset as a count of 0.
        int n = Math.max(1, squad.getMembers().size());

        // Yaw 0 gives head (0, 1) and right (1, 0). Right is always head turned a quarter turn.
        double headX = -Math.sin(this.cachedMovYaw);
        double headZ = Math.cos(this.cachedMovYaw);
        double rightX = Math.cos(this.cachedMovYaw);
        double rightZ = Math.sin(this.cachedMovYaw);

        SquadOrder.FollowStyle style = squad.getOrder().getFollowStyle();
        if (style == SquadOrder.FollowStyle.CARAVAN) {
            // Column: follow the unit ahead, counted across all of the owner's caravan squads.
            int global = caravanGlobalIndex(squad, idx);
            Entity ahead = caravanAhead(global);
            if (ahead != null && ahead.m_6084_()) return ahead.m_20182_(); // collinear chain
            return leaderPos;                                 // nothing ahead → go to the player
        }

        Vec3 form = FormationSlotUtil.slotOffset(squad.getOrder(), idx, n, cachedMovYaw);
        int lane = laneIndex(squad);
        // lane parity: 0 → center, odd → one side, even → other (spreads evenly)
        int side = (lane == 0) ? 0 : ((lane % 2 == 1) ? (lane + 1) / 2 : -(lane / 2));
        // Lanes 0,1,2,3,4 map to sides 0,1,-1,2,-2. Lane 3 is therefore 2 * 5.5 = 11 blocks along
        // the right vector.
        double ox = form.f_82479_ + rightX * side * LANE_SPACING;
        double oz = form.f_82481_ + rightZ * side * LANE_SPACING;
        // Y is the leader's. The tick replaces it with the navigator's own Y before moving.
        return new Vec3(leaderPos.f_82479_ + ox, leaderPos.f_82480_, leaderPos.f_82481_ + oz);
    }

    /** Index of this squad among its owner's squads. */
    private int laneIndex(Squad squad) {
        Optional<UUID> ownerUUID = this.mob.getOwnerUUID();
        if (ownerUUID.isEmpty()) return 0;
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return 0;
        List<Squad> list = PlayerSquadData.get(level).getSquads(ownerUUID.get());
        int i = list.indexOf(squad);
        // A squad missing from the owner's list falls back to the centre lane.
        return Math.max(i, 0);
    }

    /** Position in the column across all of the owner's caravan-FOLLOW squads (squad order,
     *  then member order). Falls back to the per-squad index off-server. */
    private int caravanGlobalIndex(Squad squad, int localIdx) {
        Optional<UUID> ownerUUID = this.mob.getOwnerUUID();
        if (ownerUUID.isEmpty()) return localIdx;
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return localIdx;
        // Only caravan-FOLLOW squads listed before this one add their sizes. Two such squads of 3
        // and 2, with local index 1, give 3 + 2 + 1 = 6.
        int base = 0;
        for (Squad s : PlayerSquadData.get(level).getSquads(ownerUUID.get())) {
            if (s == squad) break;
            if (isCaravanFollowing(s)) base += s.getMembers().size();
        }
        return base + localIdx;
    }

    /** The unit to follow in the column: the nearest living, non-downed member ahead of the
     *  given position across all caravan squads, else the owner. */
    private Entity caravanAhead(int idx) {
        if (idx <= 0) return this.owner; // caravan lead follows the player; the rest follow each other
        Optional<UUID> ownerUUID = this.mob.getOwnerUUID();
        if (ownerUUID.isEmpty()) return this.owner;
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return this.owner;
        List<UUID> global = new ArrayList<>();
        for (Squad s : PlayerSquadData.get(level).getSquads(ownerUUID.get())) {
            if (!isCaravanFollowing(s)) continue;
            global.addAll(s.getMembers());
        }
        // walk back toward the head, skipping missing, dead or downed units
        for (int i = Math.min(idx, global.size()) - 1; i >= 0; i--) {
            Entity e = level.m_8791_(global.get(i));
            if (e != null && e.m_6084_() && !(e instanceof KenshiMobBase km && km.isDown())) return e;
        }
        // Every unit ahead is missing, dead or downed, so the mob closes up on the owner.
        return this.owner;
    }

    private static boolean isCaravanFollowing(Squad s) {
        return s.getCategory() == Squad.Category.SORTIE
                && s.getOrder().getFollowStyle() == SquadOrder.FollowStyle.CARAVAN
                && s.getOrder().getMovementMode() == SquadOrder.MovementMode.FOLLOW;
    }

    /**
     * Horizontal only, so stairs or riding height don't add to lag, teleport or sprint distances.
     */
    private static double flatDist(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private Squad getSquad() {
        // Null off-server, when the owner or squad id is absent, or when the lookup finds nothing.
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return null;
        return this.mob.getOwnerUUID()
                .flatMap(ownerUUID -> this.mob.getSquadId()
                        .map(squadId -> PlayerSquadData.get(level).findSquad(ownerUUID, squadId)))
                .orElse(null);
    }
}
