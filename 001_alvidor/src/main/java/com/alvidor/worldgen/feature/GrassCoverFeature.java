/*
 * Scatters ground cover over one 16×16 chunk per call. For each column outside towns and roads,
 * the block beneath the surface is classed as lush or dry. A hash of seed, x and z then decides
 * whether the air cell above gets dry grass, short grass or a two-block tall plant. Dry ground is
 * covered only inside the high parts of a coarse bilinear patch noise. Town and road lists are
 * fetched once around the chunk centre and tested for every column.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.RoadNetwork;
import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Kenshi-style ground cover: places {@code alvidor:dry_grass} in patches on dry ground
 * and scatters sparse short grass / occasional tall grass on lush ground. Towns and roads
 * are skipped.
 *
 * <p>Every decision is a pure function of {@code (seed, x, z)}: same terrain → same grass.
 */
public final class GrassCoverFeature extends Feature<NoneFeatureConfiguration> {

    // Share of lush-ground columns that get grass.
    private static final double DENSITY_LUSH = 0.34;
    // Share of that lush cover that is tall grass rather than short grass.
    private static final double TALL_SHARE = 0.18;
    // Dry ground reads as irregular PATCHES, not a uniform dusting: dry grass only grows where a
    // low-frequency patch noise is high, and then at this density.
    private static final int DRY_PATCH_PERIOD = 20;
    private static final double DRY_PATCH_THRESHOLD = 0.58;
    private static final double DRY_PATCH_DENSITY = 0.32;

    public GrassCoverFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        // Nothing is placed unless continents mode is on and a KenshiBiomeSource is active. That
        // source's seed offset and island scale build the density function the town and road
        // lookups take.
        if (!KenshiBiomeComputer.isContinents()) return false;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return false;
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());

        // Shifting right and then left by 4 rounds down to a multiple of 16, negatives included: x
        // = -1 gives -16, so cx to cx+15 is the chunk holding the origin.
        int cx = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int cz = (ctx.m_159777_().m_123343_() >> 4) << 4;
        long seed = level.m_7328_();
        List<CitySites.City> towns = CitySites.nearby(seed, cx + 8, cz + 8, tdf);
        List<RoadNetwork.Seg> roads = RoadNetwork.near(seed, tdf, cx + 8, cz + 8);

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int placed = 0;
        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int x = cx + dx, z = cz + dz;
                if (inTown(x, z, towns) || onRoad(x, z, roads)) continue;
                int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                // Columns whose surface is at most one above the m_141937_ bound are skipped, so
                // the ground read at y - 1 always lies above that bound.
                if (y <= level.m_141937_() + 1) continue;
                mp.m_122178_(x, y - 1, z);
                BlockState ground = level.m_8055_(mp);
                boolean lush = isLushGround(ground);
                // Lush is tested first, so ground counts as dry only when it is not lush.
                boolean dry = !lush && isDryGround(ground);
                if (!lush && !dry) continue;
                double density;
                if (dry) {
                    // dry grass only grows inside the high-noise patches
                    if (patchNoise(seed, x, z) < DRY_PATCH_THRESHOLD) continue;
                    density = DRY_PATCH_DENSITY;
                } else {
                    density = DENSITY_LUSH;
                }
                // The low 16 bits drive the density roll and bits 16 to 31 drive the tall-grass
                // roll, so the two choices come from separate slices of one column hash.
                long h = mix(seed ^ ((long) x * -7046029254386353131L) ^ ((long) z * -4417276706812531889L));
                // With DENSITY_LUSH at 0.34 about a third of lush columns pass, and about 0.34 ×
                // 0.18 ≈ 6 % get tall grass when there is headroom.
                if (u01(h, 0) >= density) continue;
                mp.m_122178_(x, y, z);
                if (!level.m_8055_(mp).m_60795_()) continue;

                if (dry) {
                    level.m_7731_(mp, KenshiBlocks.DRY_GRASS.get().m_49966_(), 2);
                    placed++;
                } else if (u01(h, 16) < TALL_SHARE && y + 1 < level.m_151558_()
                        && level.m_8055_(mp.m_122178_(x, y + 1, z)).m_60795_()) {
                    // The tall-grass condition above moved mp to y + 1 to test the cell there, so
                    // mp is set back to y here and in the short-grass branch.
                    mp.m_122178_(x, y, z);
                    level.m_7731_(mp, Blocks.f_50359_.m_49966_()
                            .m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.LOWER), 2);
                    mp.m_122178_(x, y + 1, z);
                    level.m_7731_(mp, Blocks.f_50359_.m_49966_()
                            .m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER), 2);
                    placed++;
                } else {
                    mp.m_122178_(x, y, z);
                    level.m_7731_(mp, Blocks.f_50034_.m_49966_(), 2); // short grass
                    placed++;
                }
            }
        }
        return placed > 0;
    }

    private static boolean isLushGround(BlockState s) {
        return s.m_60713_(Blocks.f_50440_) || s.m_60713_(Blocks.f_50493_)
                || s.m_60713_(Blocks.f_50599_)
                || s.m_60713_(Blocks.f_152544_) || s.m_60713_(Blocks.f_220864_)
                || s.m_60713_(Blocks.f_152549_);
    }

    private static boolean isDryGround(BlockState s) {
        return s.m_60713_(Blocks.f_49992_) || s.m_60713_(Blocks.f_49993_)
                || s.m_60713_(Blocks.f_50546_) || s.m_60713_(Blocks.f_49994_)
                || s.m_60713_(Blocks.f_50352_);
    }

    /** Smooth value noise at a coarse scale; high = keep growing, low = bare dry patch. */
    private static double patchNoise(long seed, int x, int z) {
        // Bilinear blend of lattice values spaced DRY_PATCH_PERIOD blocks apart. x = 30 gives gx
        // 1.5, x0 1 and fx 0.5; x = -5 gives gx -0.25, x0 -1 and fx 0.75, so floor keeps fx in [0,
        // 1) for negatives too.
        double gx = x / (double) DRY_PATCH_PERIOD;
        double gz = z / (double) DRY_PATCH_PERIOD;
        int x0 = (int) Math.floor(gx), z0 = (int) Math.floor(gz);
        double fx = gx - x0, fz = gz - z0;
        double v00 = cellNoise(seed, x0, z0),     v10 = cellNoise(seed, x0 + 1, z0);
        double v01 = cellNoise(seed, x0, z0 + 1), v11 = cellNoise(seed, x0 + 1, z0 + 1);
        double top = v00 + (v10 - v00) * fx, bot = v01 + (v11 - v01) * fx;
        return top + (bot - top) * fz;
    }

    private static double cellNoise(long seed, int gx, int gz) {
        long h = mix(seed ^ 0x517CC1B727220A95L
                ^ ((long) gx * -7046029254386353131L) ^ ((long) gz * -4417276706812531889L));
        // The top 24 bits over 2^24 give [0, 1). Blending four such values keeps patchNoise in
        // that range, so the 0.58 threshold keeps its upper part.
        return (h >>> 40) / (double) (1 << 24); // 0..1
    }

    private static double u01(long h, int shift) {
        return ((h >>> shift) & 0xFFFFL) / 65535.0;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    private static boolean inTown(int x, int z, List<CitySites.City> towns) {
        for (CitySites.City c : towns) {
            double dx = x - c.cx(), dz = z - c.cz();
            // Towns are cleared with a 6-block margin past their radius, and comparing squares
            // avoids a square root.
            double rr = c.radius() + 6;
            if (dx * dx + dz * dz < rr * rr) return true;
        }
        return false;
    }

    private static boolean onRoad(int x, int z, List<RoadNetwork.Seg> segs) {
        for (RoadNetwork.Seg s : segs) {
            double dx = s.x2() - s.x1(), dz = s.z2() - s.z1();
            double len2 = dx * dx + dz * dz;
            // Projects the column onto the segment. Clamping t to [0, 1] makes points past either
            // end measure to that endpoint, and a zero-length segment uses t = 0, its first point.
            double t = len2 <= 0 ? 0 : ((x - s.x1()) * dx + (z - s.z1()) * dz) / len2;
            t = Math.max(0, Math.min(1, t));
            double cx = s.x1() + dx * t, cz = s.z1() + dz * t;
            // Half-width is interpolated from w1 to w2 along t, plus a 3-block margin: for w1 = 2
            // and w2 = 4 at t = 0.5, the column counts as road within 6 blocks.
            double half = s.w1() + (s.w2() - s.w1()) * t;
            if (Math.hypot(x - cx, z - cz) <= half + 3) return true;
        }
        return false;
    }
}
