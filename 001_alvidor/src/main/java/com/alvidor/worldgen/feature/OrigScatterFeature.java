/*
 * Runs the per-chunk biome scatter pass, placing either vanilla features or catalog entries
 * according to the rules for the chunk's biome. Each rule divides the world into square cells, and
 * a seeded hash per cell decides whether that cell gets an anchor and where the anchor sits.
 * Anchors that fall inside this chunk and pass the ground, biome, town, road and place tests
 * become candidates. Candidates are sorted by priority, and any that sit too close to an already
 * kept one are thinned out. placeAnchor then plants each kept anchor plus cluster members inside
 * the same chunk. All choices come from seed and coordinate hashes, so regenerating a chunk
 * repeats the same result.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.RoadNetwork;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Biome variety scatter: places the per-biome rules from {@link OrigScatterConfig},
 * either vanilla features or {@link OrigFeatureCatalog} entries; dispatches to
 * {@link #generateChunk}.
 *
 * <p>Per-rule deterministic cells decide {@code chance} and the anchor; cluster
 * members scatter within {@code spread} from the anchor and stay in the anchor's
 * chunk. Ordered by {@code priority} (then hash) with a cross-rule {@code spacing}
 * so features don't collide. Gated by ground, town/road ban-masks, and the biome
 * being sampled.
 */
public final class OrigScatterFeature extends Feature<NoneFeatureConfiguration> {
    private static final int SEA = 63;

    public OrigScatterFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    private record Cand(OrigScatterConfig.Rule rule, int x, int z, long order) {}

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Does nothing unless the continents mode is on and an active biome source exists, because
        // the terrain function is built from that source's settings.
        if (!KenshiBiomeComputer.isContinents()) return false;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return false;
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // The shift pair rounds down to the chunk's minimum corner, including for negatives: -5
        // becomes -16.
        int startX = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int startZ = (ctx.m_159777_().m_123343_() >> 4) << 4;
        return generateChunk(ctx.m_159774_(), ctx.m_159775_(), ctx.m_159774_().m_7328_(),
                tdf, startX, startZ) > 0;
    }

    /**
     * Generate biome scatter for the 16×16 chunk at {@code (startX, startZ)}.
     * Returns the number of anchors that produced ≥1 placement.
     */
    public static int generateChunk(WorldGenLevel level, ChunkGenerator gen, long seed,
                                    KenshiTerrainDensityFunction tdf, int startX, int startZ) {
        // The biome is sampled once, at the chunk centre. suitable re-samples each anchor column,
        // so on a border only columns that match the centre biome receive that biome's rules.
        KenshiBiomeType biome = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE,
                startX + 8, startZ + 8);
        List<OrigScatterConfig.Rule> rules = OrigScatterConfig.forBiome(biome);
        if (rules.isEmpty()) return 0;

        // Towns and road segments near the centre are fetched once and reused for every candidate
        // and cluster member in this chunk.
        List<CitySites.City> towns = CitySites.nearby(seed, startX + 8, startZ + 8, tdf);
        List<RoadNetwork.Seg> segs = RoadNetwork.near(seed, tdf, startX + 8, startZ + 8);

        // 1) Collect candidate anchors inside this chunk across the rules.
        List<Cand> cands = new ArrayList<>();
        for (int ri = 0; ri < rules.size(); ri++) {
            OrigScatterConfig.Rule rule = rules.get(ri);
            // Salting by rule index gives each rule its own anchor pattern, even when two rules
            // share a cell size; reordering the rules in the JSON therefore moves their anchors.
            long salt = (ri + 1) * 0x9E3779B97F4A7C15L;
            int c = rule.cell();
            // Visits only the cells that overlap the chunk's 16 columns. With cell 100 and startX
            // 96, the columns 96..111 span cells 0 and 1. floorDiv keeps this correct for negative
            // coordinates.
            for (int cx = Math.floorDiv(startX, c); cx <= Math.floorDiv(startX + 15, c); cx++) {
                for (int cz = Math.floorDiv(startZ, c); cz <= Math.floorDiv(startZ + 15, c); cz++) {
                    long h = KenshiBiomeComputer.cellHash(seed ^ salt, cx, cz);
                    // The chance test uses 16 hash bits; chance 0 rejects every cell, because u01
                    // is never below 0.
                    if (u01(h, 4) >= rule.chance()) continue;
                    // The offset is truncated from u01 times (cell-1), so the anchor stays within
                    // the cell: with cell 100 and u01 0.5 it lands at 49.
                    int ax = cx * c + (int) (u01(h, 20) * (c - 1));
                    int az = cz * c + (int) (u01(h, 36) * (c - 1));
                    if (ax < startX || ax >= startX + 16 || az < startZ || az >= startZ + 16) continue;
                    if (!suitable(level, biome, rule, ax, az, towns, segs)) continue;
                    // The priority is folded into the high bits before mixing, so the tie-break
                    // order differs between priority levels.
                    cands.add(new Cand(rule, ax, az, mix(h ^ ((long) rule.priority() << 60))));
                }
            }
        }
        if (cands.isEmpty()) return 0;

        // 2) Priority (then deterministic hash), then cross-rule spacing → survivors.
        cands.sort((a, b) -> {
            int p = Integer.compare(a.rule().priority(), b.rule().priority());
            return p != 0 ? p : Long.compareUnsigned(a.order(), b.order());
        });
        int placed = 0;
        List<Cand> kept = new ArrayList<>();
        for (Cand cd : cands) {
            boolean ok = true;
            for (Cand k : kept) {
                // The larger of the two spacings applies. With spacings 8 and 12, anchors 10 apart
                // are rejected, because 100 < 144.
                int need = Math.max(cd.rule().spacing(), k.rule().spacing());
                long dx = cd.x() - k.x(), dz = cd.z() - k.z();
                if (dx * dx + dz * dz < (long) need * need) { ok = false; break; }
            }
            if (!ok) continue;
            // A candidate is kept before placement is tried, so even an anchor whose placement
            // fails still blocks nearby lower-ranked candidates.
            kept.add(cd);
            if (placeAnchor(level, gen, seed, biome, cd.rule(), cd.x(), cd.z(), towns, segs)) placed++;
        }
        return placed;
    }

    /** Place one anchor + its cluster members. {@code true} if anything was planted. */
    private static boolean placeAnchor(WorldGenLevel level, ChunkGenerator gen, long seed,
                                       KenshiBiomeType biome, OrigScatterConfig.Rule rule,
                                       int ax, int az, List<CitySites.City> towns,
                                       List<RoadNetwork.Seg> segs) {
        long h = KenshiBiomeComputer.cellHash(seed ^ 0x5ca77e12L, ax, az);
        // When clusterMax exceeds clusterMin, the extra count averages two rounded draws, which
        // favours middle values. For example, with min 2 and max 6, span is 4; draws giving 1 and
        // 4 produce (1+4+1)/2 = 3, so the count is 5.
        int count = rule.clusterMin();
        if (rule.clusterMax() > rule.clusterMin()) {
            int span = rule.clusterMax() - rule.clusterMin();
            int a = (int) Math.round(u01(h, 8) * span);
            int b = (int) Math.round(u01(h, 24) * span);
            count = rule.clusterMin() + Math.min(span, (a + b + 1) / 2);
        }
        boolean any = false;
        int placedMembers = 0;
        for (int i = 0; i < count && placedMembers < rule.clusterMax(); i++) {
            int mx = ax, mz = az;
            // Member 0 is the anchor itself, which suitable already checked. Other members are
            // offset within ±spread: with spread 3, (int)(u*7)-3 gives -3..3.
            if (i > 0) {
                // Because + binds tighter than ^, the seed is XORed with 0xB001+i, so each member
                // index gets a different hash.
                long mh = KenshiBiomeComputer.cellHash(seed ^ 0x0000B001L + i, ax * 31 + i, az * 17 - i);
                int s = rule.spread();
                mx = ax + (int) (u01(mh, 4) * (2 * s + 1)) - s;
                mz = az + (int) (u01(mh, 28) * (2 * s + 1)) - s;
                // Any member within one block of the anchor on both axes is dropped, so a spread
                // of 0 or 1 never adds members beyond the anchor.
                if (Math.abs(mx - ax) < 2 && Math.abs(mz - az) < 2) continue; // too close to the anchor
                // Shifting by 4 compares chunk indices, flooring for negatives, so members never
                // spill into a neighbouring chunk.
                if ((mx >> 4) != (ax >> 4) || (mz >> 4) != (az >> 4)) continue; // keep in the anchor's chunk
                if (!suitableGround(level, rule, mx, mz) || onRoad(mx, mz, segs) || inTown(mx, mz, towns)) continue;
            }
            int by = OrigGen.ground(level, mx, mz);
            // Each column has its own RandomSource seeded from its hash, so the feature's shape at
            // a column does not depend on what was placed before it.
            RandomSource rr = RandomSource.m_216335_(
                    KenshiBiomeComputer.cellHash(seed ^ 0x5eedL, mx, mz));
            boolean ok = rule.isVanilla()
                    ? OrigFeatureCatalog.placeVanilla(level, gen, rr, mx, by, mz, rule.vanilla())
                    : rule.def().spawn().spawn(level, rr, mx, by, mz);
            if (ok) { any = true; placedMembers++; }
        }
        return any;
    }

    /**
     * Can {@code rule} be anchored at column {@code (x, z)}? Requires the biome still
     * be this rule's biome, valid ground, a spot outside towns and off roads, and the
     * per-rule {@link OrigScatterConfig.Place}.
     */
    private static boolean suitable(WorldGenLevel level, KenshiBiomeType biome,
                                    OrigScatterConfig.Rule rule, int x, int z,
                                    List<CitySites.City> towns, List<RoadNetwork.Seg> segs) {
        if (KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, x, z) != biome) return false;
        if (!suitableGround(level, rule, x, z)) return false;
        if (inTown(x, z, towns)) return false;
        double[] road = roadInfo(x, z, segs);
        // Together with the NEAR_ROAD test below, this puts a NEAR_ROAD anchor between
        // half-width+3 and half-width+11 from the nearest road centreline. For a half-width of 2,
        // that means a distance in (5, 13]. With no segments the distance is MAX_VALUE, so
        // NEAR_ROAD never matches.
        if (road[0] <= road[1] + 3.0) return false; // on or right beside a road
        int y = OrigGen.ground(level, x, z);
        return switch (rule.place()) {
            case ANYWHERE -> true;
            // LOWLAND means ground at most 74; HIGHLAND means ground at least 91, both measured
            // from SEA = 63.
            case LOWLAND -> y <= SEA + 11;
            case HIGHLAND -> y >= SEA + 28;
            case NEAR_WATER -> nearWater(level, x, z, 6);
            case NEAR_ROAD -> road[0] <= road[1] + 11.0;
        };
    }

    private static boolean suitableGround(WorldGenLevel level, OrigScatterConfig.Rule rule,
                                          int x, int z) {
        int y = OrigGen.ground(level, x, z);
        // Keeps the column at least 8 blocks below the height limit and 2 above the floor, then
        // applies the rule's own Y window.
        if (y >= level.m_151558_() - 8 || y <= level.m_141937_() + 1) return false;
        if (y < rule.minY() || y > rule.maxY()) return false;
        BlockState below = level.m_8055_(new BlockPos(x, y - 1, z));
        // The supporting block must pass the state test and must not be any of the three excluded
        // blocks; the second of these is the same block nearWater looks for.
        return below.m_280296_()
                && !below.m_60713_(Blocks.f_50752_) && !below.m_60713_(Blocks.f_49990_)
                && !below.m_60713_(Blocks.f_49991_);
    }

    private static boolean nearWater(WorldGenLevel level, int x, int z, int r) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Samples every second column in the square, so r = 6 gives 7×7 = 49 probes. Surface hits
        // below sea level are skipped.
        for (int dx = -r; dx <= r; dx += 2) for (int dz = -r; dz <= r; dz += 2) {
            int wy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x + dx, z + dz) - 1;
            if (wy < SEA) continue;
            mp.m_122178_(x + dx, wy, z + dz);
            if (level.m_8055_(mp).m_60713_(Blocks.f_49990_)) return true;
        }
        return false;
    }

    private static boolean inTown(int x, int z, List<CitySites.City> towns) {
        for (CitySites.City c : towns) {
            double dx = x - c.cx(), dz = z - c.cz();
            // Towns are padded by 6 blocks, and the test is a strict less-than on squared
            // distances.
            double rr = c.radius() + 6.0;
            if (dx * dx + dz * dz < rr * rr) return true;
        }
        return false;
    }

    private static boolean onRoad(int x, int z, List<RoadNetwork.Seg> segs) {
        double[] r = roadInfo(x, z, segs);
        return r[0] <= r[1] + 3.0;
    }

    /** {@code {dist-to-nearest-road, half-width-at-that-point}}. */
    private static double[] roadInfo(int x, int z, List<RoadNetwork.Seg> segs) {
        double best = Double.MAX_VALUE, half = 0;
        for (RoadNetwork.Seg s : segs) {
            double dx = s.x2() - s.x1(), dz = s.z2() - s.z1();
            double len2 = dx * dx + dz * dz;
            // Projects the point onto the segment and clamps t to [0,1]; a zero-length segment
            // uses its first endpoint. The half-width is interpolated linearly along t. For
            // example, for segment (0,0)-(10,0) with widths 2 and 4, the point (5,3) gives t =
            // 0.5, distance 3 and half-width 3.
            double t = len2 <= 0 ? 0 : (((x - s.x1()) * dx + (z - s.z1()) * dz) / len2);
            t = Math.max(0, Math.min(1, t));
            double cx = s.x1() + dx * t, cz = s.z1() + dz * t;
            double d = Math.hypot(x - cx, z - cz);
            if (d < best) { best = d; half = s.w1() + (s.w2() - s.w1()) * t; }
        }
        return new double[] { best, half };
    }

    private static double u01(long h, int shift) {
        // Takes 16 bits starting at shift and maps them to [0,1], with both ends included. Shifts
        // 4, 20 and 36 read separate bit windows of one hash.
        return ((h >>> shift) & 0xFFFFL) / 65535.0;
    }

    private static long mix(long z) {
        // This is the SplitMix64 finaliser, which spreads every input bit across the output so
        // that nearby hashes sort far apart.
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
