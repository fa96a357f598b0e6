package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.Squad;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Squad members follow the player, holding their formation slot relative to the player's
 * direction of travel. Each squad patrols its own lane off the player: Squad 1 sits with them,
 * Squad 2 one lane over, and so on.
 */
public final class SquadFollowGoal extends Goal {

    private static final double OUTER_RADIUS = 7.0;
    private static final double INNER_RADIUS = 3.5;
    private static final double SPRINT_RADIUS = 11.0;
    /** How close is close enough before a member stops worrying and holds still. */
    private static final double SETTLE_RADIUS = 1.8;
    /** Distance between parallel squad patrol lanes, perpendicular to the player's heading. */
    private static final double LANE_SPACING = 5.5;
    private static final int CHECK_INTERVAL = 4;
    /** Beyond this distance the member is teleported to its slot near the player. */
    private static final double CATCH_UP_RADIUS = 40.0;
    /** Minimum gap between catch-up teleports so a persistent lag can't spam. */
    private static final int TELEPORT_COOLDOWN = 300;

    private final KenshiMobBase mob;
    private Player owner;
    private int tickTimer = 0;
    private long lastTeleportTick = 0;
    /** Owner position at the last check — the movement delta gives the player's direction of travel. */
    private Vec3 prevPlayerPos = null;
    /**
     * The direction the squad marches in, taken from the player's movement delta and held while
     * the player stands still. Every formation slot is placed by it.
     */
    private double cachedMovYaw = 0.0;

    public SquadFollowGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (mob.squadLost) return false;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;

        Optional<UUID> ownerId = mob.getOwnerUUID();
        if (ownerId.isEmpty()) return false;
        Optional<UUID> mySquadId = mob.getSquadId();
        if (mySquadId.isEmpty()) return false;

        Player p = sl.m_46003_(ownerId.get());
        if (p == null || !p.m_6084_()) return false;
        // An imprisoned owner isn't followed.
        if (com.alvidor.block.cage.CageBlockEntity.isImprisoned(p)) return false;

        Squad squad = com.alvidor.squad.PlayerSquadData.get(sl).findSquad(ownerId.get(), mySquadId.get());
        if (squad == null || squad.isFolded()) return false;
        // Only a Sortie squad follows.
        if (squad.getCategory() != com.alvidor.squad.Squad.Category.SORTIE) return false;
        // Only the FOLLOW movement mode runs this goal.
        if (squad.getOrder().getMovementMode() != com.alvidor.squad.SquadOrder.MovementMode.FOLLOW) {
            return false;
        }
        // While engaged with a live target the follow stands down so the combat goals run;
        // RETREAT always keeps following.
        if (squad.getOrder().getAttackMode() != com.alvidor.squad.SquadOrder.AttackMode.RETREAT) {
            if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;
        }

        this.owner = p;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (mob.squadLost) return false;
        if (owner == null || !owner.m_6084_()) return false;
        if (owner.m_9236_() != mob.m_9236_()) return false;
        if (owner.m_213877_() || com.alvidor.block.cage.CageBlockEntity.isImprisoned(owner)) return false;
        if (mob.getSquadId().isEmpty()) return false;
        Squad squad = getSquad();
        if (squad == null || squad.isFolded()) return false;
        if (squad.getCategory() != com.alvidor.squad.Squad.Category.SORTIE) return false;
        if (squad.getOrder().getMovementMode() != com.alvidor.squad.SquadOrder.MovementMode.FOLLOW) return false;
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            return squad.getOrder().getAttackMode() == com.alvidor.squad.SquadOrder.AttackMode.RETREAT;
        }
        return true;
    }

    @Override
    public void m_8056_() {
        // Cleared so the first heading delta of this run isn't measured from where the owner stood
        // when the goal last ran.
        prevPlayerPos = null;
        tickTimer = 0;
        // Seeds the heading in radians before any movement delta exists. The atan2 heading below
        // is in radians too.
        if (owner != null) cachedMovYaw = Math.toRadians(owner.m_6080_());
    }

    @Override
    public void m_8041_() {
        owner = null;
        prevPlayerPos = null;
        // Stops whichever entity was navigating, so a mount's navigation is halted as well as the
        // rider.
        stopMoving(navigator());
        mob.m_6858_(false);
    }

    @Override
    public void m_8037_() {
        if (owner == null) return;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;

        // tickTimer starts at 0, so the first tick after m_8056_() runs a full check. After that
        // it is reset to CHECK_INTERVAL (4), and the three ticks in between only re-issue the last
        // move.
        if (--tickTimer > 0) { driveMovement(); return; }
        tickTimer = CHECK_INTERVAL;

        Squad squad = getSquad();
        if (squad == null) return;

        // Place this member by its formation slot relative to the player. The slot turns with the
        // player's direction of travel; each squad has its own lane so the squads walk side by
        // side instead of stacking.
        Mob nav = navigator();
        Vec3 pp = owner.m_20182_();
        double dist = flatDist(nav.m_20182_(), pp);

        // Far behind the player: teleport onto the slot rather than walk. Only a member on foot
        // is moved this way.
        if (dist > CATCH_UP_RADIUS && mob == nav && !mob.m_20159_()
                && sl.m_46467_() - lastTeleportTick > TELEPORT_COOLDOWN) {
            // This slot uses the heading from the previous check, because the heading update
            // further down is skipped on this path.
            Vec3 near = slotTarget(pp, squad);
            com.alvidor.squad.SquadTeleport.moveTo(sl, mob, near.f_82479_, near.f_82481_, pp);
            stopMoving(mob);
            lastTeleportTick = sl.m_46467_();
            return;
        }

        // Track the player's direction of travel from the position delta; tiny movements keep the
        // previous heading.
        if (prevPlayerPos != null) {
            double dx = pp.f_82479_ - prevPlayerPos.f_82479_, dz = pp.f_82481_ - prevPlayerPos.f_82481_;
            // Squared movement of 0.0025 means a 0.05-block move over the check interval. For a
            // move of dx=0, dz=1 the yaw is 0, so the right vector (rx, rz) below is (1, 0).
            if (dx * dx + dz * dz > 0.0025) cachedMovYaw = Math.atan2(-dx, dz);
        }
        prevPlayerPos = pp;

        // Head for the formation slot, speeding up the further behind it is.
        Vec3 slot = slotTarget(pp, squad);
        double slotDist = flatDist(nav.m_20182_(), slot);
        // Already on its formation spot: hold it.
        if (slotDist < SETTLE_RADIUS) {
            stopMoving(nav);
            mob.m_6858_(false);
            return;
        }
        // Walking pace plus a catch-up push that grows with the distance past the settle radius;
        // RETREAT always runs at full speed.
        double want = 1.0 + Math.max(slotDist - SETTLE_RADIUS, 0.0) * LAG_TO_SPEED;
        if (squad.getOrder().getAttackMode() == com.alvidor.squad.SquadOrder.AttackMode.RETREAT) want = MAX_SPEED;
        want = Math.max(MIN_SPEED, Math.min(MAX_SPEED, want));
        // Glide toward the target speed rather than snapping to it every check, so a shifting slot
        // doesn't make the follower speed up and slow down — start and stop visibly.
        followSpeed += (want - followSpeed) * SPEED_SMOOTH;
        // sprint when pushing hard, far from the player, or ordered to retreat.
        boolean sprint = followSpeed > SPRINT_SPEED || dist > SPRINT_RADIUS
                || squad.getOrder().getAttackMode() == com.alvidor.squad.SquadOrder.AttackMode.RETREAT;
        mob.m_6858_(sprint);
        // The target keeps the navigator's own height, so only the horizontal slot position is
        // chased.
        moveTo(nav, new Vec3(slot.f_82479_, nav.m_20186_(), slot.f_82481_), followSpeed);
    }

    // Smoothed follow pace — see m_8037_(). Starts at walking pace; glides toward the target.
    private double followSpeed = 1.0;

    // How hard a follower pushes to close the gap, and the speed band it moves within.
    private static final double LAG_TO_SPEED = 0.07;
    private static final double MIN_SPEED = 0.85;
    private static final double MAX_SPEED = 1.8;
    // Follow speed above which the member sprints.
    private static final double SPRINT_SPEED = 1.3;
    // Fraction of the gap to the wanted speed closed on each check.
    private static final double SPEED_SMOOTH = 0.25;

    // The last requested movement; driveMovement() re-issues it on the ticks between checks.
    private Mob pendingNav;
    private Vec3 pendingTarget;
    // Speed multiplier for the pending move; 1.0 is walking pace.
    private double pendingSpeed = 1.0;

    /** The mount when riding one, otherwise the mob itself. */
    private Mob navigator() {
        return mob.m_20202_() instanceof Mob mount ? mount : mob;
    }

    /**
     * A null target means "hold". driveMovement() keeps re-issuing the hold on every tick until
     * the next check.
     */
    private void stopMoving(Mob nav) {
        pendingNav = nav;
        pendingTarget = null;
        driveMovement();
    }

    private void moveTo(Mob nav, Vec3 dest, double speed) {
        pendingNav = nav;
        pendingTarget = dest;
        pendingSpeed = speed;
        driveMovement();
    }

    /**
     * Issues the pending movement: a stop holds the mob in place (or stops the mount's
     * navigation), otherwise a patrol move through the locomotion system with gap jumping.
     */
    private void driveMovement() {
        // Nothing is issued before the first check has set a navigator.
        if (pendingNav == null) return;
        if (pendingTarget == null) {
            if (pendingNav == mob) mob.locomotion.hold(com.alvidor.entity.ai.locomotion.Urgency.PATROL);
            else pendingNav.m_21573_().m_26573_();
            return;
        }
        com.alvidor.entity.ai.locomotion.MobLocomotion.move(pendingNav,
                new com.alvidor.entity.ai.locomotion.MoveIntent(
                        pendingTarget, com.alvidor.entity.ai.locomotion.Urgency.PATROL, pendingSpeed)
                        .withGapJump(true));
    }

    /** Target position for this member's formation slot around the player. */
    private Vec3 slotTarget(Vec3 playerPos, Squad squad) {
        // The position is the formation slot around the player, turned to the player's heading.
        // CARAVAN is the exception: every unit single-files behind the one ahead of it.
        int i = Math.max(0, squad.getMembers().indexOf(mob.m_20148_()));
        int total = Math.max(1, squad.getMembers().size());
        double hx = -Math.sin(cachedMovYaw), hz = Math.cos(cachedMovYaw);
        double rx = Math.cos(cachedMovYaw), rz = Math.sin(cachedMovYaw);

        if (squad.getOrder().getFollowStyle() == com.alvidor.squad.SquadOrder.FollowStyle.CARAVAN) {
            int gi = caravanGlobalIndex(squad, i);
            Entity ahead = caravanAhead(gi);
            // Returns the full position of the unit ahead, so the caravan tracks it directly
            // rather than a rotated slot.
            if (ahead != null && ahead.m_6084_()) return ahead.m_20182_();
            return playerPos;
        }

        Vec3 off = com.alvidor.squad.FormationSlotUtil.slotOffset(squad.getOrder(), i, total, cachedMovYaw);
        // Each squad patrols its own lane perpendicular to the player's heading — stable per
        // squad (its index in the owner's squad list), so Squad 1 flanks the player and Squad 2
        // walks one lane over, rather than every squad converging on the same formation point.
        int lane = laneIndex(squad);
        // Lanes alternate sides: 0→0, 1→+1, 2→−1, 3→+2, 4→−2. Lane 3 therefore sits 2 × 5.5 = 11
        // blocks along the right vector.
        int side = lane == 0 ? 0 : ((lane % 2) == 1 ? ((lane + 1) / 2) : -(lane / 2));
        double lx = off.f_82479_ + rx * side * LANE_SPACING, lz = off.f_82481_ + rz * side * LANE_SPACING;
        return new Vec3(playerPos.f_82479_ + lx, playerPos.f_82480_, playerPos.f_82481_ + lz);
    }

    /** This squad's index in the owner's squad list — which lane it patrols off the player. */
    private int laneIndex(Squad squad) {
        Optional<UUID> ownerId = mob.getOwnerUUID();
        if (ownerId.isEmpty()) return 0;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return 0;
        java.util.List<Squad> squads = com.alvidor.squad.PlayerSquadData.get(sl).getSquads(ownerId.get());
        int idx = squads.indexOf(squad);
        // A squad missing from the owner's list falls back to lane 0, the player's own lane.
        return Math.max(idx, 0);
    }

    /** This unit's position in the owner's whole caravan line: its squad's running start plus its slot in it. */
    private int caravanGlobalIndex(Squad squad, int indexInSquad) {
        Optional<UUID> ownerId = mob.getOwnerUUID();
        if (ownerId.isEmpty()) return indexInSquad;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return indexInSquad;
        int base = 0;
        // Must walk squads in the same order caravanAhead() builds its chain, or the indices won't
        // line up. Example: caravan squads of 3 then 4 members, with this mob at index 1 of the
        // second, gives 3 + 1 = 4.
        for (Squad s : com.alvidor.squad.PlayerSquadData.get(sl).getSquads(ownerId.get())) {
            if (s == squad) break;
            if (isCaravanFollowing(s)) base += s.getMembers().size();
        }
        return base + indexInSquad;
    }

    private static boolean isCaravanFollowing(Squad s) {
        return s.getCategory() == com.alvidor.squad.Squad.Category.SORTIE
                && s.getOrder().getFollowStyle() == com.alvidor.squad.SquadOrder.FollowStyle.CARAVAN
                && s.getOrder().getMovementMode() == com.alvidor.squad.SquadOrder.MovementMode.FOLLOW;
    }

    /**
     * The nearest unit before global line position {@code gi} — whose tail this one marches on.
     * Slot 0 is the player; a caravan unit that is dead, down or missing is passed over, so a gap
     * in the line closes behind it instead of stranding everyone at the end.
     */
    private Entity caravanAhead(int gi) {
        if (gi <= 0) return owner;
        Optional<UUID> ownerId = mob.getOwnerUUID();
        if (ownerId.isEmpty()) return owner;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return owner;
        // Rebuilt on every check, so squads joining or leaving the caravan are picked up without
        // extra state.
        java.util.List<UUID> chain = new java.util.ArrayList<>();
        for (Squad s : com.alvidor.squad.PlayerSquadData.get(sl).getSquads(ownerId.get())) {
            if (!isCaravanFollowing(s)) continue;
            chain.addAll(s.getMembers());
        }
        // Clamping to the chain size keeps a stale index in range. Walking backward skips dead or
        // down units until a valid one or the owner is found.
        for (int i = Math.min(gi, chain.size()) - 1; i >= 0; i--) {
            Entity e = sl.m_8791_(chain.get(i));
            if (e != null && e.m_6084_() && !(e instanceof KenshiMobBase k && k.isDown())) return e;
        }
        return owner;
    }

    private static double flatDist(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private Squad getSquad() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return null;
        return mob.getOwnerUUID()
                .flatMap(ownerUUID -> mob.getSquadId()
                        .map(sID -> com.alvidor.squad.PlayerSquadData.get(sl)
                                .findSquad(ownerUUID, sID)))
                .orElse(null);
    }
}
