/*
 * Builds a tall metal-lattice column with hanging chains, drooping branches and cobblestone
 * footings, and reports whether any block was set. m_142674_ reads the surface height at the
 * origin's x/z, rejects the spot when the block beneath fails m_280296_, and then hands off to
 * spawnAt, which other callers can also invoke directly with explicit coordinates. spawnAt places
 * the trunk first, then branches whose start heights snap to the trunk's joint layers, then the
 * footings. One MutableBlockPos is shared by every step and by fillBranch, so each use sets it
 * before reading or writing.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class KenshiIronWebTreeFeature extends Feature<NoneFeatureConfiguration> {
    private static final BlockState BARS  = Blocks.f_50183_.m_49966_();     // iron_bars
    private static final BlockState IRON  = Blocks.f_50075_.m_49966_();     // iron_block
    private static final BlockState RAW   = Blocks.f_152598_.m_49966_();    // raw_iron_block
    private static final BlockState CHAIN = Blocks.f_50184_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();

    public KenshiIronWebTreeFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        // The origin's own y is ignored; the base height comes from the WORLD_SURFACE_WG heightmap
        // at the origin column.
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        // Returning false here means nothing was placed, so spawnAt never runs for this spot.
        if (!ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz)).m_280296_()) return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        var mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        final int trunkH = 25 + rand.m_188503_(21); // 25..45
        for (int dy = 0; dy < trunkH; dy++) {
            // Layers at or above 319 end the trunk outright, so trunkH is an upper bound rather
            // than a guaranteed height.
            int wy = baseY + dy; if (wy >= 319) break;
            boolean joint = (dy % 5) == 0; // every 5 blocks: crossbeam layer (plus chains)
            BlockState bs = joint ? IRON : BARS;
            // The trunk is two by two, covering bx..bx+1 and bz..bz+1.
            for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++) {
                mp.m_122178_(bx+dx, wy, bz+dz);
                var cur = level.m_8055_(mp);
                // A cell is filled when it passes m_60795_. In the lowest five layers, a cell
                // passing m_280296_ is also overwritten unless it is f_50752_, so the trunk can
                // sink into the ground it stands on.
                if (cur.m_60795_() || (dy < 5 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_))) {
                    level.m_7731_(mp, bs, 2); placed = true;
                }
            }
            // Chains only hang from joints above dy 5 (dy 10, 15, …), each with a one-in-three
            // chance.
            if (joint && dy > 5 && rand.m_188503_(3) == 0) {
                int chainLen = 2 + rand.m_188503_(5);
                int side = rand.m_188503_(4);
                // side picks one cell touching the 2x2 trunk: 0 gives (-1,0), 1 gives (2,1), 2
                // gives (0,-1), 3 gives (1,2) relative to bx,bz.
                int cx = bx + (side < 2 ? (side == 0 ? -1 : 2) : (side == 2 ? 0 : 1));
                int cz = bz + (side < 2 ? (side == 0 ? 0 : 1) : (side == 2 ? -1 : 2));
                // The chain of 2..6 links runs downward from just below the joint, skipping cells
                // that fail m_60795_ instead of stopping at them.
                for (int c = 1; c <= chainLen; c++) {
                    mp.m_122178_(cx, wy - c, cz);
                    if (level.m_8055_(mp).m_60795_()) { level.m_7731_(mp, CHAIN, 2); placed = true; }
                }
            }
        }
        int branches = 6 + rand.m_188503_(5);
        for (int b = 0; b < branches; b++) {
            double angle = rand.m_188500_() * Math.PI * 2;
            // For trunkH 30 this gives 10 plus a draw below 15, so 10..24, which the next line
            // snaps to 10, 15 or 20.
            int relH = (int)(trunkH * 0.35f) + rand.m_188503_((int)(trunkH * 0.5f));
            // The cap keeps every branch start at least five blocks under the trunk top; integer
            // division rounds down to a joint layer.
            relH = Math.min(relH / 5 * 5, trunkH - 5); // snap to a 5-block joint layer
            // Each branch starts from one of the four trunk columns, chosen at random.
            int ax = bx + rand.m_188503_(2), az = bz + rand.m_188503_(2), ay = baseY + relH;
            int len = 6 + rand.m_188503_(9);
            int droop = 2 + rand.m_188503_(len / 2 + 1);
            // Walk the path step by step and fill a 6-connected line between the
            // consecutive points — the horizontal offset can grow much bigger than
            // the vertical droop, and a single-voxel jump would leave the branch
            // gapped/disconnected.
            int prevX = ax, prevY = ay, prevZ = az, nodeCounter = 0;
            // At step/len = t the point lies len·t out along the angle and sags droop·t², so the
            // sag grows toward the tip; with len 10 and droop 4, step 5 drops 1 block and step 10
            // drops 4.
            for (int step = 1; step <= len; step++) {
                float t = (float)step / len;
                int wx = ax + (int)Math.round(len * t * Math.cos(angle));
                int wz = az + (int)Math.round(len * t * Math.sin(angle));
                int wy = ay - Math.round(droop * t * t);
                // fillBranch moves before placing, so the previous point is never written again,
                // and the start point itself is skipped on the first step.
                int[] r = fillBranch(level, bx, bz, mp, prevX, prevY, prevZ, wx, wy, wz, nodeCounter);
                nodeCounter = r[0];
                placed |= r[1] == 1;
                prevX = wx; prevY = wy; prevZ = wz;
                // The tip is forced to IRON through SafeGen.setBlock rather than the air-only path
                // used for the rest of the branch.
                if (step == len) placed |= SafeGen.setBlock(level, bx, bz, mp, wx, wy, wz, IRON);
                // Each step has a one-in-five chance of a 1..4 link chain that stops at the first
                // cell SafeGen.setBlockIfAir declines.
                if (rand.m_188503_(5) == 0) {
                    int chainLen = 1 + rand.m_188503_(4);
                    for (int c = 1; c <= chainLen; c++) {
                        if (!SafeGen.setBlockIfAir(level, bx, bz, mp, wx, wy - c, wz, CHAIN)) break;
                    }
                }
            }
        }
        // base footing cobblestone
        for (int i = 0; i < 4; i++) {
            // These are the same four trunk-adjacent offsets the chain code uses, one footing per
            // side.
            int dx = i < 2 ? (i == 0 ? -1 : 2) : (i == 2 ? 0 : 1);
            int dz = i < 2 ? (i == 0 ? 0 : 1) : (i == 2 ? -1 : 2);
            int ry = SafeGen.groundY(level, bx + dx, bz + dz);
            for (int dy = 0; dy < 2; dy++) {
                mp.m_122178_(bx+dx, ry+dy, bz+dz);
                // Only cells that pass m_60795_ or are f_50440_ get cobblestone, and each footing
                // reaches two blocks up from SafeGen.groundY.
                if (level.m_8055_(mp).m_60795_() || level.m_8055_(mp).m_60713_(Blocks.f_50440_))
                    placed |= SafeGen.setBlock(level, bx, bz, mp, bx + dx, ry + dy, bz + dz, COBBLE);
            }
        }
        return placed;
    }

    /** Lay down a 6-connected line of blocks between two path points. Every
     *  fourth block by the running counter {@code counter} is raw iron, the
     *  rest iron bars. Returns the updated counter and whether anything was placed. */
    private static int[] fillBranch(WorldGenLevel level, int ox, int oz, BlockPos.MutableBlockPos mp,
                                    int x0, int y0, int z0, int x1, int y1, int z1, int counter) {
        boolean placed = false;
        int x = x0, y = y0, z = z0, n = counter;
        // Each step moves one unit on one axis, trying x, then z, then y. From (0,10,0) to (2,9,1)
        // it visits (1,10,0), (2,10,0), (2,10,1), (2,9,1), so the blocks always share faces.
        while (x != x1 || y != y1 || z != z1) {
            if (x != x1)      x += Integer.signum(x1 - x);
            else if (z != z1) z += Integer.signum(z1 - z);
            else              y += Integer.signum(y1 - y);
            // n carries over between calls, so the every-fourth raw iron pattern runs along the
            // whole branch, not each segment.
            n++;
            BlockState bs = (n % 4 == 0) ? RAW : BARS;
            placed |= SafeGen.setBlockIfAir(level, ox, oz, mp, x, y, z, bs);
        }
        // Both results travel in one array: index 0 is the counter, and index 1 is 1 when
        // something was set.
        return new int[]{n, placed ? 1 : 0};
    }
}
