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
 * Surface layer for Okran's Pride. Rewrites the top of every column in the
 * biome: clay, sand or gravel below sea level, grass with dirt patches just
 * above it, grass with coarse-dirt patches higher up, and a shallow soil layer
 * beneath. Fully deterministic, position-only.
 */
public final class OkransPrideSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 5715158474964223232L;
    private static final long N_VEIN = 5715158496555911424L;

    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState CLAY = Blocks.f_50129_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    /** Sea level. */
    private static final int SEA = 63;

    public OkransPrideSurfaceFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    // Unused: this feature does its own placement in m_142674_.
    @Override
    protected BlockState pickSurface(int wx, int wy, int wz) {
        return null;
    }

    // Scans every column of the chunk, keeps only Okran's Pride columns, and
    // rewrites the top block plus up to five solid blocks below it.
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel world = ctx.m_159774_();
        // Rounds down to the chunk corner. The shift floors, so x -5 gives -16, not 0.
        int ox = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int oz = (ctx.m_159777_().m_123343_() >> 4) << 4;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dx = 0; dx < 16; dx++) {
            int wx = ox + dx;
            for (int dz = 0; dz < 16; dz++) {
                int wz = oz + dz;
                if (KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, wx, wz)
                        != KenshiBiomeType.OKRANS_PRIDE) continue;
                // The heightmap value is one above the topmost block, so subtracting 1 lands on
                // that block.
                int surfY = world.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, wx, wz) - 1;
                if (surfY < world.m_141937_()) continue;
                mp.m_122178_(wx, surfY, wz);
                BlockState prevState = world.m_8055_(mp);
                // Columns whose top is not solid, or is f_50752_, are skipped entirely, including
                // the layers beneath.
                if (!prevState.m_280296_() || prevState.m_60713_(Blocks.f_50752_)) continue;

                BlockState surf = prideTop(wx, surfY, wz);
                world.m_7731_(mp, surf, 2);
                placed = true;
                // Grass and coarse tops sit on dirt, and shore blocks repeat themselves beneath. A
                // DIRT top falls through to stone.
                BlockState sub = (surf == GRASS || surf == COARSE) ? DIRT
                        : (surf == GRAVEL || surf == SAND || surf == CLAY) ? surf : STONE;
                // Depths 1 and 2 get the sub block and depths 3 to 5 get stone. The layer ends
                // early at the first non-solid or f_50752_ block, so caves and overhangs cut it
                // short.
                for (int depth = 1; depth <= 5; depth++) {
                    int y = surfY - depth;
                    if (y < world.m_141937_()) break;
                    mp.m_122178_(wx, y, wz);
                    BlockState prev = world.m_8055_(mp);
                    if (!prev.m_280296_() || prev.m_60713_(Blocks.f_50752_)) break;
                    world.m_7731_(mp, depth <= 2 ? sub : STONE, 2);
                }
            }
        }
        // False only when no column in the chunk was rewritten.
        return placed;
    }

    /** Top block for a column: shore mix below sea level, grass with dirt or coarse-dirt patches above. */
    private BlockState prideTop(int wx, int wy, int wz) {
        // Shore noise above 0.3 gives clay, below -0.3 gives gravel, otherwise sand. It only
        // decides the block below sea level.
        double shore = fbm(N_VEIN, wx, wz, 9.0, 2);
        if (wy < SEA) {
            if (shore > 0.3) return CLAY;
            return shore < -0.3 ? GRAVEL : SAND;
        }
        double zone = fbm(N_ZONE, wx, wz, 22.0, 3);
        // y 63 to 67 is the near-shore band, where only strongly negative zone noise (< -0.45)
        // leaves bare dirt. Higher up, coarse dirt needs zone > 0.5.
        if (wy <= SEA + 4) return zone < -0.45 ? DIRT : GRASS;
        if (zone > 0.5) return COARSE;
        return GRASS;
    }
}
