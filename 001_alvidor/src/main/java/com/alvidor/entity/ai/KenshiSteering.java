package com.alvidor.entity.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Static terrain steering for Kenshi mob AI: find a clear direction toward a
 * waypoint by probing terrain ahead at ±FOV angles, and detect crossable gaps.
 * The longer probe lets mobs see obstacles before committing to a direction.
 */
public final class KenshiSteering {

    private KenshiSteering() {}

    /** ±FOV probe angles in degrees, most-direct first. */
    private static final float[] ANGLES = {0f, 25f, -25f, 50f, -50f, 75f, -75f, 100f, -100f, 130f, -130f};

    /** Multiplier for the second, longer probe along each candidate direction. */
    private static final double PROBE_FAR = 2.2;

    /**
     * Picks a clear direction from {@code mob} toward the world point {@code (tx, tz)}
     * by sampling {@link #ANGLES} in order. Each candidate is tested at {@code lookahead}
     * <i>and</i> at {@code PROBE_FAR × lookahead}, so the mob turns early instead of at
     * the last instant. A probe passes via
     * {@link #terrainClearAhead(Mob, Vec3, double)}, which checks foot/head blocks and,
     * on open ground, {@link #safeFloorBelow(Level, int, int, int)} for a floor within
     * 2 blocks.
     *
     * Returns the chosen direction or {@code null} if every probed angle is blocked.
     */
    public static Vec3 clearDirToward(Mob mob, double tx, double tz, double lookahead) {
        Vec3 direct = new Vec3(tx - mob.m_20185_(), 0, tz - mob.m_20189_());
        // A target in the mob's own column gives no bearing, so return before normalising.
        if (direct.m_82556_() < 1.0E-6) return null;
        direct = direct.m_82541_();
        for (float angle : ANGLES) {
            // Angle 0 reuses the direct vector unrotated.
            Vec3 dir = angle == 0f ? direct : rotateY(direct, angle);
            // Both probes must pass. For example, a lookahead of 3 probes cells 3 and 6.6 blocks
            // out.
            if (terrainClearAhead(mob, dir, lookahead)
                    && terrainClearAhead(mob, dir, lookahead * PROBE_FAR)) {
                return dir;
            }
        }
        return null;
    }

    /** True when {@code dir} from {@code mob} is free of cliff and wall obstacles. */
    public static boolean terrainClearAhead(Mob mob, Vec3 dir, double lookahead) {
        int cx = Mth.m_14107_(mob.m_20185_() + dir.f_82479_ * lookahead);
        // The probe column is tested at the mob's current foot level, so a multi-block rise ahead
        // always reads as a wall.
        int cy = Mth.m_14107_(mob.m_20186_());
        int cz = Mth.m_14107_(mob.m_20189_() + dir.f_82481_ * lookahead);
        Level lvl = mob.m_9236_();
        boolean footSolid = lvl.m_8055_(new BlockPos(cx, cy, cz)).m_280296_();
        boolean headSolid = lvl.m_8055_(new BlockPos(cx, cy + 1, cz)).m_280296_();
        // Open air at foot and head depends only on what lies below.
        if (!footSolid && !headSolid) return safeFloorBelow(lvl, cx, cy, cz);
        // A solid foot with clear head and clear block above it is a one-block
        // step-up. A solid head, with or without a solid foot, is a wall.
        return footSolid && !headSolid
                && !lvl.m_8055_(new BlockPos(cx, cy + 2, cz)).m_280296_();
    }

    /**
     * True when a block with a collision shape, or water, lies within 2 blocks below
     * the probe; lava or fire found first makes it unsafe.
     */
    private static boolean safeFloorBelow(Level lvl, int cx, int cy, int cz) {
        // Looks at most two blocks down, so deeper drops fail.
        for (int dy = 1; dy <= 2; dy++) {
            BlockPos p = new BlockPos(cx, cy - dy, cz);
            BlockState st = lvl.m_8055_(p);
            // Lava and fire are tested before solidity, so they reject even a block that would
            // otherwise count as floor.
            if (st.m_60819_().m_205070_(FluidTags.f_13132_)) return false;
            if (st.m_60734_() instanceof BaseFireBlock) return false;
            if (!st.m_60812_(lvl, p).m_83281_()
                    || st.m_60819_().m_205070_(FluidTags.f_13131_)) return true;
        }
        return false;
    }

    /**
     * A gap ahead that can be crossed, or {@code null}.
     *
     * <p>Walks out along the bearing toward {@code (tx, tz)}. Cells without a safe
     * floor form the gap; the first safe floor after them is the landing. Returns
     * {@code null} when the ground is continuous up to {@code lookaheadMax}, when a
     * wall is hit inside the gap, or when the gap grows wider than {@link #GAP_MAX}.
     */
    public static GapAhead scanGapAhead(Mob mob, double tx, double tz, int lookaheadMax) {
        Vec3 direct = new Vec3(tx - mob.m_20185_(), 0, tz - mob.m_20189_());
        if (direct.m_82556_() < 1.0E-6) return null;
        direct = direct.m_82541_();
        Level lvl = mob.m_9236_();
        int originY = Mth.m_14107_(mob.m_20186_());
        // A value of -1 means no floorless cell has been met yet.
        int gapStart = -1;
        // Walk the lookahead PLUS the gap width: a gap can open just before the
        // lookahead cap while its landing lies past it.
        for (int w = 1; w <= lookaheadMax + GAP_MAX + 1; w++) {
            int cx = Mth.m_14107_(mob.m_20185_() + direct.f_82479_ * w);
            int cz = Mth.m_14107_(mob.m_20189_() + direct.f_82481_ * w);
            int floorDy = safeFloorDy(lvl, cx, cz, originY);
            if (floorDy != NO_FLOOR) {
                if (gapStart >= 0) {
                    // The lip is the last floored cell before the gap. For example, with cells 3
                    // and 4 floorless and a landing at 5, the lip is 2 and the width is 2.
                    return new GapAhead(direct, gapStart - 1, w - gapStart, floorDy);
                }
                // A gap must begin at or before lookaheadMax to be reported.
                if (w >= lookaheadMax) return null;         // continuous ground: not a gap
            } else {
                if (blockedAt(lvl, cx, originY, cz)) return null; // a wall ends the scan
                if (gapStart < 0) gapStart = w;
                else if (w - gapStart > GAP_MAX) return null;     // gap too wide to clear
            }
        }
        return null;
    }

    /** Sentinel: no safe floor within the vertical window at this cell. */
    private static final int NO_FLOOR = Integer.MIN_VALUE;

    /** Max crossable gap breadth (blocks). */
    private static final int GAP_MAX = 4;

    /**
     * Vertical offset (relative to {@code originY}) of a cell the mob can stand in at
     * this column, checking one block down and up; {@code NO_FLOOR} otherwise
     * (nothing solid under it, lava underfoot, or no two-block clearance above it).
     */
    private static int safeFloorDy(Level lvl, int cx, int cz, int originY) {
        // Tries one block down first, so the lowest standable level wins.
        for (int dy = -1; dy <= 1; dy++) {
            // The floor block sits one below the standing cell at originY + dy.
            BlockPos floor = new BlockPos(cx, originY + dy - 1, cz);
            BlockState st = lvl.m_8055_(floor);
            // Unlike safeFloorBelow, lava here only skips this level, and the next one is still
            // tried.
            if (st.m_60819_().m_205070_(FluidTags.f_13132_)) continue;
            if (st.m_60812_(lvl, floor).m_83281_()) continue; // not solid ground
            // Two-block clearance above the standing cell.
            if (blockedAt(lvl, cx, originY + dy, cz)) continue;
            return dy;
        }
        return NO_FLOOR;
    }

    /** True when the cell's foot or head block is solid (a wall at this height). */
    private static boolean blockedAt(Level lvl, int cx, int cy, int cz) {
        return lvl.m_8055_(new BlockPos(cx, cy, cz)).m_280296_()
                || lvl.m_8055_(new BlockPos(cx, cy + 1, cz)).m_280296_();
    }

    /**
     * Result of {@link #scanGapAhead}.
     *
     * @param dir          unit approach direction the scan walked
     * @param edgeDistance whole blocks from the mob to the near lip
     * @param width        gap breadth in blocks
     * @param landingDy    landing floor level relative to the mob's current block
     */
    public record GapAhead(Vec3 dir, int edgeDistance, int width, int landingDy) {}

    /** Rotates a horizontal-plane vector {@code deg} degrees around the Y axis. */
    private static Vec3 rotateY(Vec3 v, float deg) {
        // 0.017453292 is π/180, so 25° becomes about 0.436 rad.
        float r = deg * 0.017453292F;
        float cos = Mth.m_14089_(r);
        float sin = Mth.m_14031_(r);
        // A standard 2D rotation in the XZ plane, with Y forced to 0.
        return new Vec3(v.f_82479_ * cos - v.f_82481_ * sin, 0, v.f_82479_ * sin + v.f_82481_ * cos);
    }
}
