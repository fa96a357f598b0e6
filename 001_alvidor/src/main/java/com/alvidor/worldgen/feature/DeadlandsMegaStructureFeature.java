/*
 * Builds a cluster of tall, partly buried, hollow tower ruins around an origin, then sometimes
 * spans flat decks between nearby towers. spawnAt picks every tower centre first and keeps them in
 * the parallel tx/tz arrays, so the bridge pass can later pair towers by index and distance.
 * generateTower and generateBridge write every block through SafeGen, with the origin ox/oz handed
 * along unchanged. Each helper returns whether any of its SafeGen calls reported a placement, and
 * those results are OR-ed into the final result. Wall block choice comes from wallBlock, and
 * window slits from isWindow.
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
 * A cluster of massive ruined towers — crumbling stone pillars of varying height,
 * partly buried in the ground, some linked by sky-bridges. The walls are mostly
 * intact but battle-scarred.
 */
public final class DeadlandsMegaStructureFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * These block states are shared by all builders and used under their short names as they
     * stand; wallBlock, the band and corner rules and the bridge deck all pick from this set.
     */
    private static final BlockState SB      = Blocks.f_50222_.m_49966_();
    private static final BlockState CSB     = Blocks.f_50224_.m_49966_();
    private static final BlockState MSB     = Blocks.f_50223_.m_49966_();
    private static final BlockState DS      = Blocks.f_152559_.m_49966_();
    private static final BlockState CDS     = Blocks.f_152595_.m_49966_();
    private static final BlockState DB      = Blocks.f_152589_.m_49966_();
    private static final BlockState ANDESITE = Blocks.f_50387_.m_49966_();
    private static final BlockState COBBLE  = Blocks.f_50652_.m_49966_();
    private static final BlockState PBS     = Blocks.f_50734_.m_49966_();
    private static final BlockState OBS     = Blocks.f_50080_.m_49966_();
    private static final BlockState BARS    = Blocks.f_50183_.m_49966_();
    private static final BlockState CHAIN   = Blocks.f_50184_.m_49966_();

    public DeadlandsMegaStructureFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Unpacks the context into the level, random source and origin coordinates that spawnAt
        // expects, so the same builder can also be called directly with any coordinates.
        BlockPos origin = ctx.m_159777_();
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(),
                origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    /**
     * ox and oz hold the origin and are passed unchanged to every helper, while each tower centre
     * drifts from it by a random offset on both axes.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        int ox = bx;
        int oz = bz;

        // 2-3 tower positions
        int count = 2 + rand.m_188503_(2);
        // Centres are stored before anything is built so the bridge pass can revisit them; tx[i]
        // and tz[i] are the centre column of tower i.
        int[] tx = new int[count];
        int[] tz = new int[count];
        for (int i = 0; i < count; i++) {
            tx[i] = ox + rand.m_216332_(-10, 10);
            tz[i] = oz + rand.m_216332_(-10, 10);
        }

        // Stays false only if no wall, rubble, chain or bridge call placed a block; |= does not
        // short-circuit, so every helper still runs after an earlier success.
        boolean placed = false;

        // Phase 1: tall ruined towers
        for (int i = 0; i < count; i++) {
            int footprint = 3 + rand.m_188503_(4);
            int height = 40 + rand.m_188503_(46);
            // footprint is the side length of the square wall ring and height the nominal column
            // height before crumbling; generateTower works out its own burial depth from the
            // ground under the centre.
            placed |= generateTower(level, ox, oz, rand, tx[i], tz[i], footprint, height);
        }

        // Phase 2: sky-bridges between nearby towers (50% chance each)
        for (int a = 0; a < count - 1; a++) {
            for (int b = a + 1; b < count; b++) {
                // Each unordered pair is tested once because b starts after a, so three towers
                // give three candidate pairs.
                double dist = Math.sqrt((double) (tx[a] - tx[b]) * (tx[a] - tx[b]) +
                        (double) (tz[a] - tz[b]) * (tz[a] - tz[b]));
                // Pairs 25 blocks or more apart never get a bridge; closer pairs are bridged only
                // when a float roll falls below 0.50.
                if (dist < 25 && rand.m_188501_() < 0.50f) {
                    // Deck height is taken from tower a's surface alone, and generateBridge keeps
                    // the whole deck at that single y, so on sloped ground it sits at a different
                    // height relative to tower b.
                    int surfA = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, tx[a], tz[a]);
                    placed |= generateBridge(level, ox, oz, rand, tx[a], tz[a], tx[b], tz[b],
                            surfA + 10 + rand.m_188503_(25));
                }
            }
        }
        return placed;
    }

    // ── massive ruined tower ─────────────────────────────────────────────────

    private static boolean generateTower(WorldGenLevel level, int ox, int oz, RandomSource rand,
                                          int cx, int cz, int size, int totalH) {
        // All wall columns share the baseY derived from this one centre sample, so on slopes the
        // edges of the footprint end up buried to different depths.
        int surfY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, cx, cz);
        int burial = 8 + rand.m_188503_(10); // 8-17 blocks underground
        int baseY = Math.max(-60, surfY - burial);
        int half = size / 2;
        int wallThick = 1;
        boolean placed = false;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        // Heights are rolled for every cell of the size×size grid, interior included, even though
        // only perimeter cells are read later; each roll uses random draws, so changing this loop
        // changes everything generated after it.
        int[][] colH = new int[size][size];
        for (int dx = 0; dx < size; dx++)
            for (int dz = 0; dz < size; dz++) {
                // Most columns lose up to a quarter of totalH; for example totalH 60 keeps between
                // 46 and 60 blocks before the 12% roll may swap in a much lower stub.
                colH[dx][dz] = totalH - rand.m_188503_(totalH / 4);
                // Some columns shattered even lower
                if (rand.m_188501_() < 0.12f) colH[dx][dz] = totalH / 5 + rand.m_188503_(totalH / 3);
            }

        for (int dx = 0; dx < size; dx++) {
            for (int dz = 0; dz < size; dz++) {
                // With wallThick 1 only the outer ring of cells counts and the interior stays
                // hollow; size 3 gives eight wall columns around one empty centre.
                boolean onWall = dx < wallThick || dx >= size - wallThick
                        || dz < wallThick || dz >= size - wallThick;
                if (!onWall) continue;

                boolean isCorner = (dx == 0 || dx == size - 1) && (dz == 0 || dz == size - 1);
                // half rounds down, so even sizes reach one column further on the negative side:
                // size 4 covers cx-2 to cx+1.
                int wx = cx - half + dx;
                int wz = cz - half + dz;
                int h = colH[dx][dz];

                for (int y = 0; y < h; y++) {
                    int wy = baseY + y;
                    if (wy >= 319) break;

                    // Segmented wall: periodic reinforced bands
                    if (y > 0 && y % 5 == 0) {
                        // The checks run in priority order: every fifth row above the base is a
                        // PBS band even on corners. Corner columns get OBS on every fourth row
                        // that is not already a band, for example y 8 and 12 but not 20. Only
                        // after that do windows and ordinary wall apply.
                        placed |= SafeGen.setBlock(level, ox, oz, mp, wx, wy, wz, PBS);
                    } else if (isCorner && y % 4 == 0) {
                        placed |= SafeGen.setBlock(level, ox, oz, mp, wx, wy, wz, OBS);
                    } else if (!isCorner && y > burial + 2 && isWindow(dx, dz, y, size)) {
                        // Narrow window slits on walls, high up
                        if (rand.m_188501_() < 0.35f) {
                            // Iron bars in some windows
                            placed |= SafeGen.setBlock(level, ox, oz, mp, wx, wy, wz, BARS);
                        }
                        // else leave open
                    } else {
                        // The chance of leaving a gap grows linearly from 0.02 at the burial line
                        // to 0.14 at the column top; burial 10, h 50, y 30 gives 0.02 + 20/40 ×
                        // 0.12 = 0.08. Math.max(1, …) keeps the divisor positive when a shattered
                        // column is no taller than burial.
                        float damage = 0.02f + ((float) (y - burial) / Math.max(1, h - burial)) * 0.12f;
                        // Rows at or below burial are never holed, so the buried part stays solid;
                        // when h ≤ burial this never fires and the whole column is filled.
                        if (y > burial && rand.m_188501_() < damage) continue;
                        placed |= SafeGen.setBlock(level, ox, oz, mp, wx, wy, wz,
                                wallBlock(rand, y, h));
                    }
                }
            }
        }

        // Crumbling base rubble — loose blocks spilled around the perimeter
        int rubbleR = half + 3;
        // Scans a square but keeps only a ring: cells closer than half + 1 sit under or beside the
        // walls, and cells beyond rubbleR + 0.5 fall outside the circle.
        for (int dx = -rubbleR; dx <= rubbleR; dx++)
            for (int dz = -rubbleR; dz <= rubbleR; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < half + 1 || d > rubbleR + 0.5) continue;
                if (rand.m_188501_() > 0.25f) continue;
                int wx = cx + dx;
                int wz = cz + dz;
                // Each rubble stack starts from its own cell's SafeGen.groundY rather than the
                // tower's baseY, so it follows the local terrain.
                int sy = SafeGen.groundY(level, wx, wz);
                int rubH = 1 + rand.m_188503_(3);
                for (int y = 0; y < rubH; y++)
                    placed |= SafeGen.setBlock(level, ox, oz, mp, wx, sy + y, wz,
                            rand.m_188501_() < 0.5f ? CSB : COBBLE);
            }

        // Suspended iron chains from some towers (hanging objects)
        if (rand.m_188501_() < 0.30f) {
            // baseY + burial equals surfY unless baseY was clamped, so the chain top lands roughly
            // between a quarter and three quarters of totalH above that line; the chain hangs
            // downward, and setBlockIfAir leaves any block already in its path.
            int chainTop = baseY + burial + rand.m_188503_(totalH / 2) + totalH / 4;
            int chainLen = 4 + rand.m_188503_(10);
            // The offset range stays strictly inside the wall ring; for size 3 (half 1) both
            // bounds are 0, so the chain hangs over the single interior column.
            int chainX = cx + rand.m_216332_(-half + 1, half - 1);
            int chainZ = cz + rand.m_216332_(-half + 1, half - 1);
            for (int y = 0; y < chainLen; y++)
                placed |= SafeGen.setBlockIfAir(level, ox, oz, mp, chainX, chainTop - y, chainZ, CHAIN);
        }

        return placed;
    }

    // ── sky-bridge ───────────────────────────────────────────────────────────

    private static boolean generateBridge(WorldGenLevel level, int ox, int oz, RandomSource rand,
                                           int x1, int z1, int x2, int z2, int y) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        if (y >= 319) return false;
        boolean placed = false;
        double dx = x2 - x1;
        double dz = z2 - z1;
        double len = Math.sqrt(dx * dx + dz * dz);
        // There is one step per block of length plus one, and the loop includes steps itself, so
        // samples are less than a block apart and rounding leaves no gaps; len 10.2 gives 11 steps
        // and 12 samples.
        int steps = (int) len + 1;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            int wx = (int) Math.round(x1 + t * dx);
            int wz = (int) Math.round(z1 + t * dz);
            // (px, pz) is the unit vector perpendicular to the bridge; rounding it for side −1 and
            // +1 offsets the side strips by one block, giving a deck three blocks wide.
            double px = -dz / len;
            double pz = dx / len;
            for (int side = -1; side <= 1; side++) {
                int bx = wx + (int) Math.round(px * side);
                int bz = wz + (int) Math.round(pz * side);
                // About 12% of cells are dropped to look broken; a dropped side cell also gets no
                // railing above it.
                if (rand.m_188501_() < 0.12f) continue;
                placed |= SafeGen.setBlockIfAir(level, ox, oz, mp, bx, y, bz,
                        side == 0 ? DS : SB);
                // Railings appear only on the two side strips, one block above the deck, and only
                // into air.
                if (Math.abs(side) == 1 && rand.m_188501_() < 0.55f) {
                    // Iron bars railing
                    placed |= SafeGen.setBlockIfAir(level, ox, oz, mp, bx, y + 1, bz, BARS);
                }
            }
        }
        return placed;
    }

    private static boolean isWindow(int dx, int dz, int y, int size) {
        if (size < 4) return false;
        // Horizontal slit window strips
        int yMod = (y - 3) % 5;
        // Window rows are y 3, 4, 8, 9, 13, 14 and so on, which never meet the y % 5 == 0 bands
        // that the caller checks first. Java's % keeps the sign, so y below 3 gives a negative
        // remainder and no window.
        if (yMod != 0 && yMod != 1) return false;
        // Not at corners
        boolean cornerNS = dz == 0 || dz == size - 1;
        boolean cornerEW = dx == 0 || dx == size - 1;
        // Rejects only cells that lie on both an edge row and an edge column, meaning the four
        // corners.
        return !cornerNS || !cornerEW;
    }

    private static BlockState wallBlock(RandomSource rand, int y, int maxH) {
        // crackBias rises from 0 at the base toward 1 at the top row.
        float crackBias = (float) y / maxH;
        float r = rand.m_188501_();
        // The thresholds are cumulative over a single roll. At the base SB takes r < 0.25 and CSB
        // 0.25–0.40. Near the top SB reaches 0.35 and CSB 0.52, which swallows the whole DS band,
        // so DS stops appearing high up while the later states keep fixed shares.
        if (r < 0.25f + crackBias * 0.10f) return SB;      // stone bricks
        if (r < 0.40f + crackBias * 0.12f) return CSB;      // cracked stone bricks
        if (r < 0.52f) return DS;                            // old deepslate
        if (r < 0.62f) return CDS;                            // cracked deepslate
        if (r < 0.71f) return DB;                            // deepslate bricks
        if (r < 0.79f) return ANDESITE;                      // andesite
        if (r < 0.86f) return MSB;                           // mossy stone bricks
        if (r < 0.92f) return COBBLE;                        // cobblestone
        if (r < 0.97f) return PBS;                           // reinforced pillars
        // Both remaining branches return OBS, so every r of 0.97 or more yields it.
        if (r < 0.998f) return OBS;                          // obsidian veins
        return OBS;
    }
}
