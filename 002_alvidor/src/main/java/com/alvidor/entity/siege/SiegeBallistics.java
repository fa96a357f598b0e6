package com.alvidor.entity.siege;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Forward-simulated siege ballistics: aim solving, lob pitch search, impact points and effective range.
 * Every sim steps position by motion, then applies drag and gravity. */
public final class SiegeBallistics {
	/**
	 * Per-step drop in vertical velocity. With DRAG, the fall speed levels off near GRAVITY / (1 -
	 * DRAG), which is 0.0258 / 0.01 = 2.58 blocks per step.
	 */
	public static final float GRAVITY = 0.0258f;
	/**
	 * Velocity factor applied every step. Without gravity, 0.99^100 leaves about 37% of the launch
	 * speed after 100 steps.
	 */
	public static final float DRAG = 0.99f;

	private SiegeBallistics() {}

	public record Aim(float yaw, float pitch, double miss) {}

	public static Aim solve(Level level, CatapultTier tier, float power, net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 target) {
		return solve(level, tier, power, from, target, tier.loft); // stock shot: the tier's own loft
	}

	/** Solves with the standard gravity and drag and a -75..0 degree pitch range, for the given loft. */
	public static Aim solve(Level level, CatapultTier tier, float power, net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 target, float loft) {
		return solveArc(level, from, target, power, GRAVITY, DRAG, loft, -75f, 0f);
	}

	/** Solves at the tier's own launch power, with the standard -75..0 degree pitch range, for the given loft. */
	public static Aim solve(Level level, CatapultTier tier, net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 target, float loft) {
		// Negative pitch aims upward, since lookVector's y is -sin(pitch). This sweeps from 75°
		// above horizontal down to level.
		return solveArc(level, from, target, tier.launchPower, GRAVITY, DRAG, loft, -75f, 0f);
	}

	/** High arc: the first pitch from -85° upward whose shot passes within
	 *  3 blocks of the target; otherwise the aim with the smallest miss. */
	public static Aim solveHigh(Level level, CatapultTier tier, net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 target) {
		double dx = target.f_82479_ - from.f_82479_, dz = target.f_82481_ - from.f_82481_;
		float yaw = (float) (Math.atan2(-dx, dz) * (180D / Math.PI));
		Aim best = null, steep = null;
		// From -85 in 1.5° steps the last pitch is -1, so level is never tried.
		for (float pitch = -85f; pitch <= 0f; pitch += 1.5f) {
			net.minecraft.world.phys.Vec3 look = lookVector(yaw, pitch);
			net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(look.f_82479_, look.f_82480_ + tier.loft, look.f_82481_);
			double miss = simulateMiss(level, from, dir, tier.launchPower, target, GRAVITY, DRAG);
			if (best == null || miss < best.miss()) best = new Aim(yaw, pitch, miss);
			// The sweep runs from steep to flat, so this keeps the steepest pitch that lands
			// close.
			if (steep == null && miss < 9f)
				steep = new Aim(yaw, pitch, miss);
		}
		// miss is a squared distance: under 9 means within 3 blocks.
		return steep != null ? steep : best;
	}

	/** Faces the target and sweeps pitch over [pitchMin, pitchMax] in 1.5 degree steps, keeping the pitch
	 * whose simulated flight passes closest to the target. */
	public static Aim solveArc(Level level, net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 target,
	                           float power, float gravity, float drag, float loft, float pitchMin, float pitchMax) {
	    double dx = target.f_82479_ - from.f_82479_, dz = target.f_82481_ - from.f_82481_;
	    // Yaw 0 faces +z, with the sign matching lookVector's -sin/cos form. A target straight
	    // along +x gives yaw -90.
	    float yaw = (float) (Math.atan2(-dx, dz) * (180 / Math.PI));
	    Aim best = null;
	    // 1.5 is exact in binary, so -75..0 gives exactly 51 samples, including 0. If pitchMin is
	    // above pitchMax, nothing is tried and null is returned.
	    for (float pitch = pitchMin; pitch <= pitchMax; pitch += 1.5f) {
	        net.minecraft.world.phys.Vec3 look = lookVector(yaw, pitch);
	        // Loft is added to the vertical part before the vector is rescaled to power, which
	        // raises every arc. At pitch -30 the look is (0, 0.5, 0.866), and loft 0.2 makes it
	        // (0, 0.7, 0.866).
	        net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(look.f_82479_, look.f_82480_ + loft, look.f_82481_);
	        double miss = simulateMiss(level, from, dir, power, target, gravity, drag);
	        // Strict less-than keeps the earliest pitch on ties. This miss is a squared distance,
	        // unlike Lob.miss.
	        if (best == null || miss < best.miss()) best = new Aim(yaw, pitch, miss);
	    }
	    return best;
	}

	/** Tracks the minimum squared approach to the target (not the impact point); the flight stops at a
	 * non-air block that is loaded or outside build height, or below the world. */
	private static double simulateMiss(Level level, net.minecraft.world.phys.Vec3 start, net.minecraft.world.phys.Vec3 dir, float power, net.minecraft.world.phys.Vec3 target, float gravity, float drag) {
		net.minecraft.world.phys.Vec3 v = dir.m_82541_().m_82490_(power);
		net.minecraft.world.phys.Vec3 p = start;
		double best = Double.MAX_VALUE;
		// Capped at 400 steps. A shot still in flight then reports its best approach so far.
		for (int i = 0; i < 400; i++) {
			p = p.m_82549_(v);
			v = v.m_82490_(drag).m_82492_(0, gravity, 0);
			// Sampled only at step ends, so a fast shot can pass closer between samples than
			// reported.
			best = Math.min(best, p.m_82557_(target));
			BlockPos bp = BlockPos.m_274446_(p);
			boolean solid = level.m_151570_(bp) || com.alvidor.util.LoadedChunks.block(level, bp)
				? !level.m_8055_(bp).m_60795_() : false;
			// Tested after scoring, so the step that enters a block still counts toward the
			// approach.
			if (solid || p.f_82480_ < level.m_141937_())
				break;
		}
		return best;
	}

	/** Pitch search at a fixed yaw: a coarse 5 degree sweep over -75..0, then 0.5 degree refinement within
	 * 5 degrees of the best (kept in -80..0), scored by the horizontal distance of the impact from the target. */
	public record Lob(float pitch, net.minecraft.world.phys.Vec3 impact, double miss) {}
	public static Lob lob(Level level, CatapultTier tier, float power, net.minecraft.world.phys.Vec3 muzzle, float yaw, net.minecraft.world.phys.Vec3 target) {
		Lob best = null;
		// 16 coarse samples. The loop always runs, so best is non-null when read below.
		for (float p = -75f; p <= 0f; p += 5f) best = better(best, lobTry(level, tier, power, muzzle, yaw, p, target));
		float c = best.pitch();
		// 21 fine samples around c. Since c is at least -75, the -80 floor never trims; only the 0
		// ceiling does. If every try misses, pitch -75 is kept with a null impact and a MAX_VALUE
		// miss.
		for (float p = c - 5f; p <= c + 5f; p += 0.5f)
			if (p >= -80f && p <= 0f) best = better(best, lobTry(level, tier, power, muzzle, yaw, p, target));
		return best;
	}
	/**
	 * b replaces a only when strictly closer, so ties keep the earlier pitch.
	 */
	private static Lob better(Lob a, Lob b) { return a == null || b.miss() < a.miss() ? b : a; }
	private static Lob lobTry(Level level, CatapultTier tier, float power, net.minecraft.world.phys.Vec3 muzzle, float yaw, float pitch, net.minecraft.world.phys.Vec3 target) {
		net.minecraft.world.phys.Vec3 look = lookVector(yaw, pitch);
		net.minecraft.world.phys.Vec3 hit = impact(level, muzzle, new net.minecraft.world.phys.Vec3(look.f_82479_, look.f_82480_ + tier.loft, look.f_82481_), power);
		// Horizontal miss in blocks, not squared. The height difference is not scored.
		double miss = hit == null ? Double.MAX_VALUE : Math.hypot(hit.f_82479_ - target.f_82479_, hit.f_82481_ - target.f_82481_);
		return new Lob(pitch, hit, miss);
	}

	/** Where a stepped trajectory ends: the hit point on the first colliding block, or null when the flight
	 * reaches unloaded ground inside build height, falls below the world, or runs out of steps. */
	@Nullable
	public static net.minecraft.world.phys.Vec3 impact(Level level, net.minecraft.world.phys.Vec3 start, net.minecraft.world.phys.Vec3 dir, float power) {
		net.minecraft.world.phys.Vec3 v = dir.m_82541_().m_82490_(power);
		net.minecraft.world.phys.Vec3 p = start;
		for (int i = 0; i < 600; i++) {
			net.minecraft.world.phys.Vec3 next = p.m_82549_(v);
			v = v.m_82490_(DRAG).m_82492_(0, GRAVITY, 0);
			BlockPos bp = BlockPos.m_274446_(next);
			// An unloaded position inside build height ends the flight with null instead of being
			// read.
			if (!level.m_151570_(bp) && !com.alvidor.util.LoadedChunks.block(level, bp)) return null;
			// Only blocks with a non-empty collision shape stop the shot; others are flown
			// through.
			if (!level.m_8055_(bp).m_60812_(level, bp).m_83281_()) {
				// refine the step with a block clip; if the clip misses, the step's end point is used
				net.minecraft.world.phys.BlockHitResult hit = level.m_45547_(new net.minecraft.world.level.ClipContext(p, next,
					net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, null));
				return hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS ? next : hit.m_82450_();
			}
			p = next;
			// Tested after the block check, so a step that lands on a block still counts as a hit.
			if (p.f_82480_ < level.m_141937_()) return null;
		}
		return null;
	}

	/** The first block the entity's look ray meets within 480 blocks, else the end of the ray. */
	public static net.minecraft.world.phys.Vec3 lookTarget(Entity e, float partialTick) {
		net.minecraft.world.phys.Vec3 eye = e.m_20299_(partialTick);
		net.minecraft.world.phys.Vec3 end = eye.m_82549_(e.m_20252_(partialTick).m_82490_(480.0));
		net.minecraft.world.phys.BlockHitResult hit = e.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(eye, end,
			net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.ANY, e));
		return hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS ? end : hit.m_82450_();
	}
	/**
	 * Negative pitch aims upward: (0, -90) gives (0, 1, 0) and (0, 0) gives (0, 0, 1).
	 */
	public static net.minecraft.world.phys.Vec3 lookVector(float yawDeg, float pitchDeg) {
		double y = Math.toRadians(yawDeg), p = Math.toRadians(pitchDeg);
		double cp = Math.cos(p);
		return new net.minecraft.world.phys.Vec3(-Math.sin(y) * cp, -Math.sin(p), Math.cos(y) * cp);
	}

	/** Range at the tier's launch power scaled by {@code MARK_POWER[1]}. */
	public static double effectiveRange(Level level, CatapultTier tier, net.minecraft.world.phys.Vec3 from) {
		return effectiveRange(level, tier, tier.launchPower * com.alvidor.block.siege.SiegeEngineBlockEntity.MARK_POWER[1], from);
	}

	/** The farthest horizontal distance at which a shot at yaw 0 drops back below its start height,
	 * swept over pitch -60..0; terrain is ignored. */
	public static double effectiveRange(Level level, CatapultTier tier, float power, net.minecraft.world.phys.Vec3 from) {
		// Yaw 0 is enough because terrain is ignored and drag scales all axes alike, so the range
		// does not depend on facing.
		double best = 0;
		for (float pitch = -60f; pitch <= 0f; pitch += 2f) {
			net.minecraft.world.phys.Vec3 look = lookVector(0, pitch);
			net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(look.f_82479_, look.f_82480_ + tier.loft, look.f_82481_);
			net.minecraft.world.phys.Vec3 v = dir.m_82541_().m_82490_(power);
			net.minecraft.world.phys.Vec3 p = from;
			for (int i = 0; i < 400; i++) {
				p = p.m_82549_(v);
				v = v.m_82490_(DRAG).m_82492_(0, GRAVITY, 0);
				// The point kept is the first one below start height, slightly past the crossing.
				// A shot still above after 400 steps reports its step-400 point.
				if (p.f_82480_ < from.f_82480_) break;
			}
			best = Math.max(best, Math.hypot(p.f_82479_ - from.f_82479_, p.f_82481_ - from.f_82481_));
		}
		return best;
	}
}
