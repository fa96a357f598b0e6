package com.alvidor.entity.ai.path;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.SwimMoveControl;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Executes path edges that cannot be walked as footsteps:
 *
 *     JUMP    run up and vault across a gap
 *     CLIMB   go up or down a ladder or vine shaft
 *     EXIT    climb out of water onto the bank
 *     PILLAR  place a block underfoot and stand on it
 *     BRIDGE  place a block under the landing cell and walk onto it
 */
public final class MoveRunner {

    private final KenshiMobBase mob;

    /**
     * Jumps go ALIGN, RUN, AIR, LAND. Every other edge goes from IDLE straight to its own phase,
     * and every phase ends through finish() back to IDLE.
     */
    private enum Phase { IDLE, ALIGN, RUN, AIR, LAND, EXIT, PILLAR, BRIDGE, CLIMB }

    private Phase phase = Phase.IDLE;

    private Path path;
    /**
     * A value of -1 means the held path does not contain the current edge. finish() then looks for
     * the nearest node instead.
     */
    private int nodeIdx;

    private int fromX, fromY, fromZ, landX, landY, landZ;
    /**
     * dir indexes DIR_X/DIR_Z, runup is the number of runway cells behind the take-off cell, and
     * pace indexes PACES. hold holds a HOLDS value, not an index, and airT counts flight ticks.
     */
    private int dir, runup, pace, hold, airT;
    private double planSpeed;
    private float yaw;
    /**
     * Reset on every phase change, so each phase's timeout counts from its own start.
     */
    private int phaseTicks;

    /** Telemetry since the last report: started/landed/failed/aborted. */
    private static long statStarted, statLanded, statFailed, statAborted;

    public MoveRunner(KenshiMobBase mob) {
        this.mob = mob;
    }

    /** Jump diagnosis switch: -Dalvidor.jumpLog=true console log. */
    private static final boolean LOG = Boolean.getBoolean("alvidor.jumpLog");
    /** Whether the current scaffold block was already handled (BRIDGE/PILLAR build once). */
    private boolean placed;

    private void log(String what) {
        // Returns before any formatting, so logging costs nothing when it is off.
        if (!LOG) {
            return;
        }
        Vec3 v = mob.m_20184_();
        AlviDor.LOGGER.warn("[JUMP] {} {}→{} d{} r{} t{} pos=({},{},{}) v=({},{},{})",
                what, fromX + "," + fromY + "," + fromZ, landX + "," + landY + "," + landZ,
                dir, runup, phaseTicks,
                String.format(Locale.ROOT, "%.2f", mob.m_20185_()),
                String.format(Locale.ROOT, "%.2f", mob.m_20186_()),
                String.format(Locale.ROOT, "%.2f", mob.m_20189_()),
                String.format(Locale.ROOT, "%.3f", v.f_82479_), String.format(Locale.ROOT, "%.3f", v.f_82480_),
                String.format(Locale.ROOT, "%.3f", v.f_82481_));
    }

    /**
     * Telemetry read and reset: [started, landed, failed, aborted].
     *
     *     failed   edges that went wrong after take-off
     *     aborted  edges given up while aligning or running
     */
    public static long[] telemetry() {
        // These are counts since the previous call, and the call zeroes them. The fields are
        // static, so the counts cover every runner together.
        long[] out = { statStarted, statLanded, statFailed, statAborted };
        statStarted = statLanded = statFailed = statAborted = 0;
        return out;
    }

    /*
     *     busy()             an edge is being executed
     *     airborne()         running, flying or landing
     *     cancelIfGrounded   abort an edge that is still aligning
     *     onNewPath          a new path arrived: resume at the same edge, or give up
     */

    public boolean busy() {
        return phase != Phase.IDLE;
    }

    public boolean airborne() {
        // RUN counts as airborne, so a new path cannot end a jump that has already started its
        // run-up.
        return phase == Phase.RUN || phase == Phase.AIR || phase == Phase.LAND;
    }

    public void cancelIfGrounded() {
        // Only an edge still in ALIGN is cancelled. It is counted as aborted and the path is kept.
        if (phase == Phase.ALIGN) {
            finish(false, false);
        }
    }

    /**
     * Accepts a freshly delivered path if it still contains the edge
     * being executed; otherwise keeps the path without the edge and,
     * unless airborne, ends the edge.
     */
    public void onNewPath(Path candidate) {
        if (phase == Phase.IDLE) {
            return;
        }
        // A climb can be carried on by a matching climb node of the new path.
        if (phase == Phase.CLIMB && candidate != null && continueClimb(candidate)) {
            return;
        }
        if (candidate != null) {
            // The loop starts at 1 because every match also needs the node before it.
            for (int i = 1; i < candidate.m_77398_(); i++) {
                Node prev = candidate.m_77375_(i - 1);
                Node cur = candidate.m_77375_(i);
                // During EXIT only the landing node has to match.
                boolean sameFrom = phase == Phase.EXIT
                        || (prev.f_77271_ == fromX && prev.f_77272_ == fromY && prev.f_77273_ == fromZ);
                if (cur.f_77271_ == landX && cur.f_77272_ == landY && cur.f_77273_ == landZ && sameFrom) {
                    path = candidate;
                    nodeIdx = i;
                    return;
                }
            }
        }
        // The new path is kept even without the edge, or when it is null. nodeIdx -1 makes a later
        // successful finish() resume at the nearest node.
        path = candidate;
        nodeIdx = -1;
        // An airborne jump is carried through to its landing. Only a grounded edge ends here.
        if (!airborne()) {
            finish(false, false);
        }
    }

    /**
     * Looks for a climb node in the same shaft, going the same way and not
     * behind the agent, and continues the climb with it.
     */
    private boolean continueClimb(Path candidate) {
        boolean up = landY > fromY;
        int at = mob.m_146904_();
        for (int i = 1; i < candidate.m_77398_(); i++) {
            Node node = candidate.m_77375_(i);
            // Move kind 2 is a climb.
            if (!(node instanceof KNode k) || Moves.kind(k.move) != 2
                    || k.f_77271_ != landX || k.f_77273_ != landZ) {
                continue;
            }
            Node prev = candidate.m_77375_(i - 1);
            if (prev.f_77271_ == landX && prev.f_77273_ == landZ && k.f_77272_ > prev.f_77272_ == up
                    && (up ? k.f_77272_ >= at : k.f_77272_ <= at + 1)) {
                path = candidate;
                nodeIdx = i;
                // landX and landZ stay the same because it is the same shaft. Only from and landY
                // move.
                fromX = prev.f_77271_;
                fromY = prev.f_77272_;
                fromZ = prev.f_77273_;
                landY = k.f_77272_;
                // This gives the continued climb a fresh 80-tick budget.
                phaseTicks = 0;
                return true;
            }
        }
        return false;
    }

    /* ═══════════════ ENTRY ═══════════════ */

    /**
     * Advances the current edge, starting one when the path's next node
     * is a special move. Returns false when there is nothing to execute.
     */
    public boolean tick(Path current) {
        // A new edge is only started from IDLE.
        if (phase == Phase.IDLE && !begin(current)) {
            return false;
        }
        phaseTicks++;
        // Refreshed every tick while an edge runs, so gapJumpUntil lapses 5 ticks after the runner
        // stops.
        mob.gapJumpUntil = mob.f_19797_ + 5;
        if (LOG && (phase == Phase.RUN || phase == Phase.AIR || phase == Phase.LAND || phase == Phase.CLIMB)) {
            log("тик " + phase);
        }
        switch (phase) {
            case ALIGN  -> tickAlign();
            case RUN    -> tickRun();
            case AIR    -> tickAir();
            case LAND   -> tickLand();
            case EXIT   -> tickExit();
            case PILLAR -> tickPillar();
            case CLIMB  -> tickClimb();
            case BRIDGE -> tickBridge();
            default     -> { }
        }
        return true;
    }

    private boolean begin(Path current) {
        if (current == null || current.m_77392_()) {
            return false;
        }
        int i = current.m_77399_();
        // i must be at least 1 so that a take-off node exists at i - 1.
        if (i <= 0 || i >= current.m_77398_()) {
            return false;
        }
        if (i + 1 < current.m_77398_()
                && current.m_77375_(i + 1) instanceof KNode nx
                && Moves.isWaterExit(nx.move) && mob.m_20069_()) {
            // When the node after next is a water exit and m_20069_() holds, that exit edge is
            // started right away.
            i++;
        }
        // Move 0 is a plain walk.
        if (!(current.m_77375_(i) instanceof KNode k) || k.move == 0) {
            return false;
        }
        boolean exit = Moves.isWaterExit(k.move);
        int kind = Moves.kind(k.move);
        // Move kinds: 1 jump, 2 climb, 3 pillar, 4 bridge.
        if (!exit && kind != 1 && kind != 3 && kind != 4 && kind != 2) {
            return false;
        }
        Node from = current.m_77375_(i - 1);
        // A peaceful agent does not jump down four or more blocks: stop instead.
        if (kind == 1 && from.f_77272_ - k.f_77272_ >= 4 && KenshiNodeEvaluator.peaceful(mob)) {
            mob.m_21573_().m_26573_();
            return false;
        }
        path = current;
        nodeIdx = i;
        fromX = from.f_77271_; fromY = from.f_77272_; fromZ = from.f_77273_;
        landX = k.f_77271_; landY = k.f_77272_; landZ = k.f_77273_;
        phaseTicks = 0;
        // Counted for every edge kind, not only jumps.
        statStarted++;

        if (exit) {
            phase = Phase.EXIT;
            return true;
        }

        if (kind == 2) {
            phase = Phase.CLIMB;
            return true;
        }

        if (kind == 3) {
            phase = Phase.PILLAR;
            placed = false;
            return true;
        }
        if (kind == 4) {
            phase = Phase.BRIDGE;
            placed = false;
            return true;
        }

        dir = Moves.jumpDir(k.move);
        runup = Moves.jumpRunup(k.move);
        pace = Moves.jumpPace(k.move);
        // The move stores an index, and hold takes the HOLDS value it points to.
        hold = JumpCatalogue.HOLDS[Moves.jumpHold(k.move)];
        airT = 0;
        // The run direction is fixed from dir for the whole jump. Only AIR turns the agent.
        yaw = JumpPhysics.yawOf(JumpCatalogue.DIR_X[dir], JumpCatalogue.DIR_Z[dir]);
        planSpeed = k.speed;
        phase = Phase.ALIGN;
        return true;
    }

    /* ═══════════════ ALIGN: walk to the runway start, standing ═══════════════ */

    private double startX() {
        // Example: fromX 10, runup 2, DIR_X 1 gives a start at 10.5 - 2 = 8.5.
        return fromX + 0.5 - runup * JumpCatalogue.DIR_X[dir];
    }

    private double startZ() {
        return fromZ + 0.5 - runup * JumpCatalogue.DIR_Z[dir];
    }

    private void tickAlign() {
        double sx = startX(), sz = startZ();
        double dx = sx - mob.m_20185_(), dz = sz - mob.m_20189_();

        // Give up when standing on another level or taking too long.
        if (mob.m_20096_() && Math.abs(mob.m_20186_() - fromY) > 0.6 || phaseTicks > 40) {
            finish(false, true);
            return;
        }

        // Start the run only on the ground, at the runway start and at rest.
        if (!mob.m_20096_()) {
            // While off the ground the agent just waits, but the 40-tick limit above still
            // applies.
            return;
        }
        double v2 = mob.m_20184_().m_165925_();
        if (dx * dx + dz * dz < 0.1 * 0.1 && mob.m_20096_()
                && (v2 < 0.0009 || phaseTicks > 12 && v2 < 0.0036)) {
            phase = Phase.RUN;
            phaseTicks = 0;
            // Runs the first RUN tick in this same tick, so no tick is lost.
            tickRun();
            return;
        }
        if (dx * dx + dz * dz < 0.1 * 0.1) {
            if (mob.m_21566_() instanceof SwimMoveControl sc) {
                sc.idle();
            }
            return; // wait for it to come to rest
        }

        mob.m_6858_(false);
        // Close to the start: steer directly with a capped velocity.
        if (dx * dx + dz * dz < 1) {
            if (mob.m_21566_() instanceof SwimMoveControl sc) {
                sc.idle();
            }
            // Example: dx 0.6, dz 0.8 gives (0.21, 0.28), magnitude 0.35, which is scaled down to
            // (0.072, 0.096).
            double gain = 0.35;
            double vx = dx * gain, vz = dz * gain;
            double mag = Math.sqrt(vx * vx + vz * vz);
            if (mag > 0.12) {
                vx *= 0.12 / mag;
                vz *= 0.12 / mag;
            }
            mob.m_20334_(vx, mob.m_20184_().f_82480_, vz);
            return;
        }
        mob.m_21566_().m_6849_(sx, fromY, sz, 0.8);
    }

    /* ═══════════════ RUN: sprint along the runway ═══════════════ */

    private void tickRun() {
        // Losing the ground is tolerated for the first 2 run ticks, and the run is capped at 40
        // ticks.
        if (phaseTicks > 40 || !mob.m_20096_() && phaseTicks > 2) {
            finish(false, true);
            return;
        }
        mob.m_6858_(true);
        face(yaw);

        double fx = JumpPhysics.fwdX(yaw), fz = JumpPhysics.fwdZ(yaw);
        // Run speed is the planned node speed times the pace factor.
        double speed = planSpeed * JumpCatalogue.PACES[pace];

        if (mob.m_21566_() instanceof SwimMoveControl sc) {
            sc.runExact(yaw, (float) speed);
        }

        double accel = JumpPhysics.groundAccel(speed);
        Vec3 v = mob.m_20184_();
        // This predicts the next position from the current velocity plus this tick's acceleration.
        // Take-off therefore happens on the last tick that is still on the runway.
        double nx = mob.m_20185_() + v.f_82479_ + fx * accel;
        double nz = mob.m_20189_() + v.f_82481_ + fz * accel;
        // Take off when the next step would leave the runway.
        if (!onRunway(nx, nz)) {
            mob.m_21569_().m_24901_();
            log("отрыв s=" + String.format(Locale.ROOT, "%.3f", speed));
            phase = Phase.AIR;
            phaseTicks = 0;
        }
    }

    private boolean onRunway(double x, double z) {
        double hw = mob.m_20205_() / 2f;
        int rx = JumpCatalogue.DIR_X[dir], rz = JumpCatalogue.DIR_Z[dir];
        for (int k = 0; k <= runup; k++) {
            int cx = fromX - k * rx, cz = fromZ - k * rz;
            // A box overlap test against each runway cell, from the take-off cell back runup
            // cells. The 1e-7 margin keeps a box that only touches a cell edge from counting.
            if (x + hw > cx + 1e-7 && x - hw < cx + 1 - 1e-7
                    && z + hw > cz + 1e-7 && z - hw < cz + 1 - 1e-7) {
                return true;
            }
        }
        return false;
    }

    /* ═══════════════ AIR: steer toward the landing ═══════════════ */

    private void tickAir() {
        // Touching ground after take-off ends the flight.
        if (phaseTicks > 1 && mob.m_20096_()) {
            phase = Phase.LAND;
            phaseTicks = 0;
            tickLand();
            return;
        }
        // Landing in water ends the jump as a failure, as does flying longer than 60 ticks.
        if (phaseTicks > 60 || mob.swimMode()) {
            log(mob.swimMode() ? "в воду" : "долго в воздухе");
            finish(false, true);
            return;
        }
        if (mob.m_21566_() instanceof SwimMoveControl sc) {
            sc.idle();
        }
        Vec3 v = mob.m_20184_();
        // airT is 1 on the first steering tick and feeds aimPoint's timing.
        airT++;

        double[] aim = JumpPhysics.aimPoint(startX(), startZ(), JumpPhysics.fwdX(yaw), JumpPhysics.fwdZ(yaw),
                landX + 0.5, landZ + 0.5, airT, hold);
        double[] push = JumpPhysics.airPush(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                v.f_82479_, v.f_82480_, v.f_82481_,
                aim[0], landY, aim[1]);
        mob.m_20334_(v.f_82479_ + push[0], v.f_82480_, v.f_82481_ + push[1]);

        // Face the landing spot.
        face(JumpPhysics.yawOf(landX + 0.5 - mob.m_20185_(), landZ + 0.5 - mob.m_20189_()));
    }

    /* ═══════════════ LAND: judge the landing ═══════════════ */

    private void tickLand() {
        if (mob.m_21566_() instanceof SwimMoveControl sc) {
            sc.idle();
        }
        // Landed: feet near the landing level and the body overlapping the
        // landing cell, or grounded close to its centre.
        double hw = mob.m_20205_() / 2.0;
        double cx = landX + 0.5 - mob.m_20185_(), cz = landZ + 0.5 - mob.m_20189_();
        // The height must be within 0.5 of landY. On top of that, either the box overlaps the
        // landing cell, or the agent is grounded within 1.3 of the cell centre.
        boolean onLanding = Math.abs(mob.m_20186_() - landY) < 0.5
                && (mob.m_20185_() + hw > landX && mob.m_20185_() - hw < landX + 1
                        && mob.m_20189_() + hw > landZ && mob.m_20189_() - hw < landZ + 1
                    || mob.m_20096_() && cx * cx + cz * cz < 1.3 * 1.3);
        // Judge after a few ticks or once the agent has come to rest.
        if (phaseTicks >= 4 || mob.m_20184_().m_165925_() < 0.0009) {
            finish(onLanding, !onLanding);
        }
    }

    /* ═══════════════ CLIMB: ladder or vine shaft ═══════════════ */

    private void tickClimb() {
        // A climb gets at most 80 ticks, refreshed when continueClimb takes over.
        if (phaseTicks > 80) {
            finish(false, true);
            return;
        }
        boolean up = landY > fromY;
        boolean inCell = mob.m_146903_() == landX && mob.m_146907_() == landZ;

        if (!up) {
            // Descending: move over the shaft cell and let the agent go down.
            double dx = landX + 0.5 - mob.m_20185_(), dz = landZ + 0.5 - mob.m_20189_();
            if (inCell && dx * dx + dz * dz < 0.3 * 0.3) {
                if (mob.m_21566_() instanceof SwimMoveControl sc) {
                    sc.idle();
                }
                mob.m_20334_(dx * 0.5, mob.m_20184_().f_82480_, dz * 0.5);
            } else {
                mob.m_21566_().m_6849_(landX + 0.5, mob.m_20186_(), landZ + 0.5, 0.6);
            }
            // The descent is complete once inside the shaft cell and no more than 0.05 above
            // landY.
            if (inCell && mob.m_20186_() <= landY + 0.05) {
                finish(true, false);
            }
            return;
        }

        // Ascending: when the next node is a floor beside the shaft at the
        // top, step off onto it near the top.
        Node exit = null;
        if (path != null && nodeIdx + 1 < path.m_77398_()) {
            Node nx = path.m_77375_(nodeIdx + 1);
            // The exit node must be at or above the top, directly next to the shaft on one side,
            // and must not be another climb.
            if (nx.f_77272_ >= landY && Math.abs(nx.f_77271_ - landX) + Math.abs(nx.f_77273_ - landZ) == 1
                    && !(nx instanceof KNode kn
                         && Moves.kind(kn.move) == 2)) {
                exit = nx;
            }
        }
        // The agent steps off from 0.4 below the top.
        if (exit != null && mob.m_20186_() >= landY - 0.4) {
            if (mob.m_21566_() instanceof SwimMoveControl sc) {
                sc.idle();
            }
            mob.m_20334_(
                    Mth.m_14008_((exit.f_77271_ + 0.5 - mob.m_20185_()) * 0.4, -0.15, 0.15), mob.m_20184_().f_82480_,
                    Mth.m_14008_((exit.f_77273_ + 0.5 - mob.m_20189_()) * 0.4, -0.15, 0.15));
            mob.m_21569_().m_24901_();
            if (mob.m_20096_() && mob.m_146903_() == exit.f_77271_ && mob.m_146907_() == exit.f_77273_
                    && mob.m_20186_() >= exit.f_77272_ - 0.1) {
                // The exit node is already reached, so finish() resumes after it rather than at
                // it.
                nodeIdx++;
                finish(true, false);
            }
            return;
        }

        // Once centred along the wall, press toward the wall the ladder or vine is on.
        Direction wall = climbWall(mob.m_146904_());
        double dx = landX + 0.5 - mob.m_20185_(), dz = landZ + 0.5 - mob.m_20189_();
        // For an X-axis wall, centring is checked on dz and the push replaces dx. A push of 0.25
        // times the gain of 0.4 gives 0.1, exactly the clamp.
        if (wall != null && Math.abs(wall.m_122434_() == Direction.Axis.X ? dz : dx) <= 0.15) {
            if (wall.m_122434_() == Direction.Axis.X) {
                dx = wall.m_122429_() * 0.25;
            } else {
                dz = wall.m_122431_() * 0.25;
            }
        }
        if (mob.m_21566_() instanceof SwimMoveControl sc) {
            sc.idle();
        }
        mob.m_20334_(Mth.m_14008_(dx * 0.4, -0.1, 0.1), mob.m_20184_().f_82480_,
                Mth.m_14008_(dz * 0.4, -0.1, 0.1));
        mob.m_21569_().m_24901_();
        // No exit node: done on reaching the top.
        if (exit == null && mob.m_20186_() >= landY - 0.05) {
            finish(true, false);
        }
    }

    /** The direction of the wall the ladder or vine in the shaft is attached to, if any. */
    private Direction climbWall(int y) {
        BlockState st = mob.m_9236_().m_8055_(new BlockPos(landX, y, landZ));
        if (st.m_60734_() instanceof LadderBlock) {
            return st.m_61143_(LadderBlock.f_54337_).m_122424_();
        }
        if (st.m_60734_() instanceof VineBlock) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // The first horizontal face carrying a vine wins.
                if (st.m_61143_(VineBlock.m_57883_(d))) {
                    return d;
                }
            }
        }
        return null;
    }

    /* ═══════════════ PILLAR / BRIDGE: place a scaffold block, then step ═══════════════ */

    private void tickPillar() {
        // A pillar gets at most 60 ticks.
        if (phaseTicks > 60) {
            finish(false, true);
            return;
        }
        // Line up over the take-off cell before jumping.
        double dx = fromX + 0.5 - mob.m_20185_(), dz = fromZ + 0.5 - mob.m_20189_();
        if (!placed) {
            if (!mob.m_20096_()) {
                // Mid-jump: place the block underfoot once high enough.
                if (mob.m_20186_() >= fromY + 1.0) {
                    if (Scaffold.place(mob, new BlockPos(fromX, fromY, fromZ))) {
                        placed = true;
                        log("столб");
                    } else {
                        finish(false, true);
                    }
                }
                return;
            }
            if (dx * dx + dz * dz > 0.2 * 0.2) {
                mob.m_21566_().m_6849_(fromX + 0.5, fromY, fromZ + 0.5, 0.6);
                return;
            }
            if (mob.m_21566_() instanceof SwimMoveControl sc) {
                sc.idle();
            }
            // Horizontal motion is stopped before jumping, so the agent rises straight over the
            // cell.
            mob.m_20334_(0, mob.m_20184_().f_82480_, 0);
            mob.m_21569_().m_24901_();
            return;
        }
        if (mob.m_21566_() instanceof SwimMoveControl sc) {
            sc.idle();
        }
        // Done when grounded within 0.2 of landY, on top of the placed block.
        if (mob.m_20096_() && Math.abs(mob.m_20186_() - landY) < 0.2) {
            finish(true, false);
        }
    }

    private void tickBridge() {
        if (phaseTicks > 60) {
            finish(false, true);
            return;
        }
        if (!placed) {
            // Place the block under the landing cell once.
            if (Scaffold.place(mob, new BlockPos(landX, landY - 1, landZ))) {
                placed = true;
                log("мост");
            } else if (mob.m_9236_().m_8055_(
                    new BlockPos(landX, landY - 1, landZ)).m_247087_()) {
                // Could not place and the spot is still replaceable: no ground there.
                finish(false, true);
                return;
            } else {
                placed = true; // something already stands there
            }
            placed = true;
        }
        // Walk onto the landing cell.
        mob.m_21566_().m_6849_(landX + 0.5, landY, landZ + 0.5, 0.8);
        if (mob.m_20096_() && mob.m_146903_() == landX && mob.m_146907_() == landZ
                && Math.abs(mob.m_20186_() - landY) < 0.2) {
            finish(true, false);
        }
    }

    /* ═══════════════ EXIT: swim to the bank and climb out ═══════════════ */

    private void tickExit() {
        // Arrival is checked before the timeout, so reaching the bank on the last tick still
        // counts.
        boolean onBank = mob.m_20096_() && Math.abs(mob.m_20186_() - landY) < 0.5
                && mob.m_146903_() == landX && mob.m_146907_() == landZ;
        if (onBank) {
            finish(true, false);
            return;
        }
        if (phaseTicks > 100) {
            finish(false, true);
            return;
        }
        // The target is half a block above landY.
        mob.m_21566_().m_6849_(landX + 0.5, landY + 0.5, landZ + 0.5, 1.0);
        // Keep pressing jump every tick to get out of the water.
        mob.m_21569_().m_24901_();
        if (LOG) {
            log("выход плыву=" + mob.swimMode() + " упор=" + mob.f_19862_ + " вода=" + mob.m_20069_());
        }
    }

    /* ═══════════════ FINISH: end the edge, hand back to the path ═══════════════ */

    private void finish(boolean ok, boolean dropPath) {
        // Logged first, while phase still names the phase that ended.
        log(ok ? "сел" : "СРЫВ " + phase);
        if (ok) {
            statLanded++;
        } else if (phase == Phase.ALIGN || phase == Phase.RUN) {
            // Aborts do not mark JumpCache. Only failures after the edge has started do.
            statAborted++; // given up before take-off
        } else if (phase != Phase.IDLE) {
            // Reached only from EXIT, CLIMB, PILLAR, BRIDGE, AIR or LAND. A call while IDLE counts
            // nothing.
            statFailed++;
            // Remember the failed edge so the next search can avoid it.
            JumpCache.markBad(
                    BlockPos.m_121882_(fromX, fromY, fromZ),
                    BlockPos.m_121882_(landX, landY, landZ),
                    mob.m_9236_().m_46467_());
        }
        phase = Phase.IDLE;
        mob.m_6858_(false);
        // With the edge still in the path, it resumes at the node after the landing.
        if (ok && path != null && nodeIdx >= 0 && nodeIdx < path.m_77398_()) {
            // Continue with the node after the landing.
            path.m_77393_(nodeIdx + 1);
        } else if (ok && path != null && nodeIdx < 0) {
            // The path does not contain the edge: continue after the nearest
            // node at about this height, or drop the path if there is none.
            int best = -1;
            // Only nodes within 1.2 vertically and closer than 1.6 horizontally are considered.
            double bestD = 1.6 * 1.6;
            for (int i = 0; i < path.m_77398_(); i++) {
                Node n = path.m_77375_(i);
                if (Math.abs(n.f_77272_ - mob.m_20186_()) > 1.2) continue;
                double dx = n.f_77271_ + 0.5 - mob.m_20185_(), dz = n.f_77273_ + 0.5 - mob.m_20189_();
                if (dx * dx + dz * dz < bestD) {
                    bestD = dx * dx + dz * dz;
                    best = i;
                }
            }
            if (best >= 0) {
                // The resume index is clamped to the node count when the nearest node is the last
                // one.
                path.m_77393_(Math.min(best + 1, path.m_77398_()));
            } else {
                dropPath = true;
            }
        }
        if (dropPath) {
            mob.m_21573_().m_26573_();
        }
        // The path is always released, so a later edge must pick up a path again in begin() or
        // onNewPath().
        path = null;
    }

    private void face(float y) {
        mob.m_146922_(y);
        mob.m_5618_(y);
        mob.m_5616_(y);
    }

    /** Debug: execution state as part of the agent report. */
    public String debug() {
        return phase == Phase.IDLE ? "-"
                : phase + " " + fromX + "," + fromY + "," + fromZ + "→" + landX + "," + landY + "," + landZ
                        + " d" + dir + " r" + runup;
    }
}
