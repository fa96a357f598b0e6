package com.alvidor.mount;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Mounted NPC locomotion: turns the horse's move control and path into
 * throttle and steering input for {@link HorseRiding}.
 */
public final class NpcRiding {

    private NpcRiding() {}

    /** Nav speed modifier that maps to full top speed. */
    private static final float FULL_GALLOP_MOD = 1.8F;
    /** Bearing difference (degrees) above which a fast horse brakes for the turn. */
    private static final float SHARP_TURN = 110F;
    /** Nav speed modifiers below this run the arrival planner. */
    private static final double CHARGE_MOD = 1.5;
    private static final double STEER_LOOKAHEAD = 3.0;

    /** Steers and throttles a horse ridden by an NPC for one tick. */
    public static void drive(AbstractHorse horse, LivingEntity rider) {
        // Every horse driven here must implement RiddenHorse, or the cast throws.
        RiddenHorse r = (RiddenHorse) horse;
        // NaN means no stored AI yaw, so the horse's current yaw is used.
        float yaw = Float.isNaN(r.alvidor$aiYaw()) ? horse.m_146908_() : r.alvidor$aiYaw();
        float speed = r.alvidor$rideSpeed();
        float forward;
        float strafe = 0;
        MoveControl mc = horse.m_21566_();
        // Without m_24995_ or a positive f_20902_ there is nothing to steer for, and the horse is
        // brought to rest.
        if (mc.m_24995_() || horse.f_20902_ > 0) {
            Vec3 aim = steerPoint(horse, mc, speed);
            double dx = aim.f_82479_ - horse.m_20185_();
            double dz = aim.f_82481_ - horse.m_20189_();
            // Radians to degrees, shifted by 90 so a target straight along +z gives 0, matching
            // the motion direction in HorseRiding.tick.
            float want = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90F;
            float diff = Mth.m_14177_(want - yaw);
            float man = HorseRiding.maneuver(horse);
            float turn = HorseRiding.turnPerTick(speed, rider, man);
            // Snapping within one tick's turn avoids overshooting back and forth. tick subtracts
            // sign(strafe)·turn, so a positive diff needs strafe −1.
            if (Math.abs(diff) <= turn) yaw = want;
            else strafe = diff > 0 ? -1F : 1F;

            float top = HorseRiding.topSpeed(horse, rider);
            // Speed modifier over 1.8, kept within 0.25..1: modifier 0.9 gives half top speed, and
            // 1.8 or more gives full.
            float cruise = top * Mth.m_14036_((float) mc.m_24999_() / FULL_GALLOP_MOD, 0.25F, 1F);
            // Sharp turns only force braking above 6 m/s.
            boolean turning = Math.abs(diff) > SHARP_TURN && speed > 6F;

            // slow down once the braking distance would carry past the goal
            boolean holding = false;
            // At charge modifiers of 1.5 or more there is no arrival braking, so the horse runs
            // through its target.
            if (mc.m_24999_() < CHARGE_MOD) {
                double wx = mc.m_25000_() - horse.m_20185_();
                double wz = mc.m_25002_() - horse.m_20189_();
                double wanted = Math.sqrt(wx * wx + wz * wz);
                // use the path's end when there is one; otherwise only a near move target counts
                var path = horse.m_21573_();
                var end = path.m_26571_() ? null : path.m_26567_();
                double goal = end != null
                        ? Math.sqrt(horse.m_20275_(end.m_123341_() + 0.5, horse.m_20186_(), end.m_123343_() + 0.5))
                        : wanted >= 2.95 ? Double.MAX_VALUE : wanted;
                float brake = HorseRiding.brake(HorseRiding.maneuver(horse));
                // Stopping distance v²/(2a) plus 0.5. At maneuver 40 (brake 6.4) and 10 m/s that
                // is about 8.3 blocks.
                holding = goal < 1.2 || goal < speed * speed / (2F * brake) + 0.5;
            }
            if (holding || turning || speed > cruise + 0.5F) forward = -1F;
            else if (speed < cruise) forward = 1F;
            else forward = 0F;
            // Prevents tick from flipping a stopped horse straight into −0.9 reverse.
            if (forward < 0 && speed <= 0.05F) forward = 0F;
            jumpIfNeeded(horse, yaw, speed);
        } else {
            // Brakes above 0.3 m/s; below that, coasting in tick finishes the stop.
            forward = speed > 0.3F ? -1F : 0F;
        }

        // tick turns from this yaw, so the snapped or held AI bearing is applied first.
        horse.m_146922_(yaw);
        float nv = HorseRiding.tick(horse, rider, forward, strafe, speed);
        // head and body share one bearing
        horse.f_20883_ = horse.m_146908_();
        horse.f_20885_ = horse.m_146908_();
        r.alvidor$setRideSpeed(nv);
        // Kept for the next tick, so the bearing does not drift with the horse's own yaw.
        r.alvidor$setAiYaw(horse.m_146908_());
    }

    /** Furthest path node within reach of the current speed, else the move target. */
    private static Vec3 steerPoint(AbstractHorse horse, MoveControl mc, float speed) {
        Path path = horse.m_21573_().m_26570_();
        if (path == null || path.m_77392_()) {
            return new Vec3(mc.m_25000_(), mc.m_25001_(), mc.m_25002_());
        }
        // Skips nodes while the next one is nearer than the current one.
        while (path.m_77399_() < path.m_77398_() - 1
                && dist2(horse, path.m_77396_(path.m_77399_() + 1))
                        < dist2(horse, path.m_77396_(path.m_77399_()))) {
            path.m_77374_();
        }
        // At 10 m/s the reach is 5.5 blocks. At most 7 nodes past the current one are checked,
        // stopping at the first node more than 1 block up or down.
        double reach = 2.0 + speed * 0.35;
        BlockPos best = path.m_77396_(path.m_77399_());
        for (int i = path.m_77399_() + 1; i < Math.min(path.m_77398_(), path.m_77399_() + 8); i++) {
            BlockPos p = path.m_77396_(i);
            if (dist2(horse, p) > reach * reach || Math.abs(p.m_123342_() - horse.m_146904_()) > 1) break;
            best = p;
        }
        return Vec3.m_82539_(best);
    }

    private static double dist2(AbstractHorse horse, BlockPos p) {
        double dx = p.m_123341_() + 0.5 - horse.m_20185_();
        double dz = p.m_123343_() + 0.5 - horse.m_20189_();
        return dx * dx + dz * dz;
    }

    /** Jumps a low wall or a gap ahead when moving at 3 m/s or more. */
    private static void jumpIfNeeded(AbstractHorse horse, float yaw, float speed) {
        // Only from the ground, at 3 m/s or more, and not in water.
        if (!horse.m_20096_() || speed < 3F || horse.m_20069_()) return;
        float rad = yaw * 0.017453292F;
        double fx = -Mth.m_14031_(rad), fz = Mth.m_14089_(rad);
        AABB box = horse.m_20191_();
        // The probe goes 0.6 blocks ahead plus 0.12 per m/s, so 1.8 blocks at 10 m/s.
        double ahead = 0.6 + speed * 0.12;
        AABB front = box.m_82386_(fx * ahead, 0, fz * ahead);
        boolean wall = !horse.m_9236_().m_45756_(horse, front.m_82386_(0, horse.m_274421_() + 0.05, 0))
                && horse.m_9236_().m_45756_(horse, front.m_82386_(0, 2.1, 0));
        boolean pit = false;
        if (!wall) {
            AABB step = box.m_82386_(fx * (ahead + 0.8), 0, fz * (ahead + 0.8));
            AABB far = box.m_82386_(fx * (ahead + 3.0), 0, fz * (ahead + 3.0));
            pit = horse.m_9236_().m_45756_(horse, step.m_82386_(0, -2.5, 0).m_82363_(0, 2.4, 0))
                    && !horse.m_9236_().m_45756_(horse, far.m_82386_(0, -1.0, 0));
        }
        if (!wall && !pit) return;
        Vec3 m = horse.m_20184_();
        horse.m_20334_(m.f_82479_, horse.m_30626_() + horse.m_285755_(), m.f_82481_);
        horse.m_30655_(true);
        horse.f_19812_ = true;
    }
}
