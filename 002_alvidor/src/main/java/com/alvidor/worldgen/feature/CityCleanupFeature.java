package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Post-stamp pass over every nearby city's {@link CityPlan}: replaces hazard
 * blocks inside the city, clears trees from its territory, and regrades the
 * ground where trees were removed.
 */
public final class CityCleanupFeature extends Feature<NoneFeatureConfiguration> {

    public CityCleanupFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        if (!KenshiBiomeComputer.isContinents()) return false;
        KenshiBiomeSource biomeSource = KenshiBiomeSource.getActiveInstance();
        if (biomeSource == null) return false;
        WorldGenLevel level = ctx.m_159774_();
        long seed = level.m_7328_();
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(biomeSource.getSeedOffset(), biomeSource.getIslandScale());
        // Rounds down to the chunk's first block, including negatives: -5 becomes -16.
        int startX = ctx.m_159777_().m_123341_() >> 4 << 4;
        int startZ = ctx.m_159777_().m_123343_() >> 4 << 4;
        // Cities are looked up around the chunk's center column.
        List<CitySites.City> cities = CitySites.nearby(seed, startX + 8, startZ + 8, tdf);
        if (cities.isEmpty()) return false;
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        boolean placed = false;
        int clearUp = 32;
        // Each city makes its own pass over the chunk, so a later city can re-edit blocks an
        // earlier one set.
        for (CitySites.City city : cities) {
            CityPlan plan = CityPlan.of(city, seed);
            int baseY = city.flatY();
            for (int dx = 0; dx < 16; dx++) {
                int bx = startX + dx;
                for (int dz = 0; dz < 16; dz++) {
                    int bz = startZ + dz;
                    CityPlan.Zone zone = plan.zoneAt(bx, bz);
                    int gy = baseY + plan.relief(bx, bz);
                    // Inside the city, scan from a few blocks under the ground line up to clearUp above it.
                    if (zone != CityPlan.Zone.OUT) for (int y = gy - 6; y <= gy + clearUp; y++) {
                        mpos.m_122178_(bx, y, bz);
                        BlockState st = level.m_8055_(mpos);
                        // Fluids and the two listed blocks are hazards: stone at or below the
                        // ground line, wall material in wall/tower zones above it, air elsewhere.
                        boolean hazard = !st.m_60819_().m_76178_()
                                || st.m_60713_(Blocks.f_50083_) || st.m_60713_(Blocks.f_50450_);
                        if (hazard) {
                            boolean solidZone = zone == CityPlan.Zone.WALL || zone == CityPlan.Zone.TOWER;
                            // At or below gy, hazards become the same block the regrade step
                            // writes.
                            level.m_7731_(mpos, y <= gy ? Blocks.f_50069_.m_49966_()
                                    : solidZone ? CityWallFeature.wallBlock(city.faction()) : Blocks.f_50016_.m_49966_(), 2);
                            placed = true;
                        }
                    }
                    // Tree clearing covers the whole territory.
                    if (!plan.inTerritory(bx, bz)) continue;
                    boolean inLot = plan.lotAt(bx, bz) != null;
                    // The top motion-blocking block of the column.
                    int colTop = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz) - 1;
                    // The scan reaches at least 24 above the base line, even where the heightmap
                    // is lower.
                    int treeTop = Math.max(baseY + 24, colTop);
                    boolean sawTree = false;
                    // The scan starts from the flat base line, not from the relief-adjusted gy.
                    for (int y = baseY - 6; y <= treeTop; y++) {
                        // Lots keep whatever sits up to 16 blocks above the base line.
                        if (inLot && y <= baseY + 16) continue;
                        mpos.m_122178_(bx, y, bz);
                        BlockState st = level.m_8055_(mpos);
                        // A block matching either tag is removed.
                        if (st.m_204336_(BlockTags.f_13106_)
                                || st.m_204336_(BlockTags.f_13035_)) {
                            level.m_7731_(mpos, Blocks.f_50016_.m_49966_(), 2);
                            placed = true;
                            sawTree = true;
                        }
                    }
                    // Where a tree was removed inside the city (not in yards or lots),
                    // turn the tagged ground under it into stone.
                    if (sawTree && zone != CityPlan.Zone.OUT && zone != CityPlan.Zone.YARD && !inLot) {
                        // Regrades four blocks, gy-3 through gy.
                        for (int y = gy - 3; y <= gy; y++) {
                            mpos.m_122178_(bx, y, bz);
                            BlockState st = level.m_8055_(mpos);
                            if (st.m_204336_(BlockTags.f_144274_)) {
                                level.m_7731_(mpos, Blocks.f_50069_.m_49966_(), 2);
                                placed = true;
                            }
                        }
                    }
                }
            }
        }
        // True if any block changed for any city.
        return placed;
    }
}
