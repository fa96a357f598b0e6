package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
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

/** Surface for the floodlands biome, chosen by height: dark mud below sea level, ash and grey
 * sand just above it, coral blocks on the low flats and red dirt or rust sand higher up. Dark mud
 * keeps two more layers of mud beneath it; everything else sits on stone. */
public final class FloodlandsSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 5065498835553240320L, N_GRAIN = 5065498753998342478L;

    private static final BlockState CORAL_A = Blocks.f_50579_.m_49966_();
    private static final BlockState CORAL_B = Blocks.f_50580_.m_49966_();
    private static final BlockState CORAL_C = Blocks.f_50581_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    private BlockState darkMud, ashSand, greySand, redDirt, rustSand;

    private synchronized void init() {
        if (darkMud != null) return;
        darkMud = KenshiBlocks.DARK_MUD.get().m_49966_();
        ashSand = KenshiBlocks.ASH_SAND.get().m_49966_();
        greySand = KenshiBlocks.GREY_SAND.get().m_49966_();
        redDirt = KenshiBlocks.RED_DRY_DIRT.get().m_49966_();
        rustSand = KenshiBlocks.RUST_SAND.get().m_49966_();
    }

    public FloodlandsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        return null; // unused, we place our own surface blocks
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Resolves the mod blocks before floodTop uses them. darkMud doubles as the resolved flag.
        init();
        WorldGenLevel level = ctx.m_159774_();
        int startX = ctx.m_159777_().m_123341_() >> 4 << 4;
        // Rounds down to the chunk's minimum corner: x = -5 gives -16.
        int startZ = ctx.m_159777_().m_123343_() >> 4 << 4;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dx = 0; dx < 16; dx++) {
            int x = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int z = startZ + dz;
                // Only FLOODLANDS columns are rewritten. Others in the chunk keep their blocks.
                if (KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, x, z) != KenshiBiomeType.FLOODLANDS)
                    continue;
                int y = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
                if (y < level.m_141937_()) continue;
                mp.m_122178_(x, y, z);
                BlockState solid = level.m_8055_(mp);
                if (!solid.m_280296_() || solid.m_60713_(Blocks.f_50752_)) continue;
                BlockState top = floodTop(x, y, z);
                level.m_7731_(mp, top, 2);
                placed = true;
                // Depths 1-2 take sub and depths 3-5 take stone, so only a dark mud top gets mud
                // under it.
                BlockState sub = top == darkMud ? darkMud : STONE;
                for (int d = 1; d <= 5; d++) {
                    int by = y - d;
                    if (by < level.m_141937_()) break;
                    mp.m_122178_(x, by, z);
                    BlockState b = level.m_8055_(mp);
                    // Stops at the first block that fails the same test as the top, so nothing
                    // under it changes.
                    if (!b.m_280296_() || b.m_60713_(Blocks.f_50752_)) break;
                    level.m_7731_(mp, d <= 2 ? sub : STONE, 2);
                }
            }
        }
        return placed;
    }

    private BlockState floodTop(int x, int y, int z) {
        // Height bands: below 63 dark mud, 63-67 ash or grey sand, 68-73 coral, 74 and up red dirt
        // or rust sand.
        if (y < 63) return darkMud; // below sea level
        // Sampled once and shared by the ash/grey and red/rust splits, so a zone that is ash sand
        // near water is red dirt on higher ground.
        double n = fbm(N_ZONE, x, z, 18.0, 3);
        if (y <= 67) {
            // just above sea level: ash sand mixed with grey sand
            return n > 0.0 ? ashSand : greySand;
        }
        if (y < 74) {
            // low flats: one of three coral blocks picked by a finer noise
            double g = fbm(N_GRAIN, x, z, 8.0, 2);
            // Coral split: g above 0.25 gives B, below -0.25 gives C, and anything in between
            // gives A.
            return g > 0.25 ? CORAL_B : g < -0.25 ? CORAL_C : CORAL_A;
        }
        // higher ground: red dirt or rust sand
        return n > 0.0 ? redDirt : rustSand;
    }
}
