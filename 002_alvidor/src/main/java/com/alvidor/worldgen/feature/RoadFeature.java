package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.RoadNetwork;
import com.mojang.serialization.Codec;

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
 * Lays the continents road network column by column. For every column within a segment corridor the
 * {@link RoadNetwork} elevation profile is cut into or filled onto the terrain and paved. Town areas
 * are skipped, water is crossed on a constant-height deck with stone piers, and deep cuts become
 * tunnels.
 *
 * <p>Slopes: beyond the road edge a shoulder falls away one block per block of distance; terrain above
 * it is cleared down to the shoulder, terrain below it is filled up to the shoulder.
 */
public final class RoadFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Sea level. Columns whose top solid block is below it count as water, and cleared cells at or
     * below it become water instead of air.
     */
    private static final int SEA = 63;
    private static final int TUNNEL_H = 5; // carriageway height cleared inside a tunnel

    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    /**
     * Width of the sloped band beyond the paved edge (half width + 1). Columns farther out are not
     * touched.
     */
    private static final int SHOULDER = 8;
    private static final BlockState TRACK = Blocks.f_49994_.m_49966_();
    private static final BlockState WORN = Blocks.f_50546_.m_49966_();
    private static final BlockState DECK = Blocks.f_50222_.m_49966_();
    private static final BlockState RAIL = Blocks.f_50609_.m_49966_();
    private static final BlockState TORCH = Blocks.f_50081_.m_49966_();

    public RoadFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /** True when (x,z) lies within the painted corridor of any segment. */
    public static boolean onRoad(List<RoadNetwork.Seg> segs, int x, int z) {
        for (RoadNetwork.Seg s : segs) {
            double[] r = project(x, z, s);
            // This uses the same corridor that gets paved (half width plus one block). The
            // shoulder is not included.
            if (r[0] <= r[2] + 1.0) return true;
        }
        return false;
    }

    /** Closest point on a segment: r = {distance, roadY, halfWidth, grade}. */
    private static double[] project(double px, double pz, RoadNetwork.Seg s) {
        double dx = s.x2() - s.x1(), dz = s.z2() - s.z1();
        double len2 = dx * dx + dz * dz, len = Math.sqrt(len2);
        // t locates the foot of the perpendicular along the segment, and a zero-length segment
        // projects onto its start. Clamping t to [0,1] measures points past an end to that
        // endpoint, which gives corridors round ends. Example: segment (0,0)-(10,0) and point
        // (15,3) give t = 1.5, clamped to 1, so d = hypot(5,3) ≈ 5.83.
        double t = len2 <= 0 ? 0 : ((px - s.x1()) * dx + (pz - s.z1()) * dz) / len2;
        t = Math.max(0, Math.min(1, t));
        double cx = s.x1() + dx * t, cz = s.z1() + dz * t;
        double d = Math.hypot(px - cx, pz - cz);
        double y = s.y1() + (s.y2() - s.y1()) * t;
        double half = s.w1() + (s.w2() - s.w1()) * t;
        // Rise over horizontal length. A zero-length segment reports 1.0.
        double grade = len <= 0 ? 1.0 : Math.abs(s.y2() - s.y1()) / len;
        return new double[]{d, y, half, grade};
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        if (!KenshiBiomeComputer.isContinents()) return false;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return false;

        WorldGenLevel level = ctx.m_159774_();
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        long seed = level.m_7328_();

        // Snap to the chunk's minimum corner. The loops cover exactly this 16x16 chunk, and road
        // and town lookups are centred on it.
        int startX = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int startZ = (ctx.m_159777_().m_123343_() >> 4) << 4;
        List<RoadNetwork.Seg> segs = RoadNetwork.near(seed, tdf, startX + 8, startZ + 8);
        if (segs.isEmpty()) return false;
        List<CitySites.City> towns = CitySites.nearby(seed, startX + 8, startZ + 8, tdf);
        CityPlan[] plans = new CityPlan[towns.size()];
        for (int i = 0; i < towns.size(); i++) plans[i] = CityPlan.of(towns.get(i), seed);

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                // Nearest road; if inside none, nothing to do.
                RoadNetwork.Seg best = null;
                double bestDist = Double.MAX_VALUE;
                double by = 0, half = 0;
                for (RoadNetwork.Seg s : segs) {
                    double[] r = project(bx, bz, s);
                    // Strict comparison, so on a tie the earlier segment wins. Height and half
                    // width come from the nearest segment, not the widest.
                    if (r[0] < bestDist) {
                        bestDist = r[0];
                        by = r[1];
                        half = r[2];
                        best = s;
                    }
                }
                // Example: half 2.5 paves out to distance 3.5 and shapes the shoulder out to 11.5.
                // Beyond that the column is skipped.
                if (best == null || bestDist > half + 1.0 + SHOULDER) continue;
                // Never disturb a town.
                boolean inCity = false;
                for (CityPlan p : plans) if (p.touches(bx, bz)) {
                    inCity = true;
                    break;
                }
                if (inCity) continue;

                // The road surface is the interpolated profile height rounded to the nearest
                // block.
                int trackY = (int) Math.round(by);
                // The heightmap gives the first free y, so minus one is the top solid block. Water
                // above it is ignored, which lets water columns be detected below.
                int terrainTop = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz) - 1;

                // Shoulder beyond the road edge: shave or build the terrain to a slope that drops one
                // block per block of distance from the road, keeping the existing surface block.
                if (bestDist > half + 1.0) {
                    // Shoulders over water are left alone.
                    if (terrainTop < SEA) continue;
                    // Example: bestDist 6.4 with half 2.5 gives s = 2.9 and slopeY = 3, so the
                    // shoulder sits 3 blocks above or below trackY.
                    double s = bestDist - (half + 1.0);
                    int slopeY = (int) Math.round(s); // +1 per block off-road
                    BlockState surf = level.m_8055_(mp.m_122178_(bx, terrainTop, bz));
                    BlockState under = level.m_8055_(mp.m_122178_(bx, terrainTop - 1, bz));
                    if (!surf.m_280296_()) continue;
                    // Terrain within slopeY of trackY, above or below, is already on the slope and
                    // is left as it is.
                    if (terrainTop > trackY + slopeY) {
                        // Hillside cut: clear down to the shoulder slope.
                        int top = trackY + slopeY;
                        for (int y = top + 1; y <= terrainTop; y++) clearTo(level, mp, bx, y, bz);
                        set(level, mp, bx, top, bz, surf);
                        placed = true;
                    } else if (terrainTop < trackY - slopeY) {
                        // Valley fill: build up to the shoulder slope with the subsurface block,
                        // or stone when that is not solid.
                        int top = trackY - slopeY;
                        BlockState fill = under.m_280296_() ? under : STONE;
                        for (int y = terrainTop; y < top; y++) set(level, mp, bx, y, bz, fill);
                        set(level, mp, bx, top, bz, surf);
                        placed = true;
                    }
                    continue;
                }
                // core is the carriageway. The one-block ring from half to half + 1 is the edge
                // that gets curb or rail.
                boolean core = bestDist <= half;
                boolean water = terrainTop < SEA; // sea or lake bed under the road

                // Paving for dry land: worn on abandoned roads, track on the carriageway,
                // a biome-dependent curb at the edge.
                KenshiBiomeType biome = KenshiBiomeComputer.biomeAt(bs.getSeedOffset(), bs.getIslandScale(), bx, bz);
                // Abandoned segments are worn across the full width, including the edge.
                BlockState topBlock = best.abandoned() ? WORN
                        : core ? TRACK : curbBlock(biome);

                if (water) {
                    // Bridge deck at constant height.
                    if (core) {
                        set(level, mp, bx, trackY, bz, DECK);
                        // Stone piers on a coarse grid.
                        boolean pier = Math.floorMod(bx, 7) < 2 && Math.floorMod(bz, 7) < 2;
                        // Piers are 2x2 columns on a 7-block grid in world coordinates. floorMod
                        // keeps the grid continuous across negative coordinates. A pier fills from
                        // under the deck down to just above the ground top.
                        if (pier) {
                            for (int y = trackY - 1; y > terrainTop; y--)
                                set(level, mp, bx, y, bz, STONE);
                        }
                        // Headroom above the deck.
                        for (int y = trackY + 1; y <= trackY + 4; y++) clearTo(level, mp, bx, y, bz);
                    } else {
                        set(level, mp, bx, trackY, bz, DECK);
                        set(level, mp, bx, trackY + 1, bz, RAIL);
                    }
                    placed = true;
                    continue;
                }

                int deep = terrainTop - trackY; // height of terrain above the road surface
                // CUT_TO_TUNNEL is 13. Terrain 13 or more above the road surface is bored through
                // rather than cut open.
                if (deep >= CUT_TO_TUNNEL) {
                    // Tunnel: pave the floor, clear the carriageway and place sparse torches along the edge.
                    set(level, mp, bx, trackY - 1, bz, STONE);
                    set(level, mp, bx, trackY, bz, topBlock);
                    // Only TUNNEL_H blocks above the road are cleared, so the rock above stays as
                    // the roof.
                    for (int y = trackY + 1; y <= trackY + TUNNEL_H; y++) clearTo(level, mp, bx, y, bz);
                    // Torches go on the outermost paved block: the edge ring, or the last block of
                    // a carriageway with no ring. The mod-11 hash spaces them sparsely and places
                    // them the same way every time.
                    boolean rim = !core || bestDist >= half - 1.0;
                    if (rim && Math.floorMod(bx * 7 + bz * 13, 11) == 0)
                        set(level, mp, bx, trackY + 1, bz, TORCH);
                } else {
                    // Open road: fill up to the surface, pave the road, clear the column.
                    for (int y = terrainTop + 1; y < trackY; y++) set(level, mp, bx, y, bz, STONE);
                    set(level, mp, bx, trackY - 1, bz, STONE);
                    set(level, mp, bx, trackY, bz, topBlock);
                    // Clear headroom above the road or the cut terrain, whichever is higher.
                    int clearTop = Math.max(terrainTop, trackY) + HEADROOM;
                    // Example: road at 70 and ground at 78 clear 71..82. Any cut shallower than 13
                    // is opened fully, with HEADROOM more on top.
                    for (int y = trackY + 1; y <= clearTop; y++) clearTo(level, mp, bx, y, bz);
                }
                placed = true;
            }
        }
        // True when at least one column in this chunk was changed.
        return placed;
    }

    /**
     * Air kept above the higher of road and ground on open roads.
     */
    private static final int HEADROOM = 4;
    // Terrain at least this far above the road is tunnelled instead of cut open.
    private static final int CUT_TO_TUNNEL = HEADROOM + 9;

    /** Writes a block state with update flag 2. */
    private static void set(WorldGenLevel level, BlockPos.MutableBlockPos mp,
                            int x, int y, int z, BlockState st) {
        mp.m_122178_(x, y, z);
        // Flag 2 sends the change to clients without neighbour updates.
        level.m_7731_(mp, st, 2);
    }

    /** Hollow: air above sea level, water at or below it. */
    private static void clearTo(WorldGenLevel level, BlockPos.MutableBlockPos mp,
                                int x, int y, int z) {
        mp.m_122178_(x, y, z);
        // Cells that are already air are left untouched.
        if (!level.m_8055_(mp).m_60795_())
            level.m_7731_(mp, y <= SEA ? WATER : AIR, 2);
    }

    /** Curb material at the road edge, chosen by biome name. */
    private static BlockState curbBlock(KenshiBiomeType b) {
        // Matches substrings of the enum constant name. Groups are tested in order, the first
        // match wins, and unmatched biomes get the last block.
        String n = b.name();
        if (n.contains("DESERT") || n.contains("SAND") || n.contains("SKIM") || n.contains("DUNE")
                || n.contains("HOOK") || n.contains("BAST") || n.contains("HENG"))
            return Blocks.f_50471_.m_49966_();
        if (n.contains("ASH") || n.contains("DEAD") || n.contains("BLACK") || n.contains("SONOROUS")
                || n.contains("OBSID") || n.contains("VOLCAN"))
            return Blocks.f_50734_.m_49966_();
        if (n.contains("SWAMP") || n.contains("FLOOD") || n.contains("WETLAND") || n.contains("OKRAN")
                || n.contains("GARDEN") || n.contains("FOREST") || n.contains("VALLEY"))
            return Blocks.f_50079_.m_49966_();
        return Blocks.f_50652_.m_49966_();
    }
}
