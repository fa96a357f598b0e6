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
 * Massive crumbling ruined structures of the Ashlands: a cluster of hollow
 * towers, optionally crowned by spires, with bridges between nearby towers.
 *
 * Each tower is built as if abandoned long ago: its base is buried below the
 * surface, the hollow walls crumble more with height, wall tops are ragged,
 * windows carry iron bars, a rubble ring surrounds the footprint and a chain
 * may hang inside.
 */
public final class AshlandsMegaStructureFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState BS = Blocks.f_50730_.m_49966_();   // blackstone
    private static final BlockState PBS = Blocks.f_50734_.m_49966_();  // polished blackstone
    private static final BlockState PBB = Blocks.f_50735_.m_49966_();  // polished blackstone bricks
    private static final BlockState CPBB = Blocks.f_50736_.m_49966_(); // cracked polished blackstone bricks
    private static final BlockState OBS = Blocks.f_50080_.m_49966_();  // obsidian
    private static final BlockState BARS = Blocks.f_50183_.m_49966_(); // iron bars (window shades)
    private static final BlockState BSLT = Blocks.f_50137_.m_49966_(); // basalt
    private static final BlockState DS = Blocks.f_152559_.m_49966_();
    private static final BlockState CDS = Blocks.f_152595_.m_49966_();
    private static final BlockState NETH = Blocks.f_50721_.m_49966_();
    private static final BlockState SCULK = Blocks.f_220855_.m_49966_();  // sculk underbelly
    private static final BlockState CHAIN = Blocks.f_50184_.m_49966_();   // a dangling cable

    public AshlandsMegaStructureFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        BlockPos origin = ctx.m_159777_();
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(),
                origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    /**
     * Places a megastructure assembly around (bx,bz): {@code 2..4} towers with
     * size/height variety and bridges between some nearby tower pairs. Returns
     * true if anything was placed.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        // Each tower lands up to about 10 blocks from the anchor on each axis, so towers can
        // overlap or even share a centre.
        int ox = bx; // writer chunk origin for the safe-gen contract
        int oz = bz;
        // Towers scattered around the anchor.
        int count = 2 + rand.m_188503_(3);
        int[] tx = new int[count];
        int[] tz = new int[count];
        for (int i = 0; i < count; i++) {
            tx[i] = bx + rand.m_216332_(-10, 10);
            tz[i] = bz + rand.m_216332_(-10, 10);
        }
        boolean placed = false;
        for (int i = 0; i < count; i++) {
            int footprint = 5 + rand.m_188503_(7); // 5..11 wide
            int height = 80 + rand.m_188503_(91);  // 80..170 cores
            // Results are OR-ed, so one tower that places anything is enough for a true result;
            // every tower is still attempted.
            placed |= generateTower(level, ox, oz, rand, tx[i], tz[i], footprint, height);
        }
        // Bridges between nearby tower pairs, 15..54 blocks above the first tower's surface.
        for (int a = 0; a < count - 1; a++) {
            for (int b = a + 1; b < count; b++) {
                double dist = Math.sqrt((double) (tx[a] - tx[b]) * (tx[a] - tx[b])
                        + (double) (tz[a] - tz[b]) * (tz[a] - tz[b]));
                if (dist < 40 && rand.m_188501_() < 0.55f) {
                    // Deck height follows only tower a's surface. Where tower b stands higher, the
                    // deck can meet terrain, and the deck is written with setBlockIfAir.
                    int surfA = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, tx[a], tz[a]);
                    int bridgeY = surfA + 15 + rand.m_188503_(40);
                    placed |= generateBridge(
                            level, ox, oz, rand, tx[a], tz[a], tx[b], tz[b], bridgeY);
                }
            }
        }
        return placed;
    }

    private static boolean generateTower(WorldGenLevel level, int ox, int oz, RandomSource rand,
            int cx, int cz, int size, int totalH) {
        int surfY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, cx, cz);
        // Burial: the base sits deep below the surface.
        int burial = 10 + rand.m_188503_(11);       // 10..20 below surface
        // Depth is 10..20 blocks; for example, surface 70 with burial 14 puts the base at 56.
        int baseY = surfY - burial;
        // The base is clamped at -60. burial keeps its drawn value and still marks the buried part
        // in the wall and chain maths.
        if (baseY < -60) {
            baseY = -60;
        }
        int half = size / 2;
        // Walls are two blocks thick from footprint 8 up and one block thick below that, so a
        // 5-wide tower keeps a 3x3 hollow core.
        int wallThick = size >= 8 ? 2 : 1;
        boolean placed = false;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        // ── Ragged outline: every column gets its own randomized height
        // ───────────────────────────────────────────────────────────────
        int[][] colH = new int[size][size];
        for (int dx = 0; dx < size; dx++) {
            for (int dz = 0; dz < size; dz++) {
                // Normal columns lose up to a fifth of the height; with totalH 100 they end at
                // 81..100.
                colH[dx][dz] = totalH - rand.m_188503_(totalH / 5);
                if (rand.m_188501_() < 0.12f) {     // 12% of columns collapsed low
                    // A collapsed column with totalH 100 ends at 20 + 0..32, so 20..52 blocks.
                    colH[dx][dz] = totalH / 5 + rand.m_188503_(totalH / 3);
                }
            }
        }

        // ── Battered hollow walls: columns + lintel courses, damaged worse up high
        // ─────────────────────────────────────────────────────────────
        for (int dx = 0; dx < size; dx++) {
            for (int dz = 0; dz < size; dz++) {
                boolean onWall = dx < wallThick || dx >= size - wallThick
                        || dz < wallThick || dz >= size - wallThick;
                if (!onWall) {
                    continue; // the interior stays hollow
                }
                // A corner column sits in the wall band on both axes. With two-thick walls that
                // makes a 2x2 block at each corner.
                boolean isCorner = (dx < wallThick || dx >= size - wallThick)
                        && (dz < wallThick || dz >= size - wallThick);
                int wx = cx - half + dx;
                int wz = cz - half + dz;
                int h = colH[dx][dz];
                for (int y = 0; y < h; y++) {
                    int wy = baseY + y;
                    // The block at 319 and everything above it is never written. This cuts off
                    // tall towers whose base sits high.
                    if (wy >= 319) {
                        break;
                    }
                    // The every-fifth-layer course is tested first, so it overrides corner
                    // banding, windows and crumbling on those layers.
                    if (y > 0 && y % 5 == 0) {
                        // Enclosed lintel course — the floor slabs of the tower
                        placed |= SafeGen.setBlock(level, ox, oz, mp, wx, wy, wz, OBS);
                    } else if (isCorner && (y % 3 == 0)) {
                        placed |= SafeGen.setBlock(level, ox, oz, mp, wx, wy, wz, OBS);
                    } else if (!isCorner && y > burial + 2 && isWindow(dx, dz, y, size)) {
                        // Narrow window slits, some with iron-bar shades
                        if (rand.m_188501_() < 0.4f) {
                            placed |= SafeGen.setBlock(level, ox, oz, mp, wx, wy, wz, BARS);
                        }
                    } else {
                        // Above the buried part the wall crumbles more with height;
                        // the stone mix comes from wallBlock
                        float damage = 0.02f + 0.10f * ((float) (y - burial) / Math.max(1, h - burial));
                        if (y > burial && rand.m_188501_() < damage) {
                            continue; // collapsed course
                        }
                        placed |= SafeGen.setBlock(level, ox, oz, mp, wx, wy, wz,
                                wallBlock(rand, y, h));
                    }
                }
            }
        }

        // ── The wreckage ring — heavy rubble where the walls gave way
        // ──────────────────────────────────────────────
        int rubbleR = half + 4;
        for (int dx = -rubbleR; dx <= rubbleR; dx++) {
            for (int dz = -rubbleR; dz <= rubbleR; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // This keeps a ring from half+1 to half+4.5 blocks out; the upper bound trims the
                // square's corners. Only 28% of ring columns get rubble.
                if (d < half + 1 || d > rubbleR + 0.5 || rand.m_188501_() > 0.28f) {
                    continue;
                }
                int wx = cx + dx;
                int wz = cz + dz;
                int sy = SafeGen.groundY(level, wx, wz);
                // Each rubble pile is 1..4 blocks tall, stacked upward from the ground height
                // SafeGen reports.
                int rubH = 1 + rand.m_188503_(4);
                for (int y = 0; y < rubH; y++) {
                    placed |= SafeGen.setBlock(level, ox, oz, mp, wx, sy + y, wz,
                            rand.m_188501_() < 0.55f ? BS : CPBB);
                }
            }
        }

        // ── Optional crowning spire on top of the core
        // ───────────────────────────────────────
        if (rand.m_188501_() < 0.5f) {
            // The spire is anchored to totalH, not to the ragged column heights. It starts 3 below
            // to 2 above the nominal top, so it can float over collapsed columns.
            int spireBase = baseY + totalH + rand.m_188503_(6) - 3;
            int spireH = 20 + rand.m_188503_(50);
            placed |= generateSpire(level, ox, oz, rand, cx, cz, spireBase, spireH);
        }

        // ── Dangling chain inside the footprint, only where there is air
        // ─────────────
        if (rand.m_188501_() < 0.4f) {
            // With burial 15 and totalH 120, the chain top lies 15 + 0..59 + 40 above the base.
            // That puts it 55..114 blocks up.
            int chainTop = baseY + burial + rand.m_188503_(totalH / 2) + totalH / 3;
            int chainLen = 5 + rand.m_188503_(15);
            // The chain is kept at least one block in from the footprint edge. It may still fall
            // inside a thick wall, where the air-only write skips it.
            int chainX = cx + rand.m_216332_(-half + 1, half - 1);
            int chainZ = cz + rand.m_216332_(-half + 1, half - 1);
            for (int y = 0; y < chainLen; y++) {
                placed |= SafeGen.setBlockIfAir(level, ox, oz, mp, chainX, chainTop - y, chainZ, CHAIN);
            }
        }
        return placed;
    }

    /** Spire: ragged 3x3 base for the lower third, then a single-block needle; obsidian every fourth layer. */
    private static boolean generateSpire(WorldGenLevel level, int ox, int oz, RandomSource rand,
            int cx, int cz, int baseY, int height) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int y = 0; y < height; y++) {
            int wy = baseY + y;
            if (wy >= 319) {
                break;
            }
            // The lower third (height / 3 layers) is 3x3. For example, height 45 gives 15 wide
            // layers, then a 1-block needle.
            int r = y < height / 3 ? 1 : 0; // 3x3 base → single-block needle
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (rand.m_188501_() < 0.11f) {
                        continue; // ragged silhouette
                    }
                    // Every fourth layer is solid obsidian apart from ragged gaps. Other layers
                    // are 45% obsidian and 55% polished blackstone.
                    BlockState b = (y % 4 == 0) ? OBS
                            : (rand.m_188501_() < 0.45f ? OBS : PBS);
                    placed |= SafeGen.setBlock(level, ox, oz, mp, cx + dx, wy, cz + dz, b);
                }
            }
        }
        return placed;
    }

    /** Three-block-wide flat bridge from (x1,z1) to (x2,z2) at height {@code y}. */
    private static boolean generateBridge(WorldGenLevel level, int ox, int oz, RandomSource rand,
            int x1, int z1, int x2, int z2, int y) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        if (y >= 319) {
            return false;
        }
        double dx = x2 - x1;
        double dz = z2 - z1;
        double len = Math.sqrt(dx * dx + dz * dz);
        // steps = length + 1 keeps consecutive samples less than one block apart. t runs from 0 to
        // 1 inclusive, so both tower centres are covered.
        int steps = (int) len + 1;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            int wx = (int) Math.round(x1 + t * dx);
            int wz = (int) Math.round(z1 + t * dz);
            // Perpendicular 3-wide span for a sturdy deck
            double px = -dz / len;
            double pz = dx / len;
            for (int side = -1; side <= 1; side++) {
                int bx = wx + (int) Math.round(px * side);
                int bz = wz + (int) Math.round(pz * side);
                if (rand.m_188501_() < 0.12f) {
                    continue; // holes in the deck
                }
                placed |= SafeGen.setBlockIfAir(level, ox, oz, mp, bx, y,
                        bz, side == 0 ? OBS : PBB);
                // Railing bars go only on the two outer lanes, never the obsidian centre line.
                if (Math.abs(side) == 1 && rand.m_188501_() < 0.6f) {
                    placed |= SafeGen.setBlockIfAir(level, ox, oz, mp,
                            bx, y + 1, bz, BARS); // low railing bars
                }
            }
        }
        return placed;
    }

    /** Window slits: two blocks tall in every five-block storey, never in the outer corner columns. */
    private static boolean isWindow(int dx, int dz, int y, int size) {
        int yMod = (y - 4) % 5;
        if (yMod != 0 && yMod != 1) {
            return false; // window is 2 tall, starting above the first floor
        }
        // Not on the outermost corner columns
        boolean cornerNS = (dz == 0 || dz == size - 1);
        boolean cornerEW = (dx == 0 || dx == size - 1);
        return !(cornerNS && cornerEW);
    }

    private static BlockState wallBlock(RandomSource rand, int y, int maxH) {
        // The thresholds below are cumulative. At the column top, bricks take r < 0.45 and cracked
        // bricks 0.45..0.63, which swallows the 0.62 polished band entirely.
        float crackBias = (float) y / maxH; // bricks and cracked bricks grow more common higher up
        float r = rand.m_188501_();
        if (r < 0.30f + crackBias * 0.15f) {
            return PBB;
        }
        if (r < 0.48f + crackBias * 0.15f) {
            return CPBB;
        }
        if (r < 0.62f) {
            return PBS;
        }
        if (r < 0.73f) {
            return BS;
        }
        if (r < 0.82f) {
            return DS;
        }
        if (r < 0.89f) {
            return CDS;
        }
        if (r < 0.94f) {
            return BSLT;
        }
        if (r < 0.975f) {
            return SCULK;       // sculk-overgrown corrupted course
        }
        // This leaves 0.0005 of draws for the final case.
        if (r < 0.9995f) {
            return OBS;
        }
        return NETH;            // very rare
    }
}
