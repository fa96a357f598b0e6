package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.RoadNetwork;
import com.alvidor.worldgen.landmark.LandmarkSites;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface repair pass: re-stamps the biome painter's surface (and the strata below it)
 * on the topmost terrain block of each column where it differs from what the painter
 * expects.
 *
 * <p>Excluded: cities, roads and landmark areas.
 */
public final class SurfaceRepairFeature extends Feature<NoneFeatureConfiguration> {
    /** Distance at which neighbouring biomes are compared; only uniform columns are repaired. */
    private static final int DEEP_CHECK = 32;

    public SurfaceRepairFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        // This rounds down to the chunk corner, and it floors negative coordinates too.
        int startX = (origin.m_123341_() >> 4) << 4;
        int startZ = (origin.m_123343_() >> 4) << 4;
        long seed = level.m_7328_();

        // City sites near this chunk — skip them.
        List<CitySites.City> cities = List.of();
        // Without an active biome source, no city, road or landmark exclusions are gathered, so
        // every column is open to repair.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs != null) {
            var tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
            // Lookups are centred on the middle of the chunk, 8 blocks in from the corner.
            cities = CitySites.nearby(seed, startX + 8, startZ + 8, tdf);
        }
        var plans = cities.isEmpty() ? List.<CityPlan>of()
                : cities.stream().map(c -> CityPlan.of(c, seed)).toList();
        // Road segments near this chunk — road columns are left alone.
        List<RoadNetwork.Seg> roads = List.of();
        // Roads and landmarks are only gathered on continents. Elsewhere those lists stay empty.
        if (bs != null && KenshiBiomeComputer.isContinents()) {
            roads = RoadNetwork.near(seed,
                    new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale()),
                    startX + 8, startZ + 8);
        }
        // Landmark sites in reach of this chunk, as {x, z, reach}.
        List<int[]> landmarks = new ArrayList<>();
        if (bs != null && KenshiBiomeComputer.isContinents()) {
            for (var lm : LandmarkSites.sites(seed,
                    new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale()))) {
                // This is the Chebyshev distance from the chunk centre, and the extra 16 reaches
                // past the farthest column of the chunk. A reach of 40 keeps sites that are under
                // 56 blocks away on both axes.
                if (Math.max(Math.abs(lm.x() - startX - 8), Math.abs(lm.z() - startZ - 8))
                        < lm.landmark().reach() + 16) {
                    landmarks.add(new int[]{lm.x(), lm.z(), lm.landmark().reach()});
                }
            }
        }

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean changed = false;
        // The biome map is the active source's, as the terrain's; with none, the default one.
        long seedOffset = bs != null ? bs.getSeedOffset() : 0L;
        int islandScale = bs != null ? bs.getIslandScale() : WorldScale.ISLAND_SCALE;

        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                boolean inCity = false;
                for (CityPlan p : plans) {
                    if (p.touches(bx, bz)) { inCity = true; break; }
                }
                if (inCity) continue;
                if (!roads.isEmpty() && RoadFeature.onRoad(roads, bx, bz)) continue; // pavement must stay
                boolean inLandmark = false;
                for (int[] l : landmarks) {
                    // The landmark area is a square, so a column is inside when both axis
                    // distances are at most the reach.
                    if (Math.max(Math.abs(l[0] - bx), Math.abs(l[1] - bz)) <= l[2]) {
                        inLandmark = true;
                        break;
                    }
                }
                if (inLandmark) continue;

                // Only columns whose biome is the same 32 blocks away in all four
                // directions; boundary columns are left untouched.
                KenshiBiomeType rawSelf = KenshiBiomeComputer.biomeAt(seedOffset, islandScale, bx, bz);
                // A column at x=100 is compared with x=132, x=68 and z±32. Any mismatch leaves the
                // column untouched.
                if (KenshiBiomeComputer.biomeAt(seedOffset, islandScale, bx + DEEP_CHECK, bz) != rawSelf
                        || KenshiBiomeComputer.biomeAt(seedOffset, islandScale, bx - DEEP_CHECK, bz) != rawSelf
                        || KenshiBiomeComputer.biomeAt(seedOffset, islandScale, bx, bz + DEEP_CHECK) != rawSelf
                        || KenshiBiomeComputer.biomeAt(seedOffset, islandScale, bx, bz - DEEP_CHECK) != rawSelf) continue;
                // Biomes without a painter are left alone.
                KenshiSurfaceFeature painter = KenshiSurfaceFeature.PAINTERS.get(rawSelf);
                if (painter == null) continue;
                // This heightmap ignores leaves, and the walk below then steps past anything else
                // that is not terrain.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) - 1;
                // Walk down to the topmost terrain block.
                int minY = level.m_141937_();
                while (y > minY) {
                    mp.m_122178_(bx, y, bz);
                    if (KenshiSurfaceFeature.isTerrain(level.m_8055_(mp))) break;
                    y--;
                }
                // Reaching minY means no terrain was found, and a block at minY itself is never
                // repaired.
                if (y <= minY) continue;
                mp.m_122178_(bx, y, bz);
                BlockState actual = level.m_8055_(mp);
                if (!actual.m_280296_() || actual.m_60713_(Blocks.f_50752_)) continue;
                BlockState expected = painter.pickSurface(bx, y, bz);
                // Block states are shared instances, so an identity comparison matches equal
                // states. Painters that return null, such as the swamp and South Wetlands ones,
                // are never repaired here.
                if (expected == null || actual == expected) continue; // already correct
                level.m_7731_(mp, expected, 2);
                changed = true;
                // Rebuild the painter's strata below the repaired top.
                int depth = painter.subsurfaceDepth();
                for (int sd = 1; sd <= depth; sd++) {
                    int by = y - sd;
                    if (by < minY) break;
                    mp.m_122178_(bx, by, bz);
                    BlockState b = level.m_8055_(mp);
                    if (!b.m_280296_() || b.m_60713_(Blocks.f_50752_)) break;
                    // Depths 1 through subsurfaceDepth follow the new top. The run stops at the
                    // first block that fails the solid test, which leaves gaps open.
                    level.m_7731_(mp, painter.strata(expected, sd, bx, by, bz), 2);
                }
            }
        }
        return changed;
    }
}
