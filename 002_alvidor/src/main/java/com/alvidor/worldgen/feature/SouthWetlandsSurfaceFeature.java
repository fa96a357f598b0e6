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
 * South Wetlands surface: sand flats (sand + red-sand patches, gravel grain) and
 * colour-banded ridges from Y65 up.
 */
public final class SouthWetlandsSurfaceFeature extends KenshiSurfaceFeature {

    // Noise salts.
    private static final long N_PATCH = 6005373426419909448L;
    private static final long N_GRAIN = 6005373388049172814L;

    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState RED_SAND = Blocks.f_49993_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    // Ridge band cycle, indexed by y modulo 16.
    private static final BlockState[] BANDS = {
            Blocks.f_50287_.m_49966_(),
            Blocks.f_50295_.m_49966_(),
            Blocks.f_50352_.m_49966_(),
            Blocks.f_50288_.m_49966_(),
            Blocks.f_50301_.m_49966_(),
            Blocks.f_50288_.m_49966_(),
            Blocks.f_50352_.m_49966_(),
            Blocks.f_50291_.m_49966_(),
            Blocks.f_50287_.m_49966_(),
            Blocks.f_152497_.m_49966_(),
            Blocks.f_50295_.m_49966_(),
            Blocks.f_50299_.m_49966_(),
            Blocks.f_50301_.m_49966_(),
            Blocks.f_50288_.m_49966_(),
            Blocks.f_50352_.m_49966_(),
            Blocks.f_50295_.m_49966_(),
    };

    /** Surface height from which a column is painted as a banded ridge. */
    private static final int RIDGE_Y = 65;

    public SouthWetlandsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /** No per-block surface; the full override below paints this biome. */
    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Returning null also makes the repair pass leave this biome alone, because that pass
        // skips any column with no expected surface.
        return null;
    }

    /** Sand below {@link #RIDGE_Y}, banded block from there up. */
    @Override
    protected BlockState farSurface(int x, int y, int z) {
        return y < RIDGE_Y ? Blocks.f_49992_.m_49966_() : Blocks.f_50288_.m_49966_();
    }

    /**
     * Paints every South Wetlands column of the chunk: banded ridges at or above
     * {@link #RIDGE_Y}, sand flats over sandstone and stone below it.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        var level = ctx.m_159774_();
        // This rounds down to the chunk's minimum corner. The arithmetic shift floors negatives
        // too, so x = -5 gives -16.
        int startX = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int startZ = (ctx.m_159777_().m_123343_() >> 4) << 4;
        int minY = level.m_141937_();
        var mp = new net.minecraft.core.BlockPos.MutableBlockPos();
        boolean placed = false;

        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                // Only columns whose own biome is South Wetlands are painted, so a chunk that
                // straddles a border is only partly painted.
                if (KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, bx, bz)
                        != com.alvidor.worldgen.KenshiBiomeType.SOUTH_WETLANDS) continue;

                // The heightmap value minus one is the topmost block. A column with nothing above
                // the world bottom is skipped.
                int y = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz) - 1;
                if (y < minY) continue;
                mp.m_122178_(bx, y, bz);
                BlockState solid = level.m_8055_(mp);
                // A column is painted only if its top passes the solid test and is not the
                // excluded block. The same test stops every downward run below.
                if (!solid.m_280296_() || solid.m_60713_(Blocks.f_50752_)) continue;

                if (y >= RIDGE_Y) {
                    // High ridge: up to 15 blocks of colour bands down the solid column.
                    for (int yy = y; yy >= minY && yy >= y - 14; yy--) {
                        mp.m_122178_(bx, yy, bz);
                        BlockState b = level.m_8055_(mp);
                        if (!b.m_280296_() || b.m_60713_(Blocks.f_50752_)) break;
                        // The floored modulo keeps the index in 0..15 for negative Y. For yy = -3,
                        // -3 % 16 = -3 and (-3 + 16) % 16 = 13. Bands follow absolute Y, so
                        // stripes line up across columns.
                        level.m_7731_(mp, BANDS[(yy % BANDS.length + BANDS.length) % BANDS.length], 2);
                    }
                    placed = true;
                    continue;
                }

                // Low flat: sand in broad patches with red sand and gravel grain,
                // over a sandstone sheet into stone.
                double grain = fbm(N_GRAIN, bx, bz, 6, 2);
                double patch = fbm(N_PATCH, bx, bz, 26, 3);
                // Gravel grain takes priority over the patches and fills the thin band where the
                // fine grain noise is near zero.
                BlockState top = Math.abs(grain) < 0.05 ? GRAVEL
                        : (patch > 0.35 ? RED_SAND : SAND);
                level.m_7731_(mp, top, 2);
                placed = true;
                // Depths 1 and 2 become sandstone and depths 3 and 4 stone. With the top at Y60,
                // that gives sandstone at 59 and 58 and stone at 57 and 56.
                for (int d = 1; d <= 4; d++) {
                    int by = y - d;
                    if (by < minY) break;
                    mp.m_122178_(bx, by, bz);
                    BlockState b = level.m_8055_(mp);
                    if (!b.m_280296_() || b.m_60713_(Blocks.f_50752_)) break;
                    level.m_7731_(mp, d <= 2 ? SANDSTONE : STONE, 2);
                }
            }
        }
        return placed;
    }
}
