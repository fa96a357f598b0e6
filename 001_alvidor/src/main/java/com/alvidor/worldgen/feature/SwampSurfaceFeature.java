package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Swamp — boggy ground that <b>gives way to water</b>. Below sea level the floor is
 * clay or mud; close to water the top is grass with scattered <b>mangrove roots</b>,
 * a little further out mud, and elsewhere grass with podzol and dirt patches. Dry
 * grass, podzol and dirt tops carry a sparse <b>moss carpet</b>. Beneath the top
 * lies mud or dirt, then tuff.
 */
public final class SwampSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 6005340428605279823L;
    private static final long N_WET  = 6005340428554882639L; // mangrove roots near water
    private static final long N_MOSS = 6005340428387177299L; // sparse moss carpet

    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState PODZOL = Blocks.f_50599_.m_49966_();
    private static final BlockState MUD = Blocks.f_220864_.m_49966_();
    private static final BlockState CLAY = Blocks.f_50129_.m_49966_();
    private static final BlockState TUFF = Blocks.f_152496_.m_49966_();
    private static final BlockState ROOTS = Blocks.f_220834_.m_49966_();
    private static final BlockState MOSS_CARPET = Blocks.f_152543_.m_49966_();
    private static final int[][] DIRS = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};

    private static final int SEA = 63;

    public SwampSurfaceFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    /**
     * Returns null so SurfaceRepairFeature skips swamp columns; this class paints its own surface
     * in m_142674_.
     */
    @Override protected BlockState pickSurface(int x, int y, int z) { return null; }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        int startX = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int startZ = (ctx.m_159777_().m_123343_() >> 4) << 4;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                // Unlike the repair pass, every column whose raw biome is SWAMP is painted, with
                // no border check.
                if (KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, bx, bz) != KenshiBiomeType.SWAMP) continue;
                // OCEAN_FLOOR_WG ignores water, so under a pond y is the submerged floor block
                // itself.
                int y = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz) - 1;
                if (y < level.m_141937_()) continue;
                mp.m_122178_(bx, y, bz);
                BlockState solid = level.m_8055_(mp);
                if (!solid.m_280296_() || solid.m_60713_(Blocks.f_50752_)) continue;
                BlockState top = swampTop(level, bx, y, bz);
                level.m_7731_(mp, top, 2);
                placed = true;
                // sparse moss carpet on the dry bog (per-block noise so it scatters)
                if (y > SEA && (top == GRASS || top == PODZOL || top == DIRT)
                        && speckle(N_MOSS, bx, bz, 5.0, 0.12)) {
                    mp.m_122178_(bx, y + 1, bz);
                    if (level.m_8055_(mp).m_60795_()) level.m_7731_(mp, MOSS_CARPET, 2);
                }
                // Wet tops (MUD, CLAY, ROOTS) get mud beneath, the rest dirt. Depths 1–3 take the
                // soil and 4–6 TUFF: a top at y=70 gives soil at 69–67 and tuff at 66–64. The walk
                // stops early at a cave, bedrock or minY.
                BlockState soil = (top == MUD || top == CLAY || top == ROOTS) ? MUD : DIRT;
                for (int d = 1; d <= 6; d++) {
                    int by = y - d;
                    if (by < level.m_141937_()) break;
                    mp.m_122178_(bx, by, bz);
                    BlockState b = level.m_8055_(mp);
                    if (!b.m_280296_() || b.m_60713_(Blocks.f_50752_)) break;
                    level.m_7731_(mp, d <= 3 ? soil : TUFF, 2);
                }
            }
        }
        return placed;
    }

    /** Surface by situation: deep → clay, below sea level → mud, near water → grass/roots, then mud, else podzol/dirt/grass. */
    private BlockState swampTop(WorldGenLevel level, int x, int y, int z) {
        // below sea level, paint the bog floor: clay where deep, mud in the shallows.
        if (y <= 60) return CLAY;
        if (y < SEA) return MUD;                 // sodden shore / future bog floor
        // Only tops at 63 or higher reach the noise and water checks; 60 and below is CLAY, and
        // 61–62 MUD.
        double n = fbm(N_ZONE, x, z, 20.0, 3);
        int dw = distToWater(level, x, z);
        if (dw <= 2) return Math.abs(fbm(N_WET, x, z, 8.0, 2)) < 0.07 ? ROOTS : GRASS; // lush bog edge
        if (dw <= 8) return MUD;
        // With no low floor in reach, dw is 99 and the zone noise decides: n=0.6 gives PODZOL,
        // n=-0.6 DIRT, n=0 GRASS.
        if (n > 0.58) return PODZOL;
        if (n < -0.58) return DIRT;
        return GRASS;
    }

    /** Smallest ring radius (3, 5 or 8) with a neighbouring column whose floor lies below sea level; 99 if none. */
    private int distToWater(WorldGenLevel level, int x, int z) {
        int best = 99;
        // Probes the eight straight and diagonal offsets at each radius, nearest ring first, and
        // returns on the first ring with a hit. Diagonals lie r·√2 away, so r=8 reaches about 11
        // blocks. That is up to 24 heightmap reads per column.
        for (int r : new int[]{3, 5, 8}) {
            for (int[] d : DIRS) {
                int hy = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x + d[0] * r, z + d[1] * r) - 1;
                // Any neighbour floor below SEA counts, whether or not water actually sits on it.
                if (hy < SEA) { best = Math.min(best, r); break; }
            }
            if (best < 99) break;
        }
        return best;
    }
}
