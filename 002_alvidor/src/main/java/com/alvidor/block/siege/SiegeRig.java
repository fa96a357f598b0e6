package com.alvidor.block.siege;

import com.alvidor.entity.siege.CatapultTier;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The siege platforms' geometry and timing, as pure functions: the throw length, the cradle's traverse and elevation, the seat, the grips,
 * the point the shot leaves from, and the transform that puts a carriage-space point in the world. None of it touches a block entity or a level.
 *
 * Carriage space is in pixels, 16 px to the block, with the origin at the block's bottom centre. World points are turned by the carriage yaw.
 */
public final class SiegeRig {

    private SiegeRig() {}

    /** The sling's whip sweep, in degrees. */
    public static final float SLING_WHIP_DEG = 90.0f;

    /** The throw's total length, in ticks. */
    public static int throwTicks(CatapultTier tier) {
        // Every tier is listed and there is no default, so a new tier has to be added to each
        // switch in this class. MEDIUM and RAM finish in one tick.
        return switch (tier) {
            case HEAVY -> 12;
            case LIGHT -> 3;
            case MEDIUM -> 1;
            case RAM -> 1;
        };
    }

    /** Degrees per tick the cradle swings toward its aim; zero for the ram. */
    public static float traverse(CatapultTier tier) {
        return switch (tier) {
            case HEAVY -> 2.5f;
            case LIGHT -> 5.0f;
            case MEDIUM -> 9.0f;
            case RAM -> 0.0f;
        };
    }

    /** The cradle's travel each way off the block's facing — a full half-turn on every tier but the heavy. */
    public static float yawLimit(CatapultTier tier) {
        return tier == CatapultTier.HEAVY ? 25.0f : 180.0f;
    }

    /** Where a {@code desired} cradle angle lands, clamped to what the platform can sweep. */
    public static float clampYaw(CatapultTier tier, float mountYaw, float desired) {
        float max = yawLimit(tier);
        // A limit of 180 or more is the whole circle, so the mount yaw plays no part and only the
        // desired angle is wrapped.
        if (max >= 180.0f) {
            return Mth.m_14177_(desired);
        }
        // Clamps the offset from the mount rather than the raw angle, so wraparound counts. Mount
        // 170, desired -120: offset -290 wraps to 70 and clamps to 25, giving 195, which wraps to
        // -165.
        return Mth.m_14177_(mountYaw + Mth.m_14036_(Mth.m_14177_(desired - mountYaw), -max, max));
    }

    /** How far the operator's station sits behind the pivot, in blocks. */
    public static float seatBack(CatapultTier tier) {
        return switch (tier) {
            case LIGHT -> 1.5f;
            // 38.5 px and 50 px in blocks: about 2.41 and 3.125.
            case MEDIUM -> 38.5f / 16.0f;
            case HEAVY -> 50.0f / 16.0f;
            case RAM -> 50.0f / 16.0f;
        };
    }

    /** Clamps a nose-up angle to the cradle's elevation range, in degrees. */
    public static float clampPitch(float normDegrees) {
        // Nose-up values are held to -20..35; anything outside lands on the nearer bound.
        return Mth.m_14036_(normDegrees, -20.0f, 35.0f);
    }

    /** Where the shot leaves, in world blocks, for a carriage yawed {@code yaw} degrees. */
    public static Vec3 muzzle(CatapultTier tier, BlockPos pos, float yaw, float noseYaw) {
        Vec3 local = switch (tier) {
            case LIGHT -> {
                Vec3 raw = new Vec3(0.0, 4.0, -28.5);
                // The lift and the 1 px forward nudge are added after the 80° turn, so they are
                // not rotated with the point.
                yield rotX(raw, 80.0).m_82520_(0.0, 12.0, 1.0);
            }
            case MEDIUM -> {
                // The tip follows the barrel's elevation about a pivot 23 px up.
                float lift = clampPitch(-noseYaw);
                Vec3 tip = rotX(new Vec3(0.0, 3.0, 30.0), -lift);
                yield tip.m_82520_(0.0, 23.0, 0.0);
            }
            // HEAVY and RAM share the same stone, with the arm at 65° and the sling at 90°.
            case HEAVY -> trebuchetStone(65.0f, 90.0f);
            case RAM -> trebuchetStone(65.0f, 90.0f);
        };
        return toWorld(pos, local, yaw);
    }

    /**
     * The trebuchet's stone in carriage-space pixels, for an arm angle and a sling angle relative to the arm. The arm head is rotated about the
     * pivot, the sling hangs off the head, and the result is lifted to the pivot's height of 96 px.
     */
    public static Vec3 trebuchetStone(float armBb, float pullback) {
        Vec3 head = rotX(new Vec3(0.0, 0.0, -84.0), armBb);
        // The sling angle is relative to the arm, so it is added to the arm angle. Arm 0, sling 0:
        // head (0,0,-84) plus stone (0,-28,0), lifted 96, gives (0,68,-84).
        Vec3 stone = rotX(new Vec3(0.0, -28.0, 0.0), armBb + pullback);
        return head.m_82549_(stone).m_82520_(0.0, 96.0, 0.0);
    }

    /** The operator's two hand positions, in world blocks. */
    public static Vec3[] grips(CatapultTier tier, BlockPos pos, float yaw, float noseUp) {
        if (tier == CatapultTier.MEDIUM) {
            // Mirrored handholds that follow the barrel's elevation, lifted to the pivot 23 px up.
            Vec3 left = new Vec3(-5.5, 0.5, -31.5);
            // The right hand mirrors the left across X.
            Vec3 right = new Vec3(-left.f_82479_, left.f_82480_, left.f_82481_);
            Vec3 up = new Vec3(0.0, 23.0, 0.0);
            // Turned about the origin first, then lifted, so the grip pivots about the point 23 px
            // up.
            left = rotX(left, -noseUp).m_82549_(up);
            right = rotX(right, -noseUp).m_82549_(up);
            return new Vec3[]{toWorld(pos, left, yaw), toWorld(pos, right, yaw)};
        }
        Vec3[] carriage = tier == CatapultTier.LIGHT
                // Two mirrored hands on the light frame.
                ? new Vec3[]{new Vec3(-11.0, 9.0, -13.0), new Vec3(11.0, 9.0, -13.0)}
                : new Vec3[]{new Vec3(-23.5, 27.5, -40.0), new Vec3(-23.5, 26.0, -37.0)};
        return new Vec3[]{toWorld(pos, carriage[0], yaw), toWorld(pos, carriage[1], yaw)};
    }

    /** Where the operator stands, in world blocks: behind the pivot, and off to one side on the heavy tier. */
    public static Vec3 standPoint(CatapultTier tier, BlockPos pos, float yaw) {
        // On the heavy tier the stand is 24 px (1.5 blocks) off-centre on -X.
        float x = tier == CatapultTier.HEAVY ? -24.0f : 0.0f;
        // seatBack is in blocks, so it is turned back to pixels and negated to sit on -Z. LIGHT:
        // 1.5 gives -24 px.
        return toWorld(pos, new Vec3(x, 0.0, -seatBack(tier) * 16.0f), yaw);
    }

    /**
     * The one place a carriage-space point becomes a world point — shared by the muzzle, the grips and the stand so the three can never disagree
     * about which way is out.
     */
    public static Vec3 toWorld(BlockPos pos, Vec3 p, float yaw) {
        // Scaled to blocks first, then turned about Y by -yaw. The factor is π/180.
        Vec3 rel = p.m_82490_(1.0 / 16.0).m_82524_(-yaw * 0.017453292f);
        // X and Z are measured from the block centre, and Y from the block's bottom.
        return new Vec3(pos.m_123341_() + 0.5 + rel.f_82479_, pos.m_123342_() + rel.f_82480_, pos.m_123343_() + 0.5 + rel.f_82481_);
    }

    /** Rotation about X by {@code deg} degrees. */
    public static Vec3 rotX(Vec3 v, double deg) {
        double a = Math.toRadians(deg);
        double c = Math.cos(a);
        double s = Math.sin(a);
        // Positive angles turn -Z toward +Y: (0,0,-84) at 90° becomes (0,84,0).
        return new Vec3(v.f_82479_, v.f_82480_ * c - v.f_82481_ * s, v.f_82480_ * s + v.f_82481_ * c);
    }
}
