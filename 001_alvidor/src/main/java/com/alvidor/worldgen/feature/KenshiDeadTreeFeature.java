/*
 * Generates leafless trees of three sizes from log blocks, with BONE tips on their branches. Each
 * feature instance stores its Size. The placement hook finds the surface at the origin's column
 * and rejects ground that fails m_280296_ or is f_50752_, f_49991_ or f_49990_; otherwise it calls
 * spawnAt, which picks one of three builders. Every builder raises a vertical trunk and then sends
 * branches out through the shared branch walker. The medium and large builders also record where
 * their drifting trunk sits at each height. Blocks are only placed into air, and each builder
 * reports whether it placed anything.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class KenshiDeadTreeFeature extends Feature<NoneFeatureConfiguration> {

    public  enum Size { SMALL, MEDIUM, LARGE }

    private static final BlockState LOG_Y = Blocks.f_50009_.m_49966_();
    /**
     * The horizontal variants set the pillar axis to X or Z, so a branch's logs lie along its
     * dominant direction, while the trunk uses the default state.
     */
    private static final BlockState LOG_X = Blocks.f_50009_.m_49966_()
            .m_61124_(RotatedPillarBlock.f_55923_,
                      Direction.Axis.X);
    private static final BlockState LOG_Z = Blocks.f_50009_.m_49966_()
            .m_61124_(RotatedPillarBlock.f_55923_,
                      Direction.Axis.Z);
    private static final BlockState BONE   = Blocks.f_50453_.m_49966_();

    /**
     * Fixed per instance, so one class serves all three shapes.
     */
    private final Size size;

    public KenshiDeadTreeFeature(Codec<NoneFeatureConfiguration> cfg, Size size) {
        super(cfg);
        this.size = size;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        BlockState ground = ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz));
        if (!ground.m_280296_() || ground.m_60713_(Blocks.f_50752_) || ground.m_60713_(Blocks.f_49991_) || ground.m_60713_(Blocks.f_49990_))
            return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz, size);
    }

    /**
     * The switch covers all three Size values, so every call reaches exactly one builder.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz, Size size) {
        return switch (size) {
            case SMALL  -> placeSmall(level, rand, bx, baseY, bz);
            case MEDIUM -> placeMedium(level, rand, bx, baseY, bz);
            case LARGE  -> placeLarge(level, rand, bx, baseY, bz);
        };
    }

    // ── SMALL: 2–5 block trunk, 2–4 dead branches ──
    private static boolean placeSmall(WorldGenLevel level, RandomSource rand, int bx, int by, int bz) {
        int trunkH = 2 + rand.m_188503_(4);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // trunk
        for (int dy = 0; dy < trunkH; dy++) {
            mp.m_122178_(bx, by + dy, bz);
            // An occupied cell is skipped rather than stopping the trunk, which continues above
            // any block in the way.
            if (!air(level, mp)) continue;
            level.m_7731_(mp, LOG_Y, 2); placed = true;
        }
        // 2–4 short dead branches along the trunk
        int branches = 2 + rand.m_188503_(3);
        for (int i = 0; i < branches; i++) {
            // Branches start between one block above the base and the trunk's top log. For a
            // 2-block trunk, max(1, ...) keeps the bound positive and always picks by + 1.
            int bY = by + 1 + rand.m_188503_(Math.max(1, trunkH - 1));
            int dx = (rand.m_188499_() ? 1 : -1) * (1 + rand.m_188503_(2));
            int dz = (rand.m_188499_() ? 1 : -1) * rand.m_188503_(2);
            if (dx == 0 && dz == 0) dz = 1;
            // Small branches run flat for one or two blocks; a length of 1 places only the BONE
            // tip.
            placed |= branch(level, mp, bx, bY, bz, dx, dz, 0, 1 + rand.m_188503_(2));
        }
        return placed;
    }

    // ── MEDIUM: 5–11 block trunk, 4–7 branches ──
    private static boolean placeMedium(WorldGenLevel level, RandomSource rand, int bx, int by, int bz) {
        int trunkH = 5 + rand.m_188503_(7);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // Build trunk with slight curve (random lateral drift every ~4 blocks)
        int[] tx = new int[trunkH + 1], tz = new int[trunkH + 1];
        int lx = bx, lz = bz;
        for (int dy = 0; dy <= trunkH; dy++) {
            tx[dy] = lx; tz[dy] = lz;
            mp.m_122178_(lx, by + dy, lz);
            if (air(level, mp)) { level.m_7731_(mp, LOG_Y, 2); placed = true; }
            // Slight lean drift
            if (dy % 4 == 3) {
                lx = clamp(lx + rand.m_216332_(-1, 1), bx - 2, bx + 2);
                lz = clamp(lz + rand.m_216332_(-1, 1), bz - 2, bz + 2);
            }
        }
        // Branches from upper ⅔ of trunk
        int branches = 4 + rand.m_188503_(4);
        for (int i = 0; i < branches; i++) {
            // Example: trunkH 9 gives 3 plus 0 to 5, so branches start between heights 3 and 8.
            // The clamp keeps the index inside the arrays.
            int relH = clamp(trunkH / 3 + rand.m_188503_(Math.max(1, trunkH * 2 / 3)), 0, trunkH);
            int dx = (rand.m_188499_() ? 1 : -1) * (2 + rand.m_188503_(3));
            int dz = (rand.m_188499_() ? 1 : -1) * rand.m_188503_(3);
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) dx = dx >= 0 ? 2 : -2;
            // An upDown of -1, 0 or 1 lets branches droop, run flat or climb, with lengths of 2 to
            // 4.
            placed |= branch(level, mp, tx[relH], by + relH, tz[relH], dx, dz,
                             rand.m_188503_(3) - 1, 2 + rand.m_188503_(3));
        }
        return placed;
    }

    // ── LARGE: 10–20 block trunk, 6–12 branches, two forked crowns ──
    private static boolean placeLarge(WorldGenLevel level, RandomSource rand, int bx, int by, int bz) {
        int trunkH = 10 + rand.m_188503_(11);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // Wide root-like flare at base for larger variants
        int roots = 2 + rand.m_188503_(4);
        // Each root is one log at the surface of a column within 2 blocks. Rolls that land on the
        // trunk column are skipped, so fewer roots may appear than were rolled.
        for (int i = 0; i < roots; i++) {
            int rx = bx + rand.m_216332_(-2, 2), rz = bz + rand.m_216332_(-2, 2);
            if (rx == bx && rz == bz) continue;
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            mp.m_122178_(rx, ry, rz);
            if (air(level, mp)) { level.m_7731_(mp, LOG_Y, 2); placed = true; }
        }
        // Tall trunk with drift
        int[] tx = new int[trunkH + 1], tz = new int[trunkH + 1];
        int lx = bx, lz = bz;
        for (int dy = 0; dy <= trunkH; dy++) {
            tx[dy] = lx; tz[dy] = lz;
            mp.m_122178_(lx, by + dy, lz);
            if (air(level, mp)) { level.m_7731_(mp, LOG_Y, 2); placed = true; }
            // Thick base: an extra log beside the trunk for the lowest 3 blocks
            if (dy < 3) {
                int side = rand.m_188499_() ? 1 : -1;
                mp.m_122178_(lx + side, by + dy, lz);
                if (air(level, mp)) { level.m_7731_(mp, LOG_Y, 2); placed = true; }
            }
            // Drift happens every five layers and stays within 3 blocks of the base column.
            if (dy % 5 == 4) {
                lx = clamp(lx + rand.m_216332_(-1, 1), bx - 3, bx + 3);
                lz = clamp(lz + rand.m_216332_(-1, 1), bz - 3, bz + 3);
            }
        }
        // Wide branch cloud (6–12 branches)
        int branches = 6 + rand.m_188503_(7);
        for (int i = 0; i < branches; i++) {
            int relH = clamp(trunkH / 3 + rand.m_188503_(Math.max(1, trunkH * 2 / 3)), 0, trunkH);
            int dx = (rand.m_188499_() ? 1 : -1) * (3 + rand.m_188503_(5));
            int dz = (rand.m_188499_() ? 1 : -1) * rand.m_188503_(4);
            // Half the time the old dx becomes dz and dx is rerolled to a magnitude of 1 to 4.
            // Such branches can run mainly along z and then take LOG_Z.
            if (rand.m_188499_()) { // alternate: swap dominant axis
                int tmp = dx; dx = (rand.m_188499_() ? 1 : -1) * (rand.m_188503_(4) + 1); dz = tmp;
            }
            placed |= branch(level, mp, tx[relH], by + relH, tz[relH], dx, dz,
                             rand.m_188503_(3) - 1, 4 + rand.m_188503_(5));
        }
        // Fork: two sub-trunks splitting at 70% height
        int forkH = trunkH * 7 / 10;
        for (int f = 0; f < 2; f++) {
            int dx = (f == 0 ? 1 : -1) * (2 + rand.m_188503_(3));
            int dz = rand.m_216332_(-2, 2);
            // The two fork limbs leave in opposite x directions and always climb, forming the
            // crown.
            placed |= branch(level, mp, tx[forkH], by + forkH, tz[forkH], dx, dz, 1, 3 + rand.m_188503_(4));
        }
        return placed;
    }

    // Branch: walk from base toward offset (totalDX, totalDZ) over len blocks, rising or sinking per upDown
    private static boolean branch(WorldGenLevel level, BlockPos.MutableBlockPos mp,
                                   int baseX, int baseY, int baseZ,
                                   int totalDX, int totalDZ, int upDown, int len) {
        if (len <= 0) return false;
        boolean placed = false;
        int startX = baseX, startZ = baseZ;
        // Log orientation follows the larger offset component; ties use LOG_X.
        BlockState branchLog = (Math.abs(totalDX) >= Math.abs(totalDZ)) ? LOG_X : LOG_Z;
        // Starting at step 1 leaves the base cell, normally a trunk log, untouched. The final step
        // lands exactly on the full offset.
        for (int step = 1; step <= len; step++) {
            // Linear interp toward target + slight vertical arc
            int sx = startX + (int)Math.round((double) totalDX * step / len);
            int sz = startZ + (int)Math.round((double) totalDZ * step / len);
            // Example: totalDX 4, len 4 and upDown 1 place blocks at x +1 to +4 with y offsets 0,
            // 1, 1, 2. A sinking branch drops by (step + 1) / 3, so steps 1 to 4 give 0, 1, 1, 1.
            int sy = baseY + (upDown > 0 ? step / 2 : upDown < 0 ? -(step + 1) / 3 : 0);
            // Steps outside heights -64 to 318 are skipped, so the rest of the branch can still be
            // placed.
            if (sy >= 319 || sy < -64) continue;
            mp.m_122178_(sx, sy, sz);
            if (!air(level, mp)) continue;
            // Last block = bone tip
            level.m_7731_(mp, step == len ? BONE : branchLog, 2);
            placed = true;
        }
        return placed;
    }

    private static boolean air(WorldGenLevel l, BlockPos p) { return l.m_8055_(p).m_60795_(); }
    /**
     * Assumes lo ≤ hi and pins v into [lo, hi].
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
