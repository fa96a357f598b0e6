package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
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
 * Places the road network in a chunk: decks and piers over water, tunnels where the ground
 * rises far above the road, and embankments with cleared headroom elsewhere.
 */
public final class RoadFeature extends Feature<NoneFeatureConfiguration> {

    // Sea level.
    private static final int SEA = 63;
    // Tunnel height, headroom above the roadbed, and how far the ground must rise above
    // the roadbed before the road tunnels.
    private static final int TUNNEL_H = 5, HEADROOM = 4, CUT_TO_TUNNEL = 13;

    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState TRACK = Blocks.f_49994_.m_49966_();
    private static final BlockState WORN = Blocks.f_50546_.m_49966_();
    private static final BlockState DECK = Blocks.f_50222_.m_49966_();
    private static final BlockState RAIL = Blocks.f_50609_.m_49966_();
    private static final BlockState TORCH = Blocks.f_50081_.m_49966_();

    public RoadFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Roads exist only in continents mode. In any other world mode, or with no active biome
        // source, the chunk is left untouched.
        if (!KenshiBiomeComputer.isContinents()) return false;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return false;
        WorldGenLevel level = ctx.m_159774_();
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        long seed = level.m_7328_();
        // Shifting right then left rounds down to the chunk corner, also for negatives: -5 becomes
        // -16. The network and nearby cities are then queried at the chunk centre, corner + 8.
        int startX = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int startZ = (ctx.m_159777_().m_123343_() >> 4) << 4;
        List<RoadNetwork.Seg> segs = RoadNetwork.near(seed, tdf, startX + 8, startZ + 8);
        if (segs.isEmpty()) return false;
        // Roads are not drawn on columns covered by a nearby city plan.
        List<CitySites.City> towns = CitySites.nearby(seed, startX + 8, startZ + 8, tdf);
        // Plans are built once per chunk, not once per column.
        CityPlan[] plans = new CityPlan[towns.size()];
        for (int i = 0; i < towns.size(); i++) {
            plans[i] = CityPlan.of(towns.get(i), seed);
        }
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                // Nearest-segment test over every segment in range.
                RoadNetwork.Seg best = null;
                double bestDist = Double.MAX_VALUE;
                double roadY = 0.0, half = 0.0, grade = 0.0;
                // Because the test is a strict <, an exact tie keeps the segment that comes first
                // in the list.
                for (RoadNetwork.Seg s : segs) {
                    double[] r = project(bx, bz, s);
                    if (r[0] < bestDist) {
                        bestDist = r[0];
                        roadY = r[1];
                        half = r[2];
                        grade = r[3];
                        best = s;
                    }
                }
                // A column is drawn only within one block of the interpolated half-width. Within
                // the half-width is the core; the extra block is the rim.
                if (best == null || bestDist > half + 1.0) continue;
                boolean inCity = false;
                for (CityPlan p : plans) if (p.touches(bx, bz)) { inCity = true; break; }
                if (inCity) continue;
                int ry = (int) Math.round(roadY);               // interpolated road elevation
                int trackY = ry;                                 // roadbed
                // Top solid block of the column, ignoring water.
                int terrainTop = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz) - 1;
                boolean core = bestDist <= half;
                // A column counts as water when its top solid block is below SEA, so at 62 or
                // lower.
                boolean water = terrainTop < SEA;
                KenshiBiomeType biome = KenshiBiomeComputer.biomeAt(bs.getSeedOffset(), bs.getIslandScale(), bx, bz);
                // Abandoned segments use WORN across core and rim. Other segments use TRACK in the
                // core and a biome-dependent curb on the rim.
                BlockState topBlock = best.abandoned() ? WORN
                        : (core ? TRACK : curbBlock(biome));
                if (water) {
                    // Over water the core is a plank deck with 2x2 stone piers on a 7-block
                    // grid down to the floor; the rim is a deck with rails.
                    if (core) {
                        set(level, mp, bx, trackY, bz, DECK);
                        // floorMod keeps residues 0 and 1 on both axes, so each pier is 2x2 and
                        // the grid stays even across negative coordinates. For example, x = -7 and
                        // -6 get a pier, but -5 does not.
                        boolean pier = Math.floorMod(bx, 7) < 2 && Math.floorMod(bz, 7) < 2;
                        // The pier stops just above the floor block. If the roadbed is at or below
                        // the floor, nothing is placed.
                        if (pier) for (int y = trackY - 1; y > terrainTop; y--) set(level, mp, bx, y, bz, STONE);
                        // Below sea level clearTo puts water back, so the headroom stays flooded
                        // there.
                        for (int y = trackY + 1; y <= trackY + HEADROOM; y++) clearTo(level, mp, bx, y, bz);
                    } else {
                        set(level, mp, bx, trackY, bz, DECK);
                        set(level, mp, bx, trackY + 1, bz, RAIL);
                    }
                    placed = true;
                    continue;
                }
                // How far the ground rises above the roadbed.
                int deep = terrainTop - trackY;
                // deep is negative where the road runs above the ground. Cuts shallower than 13
                // blocks stay open embankments.
                if (deep >= CUT_TO_TUNNEL) {
                    // ── TUNNEL: roadbed on stone, five blocks cleared above it.
                    set(level, mp, bx, trackY - 1, bz, STONE);
                    set(level, mp, bx, trackY, bz, topBlock);
                    for (int y = trackY + 1; y <= trackY + 5; y++) clearTo(level, mp, bx, y, bz);
                    // Torches along the tunnel rim, spaced by a position hash.
                    boolean rim = !core || bestDist >= half - 1.0;
                    if (rim && Math.floorMod(bx * 7 + bz * 13, 11) == 0) {
                        set(level, mp, bx, trackY + 1, bz, TORCH);
                    }
                } else {
                    // ── EMBANKMENT: fill to the roadbed, clear headroom.
                    for (int y = terrainTop + 1; y < trackY; y++) set(level, mp, bx, y, bz, STONE);
                    set(level, mp, bx, trackY - 1, bz, STONE);
                    set(level, mp, bx, trackY, bz, topBlock);
                    // Clear above whichever is higher, the ground or the roadbed.
                    int clearTop = Math.max(terrainTop, trackY) + HEADROOM;
                    // Ground at 70 with roadbed 64 clears 65..74, which shaves the hillside of a
                    // shallow cut. Ground at 64 with roadbed 70 clears 71..74.
                    for (int y = trackY + 1; y <= clearTop; y++) clearTo(level, mp, bx, y, bz);
                }
                placed = true;
            }
        }
        // True if at least one column was written.
        return placed;
    }

    /**
     * Closest point on segment (x1,z1)-(x2,z2). {@code {dist, Y, halfWidth, grade}} where
     * grade is slope magnitude (|rise|/run).
     */
    private static double[] project(double px, double pz, RoadNetwork.Seg s) {
        double dx = s.x2() - s.x1(), dz = s.z2() - s.z1();
        double len2 = dx * dx + dz * dz;
        double len = Math.sqrt(len2);
        // A zero-length segment has t = 0, so its first endpoint is used.
        double t = len2 <= 0 ? 0 : ((px - s.x1()) * dx + (pz - s.z1()) * dz) / len2;
        // Clamping rounds off the segment ends, and Y and width are clamped with it. Segment
        // (0,0)-(10,0) and point (15,3) give t = 1.5, clamped to 1, and a distance of about 5.83.
        t = Math.max(0, Math.min(1, t));
        double cx = s.x1() + dx * t, cz = s.z1() + dz * t;
        double d = Math.hypot(px - cx, pz - cz);
        double y = s.y1() + (s.y2() - s.y1()) * t;
        double half = s.w1() + (s.w2() - s.w1()) * t;
        // A zero-length segment reports a grade of 1.0.
        double grade = len <= 0 ? 1.0 : Math.abs(s.y2() - s.y1()) / len;   // slope magnitude rise/run
        return new double[] {d, y, half, grade};
    }

    private static void set(WorldGenLevel l, BlockPos.MutableBlockPos mp, int x, int y, int z, BlockState st) {
        mp.m_122178_(x, y, z);
        l.m_7731_(mp, st, 2);
    }

    private static void clearTo(WorldGenLevel l, BlockPos.MutableBlockPos mp, int x, int y, int z) {
        mp.m_122178_(x, y, z);
        if (!l.m_8055_(mp).m_60795_()) {
            // Cells at or below SEA become water rather than air, so clearing never leaves a dry
            // pocket under sea level.
            l.m_7731_(mp, y <= SEA ? WATER : AIR, 2);
        }
    }

    /** Roadside strip block, chosen from the biome's name. */
    private static BlockState curbBlock(KenshiBiomeType b) {
        // The match is a substring test on the enum constant name, checked in this order. A name
        // matching two groups takes the first one, and an unmatched name gets the last block.
        String n = b.name();
        if (n.contains("DESERT") || n.contains("SAND") || n.contains("SKIM")
                || n.contains("DUNE") || n.contains("HOOK") || n.contains("BAST") || n.contains("HENG")) {
            return Blocks.f_50471_.m_49966_();
        }
        if (n.contains("ASH") || n.contains("DEAD") || n.contains("BLACK") || n.contains("SONOROUS")
                || n.contains("OBSID") || n.contains("VOLCAN")) {
            return Blocks.f_50734_.m_49966_();
        }
        if (n.contains("SWAMP") || n.contains("FLOOD") || n.contains("WETLAND") || n.contains("OKRAN")
                || n.contains("GARDEN") || n.contains("FOREST") || n.contains("VALLEY")) {
            return Blocks.f_50079_.m_49966_();
        }
        return Blocks.f_50652_.m_49966_();
    }
}
