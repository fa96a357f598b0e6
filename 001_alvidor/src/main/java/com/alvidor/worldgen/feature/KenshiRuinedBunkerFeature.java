/*
 * Builds a sunken rectangular ruin centred on (bx, bz) once SafeGen.surfacePlace hands spawnAt a
 * position. The steps run in a fixed order: a fill below the floor, a floor slab two below baseY,
 * a two-thick shell with window gaps and a randomly holed top row, two cross walls, a ramp, and
 * then a doorway carved through the shell where the ramp meets it. Pipes, bars and surface rubble
 * are added outside last. Every step reuses one mutable position and the sizes drawn at the start.
 * placed turns true when a floor, wall, ramp, pipe, bar or rubble block is written. The doorway
 * pass runs after the walls so that it can cut through them.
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
 * Generates a ruined bunker sunk below the surface: thick walls with window
 * openings and a partly collapsed ceiling, interior partition walls, an
 * entrance ramp, copper pipes, iron bars and rubble scattered around it.
 */
public final class KenshiRuinedBunkerFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Each block state is fetched once from Blocks through m_49966_. Every write in spawnAt uses
     * one of these shared constants.
     */
    private static final BlockState WALL      = Blocks.f_50497_.m_49966_();
    private static final BlockState INNER     = Blocks.f_50498_.m_49966_();
    private static final BlockState FLOOR     = Blocks.f_152555_.m_49966_();
    private static final BlockState RUBBLE    = Blocks.f_50513_.m_49966_();
    private static final BlockState GRAVEL    = Blocks.f_49994_.m_49966_();
    private static final BlockState BARS      = Blocks.f_50183_.m_49966_();
    private static final BlockState PIPE      = Blocks.f_152504_.m_49966_();
    private static final BlockState DIRT      = Blocks.f_50546_.m_49966_();
    private static final BlockState AIR       = Blocks.f_50016_.m_49966_();

    public KenshiRuinedBunkerFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Passes spawnAt as the callback. Because spawnAt is public and static, the same build can
        // also be run directly with explicit coordinates.
        return SafeGen.surfacePlace(ctx, KenshiRuinedBunkerFeature::spawnAt);
    }

    /**
     * The floor sits at baseY - 2. W and L are half-sizes, so the interior floor spans 2*W+1 by
     * 2*L+1 blocks. rand is drawn from in a fixed order, so moving or adding a draw changes every
     * shape drawn after it.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand,
                                         int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int hw = 6 + rand.m_188503_(5);
        int hl = 4 + rand.m_188503_(6);
        int h  = 4 + rand.m_188503_(3);
        int wallT = 2;
        int floorY = baseY - 2;

        int ceilY = floorY + h + 1;
        // A coin flip swaps the half-sizes, which moves the long axis from X to Z. For example, hw
        // 8 and hl 5 become W 5 and L 8 when rotated.
        boolean rotated = rand.m_188499_();
        int W = rotated ? hl : hw;
        int L = rotated ? hw : hl;

        // Dirt foundation
        fillFoundation(level, mp, bx, bz, floorY, W + wallT + 1, L + wallT + 1, DIRT);

        // Floor
        for (int dx = -W; dx <= W; dx++) {
            for (int dz = -L; dz <= L; dz++) {
                mp.m_122178_(bx + dx, floorY, bz + dz);
                BlockState cur = level.m_8055_(mp);
                // Positions holding Blocks.f_50752_ are left alone. The same guard comes before
                // each unconditional overwrite in this method.
                if (!cur.m_60713_(Blocks.f_50752_)) {
                    level.m_7731_(mp, FLOOR, 2);
                    placed = true;
                }
            }
        }

        // Walls and ceiling
        for (int dy = 0; dy <= h + 1; dy++) {
            int wy = floorY + dy;
            // The whole layer is dropped once its row reaches Y 319. break also ends the higher
            // rows.
            if (wy >= 319) break;
            for (int dx = -W - wallT; dx <= W + wallT; dx++) {
                for (int dz = -L - wallT; dz <= L + wallT; dz++) {
                    // A cell is shell when it lies past the interior half-size on either axis but
                    // inside the outer bound. For example, with W 6 and wallT 2, dx 7 and 8 are
                    // shell and dx 6 is interior.
                    boolean onWall = (Math.abs(dx) > W || Math.abs(dz) > L)
                        && Math.abs(dx) <= W + wallT && Math.abs(dz) <= L + wallT;
                    if (!onWall) continue;

                    // Window openings in the outer face of the wall
                    boolean isCeil = (dy == h + 1);
                    // Windows are cut only in rows dy 1 and 2, and only in the outermost layer.
                    // There, |dz| % 6 < 3 (or |dx| on the other faces) opens three-wide gaps every
                    // six blocks: |dz| 0–2 and 6–8 are open, 3–5 are solid. The inner layer behind
                    // them is still built.
                    boolean isWindow = !isCeil && (dy == 1 || dy == 2)
                        && ((Math.abs(dx) == W + wallT && Math.abs(dz) % 6 < 3)
                            || (Math.abs(dz) == L + wallT && Math.abs(dx) % 6 < 3));
                    if (isWindow) continue;
                    // Each cell in the top row is skipped when rand.m_188501_() is below 0.35.
                    if (isCeil && rand.m_188501_() < 0.35f) continue; // partial ceiling collapse

                    mp.m_122178_(bx + dx, wy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    if (!cur.m_60713_(Blocks.f_50752_)) {
                        level.m_7731_(mp, WALL, 2);
                        placed = true;
                    }
                }
            }
        }

        // Interior partition walls with a doorway in the middle
        int p1 = L / 3, p2 = -L / 3;
        // The two cross walls sit at z offsets L/3 and -L/3, using integer division. For example,
        // L 7 gives 2 and -2.
        for (int[] pzArr : new int[][]{{p1}, {p2}}) {
            int pz = pzArr[0];
            for (int dy = 0; dy <= h; dy++) {
                int wy = floorY + dy;
                if (wy >= 319) break;
                for (int dx = -W; dx <= W; dx++) {
                    // This leaves a doorway three wide and three high, at dx -1..1 and dy 0..2.
                    if (Math.abs(dx) <= 1 && dy <= 2) continue; // doorway
                    mp.m_122178_(bx + dx, wy, bz + pz);
                    // Unlike the shell, a cross-wall cell is written only where the current state
                    // passes m_60795_.
                    if (level.m_8055_(mp).m_60795_()) {
                        level.m_7731_(mp, INNER, 2);
                        placed = true;
                    }
                }
            }
        }

        // Entrance ramp rising away from one end of the bunker
        int rampLen = 5 + rand.m_188503_(4);
        int rampDir = rand.m_188499_() ? 1 : -1;
        for (int step = 0; step <= rampLen; step++) {
            // Step 0 lands on the outermost shell row at z offset ±(L+wallT). Each later step
            // moves one block out and one block up. For example, L 5 with direction +1 puts step 3
            // at bz+10, floorY+3.
            int rz = bz + (L + wallT) * rampDir + step * rampDir;
            int ry = floorY + step;
            if (ry >= 319) break;
            for (int dx = -1; dx <= 1; dx++) {
                mp.m_122178_(bx + dx, ry, rz);
                BlockState cur = level.m_8055_(mp);
                if (!cur.m_60713_(Blocks.f_50752_)) {
                    level.m_7731_(mp, FLOOR, 2);
                    placed = true;
                }
                // Side walls along the ramp
                for (int dy = ry - floorY; dy <= h; dy++) {
                    int wy2 = ry + dy - (ry - floorY);
                    if (wy2 >= 319) break;
                    if (dx == -1 || dx == 1) {
                        mp.m_122178_(bx + dx, wy2 + 1, rz);
                        if (level.m_8055_(mp).m_60795_()) {
                            level.m_7731_(mp, WALL, 2);
                            placed = true;
                        }
                    }
                }
            }
        }

        // At the ramp's foot its middle column opens a doorway, two high above the floor, through
        // both layers of the wall.
        for (int layer = 0; layer < wallT; layer++) {
            for (int dy = 1; dy <= 2; dy++) {
                // Layer 0 is the outermost shell row and layer 1 is the row inside it. The AIR
                // writes are not counted in placed.
                mp.m_122178_(bx, floorY + dy, bz + (L + wallT - layer) * rampDir);
                if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) level.m_7731_(mp, AIR, 2);
            }
        }

        // Copper pipes standing just outside the long walls
        int pipeCount = 4 + rand.m_188503_(5);
        for (int i = 0; i < pipeCount; i++) {
            // X spans the shell's full outer width. Z is one block past either the +z or the -z
            // face. Each pipe rises from floorY for pipeLen blocks, stopping below 319.
            int pipeX = bx + rand.m_216332_(-W - wallT, W + wallT);
            int pipeZ = bz + (rand.m_188499_() ? (L + wallT + 1) : -(L + wallT + 1));
            int pipeLen = 2 + rand.m_188503_(5);
            for (int py = floorY; py < floorY + pipeLen && py < 319; py++) {
                mp.m_122178_(pipeX, py, pipeZ);
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, PIPE, 2);
                    placed = true;
                }
            }
        }

        // Iron bars along the outside of one wall
        for (int dx = -W - wallT; dx <= W + wallT; dx += 3) {
            // At every third x from the outer corner, a draw of m_188503_(2) decides whether a bar
            // goes at floorY+1, one block past the +z face.
            if (rand.m_188503_(2) != 0) {
                mp.m_122178_(bx + dx, floorY + 1, bz + (L + wallT + 1));
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, BARS, 2);
                    placed = true;
                }
            }
        }

        // Rubble scattering around the structure on the surface
        int rubbleCount = 20 + rand.m_188503_(20);
        for (int i = 0; i < rubbleCount; i++) {
            double a = rand.m_188500_() * 2 * Math.PI;
            // d begins one past the shell along X. For example, W 6 gives a smallest d of 9. The
            // (int) casts below truncate toward zero.
            int d = W + wallT + 1 + rand.m_188503_(6);
            int rx = bx + (int)(d * Math.cos(a));
            int rz2 = bz + (int)(d * Math.sin(a));
            // Y comes from the WORLD_SURFACE_WG heightmap, so rubble lands on the terrain and not
            // at floor level.
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz2);
            mp.m_122178_(rx, ry, rz2);
            if (level.m_8055_(mp).m_60795_()) {
                level.m_7731_(mp, rand.m_188503_(3) == 0 ? GRAVEL : RUBBLE, 2);
                placed = true;
            }
        }

        // The foundation fill and the doorway carving do not change this result.
        return placed;
    }

    /**
     * Fills each column of the given half-sizes downward from fromY - 1, at most 12 blocks deep.
     * It continues while the block passes m_60795_ or is f_49990_, and stops that column at the
     * first other block. It is called with half-sizes one past the shell, for example W 6 gives 9.
     * Its writes are not counted in placed.
     */
    private static void fillFoundation(WorldGenLevel level, BlockPos.MutableBlockPos mp,
                                         int bx, int bz, int fromY, int hw, int hl, BlockState fill) {
        for (int dx = -hw; dx <= hw; dx++) {
            for (int dz = -hl; dz <= hl; dz++) {
                for (int fy = fromY - 1; fy >= fromY - 12; fy--) {
                    mp.m_122178_(bx + dx, fy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    if (cur.m_60795_() || cur.m_60713_(Blocks.f_49990_)) {
                        level.m_7731_(mp, fill, 2);
                    } else break;
                }
            }
        }
    }
}
