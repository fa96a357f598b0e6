package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface paint for the Ashlands:
 *  1. Near island-cell edges an obsidian/blackstone rim with snow on top,
 *     over blackstone and deepslate.
 *  2. Elsewhere, obsidian haul paths take priority, then sculk corruption
 *     foci, then noise-driven obsidian, blackstone, grey sand or snowy tuff.
 *  3. Tuff and basalt beneath the painted top block.
 *  4. Short crying-obsidian pillars along the path edges.
 */
public final class AshlandsSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_TOP = 4707185609805877248L;
    private static final long PATH_SEED = 4707185609737851976L;  // haul paths
    private static final long SCULK_SEED = 4707185609788312651L; // corruption foci
    private static final long FENCE_SEED = 4707185609570340419L; // crying-obsidian pillars

    private static final BlockState TUFF = Blocks.f_152496_.m_49966_();
    private static final BlockState BASALT = Blocks.f_50137_.m_49966_();
    private static final BlockState BLACKSTONE = Blocks.f_50730_.m_49966_();
    private static final BlockState OBSIDIAN = Blocks.f_50080_.m_49966_();
    private static final BlockState CRYING = Blocks.f_50723_.m_49966_();
    private static final BlockState SNOW = Blocks.f_50125_.m_49966_();
    private static final BlockState DEEPSLATE = Blocks.f_152550_.m_49966_();
    private static final BlockState SCULK = Blocks.f_220855_.m_49966_();       // sculk
    private static final BlockState SCULK_CORE = Blocks.f_220857_.m_49966_();  // sculk catalyst

    private BlockState grey;

    /**
     * grey is resolved on first placement instead of in a static field. The cast requires the
     * registered block to be a SandBlock.
     */
    private void init() {
        if (grey == null) {
            grey = KenshiBlocks.GREY_SAND.get().m_49966_();
        }
    }

    public AshlandsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        return null; // the surface is painted in m_142674_ instead
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        init();
        WorldGenLevel level = ctx.m_159774_();
        // This rounds down to the chunk's min corner, also for negatives; x = -17 gives -32. The
        // loop then paints the whole 16x16 chunk.
        int startX = ctx.m_159777_().m_123341_() >> 4 << 4;
        int startZ = ctx.m_159777_().m_123343_() >> 4 << 4;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                // Only Ashlands columns are painted, so a chunk on a biome border is painted only
                // in part.
                if (KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, bx, bz) != KenshiBiomeType.ASHLANDS) {
                    continue;
                }
                // Heightmap minus one is the topmost block. A result below the build floor means
                // the column is empty.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) - 1;
                if (y < level.m_141937_()) {
                    continue;
                }
                mp.m_122178_(bx, y, bz);
                BlockState solid = level.m_8055_(mp);
                // Columns whose top fails m_280296_ or is f_50752_ are left unpainted. The same
                // test ends the subsurface loops below.
                if (!solid.m_280296_() || solid.m_60713_(Blocks.f_50752_)) {
                    continue;
                }
                // The rim band takes precedence over paths, sculk, noise and pillars, and ends
                // with continue.
                if (KenshiTerrainDensityFunction.cellEdgeDist(0L, WorldScale.ISLAND_SCALE, bx, bz) < 0.22) {
                    // Near the cell edge: an obsidian/blackstone rim.
                    BlockState ct = fbm(N_TOP, bx, bz, 9.0, 2) > 0.0 ? OBSIDIAN : BLACKSTONE;
                    // Flag 2 sends the change to clients without neighbour block updates.
                    level.m_7731_(mp, ct, 2);
                    placed = true;
                    mp.m_122178_(bx, y + 1, bz);
                    if (level.m_8055_(mp).m_60795_()) {
                        level.m_7731_(mp, SNOW, 2); // snow cap on the rim
                    }
                    // Blackstone over deepslate beneath the rim; paths, sculk
                    // and pillars are skipped here.
                    for (int d = 1; d <= 5; d++) {
                        int by = y - d;
                        if (by < level.m_141937_()) {
                            break;
                        }
                        mp.m_122178_(bx, by, bz);
                        BlockState b = level.m_8055_(mp);
                        if (!b.m_280296_() || b.m_60713_(Blocks.f_50752_)) {
                            break;
                        }
                        level.m_7731_(mp, d < 3 ? BLACKSTONE : DEEPSLATE, 2);
                    }
                    continue;
                }
                // Ash haul paths: the path centre takes priority over sculk and noise.
                double path = KenshiTerrainDensityFunction.channelNet(WorldScale.ISLAND_SCALE,
                        bx, bz, PATH_SEED, 0.22, 0.11);
                // Sculk corruption foci win over the noise layers.
                BlockState sculk = sculkAt(bx, bz);
                BlockState top;
                boolean snowy;
                // The priority order is path centre, then sculk focus, then noise. Noise obsidian
                // (> 0.55) sits inside a blackstone band (0.42..0.55).
                if (path > 0.62) {
                    top = OBSIDIAN;                 // scorched ash road
                    snowy = false;
                } else if (sculk != null) {
                    top = sculk;
                    snowy = false;
                } else {
                    double n = fbm(N_TOP, bx, bz, 14.0, 2);
                    if (n > 0.55) {
                        top = OBSIDIAN;             // obsidian patches
                        snowy = false;
                    } else if (n > 0.42) {
                        top = BLACKSTONE;           // blackstone fringe around them
                        snowy = false;
                    } else if (n < -0.52) {
                        top = grey;                 // pale ash drift
                        snowy = false;
                    } else {
                        top = TUFF;
                        snowy = true;
                    }
                }
                level.m_7731_(mp, top, 2);
                placed = true;
                if (snowy) {
                    mp.m_122178_(bx, y + 1, bz);
                    if (level.m_8055_(mp).m_60795_()) {
                        level.m_7731_(mp, SNOW, 2);
                    }
                }
                // Five layers are repainted, tuff for the first two and basalt for the next three.
                // The loop stops early at the first non-solid or f_50752_ block.
                for (int d = 1; d <= 5; d++) {
                    int by = y - d;
                    if (by < level.m_141937_()) {
                        break;
                    }
                    mp.m_122178_(bx, by, bz);
                    BlockState b = level.m_8055_(mp);
                    if (!b.m_280296_() || b.m_60713_(Blocks.f_50752_)) {
                        break;
                    }
                    level.m_7731_(mp, d < 3 ? TUFF : BASALT, 2);
                }
                // Sparse crying-obsidian pillars (0..3 tall) along the path edges.
                if (path > 0.4 && path < 0.6) {
                    long fh = KenshiBiomeComputer.cellHash(FENCE_SEED, bx, bz);
                    // Low five bits zero picks about 1 column in 32.
                    if ((fh & 31) == 0) {
                        // Bits 5..6 give 0..3; 0 means the chosen column gets no pillar. Pillar
                        // blocks overwrite whatever is above, with no air check.
                        int h = (int) ((fh >> 5) & 3);
                        for (int d = 1; d <= h; d++) {
                            mp.m_122178_(bx, y + d, bz);
                            level.m_7731_(mp, CRYING, 2);
                        }
                    }
                }
            }
        }
        return placed;
    }

    /**
     * Sculk corruption foci: ~24/256 of the 120-block cells host a sculk
     * catalyst core with a sculk halo, deterministic by cell hash so
     * neighbouring chunks agree on the same rot.
     */
    private BlockState sculkAt(int bx, int bz) {
        final int CELL = 120;
        int cx = Math.floorDiv(bx, CELL);
        int cz = Math.floorDiv(bz, CELL);
        // Jitter of ±32 around the cell centre plus a radius up to 14 can spill past the cell
        // edge, so the 3x3 neighbourhood is scanned. Where sites overlap, the first matching cell
        // in loop order wins.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                long h = KenshiBiomeComputer.cellHash(SCULK_SEED, cx + ox, cz + oz);
                // 24 of 256 hash values qualify, about 9.4% of cells.
                if ((h & 255) < 24) {
                    // Bits 8..13 shift the site -32..31 blocks from the cell centre (60, 60 in
                    // local coordinates).
                    double jx = (cx + ox + 0.5) * CELL + (((h >> 8) & 63) - 32);
                    double jz = (cz + oz + 0.5) * CELL + (((h >> 16) & 63) - 32);
                    double dx = bx - jx;
                    double dz = bz - jz;
                    double d = Math.sqrt(dx * dx + dz * dz);
                    double r = 7.0 + ((h >> 24) & 7); // 7..14 block corruption site
                    // The catalyst core covers 22% of the radius. For example, r 10 gives a core
                    // of distance under 2.2 and a sculk halo out to 10.
                    if (d < r * 0.22) {
                        return SCULK_CORE;
                    }
                    if (d < r) {
                        return SCULK;
                    }
                }
            }
        }
        return null;
    }
}
