package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.RoadNetwork;
import com.alvidor.worldgen.facet.ZoneFacets;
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
 * The biome-scatter feature.
 *
 * <p>Driven by the per-zone {@link OrigScatterConfig} table. For every rule of the chunk's zone it
 * grids the world into macro-cells; a unit-hash per cell rolls the rule's chance (setting the
 * density) and jitters the anchor. Anchors inside the chunk are filtered (biome / facet / ground /
 * town / road / place filters), ordered by rule PRIORITY and a deterministic order-hash, then
 * accepted only while they clear every already-accepted candidate's spacing. Each accepted anchor
 * spawns its cluster via the {@link OrigFeatureCatalog} spawner or a vanilla feature.
 *
 * <p>Anchor and cluster positions are a pure function of {@code (worldSeed, x, z)}.
 */
public final class OrigScatterFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * The lowest y that nearWater counts as a water surface.
     */
    public static final int SEA = 63;
    /** "no anchor" sentinel — a macro-cell (or a member probe) that yields nothing. */
    public static final long NONE = Long.MIN_VALUE;

    /** A rule anchor that survived per-cell rolling + in-chunk + legality, pending spacing. */
    private record Cand(OrigScatterConfig.Rule rule, int x, int z, long order) {}

    public OrigScatterFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        if (!KenshiBiomeComputer.isContinents()) return false;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return false;
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // Rounds down to a multiple of 16, also for negative values: -5 becomes -16.
        int startX = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int startZ = (ctx.m_159777_().m_123343_() >> 4) << 4;
        return generateChunk(ctx.m_159774_(), ctx.m_159775_(), ctx.m_159774_().m_7328_(),
                tdf, startX, startZ) > 0;
    }

    /**
     * Roll every rule cell overlapping {@code (startX..startX+15, startZ..startZ+15)}, filter,
     * space, and spawn. Returns the number of anchors that placed at least one member.
     */
    public static int generateChunk(WorldGenLevel level, ChunkGenerator gen, long seed,
                                     KenshiTerrainDensityFunction tdf, int startX, int startZ) {
        // zone whose rules apply, taken at the chunk centre
        KenshiBiomeType biome = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE,
                startX + 8, startZ + 8);
        List<OrigScatterConfig.Rule> rules = OrigScatterConfig.forBiome(biome);
        if (rules.isEmpty()) return 0;

        // Towns and road segments are gathered once around the chunk centre and reused for every
        // rule and member.
        List<CitySites.City> towns = CitySites.nearby(seed, startX + 8, startZ + 8, tdf);
        List<RoadNetwork.Seg> segs = RoadNetwork.near(seed, tdf, startX + 8, startZ + 8);

        List<Cand> cands = new ArrayList<>();
        for (int ri = 0; ri < rules.size(); ri++) {
            OrigScatterConfig.Rule rule = rules.get(ri);
            // The salt comes from the rule's position in the list, so reordering rules in the JSON
            // moves every placement.
            long salt = ruleSalt(ri);
            int c = rule.cell();
            // floorDiv keeps negative coordinates on the right cell. With cell 100 and startX -16,
            // both ends give cell -1.
            for (int cx = Math.floorDiv(startX, c); cx <= Math.floorDiv(startX + 15, c); cx++) {
                for (int cz = Math.floorDiv(startZ, c); cz <= Math.floorDiv(startZ + 15, c); cz++) {
                    long a = anchorAt(seed, salt, rule, cx, cz);
                    if (a == NONE) continue;
                    int ax = (int) (a >> 32), az = (int) a;
                    // Only anchors inside this chunk are kept, so each anchor is handled by
                    // exactly one chunk.
                    if (ax < startX || ax >= startX + 16 || az < startZ || az >= startZ + 16) continue;
                    if (!suitable(level, biome, rule, ax, az, towns, segs)) continue;
                    // The same hash as anchorAt. Folding the priority in before mixing gives each
                    // candidate its tie-break order.
                    long h = KenshiBiomeComputer.cellHash(seed ^ salt, cx, cz);
                    cands.add(new Cand(rule, ax, az, mix(h ^ ((long) rule.priority() << 60))));
                }
            }
        }
        if (cands.isEmpty()) return 0;
        // A lower priority value goes first and so wins spacing conflicts. Equal priorities are
        // ordered by the unsigned mixed hash.
        cands.sort((a, b) -> {
            int p = Integer.compare(a.rule().priority(), b.rule().priority());
            return p != 0 ? p : Long.compareUnsigned(a.order(), b.order());
        });

        int placed = 0;
        List<Cand> kept = new ArrayList<>();
        for (Cand cd : cands) {
            boolean ok = true;
            for (Cand k : kept) {
                // The larger spacing of the pair applies and is compared squared in long. With
                // spacings 8 and 12, anchors 10 apart clash because 100 < 144.
                int need = Math.max(cd.rule().spacing(), k.rule().spacing());
                long dx = cd.x() - k.x(), dz = cd.z() - k.z();
                if (dx * dx + dz * dz < (long) need * need) { ok = false; break; }
            }
            if (!ok) continue;
            // A candidate is kept even if nothing spawns, so it still blocks later ones. Spacing
            // is checked only against this chunk's candidates.
            kept.add(cd);
            if (placeAnchor(level, gen, seed, biome, cd.rule(), cd.x(), cd.z(), towns, segs)) placed++;
        }
        return placed;
    }

    /** Spawn one rule's cluster (or single member) at the anchor; returns true if any member took. */
    private static boolean placeAnchor(WorldGenLevel level, ChunkGenerator gen, long seed, KenshiBiomeType biome,
                                        OrigScatterConfig.Rule rule, int ax, int az,
                                        List<CitySites.City> towns, List<RoadNetwork.Seg> segs) {
        int count = clusterCount(seed, rule, ax, az);
        boolean any = false;
        int placedMembers = 0;
        for (int i = 0; i < count && placedMembers < rule.clusterMax(); i++) {
            int mx = ax, mz = az;
            // Member 0 is the anchor, already vetted by suitable. Other members get only the
            // ground, road and town checks, not biome, facet or place.
            if (i > 0) {
                long m = memberAt(seed, rule, ax, az, i);
                if (m == NONE) continue;
                mx = (int) (m >> 32); mz = (int) m;
                if (!suitableGround(level, rule, mx, mz)) continue;
                if (onRoad(mx, mz, segs) || inTown(mx, mz, towns)) continue;
            }
            int by = OrigGen.ground(level, mx, mz);
            // The random source is seeded from the member position, so a rerun spawns the same
            // shape.
            RandomSource rr = RandomSource.m_216335_(KenshiBiomeComputer.cellHash(seed ^ 0x5EEDL, mx, mz));
            boolean ok = rule.isVanilla()
                    ? OrigFeatureCatalog.placeVanilla(level, gen, rr, mx, by, mz, rule.vanilla())
                    : rule.def().spawn().spawn(level, rr, mx, by, mz);
            if (ok) { any = true; placedMembers++; }
        }
        return any;
    }

    // ------------------------------------------------------------------------------------------
    // Pure placement math — reruns the same plan off a seed.
    // ------------------------------------------------------------------------------------------

    /** Per-rule decorrelator: distinct salt per rule index so two rules share a grid but not offsets. */
    public static long ruleSalt(int ruleIndex) { return (ruleIndex + 1) * 0x9E3779B97F4A7C15L; }

    /** The cluster ANCHOR (block xz) of macro-cell {@code (cx,cz)} for a rule, or {@link #NONE}. */
    public static long anchorAt(long seed, long salt, OrigScatterConfig.Rule rule, int cx, int cz) {
        long h = KenshiBiomeComputer.cellHash(seed ^ salt, cx, cz);
        // A chance of 0 always skips. Even a chance of 1.0 skips when the 16-bit slice is 0xFFFF,
        // which happens 1 in 65536 times.
        if (u01(h, 4) >= rule.chance()) return NONE;          // density roll
        int c = rule.cell();
        // With cell 100 the offset is 0..99, so cell -1 yields -100..-1.
        int ax = cx * c + (int) (u01(h, 20) * (c - 1));
        int az = cz * c + (int) (u01(h, 36) * (c - 1));
        // x goes in the high 32 bits and z in the low 32. z is masked so its sign doesn't spill
        // into x.
        return (((long) ax) << 32) | (az & 0xFFFFFFFFL);
    }

    /** Cluster member count for the anchor {@code (ax,az)}: pure {@code (seed,anchor)}.
     *  Triangular (sum of two roundings, then averaged) so mid-size clusters are most common and a
     *  full-size cluster the rarest. A rule with {@code clusterMin==clusterMax} always returns
     *  that size. */
    public static int clusterCount(long seed, OrigScatterConfig.Rule rule, int ax, int az) {
        long h = KenshiBiomeComputer.cellHash(seed ^ 0x5CA77E12L, ax, az);
        // This also covers clusterMin == clusterMax. clusterMax is never below clusterMin after
        // parsing.
        if (rule.clusterMax() <= rule.clusterMin()) return rule.clusterMin();
        int span = rule.clusterMax() - rule.clusterMin();
        // Example: span 4, a=1, b=2 gives (1+2+1)/2 = 2, so clusterMin+2.
        int a = (int) Math.round(u01(h, 8) * span);
        int b = (int) Math.round(u01(h, 24) * span);
        return rule.clusterMin() + Math.min(span, (a + b + 1) / 2);
    }

    /** A cluster member position: anchor + a jitter within {@code spread} blocks, deterministically
     *  from {@code i}. Returns {@link #NONE} for a member too close to the anchor or outside the
     *  anchor's chunk. Pure. */
    public static long memberAt(long seed, OrigScatterConfig.Rule rule, int ax, int az, int i) {
        long mh = KenshiBiomeComputer.cellHash(seed ^ (0xB001L + i), ax * 31 + i, az * 17 - i);
        int s = rule.spread();
        int mx = ax + (int) (u01(mh, 4) * (2 * s + 1)) - s;
        int mz = az + (int) (u01(mh, 28) * (2 * s + 1)) - s;
        // Members within one block of the anchor on both axes are dropped. With a spread below 2
        // every member is dropped and only the anchor spawns.
        if (Math.abs(mx - ax) < 2 && Math.abs(mz - az) < 2) return NONE;
        // The shift floors negative coordinates too, so this is a true chunk comparison.
        if ((mx >> 4) != (ax >> 4) || (mz >> 4) != (az >> 4)) return NONE;   // stay in-chunk
        return (((long) mx) << 32) | (mz & 0xFFFFFFFFL);
    }

    /** Full legality gate for an anchor: biome, facet, ground, no-town, not-road, place filter. */
    private static boolean suitable(WorldGenLevel level, KenshiBiomeType biome, OrigScatterConfig.Rule rule,
                                    int x, int z, List<CitySites.City> towns, List<RoadNetwork.Seg> segs) {
        if (KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, x, z) != biome) return false;
        if (rule.facet() >= 0 && ZoneFacets.index(biome, x, z) != rule.facet()) return false;
        if (!suitableGround(level, rule, x, z)) return false;
        if (inTown(x, z, towns)) return false;
        double[] road = roadInfo(x, z, segs);
        // Anchors are rejected up to half-width + 3 from the nearest centreline.
        if (road[0] <= road[1] + 3.0) return false;                          // never ON a road
        int y = OrigGen.ground(level, x, z);
        return switch (rule.place()) {
            case ANYWHERE -> true;
            // Ground at 75..90 passes neither LOWLAND nor HIGHLAND.
            case LOWLAND -> y <= 74;
            case HIGHLAND -> y >= 91;
            case NEAR_WATER -> nearWater(level, x, z, 6);
            // This accepts distances in (half+3, half+11]. With half-width 2, that is more than 5
            // and at most 13. With no segments nearby this never passes.
            case NEAR_ROAD -> road[0] <= road[1] + 11.0;
        };
    }

    /** Ground-only legality (used for cluster members): real surface, in the rule's y-band. */
    private static boolean suitableGround(WorldGenLevel level, OrigScatterConfig.Rule rule, int x, int z) {
        int y = OrigGen.ground(level, x, z);
        if (y >= level.m_151558_() - 8 || y <= level.m_141937_() + 1) return false;
        // Both band ends are inclusive.
        if (y < rule.minY() || y > rule.maxY()) return false;
        BlockState below = level.m_8055_(new BlockPos(x, y - 1, z));
        if (!below.m_280296_()) return false;
        return !below.m_60713_(Blocks.f_50752_) && !below.m_60713_(Blocks.f_49990_)
                && !below.m_60713_(Blocks.f_49991_);
    }

    /** any water surface at or above sea level within r of (x,z) (sampled every 2 blocks). */
    private static boolean nearWater(WorldGenLevel level, int x, int z, int r) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // With r=6 this samples offsets -6,-4..6, so 49 columns. Odd offsets are never checked.
        for (int dx = -r; dx <= r; dx += 2) for (int dz = -r; dz <= r; dz += 2) {
            // The heightmap value minus one is the topmost block of the column.
            int wy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x + dx, z + dz) - 1;
            if (wy >= SEA) {
                mp.m_122178_(x + dx, wy, z + dz);
                if (level.m_8055_(mp).m_60713_(Blocks.f_49990_)) return true;
            }
        }
        return false;
    }

    /** inside a town footprint (footprint radius + a 6-block apron)? */
    public static boolean inTown(int x, int z, List<CitySites.City> towns) {
        for (CitySites.City c : towns) {
            double dx = x - c.cx(), dz = z - c.cz();
            double rr = c.radius() + 6.0;
            // Strict comparison: a point exactly at radius + 6 counts as outside.
            if (dx * dx + dz * dz < rr * rr) return true;
        }
        return false;
    }

    /** True when (x,z) lies within the nearest road's half-width plus 3 blocks of its centerline. */
    private static boolean onRoad(int x, int z, List<RoadNetwork.Seg> segs) {
        double[] r = roadInfo(x, z, segs);
        return r[0] <= r[1] + 3.0;
    }

    /** nearest-segment {distance, halfWidth} to (x,z) — pure math off the shared {@link RoadNetwork}. */
    public static double[] roadInfo(int x, int z, List<RoadNetwork.Seg> segs) {
        // With no segments the result is {MAX_VALUE, 0}, so nothing counts as on or near a road.
        double best = Double.MAX_VALUE, half = 0;
        for (RoadNetwork.Seg s : segs) {
            double dx = s.x2() - s.x1(), dz = s.z2() - s.z1();
            double len2 = dx * dx + dz * dz;
            // A zero-length segment measures from its first end point.
            double t = len2 <= 0 ? 0 : ((x - s.x1()) * dx + (z - s.z1()) * dz) / len2;
            t = Math.max(0, Math.min(1, t));
            double cx = s.x1() + dx * t, cz = s.z1() + dz * t;
            double d = Math.hypot(x - cx, z - cz);
            // Half-width is interpolated between w1 and w2 at the closest point's fraction t.
            if (d < best) { best = d; half = s.w1() + (s.w2() - s.w1()) * t; }
        }
        return new double[]{best, half};
    }

    /** Unit value in {@code [0,1]} from a 16-bit slice of a salted hash at {@code shift}. */
    private static double u01(long h, int shift) { return ((h >>> shift) & 0xFFFFL) / 65535.0; }

    /**
     * Spreads every input bit over the result, so sorting by it shuffles candidates evenly.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
