/*
 * Builds a ruined rectangular hall at a given base position in one pass. It packs a gravel
 * foundation under a slightly larger footprint, then lays the floor, raises a hollow wall ring
 * with door gaps and one thinned end, adds roof trusses with chains, and spreads debris over that
 * same end. All the steps share W, L, wallH and the collapse side, so the debris lands on the end
 * whose walls were thinned. spawnAt returns true once any floor, wall, beam, chain or debris block
 * is set; foundation fills are not counted.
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

/**
 * A large ruined warehouse: a big hollow hall with a cracked stone shell,
 * beam/chain ceiling trusses, a rubble-strewn collapsed end, and a few
 * doorways with no doors.
 */
public final class KenshiRuinedWarehouseFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState WALL     = Blocks.f_50497_.m_49966_();
    private static final BlockState STONE    = Blocks.f_50222_.m_49966_();
    private static final BlockState MOSSY    = Blocks.f_50223_.m_49966_();
    private static final BlockState FLOOR    = Blocks.f_50652_.m_49966_();
    private static final BlockState BEAM     = Blocks.f_50009_.m_49966_();
    private static final BlockState CHAIN    = Blocks.f_50184_.m_49966_();
    /**
     * RUBBLE is built from the same block as FLOOR, so debris and floor share one state.
     */
    private static final BlockState RUBBLE   = Blocks.f_50652_.m_49966_();
    private static final BlockState GRAVEL   = Blocks.f_49994_.m_49966_();

    public KenshiRuinedWarehouseFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Passes the static spawnAt to SafeGen.surfacePlace as a callback and returns whatever
        // that call returns.
        return SafeGen.surfacePlace(ctx, KenshiRuinedWarehouseFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand,
                                  int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Big hall: longer along one axis
        int hw = 9 + rand.m_188503_(4);          // half-width  (across)
        int hl = 6 + rand.m_188503_(6);          // half-length (along)
        int wallH = 9 + rand.m_188503_(5);       // tall walls

        boolean rotated = rand.m_188499_(); // some halls run east-west
        // rotated swaps the two half-extents between the axes: hw=10 and hl=7 give W=7 and L=10
        // when rotated, and W=10 and L=7 otherwise.
        int W = rotated ? hl : hw;
        int L = rotated ? hw : hl;

        // ── Where does this collapse? one end is crumbling ────────────────────
        boolean collapseOnZ = rand.m_188499_();
        // Uses integer division, so L=7 gives collapseAt +3 or -3. The collapse zone is every dz
        // beyond that offset on the chosen side.
        int collapseAt = collapseOnZ ? L / 2 : -(L / 2);

        // foundation under the floor
        fillFoundation(level, mp, bx, bz, baseY, W + 2, L + 2, GRAVEL);

        // ── Floor over the whole footprint ────────────────────────────────────
        for (int dx = -W; dx <= W; dx++) {
            for (int dz = -L; dz <= L; dz++) {
                mp.m_122178_(bx + dx, baseY, bz + dz);
                // The floor overwrites any block at baseY in the footprint, solid ground included,
                // except cells already holding f_50752_.
                if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                    level.m_7731_(mp, FLOOR, 2); placed = true;
                }
            }
        }

        // ── Walls — hollow shell, collapsed and cracked ───────────────────────
        for (int dy = 1; dy <= wallH; dy++) {
            int wy = baseY + dy;
            // Later rows are only higher, so breaking here skips every row at or above y 319.
            if (wy >= 319) break;
            for (int dx = -W - 1; dx <= W + 1; dx++) {
                for (int dz = -L - 1; dz <= L + 1; dz++) {
                    // Only the ring one block outside the floor counts as wall. With W=9 the walls
                    // stand at dx=±10 across dz from -L-1 to L+1, corners included.
                    boolean onWall = Math.abs(dx) == W + 1 || Math.abs(dz) == L + 1;
                    if (!onWall) continue;

                    // Doorway gaps in the middle of each side
                    boolean isDoor =
                        (Math.abs(dx) == W + 1 && Math.abs(dz) <= 1 && dy <= 4) ||
                        (Math.abs(dz) == L + 1 && Math.abs(dx) <= 1 && dy <= 4);
                    // Each door gap is three blocks wide (offsets -1 to 1) and four rows tall (dy
                    // 1 to 4).
                    if (isDoor) continue;

                    // The collapsed end: low walls, gaping holes
                    boolean inCollapse = collapseOnZ
                        ? (dz > collapseAt)
                        : (dz < collapseAt);
                    if (inCollapse) {
                        // wallH / 2 is integer division, so wallH=11 thins rows 6 and up.
                        if (dy > wallH / 2 && rand.m_188501_() < 0.6f) continue; // wall fell
                    }

                    // random fallen-out holes in crisp wall
                    if ((dy == 3 || dy == 4) && (dx % 5 == 0 || dz % 5 == 0)
                            && rand.m_188503_(3) != 0) continue;

                    // The hole test above uses Java's signed remainder, so -5, 0 and 5 all match.
                    // When W+1 is a multiple of 5, every block of an x-facing wall on rows 3 and 4
                    // can open.
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;
                    // Two chained draws: the MOSSY check comes first, then the STONE check,
                    // otherwise WALL.
                    BlockState bs = rand.m_188503_(4) == 0 ? MOSSY
                                  : rand.m_188503_(3) == 0 ? STONE : WALL;
                    level.m_7731_(mp, bs, 2);
                    placed = true;
                }
            }
        }

        // ── Ceiling beam trusses with hanging chains ──────────────────────────
        int beamSpacing = 4 + rand.m_188503_(3);
        // Trusses run along x at z offsets from -L+1 in beamSpacing steps, stopping short of L.
        // With L=8 and a spacing of 5 they fall at -7, -2 and 3.
        for (int dz = -L + 1; dz < L; dz += beamSpacing) {
            if (rand.m_188501_() < 0.4f) continue;          // some trusses gone
            // Trusses sit one row above the top wall row.
            int wy = baseY + wallH + 1;
            if (wy >= 319) continue;
            for (int dx = -W; dx <= W; dx++) {
                mp.m_122178_(bx + dx, wy, bz + dz);
                // Beams only fill air, so existing blocks are never replaced.
                if (level.m_8055_(mp).m_60795_())
                    { level.m_7731_(mp, BEAM, 2); placed = true; }
                if (rand.m_188503_(4) == 0) {                 // hanging chain
                    int hangLen = 2 + rand.m_188503_(5);
                    for (int h = 1; h <= hangLen; h++) {
                        mp.m_122178_(bx + dx, wy - h, bz + dz);
                        // A chain stops at the first non-air block, so it never overwrites the
                        // floor. It still hangs from cells where no beam was placed.
                        if (!level.m_8055_(mp).m_60795_()) break;
                        level.m_7731_(mp, CHAIN, 2); placed = true;
                    }
                }
            }
        }

        // ── Debris piles around the collapsed end ─────────────────────────────
        int pileCount = 40 + rand.m_188503_(30);
        for (int i = 0; i < pileCount; i++) {
            int rx = bx + rand.m_216332_(-W, W);
            // On the collapse side the range runs out to L+2, past the wall line at L+1, so rubble
            // spills outside the hall.
            int rz = bz + (collapseOnZ
                ? rand.m_216332_(collapseAt, L + 2)          // rubble spills past collapse
                : rand.m_216332_(-L - 2, collapseAt));
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            int rubbleH = rand.m_188503_(3);
            for (int dy = 0; dy <= rubbleH; dy++) {
                mp.m_122178_(rx, ry + dy, rz);
                // Only air or f_50440_ is replaced, so a pile stacks up from the sampled surface
                // height.
                if (level.m_8055_(mp).m_60795_() ||
                    level.m_8055_(mp).m_60713_(Blocks.f_50440_)) {
                    level.m_7731_(mp, rand.m_188499_() ? RUBBLE : GRAVEL, 2);
                    placed = true;
                }
            }
        }

        return placed;
    }

    /** Column-fills below a footprint, up to 12 blocks down, until a solid block. */
    private static void fillFoundation(WorldGenLevel level, BlockPos.MutableBlockPos mp,
            int bx, int bz, int fromY, int hw, int hl, BlockState fill) {
        for (int dx = -hw; dx <= hw; dx++) {
            for (int dz = -hl; dz <= hl; dz++) {
                // Scans 12 cells down from fromY - 1, so fromY=64 covers y 63 to 52. A column
                // stops at its first block that is neither air nor f_49990_.
                for (int fy = fromY - 1; fy >= fromY - 12; fy--) {
                    mp.m_122178_(bx + dx, fy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    if (!cur.m_60795_() && !cur.m_60713_(Blocks.f_49990_)) break;
                    level.m_7731_(mp, fill, 2);
                }
            }
        }
    }
}
