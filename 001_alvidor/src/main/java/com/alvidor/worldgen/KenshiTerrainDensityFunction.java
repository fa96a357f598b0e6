/*
 * Computes one terrain density value per block column from its two horizontal coordinates, so the
 * value does not change with height. computeColumn picks the column's biome through
 * KenshiBiomeComputer and runs either that biome's dedicated generator or a centre-weighted blend
 * of neighbouring generators plus detail noise. The result then passes through borderBlend,
 * continentalShape, carveGlobalRiver, coastShelf and finish, in that order. Most generators are
 * assembled from shared parts: seeded fbm and ridged noise, the channelNet line network, hashed
 * per-cell features built on mix and u01, and region or cell geometry helpers. One global river
 * polyline per seed is built lazily under a lock, published through a static volatile field, and
 * measured against by every column.
 */
package com.alvidor.worldgen;

import com.alvidor.AlviDor;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Terrain as a noise density function, evaluated per column.
 *
 * Each biome has its own height shaping. The result is blended across biome
 * borders, raised or lowered by a continent-wide shape, carved by the global
 * river, eased into the coastal shelf and finally soft-capped and clamped.
 *
 * Surface height = 68 + density * 88, clamped to [40,250].
 */
public final class KenshiTerrainDensityFunction implements DensityFunction.SimpleFunction {

    /**
     * Key under which register() records this type's codec.
     */
    public static final ResourceLocation ID = new ResourceLocation("alvidor", "terrain");

    /**
     * seed_offset defaults to 0 and island_scale defaults to WorldScale.ISLAND_SCALE. Decoding
     * builds the function through the two-argument constructor. Encoding reads both values back
     * through the getters, so it writes the field values held by the instance.
     */
    public static final MapCodec<KenshiTerrainDensityFunction> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.LONG.optionalFieldOf("seed_offset", 0L).forGetter(f -> f.seedOffset),
                    Codec.INT.optionalFieldOf("island_scale", WorldScale.ISLAND_SCALE)
                            .forGetter(f -> f.islandScale)
            ).apply(i, KenshiTerrainDensityFunction::new));

    /**
     * Dispatch wrapper around MAP_CODEC. The type-codec accessor near the end of the class returns
     * it, and register() registers its inner codec.
     */
    public static final KeyDispatchDataCodec<KenshiTerrainDensityFunction> KEYED_CODEC =
            KeyDispatchDataCodec.m_216238_(MAP_CODEC);

    // Per-thread single-slot cache of the last computed column.
    private static final ThreadLocal<long[]> COL_CACHE =
            ThreadLocal.withInitial(() -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, 0L}); // [seed, x, z, doubleBits]

    /**
     * Example: rv = 0.055 gives t = 0.5, and smoothstep keeps 0.5 at 0.5, so the column lands
     * halfway between its own density and the -0.16 floor.
     */
    private static final double RIVER_WIDTH = 0.11; // riverValue threshold below which the bed eases to the river floor

    // Continental shape: a broad noise trend plus an interior belt ridge.
    private static final double CONT_TREND_AMP = 0.42;
    /**
     * A full belt adds 0.90 density before the uplift-share and inland scaling, which is about 79
     * blocks at share 1.
     */
    private static final double CONT_BELT_AMP  = 0.90;
    /**
     * Noise coordinates are x / period. The trend therefore changes over several thousand blocks,
     * and the belt somewhat faster.
     */
    private static final double CONT_TREND_PERIOD = 4200.0; private static final double CONT_BELT_PERIOD = 2800.0;

    // Zone average/roughness ranges used to scale uplift share and local detail.
    private static final double ZONE_AVG_LO = 4.0;
    /**
     * A zone avg at or below ZONE_AVG_LO gets the smallest uplift share, and one at or above
     * ZONE_AVG_HI gets the largest; values between scale linearly in upliftShare.
     */
    private static final double ZONE_AVG_HI = 60.0;
    /**
     * A zone rough of 22 or more gives detailAmp its full amplitude; lower values scale it
     * linearly.
     */
    private static final double ZONE_ROUGH_FULL = 22.0;
    // Neighbour reach of the zone blend stencil.
    private static final int SHARE_R = 96;

    /** 8 compass directions used by the border probes. */
    private static final double[] DIR8X = {1, 0.7071, 0, -0.7071, -1, -0.7071, 0, 0.7071};
    /**
     * With DIR8X these form unit vectors at 45° steps starting on +x. Probe i at distance r
     * therefore samples (x + DIR8X[i]·r, z + DIR8Z[i]·r).
     */
    private static final double[] DIR8Z = {0, 0.7071, 1, 0.7071, 0, -0.7071, -1, -0.7071};
    /** Density per surface block (1/88). */
    private static final double GRAD = 0.011363636363636364;

    /**
     * Xored into every noise and hash seed here. It also forms part of the column cache key and
     * identifies which seed the shared river path was built for.
     */
    private final long seedOffset;
    /**
     * Base length in blocks for cells, regions and most noise scales, which are fractions such as
     * s·0.22 of it. Callers wrap it in Math.max(1.0, islandScale) before dividing.
     */
    private final int islandScale;

    public KenshiTerrainDensityFunction(long seedOffset, int islandScale) {
        this.seedOffset = seedOffset;
        this.islandScale = WorldScale.ISLAND_SCALE;
    }

    @Override
    public double m_207386_(DensityFunction.FunctionContext ctx) {
        // Only the two horizontal coordinates reach column, so every block of a column gets the
        // same density.
        return column(ctx.m_207115_(), ctx.m_207113_());
    }

    /**
     * Per-thread single-slot memo around computeColumn; a hit returns the
     * bit-identical double without rerunning the pipeline.
     */
    private double column(int bx, int bz) {
        // The slot is thread-local, so it needs no locking. Its initial x and z keys are
        // Long.MIN_VALUE, which no int coordinate can equal, so the first lookup on each thread
        // misses.
        long[] c = COL_CACHE.get();
        // A hit needs seedOffset, bx and bz all to match the last stored column on this thread.
        // Alternating between two columns therefore recomputes both every time.
        if (c[0] == seedOffset && c[1] == bx && c[2] == bz) {
            return Double.longBitsToDouble(c[3]);
        }
        double d = computeColumn(bx, bz);
        // Raw bits are stored so the hit path hands back exactly the same double, bit for bit.
        c[0] = seedOffset; c[1] = bx; c[2] = bz; c[3] = Double.doubleToRawLongBits(d);
        return d;
    }

    /** The raw (uncached) column pipeline — see {@link #column}. */
    private double computeColumn(int bx, int bz) {
        // A full column issues many biomeAt calls: one here, five per zoneBlend, eight ray ends
        // plus up to six bisection steps per foreign ray in borderBlend, and five for the tap
        // blend below. That cost is why the cache in column exists.
        KenshiBiomeType center = KenshiBiomeComputer.biomeAt(seedOffset, islandScale, bx, bz);

        // Biomes with their own generator: border blend + continental shape,
        // then the global river, the coast shelf and the finishing clamp.
        switch (center) {
            // rawDensity returns a neighbour's bare generator value with no continental lift.
            // borderBlend therefore mixes generator values only, and continentalShape is added
            // once afterwards. The global river is carved before the coast shelf, and finish
            // clamps last, so both act on the carved bed.
            case BAST:              { double bd = bast(bx, bz);                     return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            // Every case in this switch repeats one chain and differs only in the generator
            // called. These biomes skip the five-tap neighbour average, localDetail and the
            // regional river easing further down.
            case GREAT_DESERT:      { double d = desertDunes(bx, bz);               return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case VENGE:             { double bd = vengeRidges(bx, bz);              return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case ASHLANDS:          { double bd = ashlandsDrifts(bx,bz);            return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case DEADLANDS:         { double bd = deadlandsErosion(bx,bz);          return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case THE_BLACK_DESERT:  { double bd = blackDesertRidges(bx,bz);         return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case GREY_DESERT:       { double bd = greyDesertSinks(bx,bz);           return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case IRON_VALLEYS:      { double bd = ironCanyons(bx,bz);               return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case SWAMP:             { double bd = swampIslands(bx,bz);              return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case FLOODLANDS:        { double bd = floodlandsBasin(bx,bz);           return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case FLAT_LAGOON:       { double bd = lagoonBasin(bx,bz);               return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case SOUTH_WETLANDS:    { double bd = southWetlandsBands(bx,bz);        return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case LEVIATHAN_COAST:   { double bd = leviathanCones(bx,bz);            return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }

            case OKRANS_VALLEY:     { double d = okransValley(bx, bz);              return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case OKRANS_PRIDE:      { double bd = okransPride(bx,bz);               return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case OKRANS_GULF:       { double bd = okransGulf(bx,bz);                return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case ARM_OF_OKRAN:      { double bd = armOfOkran(bx,bz);                return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case GREENBEACH:        { double bd = greenbeachClusters(bx,bz);        return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case SKINNERS_ROAM:     { double bd = skinnersRoam(bx,bz);              return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }

            case STENN_DESERT:      { double bd = stennDesert(bx,bz);               return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case THE_EYE:           { double d = theEye(bx, bz);                    return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case DARKFINGER:        { double d = darkfingerDome(bx, bz);            return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case SINKUUN:           { double bd = sinkuun(bx,bz);                   return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case SHUN:              { double bd = shun(bx,bz);                      return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case SONOROUS_DARK:     { double d = sonorousDark(bx, bz);              return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case THE_OUTLANDS:      { double d = theOutlands(bx, bz);               return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case THE_IRON_TRAIL:    { double d = ironTrail(bx, bz);                 return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case SPIDER_PLAINS:     { double bd = spiderPlains(bx,bz);              return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }

            case ROYAL_VALLEY:      { double bd = royalValley(bx,bz);               return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case REBIRTH:           { double bd = rebirth(bx,bz);                   return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case WEND:              { double bd = wend(bx,bz);                      return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case GREYSHELF:         { double bd = greyshelf(bx,bz);                 return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }

            case THE_CRAGS:         { double d = theCrags(bx, bz);                  return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case SPINE_CANYON:      { double bd = spineCanyon(bx,bz);               return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case HOWLER_MAZE:       { double bd = howlerMaze(bx,bz);                return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case THE_PITS:          { double bd = thePits(bx,bz);                   return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case BONEFIELDS:        { double d = bonefields(bx, bz);                return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case HIGH_BONEFIELDS:   { double bd = highBonefields(bx,bz);            return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case THE_HOOK:          { double d = theHook(bx, bz);                   return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case KIRIGIRI_ISLE:     { double bd = kirigiriIsle(bx, bz);             return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }

            case FOG_ISLANDS:       { double bd = fogIslands(bx,bz);                return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case FISHMAN_ISLAND:    { double bd = fishmanIsland(bx,bz);             return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case RAPTOR_ISLAND:     { double bd = raptorIsland(bx,bz);              return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case NORTHERN_COAST:    { double bd = northernCoast(bx,bz);             return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case HIDDEN_FOREST:     { double bd = hiddenForest(bx,bz);              return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case STORMGAP_COAST:    { double bd = stormgapCoast(bx,bz);             return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case SKIMSANDS:         { double bd = skimsands(bx,bz);                 return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case VAIN:              { double bd = vain(bx,bz);                      return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }

            case DREG:              { double d = dreg(bx, bz);                      return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case BORDER_ZONE:       { double d = borderZone(bx, bz);                return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case BURNING_FOREST:    { double d = burningForest(bx, bz);             return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case STOBES_GARDEN:     { double bd = stobesGarden(bx,bz);              return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case BERSERKER_COUNTRY: { double d = berserker(bx, bz);                 return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case SNIPER_VALLEY:     { double d = sniperValley(bx, bz);              return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case STOBES_GAMBLE:     { double bd = stobesGamble(bx,bz);              return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case THE_PITS_EAST:     { double d = thePitsEast(bx, bz);               return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, d, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            case CHEATERS_RUN:      { double bd = cheatersRun(bx,bz);               return finish(coastShelf(bx, bz, carveGlobalRiver(borderBlend(center, bd, bx, bz) + continentalShape(bx, bz, center), bx, bz))); }
            // Biomes not listed above leave the switch here and continue below. That includes
            // THE_GRID, SHEM, CANNIBAL_PLAINS and the biomes that have no dedicated generator.
            default: break;
        }

        // Patterned biomes use their own generator; all other biomes get a
        // 5-tap blend (dominant centre) plus local detail. Both then take the
        // border blend, continental shape and the regional river easing.
        double d;
        // Three patterned biomes use their generator directly. The default branch builds a
        // neighbour average instead.
        switch (center) {
            case THE_GRID:        d = gridBumps(bx, bz); break;
            case SHEM:            d = shemLakes(bx, bz); break;
            case CANNIBAL_PLAINS: d = cannibalMesa(bx, bz); break;
            default: {
                // Tap distance is islandScale / 8 but at least 8 blocks; for example, islandScale
                // 512 places the taps 64 blocks out.
                int half = Math.max(8, islandScale / 8);
                int[] ox = {0, half, -half, 0, 0};
                int[] oz = {0, 0, 0, half, -half};
                double[] w = {2.0, 1.0, 1.0, 1.0, 1.0};
                double sum = 0;
                for (int i = 0; i < 5; i++) {
                    int nx = bx + ox[i], nz = bz + oz[i];
                    // Each tap looks up its own biome, so a tap that lands in another biome
                    // contributes that biome's generator. This pulls the column toward nearby
                    // terrain types.
                    KenshiBiomeType b = KenshiBiomeComputer.biomeAt(seedOffset, islandScale, nx, nz);
                    sum += w[i] * rawDensity(b, nx, nz);
                }
                // Example: a centre of 0.30 with four taps of 0.10 gives (0.60 + 0.40) / 6 ≈
                // 0.167.
                d = sum / 6.0;   // weights sum to 6
                // Detail is added after averaging so the average does not blur it. Its amplitude
                // comes from the roughness of the surrounding zones.
                d += localDetail(center, bx, bz);
                break;
            }
        }
        // Same order as the first switch: blend with the neighbours' bare densities first, then
        // add the continental lift once.
        d = borderBlend(center, d, bx, bz);
        d += continentalShape(bx, bz, center);
        // Near a regional river the bed eases down to the river floor (SHEM's lakes own their depth).
        if (KenshiBiomeComputer.hasRivers(center)) {
            double rv = KenshiBiomeComputer.riverValue(seedOffset, islandScale, bx, bz);
            if (center != KenshiBiomeType.SHEM && rv < RIVER_WIDTH) {
                // t runs from 0 on the regional river line to 1 at the band edge. The smoothstep
                // removes the kink at both ends of the band.
                double t = rv / RIVER_WIDTH;
                t = t * t * (3.0 - 2.0 * t);          // smoothstep
                final double floor = -0.16;
                // At rv = 0 the column sits exactly on -0.16, which is about 54 blocks (68 -
                // 14.08).
                d = floor + (d - floor) * t;
            }
        }
        // The global river is carved after the regional easing, so a column near both is lowered
        // by each in turn.
        return finish(coastShelf(bx, bz, carveGlobalRiver(d, bx, bz)));
    }

    /**
     * Blends the column density toward a shallow shelf floor by the coast
     * shelf factor from {@link KenshiBiomeComputer#shelfFactor}.
     */
    private double coastShelf(int x, int z, double d) {
        // A factor at or below 0 returns d unchanged.
        double t = KenshiBiomeComputer.shelfFactor(seedOffset, x, z);
        if (t <= 0.0) return d;
        // The target deepens with t: t = 0.5 gives -0.11 and t = 1 gives -0.16. The mix is linear,
        // so at t = 1 the column's own density is replaced completely.
        final double shelf = -0.06 - 0.10 * t;
        return d * (1.0 - t) + shelf * t;
    }

    /** Per-biome macro character: {@code avg} = baseline rise in blocks,
     *  {@code rough} = baseline bumpiness. */
    private record Zone(double avg, double rough) {}

    /**
     * avg feeds upliftShare and rough feeds detailAmp. Through zoneBlend, changing one biome's
     * entry alters lift and detail up to SHARE_R blocks outside that biome. Unlisted biomes fall
     * back to (20, 7).
     */
    private static Zone zone(KenshiBiomeType b) {
        return switch (b) {
            case BAST                 -> new Zone(21, 5);
            case GREAT_DESERT         -> new Zone(22, 6);
            case VENGE                -> new Zone(14, 5);
            case ASHLANDS             -> new Zone(10, 4);
            case DEADLANDS            -> new Zone(10, 7);
            case THE_BLACK_DESERT     -> new Zone(23, 2);
            case GREY_DESERT          -> new Zone(17, 4);
            case IRON_VALLEYS         -> new Zone(21, 7);
            case SWAMP                -> new Zone(4, 2);
            case FLOODLANDS           -> new Zone(8, 7);
            case FLAT_LAGOON          -> new Zone(6, 6);
            case SOUTH_WETLANDS       -> new Zone(8, 5);
            case LEVIATHAN_COAST      -> new Zone(11, 10);
            case OKRANS_VALLEY        -> new Zone(46, 9);
            case OKRANS_PRIDE         -> new Zone(20, 16);
            case OKRANS_GULF          -> new Zone(23, 5);
            case ARM_OF_OKRAN         -> new Zone(76, 21);
            case GREENBEACH           -> new Zone(7, 6);
            case SKINNERS_ROAM        -> new Zone(22, 6);
            case STENN_DESERT         -> new Zone(28, 7);
            case THE_EYE              -> new Zone(23, 2);
            case DARKFINGER           -> new Zone(17, 6);
            case SINKUUN              -> new Zone(21, 8);
            case SHUN                 -> new Zone(15, 9);
            case SONOROUS_DARK        -> new Zone(24, 7);
            case THE_OUTLANDS         -> new Zone(12, 8);
            case THE_IRON_TRAIL       -> new Zone(10, 9);
            case SPIDER_PLAINS        -> new Zone(18, 8);
            // avg 80 clamps upliftShare to its maximum of 1.42, and rough 32 clamps detailAmp to
            // 0.093.
            case ROYAL_VALLEY         -> new Zone(80, 32);
            case REBIRTH              -> new Zone(60, 23);
            case WEND                 -> new Zone(41, 26);
            case GREYSHELF            -> new Zone(45, 15);
            case THE_CRAGS            -> new Zone(31, 10);
            case SPINE_CANYON         -> new Zone(38, 4);
            case HOWLER_MAZE          -> new Zone(10, 9);
            case THE_PITS             -> new Zone(21, 14);
            case BONEFIELDS           -> new Zone(29, 17);
            case HIGH_BONEFIELDS      -> new Zone(26, 9);
            case THE_HOOK             -> new Zone(6, 4);
            case FOG_ISLANDS          -> new Zone(22, 8);
            case FISHMAN_ISLAND       -> new Zone(3, 2);
            // avg 0 lies below ZONE_AVG_LO, giving the minimum uplift share of 0.22; rough 0 gives
            // detailAmp's floor of 0.018.
            case RAPTOR_ISLAND        -> new Zone(0, 0);
            case NORTHERN_COAST       -> new Zone(15, 9);
            case HIDDEN_FOREST        -> new Zone(32, 8);
            case STORMGAP_COAST       -> new Zone(13, 8);
            case SKIMSANDS            -> new Zone(33, 6);
            case VAIN                 -> new Zone(15, 9);
            case DREG                 -> new Zone(20, 16);
            case BORDER_ZONE          -> new Zone(29, 11);
            case BURNING_FOREST       -> new Zone(16, 7);
            case STOBES_GARDEN        -> new Zone(23, 11);
            case BERSERKER_COUNTRY    -> new Zone(7, 6);
            case SNIPER_VALLEY        -> new Zone(9, 1);
            case STOBES_GAMBLE        -> new Zone(15, 10);
            case THE_PITS_EAST        -> new Zone(14, 10);
            case CHEATERS_RUN         -> new Zone(9, 10);
            case THE_GRID             -> new Zone(25, 10);
            case SHEM                 -> new Zone(13, 8);
            case CANNIBAL_PLAINS      -> new Zone(20, 10);
            case ARACH                -> new Zone(31, 13);
            case FORBIDDEN_ISLE       -> new Zone(3, 3);
            case HENG                 -> new Zone(20, 7);
            case OBEDIENCE            -> new Zone(5, 2);
            case PURPLE_SANDS         -> new Zone(22, 12);
            case THE_CRATER           -> new Zone(53, 12);
            case THE_SHRIEKING_FOREST -> new Zone(22, 8);
            case THE_UNWANTED_ZONE    -> new Zone(19, 4);
            case WATCHERS_RIM         -> new Zone(40, 4);
            default -> new Zone(20, 7);
        };
    }

    // Soft peak compressor above the knee, then hard clamps.
    private static double finish(double d) {
        // Densities above KNEE map through knee + over/(1+over*K): slope 1 at
        // the knee, flattening as peaks rise.
        final double KNEE     = 0.85;
        final double K        = 0.55;
        // Example: d = 1.85 gives over = 1.0 and 0.85 + 1 / 1.55 ≈ 1.495. The curve stays under
        // 0.85 + 1 / 0.55 ≈ 2.67, and it reaches the 1.89 clamp only for d above about 3.28.
        if (d > KNEE) { double over = d - KNEE; d = KNEE + over / (1.0 + over * K); }
        // Through 68 + 88·d, the ends of this range correspond to about -63 and 234 blocks.
        // surfaceHeightAt clamps the height again to [40, 250].
        return d < -1.49 ? -1.49 : (d > 1.89 ? 1.89 : d);
    }

    /** Share of continental uplift a biome receives, from its zone average. */
    private static double upliftShare(KenshiBiomeType b) {
        // Example: BAST has avg 21, giving t = 17 / 56 ≈ 0.30 and share ≈ 0.22 + 0.36 = 0.58.
        // SWAMP has avg 4, giving the minimum of 0.22.
        double t = (zone(b).avg() - ZONE_AVG_LO) / (ZONE_AVG_HI - ZONE_AVG_LO);
        t = t <= 0.0 ? 0.0 : (t >= 1.0 ? 1.0 : t);
        // The range is [0.22, 1.42], so the highest zones receive about 6.5 times the lift of the
        // lowest.
        return 0.22 + t * 1.2;
    }

    /** Centre-weighted 5-point blend of a per-biome value (centre counts double). */
    private double zoneBlend(int x, int z, ToDoubleFunction<KenshiBiomeType> f) {
        // Samples the column plus four points SHARE_R blocks away along the axes. Each sample
        // looks up its own biome, so one call costs five biomeAt calls.
        double c = f.applyAsDouble(KenshiBiomeComputer.biomeAt(seedOffset, islandScale, x, z));
        double n = f.applyAsDouble(KenshiBiomeComputer.biomeAt(seedOffset, islandScale, x + SHARE_R, z))
                + f.applyAsDouble(KenshiBiomeComputer.biomeAt(seedOffset, islandScale, x - SHARE_R, z))
                + f.applyAsDouble(KenshiBiomeComputer.biomeAt(seedOffset, islandScale, x, z + SHARE_R))
                + f.applyAsDouble(KenshiBiomeComputer.biomeAt(seedOffset, islandScale, x, z - SHARE_R));
        // Example: centre 1.0 with neighbours 1.0, 1.0, 0.5 and 0.5 gives (2.0 + 3.0) / 6 ≈ 0.83.
        // If all five points share one biome, the result is f of that biome.
        return (c * 2.0 + n) / 6.0;
    }

    /**
     * Blending the share over about SHARE_R blocks lets the continental lift change gradually
     * across a biome border instead of jumping at it.
     */
    private double upliftShareSmooth(int x, int z) {
        return zoneBlend(x, z, KenshiTerrainDensityFunction::upliftShare);
    }

    /**
     * Broad continental crust: a low-frequency trend plus an interior belt
     * ridge, scaled by the blended uplift share and the inland factor.
     * Negative trend is suppressed for low-share zones.
     */
    private double continentalShape(int x, int z, KenshiBiomeType b) {
        // A column with no inland factor gets no lift, and the early return skips the noise and
        // the five biome lookups below.
        double landness = KenshiBiomeComputer.inlandFactor(seedOffset, islandScale, x, z);
        if (landness <= 0.0) {
            return 0.0;
        }
        double trend = KenshiBiomeComputer.fbm(seedOffset ^ 0xc047L, x / CONT_TREND_PERIOD, z / CONT_TREND_PERIOD, 3);
        // r is 1 where the belt noise crosses zero and falls as |noise| grows. The belt starts
        // where r exceeds 0.55, meaning |noise| < 0.225, and squaring the smoothed value narrows
        // the ridge.
        double r = 1.0 - Math.abs(KenshiBiomeComputer.fbm(seedOffset ^ 0x8e17L, x / CONT_BELT_PERIOD, z / CONT_BELT_PERIOD, 2) * 2.0);
        double belt = smooth01((r - 0.55) / 0.45);
        belt *= belt;
        double share = upliftShareSmooth(x, z);
        // Example: trend 0.2 with belt 0.5 gives up = 0.084 + 0.45 = 0.534.
        double up = trend * CONT_TREND_AMP + belt * CONT_BELT_AMP;
        if (up < 0.0) {
            // A blended share of 0.35 or less cannot lower the ground at all, and a share of 0.70
            // or more takes the full negative trend. Low-lift zones are therefore never pushed
            // down by the continent.
            up *= smooth01((share - 0.35) / 0.35);
        }
        // Example: up 0.534, share 1.0 and landness 1.0 add 0.534 density, about 47 blocks.
        return up * share * landness;
    }

    /**
     * Clamped cubic ease on t itself. Callers rescale t to [0, 1] first, unlike the two-edge
     * smoothstep at the end of the class.
     */
    private static double smooth01(double t) {
        if (t <= 0.0) {
            return 0.0;
        }
        if (t >= 1.0) {
            return 1.0;
        }
        return t * t * (3.0 - 2.0 * t);
    }

    /** Unblended density of biome {@code b} at (x, z). */
    private double rawDensity(KenshiBiomeType b, int x, int z) {
        // Calls the same dedicated generators as computeColumn but with no blending, lift, river
        // or clamp. Neighbours seen by the tap average and by borderBlend therefore contribute
        // bare generator values. Biomes without a case here fall to biomeDensity.
        return switch (b) {
            case BAST              -> bast(x, z);
            case GREAT_DESERT      -> desertDunes(x, z);
            case VENGE             -> vengeRidges(x, z);
            case ASHLANDS          -> ashlandsDrifts(x, z);
            case DEADLANDS         -> deadlandsErosion(x, z);
            case THE_BLACK_DESERT  -> blackDesertRidges(x, z);
            case GREY_DESERT       -> greyDesertSinks(x, z);
            case IRON_VALLEYS      -> ironCanyons(x, z);
            case SWAMP             -> swampIslands(x, z);
            case FLOODLANDS        -> floodlandsBasin(x, z);
            case FLAT_LAGOON       -> lagoonBasin(x, z);
            case SOUTH_WETLANDS    -> southWetlandsBands(x, z);
            case LEVIATHAN_COAST   -> leviathanCones(x, z);
            case OKRANS_VALLEY     -> okransValley(x, z);
            case OKRANS_PRIDE      -> okransPride(x, z);
            case OKRANS_GULF       -> okransGulf(x, z);
            case ARM_OF_OKRAN      -> armOfOkran(x, z);
            case GREENBEACH        -> greenbeachClusters(x, z);
            case SKINNERS_ROAM     -> skinnersRoam(x, z);
            case STENN_DESERT      -> stennDesert(x, z);
            case THE_EYE           -> theEye(x, z);
            case DARKFINGER        -> darkfingerDome(x, z);
            case SINKUUN           -> sinkuun(x, z);
            case SHUN              -> shun(x, z);
            case SONOROUS_DARK     -> sonorousDark(x, z);
            case THE_OUTLANDS      -> theOutlands(x, z);
            case THE_IRON_TRAIL    -> ironTrail(x, z);
            case SPIDER_PLAINS     -> spiderPlains(x, z);
            case ROYAL_VALLEY      -> royalValley(x, z);
            case REBIRTH           -> rebirth(x, z);
            case WEND              -> wend(x, z);
            case GREYSHELF         -> greyshelf(x, z);
            case THE_CRAGS         -> theCrags(x, z);
            case SPINE_CANYON      -> spineCanyon(x, z);
            case HOWLER_MAZE       -> howlerMaze(x, z);
            case THE_PITS          -> thePits(x, z);
            case BONEFIELDS        -> bonefields(x, z);
            case HIGH_BONEFIELDS   -> highBonefields(x, z);
            case THE_HOOK          -> theHook(x, z);
            case FOG_ISLANDS       -> fogIslands(x, z);
            case FISHMAN_ISLAND    -> fishmanIsland(x, z);
            case RAPTOR_ISLAND     -> raptorIsland(x, z);
            case NORTHERN_COAST    -> northernCoast(x, z);
            case STORMGAP_COAST    -> stormgapCoast(x, z);
            case SKIMSANDS         -> skimsands(x, z);
            case VAIN              -> vain(x, z);
            case DREG              -> dreg(x, z);
            case BORDER_ZONE       -> borderZone(x, z);
            case BURNING_FOREST    -> burningForest(x, z);
            case STOBES_GARDEN     -> stobesGarden(x, z);
            case BERSERKER_COUNTRY -> berserker(x, z);
            case SNIPER_VALLEY     -> sniperValley(x, z);
            case STOBES_GAMBLE     -> stobesGamble(x, z);
            case THE_PITS_EAST     -> thePitsEast(x, z);
            case CHEATERS_RUN      -> cheatersRun(x, z);
            case THE_GRID          -> gridBumps(x, z);
            case SHEM              -> shemLakes(x, z);
            case CANNIBAL_PLAINS   -> cannibalMesa(x, z);
            default                -> biomeDensity(b, x, z);
        };
    }

    /**
     * Probes 8 directions for a different biome, binary-searches the border
     * distance, and blends toward the neighbours' raw density by proximity
     * (weight capped at 0.5, feathered by noise).
     */
    private double borderBlend(KenshiBiomeType center, double d, int x, int z) {
        // s protects the feather noise scale below from islandScale values under 1.
        double s = Math.max(1.0, islandScale);
        // Probe reach is at least 64 blocks, or islandScale / 8 when that is larger.
        int maxR = Math.max(64, islandScale / 8);
        double maxProx = 0.0;
        double sumOther = 0.0;
        int nOther = 0;
        for (int i = 0; i < 8; i++) {
            // Only the far end of each ray is tested first. A ray that ends inside the centre
            // biome is skipped, even if a foreign strip crosses it nearer in.
            int endX = x + (int) Math.round(DIR8X[i] * maxR);
            int endZ = z + (int) Math.round(DIR8Z[i] * maxR);
            KenshiBiomeType nb = KenshiBiomeComputer.biomeAt(seedOffset, islandScale, endX, endZ);
            if (nb != center) {
                int lo = 0;
                int hi = maxR;
                // Six halvings shrink the interval to maxR / 64; with maxR 64 the final interval
                // is one block wide. lo only ever holds a point in the centre biome and hi only a
                // foreign one, so hi is the foreign side of the crossing.
                for (int iter = 0; iter < 6; iter++) {
                    int mid = (lo + hi) >> 1;
                    int nx = x + (int) Math.round(DIR8X[i] * mid);
                    int nz = z + (int) Math.round(DIR8Z[i] * mid);
                    KenshiBiomeType bm = KenshiBiomeComputer.biomeAt(seedOffset, islandScale, nx, nz);
                    if (bm != center) {
                        hi = mid;
                        // nb follows the foreign biome found nearest the column, so the blend
                        // samples the biome that actually meets the border rather than the one at
                        // the ray end.
                        nb = bm;
                    } else {
                        lo = mid;
                    }
                }
                int ex = x + (int) Math.round(DIR8X[i] * hi);
                int ez = z + (int) Math.round(DIR8Z[i] * hi);
                // Example: a border at hi = 16 with maxR = 64 gives prox = 0.75.
                double prox = 1.0 - (double) hi / maxR;
                if (prox > maxProx) {
                    maxProx = prox;
                }
                // Every foreign ray adds the neighbour's bare density at its border point. The
                // average over those rays is the blend target, so two rays into the same neighbour
                // count twice.
                sumOther += rawDensity(nb, ex, ez);
                nOther++;
            }
        }
        // With no foreign rays the column is treated as interior and keeps its own density.
        if (nOther == 0) {
            return d;
        }
        double feather = KenshiBiomeComputer.fbm(seedOffset ^ 0x424c4e44L, x / (s * 0.1), z / (s * 0.1), 2);
        // The weight is quadratic in the nearest border's proximity, halved, plus a small noise
        // feather. Example: prox 0.75 gives 0.28 plus feather·0.04. The cap at 0.5 keeps the
        // column's own density at least half of the result.
        double w = Math.min(0.5, Math.max(0.0, maxProx * maxProx * 0.5 + feather * 0.04));
        return d * (1.0 - w) + sumOther / nOther * w;
    }

    /**
     * Four-octave noise at scale islandScale·0.085. Its amplitude is the five-point zoneBlend of
     * detailAmp over the biomes found at those points.
     */
    private double localDetail(KenshiBiomeType b, int x, int z) {
        double s = Math.max(1.0, islandScale);
        double scl = s * 0.085;
        double n = KenshiBiomeComputer.fbm(seedOffset ^ 0x44455441494cL, x / scl, z / scl, 4);
        double amp = zoneBlend(x, z, KenshiTerrainDensityFunction::detailAmp);
        return n * amp;
    }

    /**
     * THE_CRATER gets a fixed low amplitude. Example for other biomes: rough 11 gives t = 0.5 and
     * amplitude 0.018 + 0.0375 = 0.0555.
     */
    private static double detailAmp(KenshiBiomeType b) {
        if (b == KenshiBiomeType.THE_CRATER) {
            return 0.025;
        }
        double t = Math.min(1.0, zone(b).rough() / ZONE_ROUGH_FULL);
        return 0.018 + t * 0.075;
    }

    /** Generic noise density per biome, used for biomes without a dedicated generator. */
    private double biomeDensity(KenshiBiomeType b, int x, int z) {
        double s = Math.max(1.0, islandScale);
        // Mostly a base offset plus fbm or ridged noise at a fraction of islandScale. The helpers
        // xor each seed with seedOffset, so every biome's noise moves with the instance seed.
        return switch (b) {
            case BAST                 -> 0.07 + fbm(1111577428L, x, z, 3, s * 0.18, 0.3);
            case GREAT_DESERT         -> 0.06 + fbm(4674116L, x, z, 3, s * 0.3, 0.09);
            case VENGE                -> 0.1 + fbm(1447382599L, x, z, 3, s * 0.28, 0.06);
            case ASHLANDS             -> 0.03 + fbm(1095977025L, x, z, 3, s * 0.22, 0.05);
            case DEADLANDS            -> 0.018 + fbm(1145389380L, x, z, 3, s * 0.2, 0.05);
            case THE_BLACK_DESERT     -> 0.11 + fbm(1413631051L, x, z, 3, s * 0.26, 0.04);
            case GREY_DESERT          -> 0.14 + fbm(4674137L, x, z, 3, s * 0.22, 0.05);
            case IRON_VALLEYS         -> 0.16 + fbm(1230131022L, x, z, 3, s * 0.24, 0.06);
            case SWAMP                -> -0.02 + fbm(357946182992L, x, z, 3, s * 0.32, 0.02);
            case FLOODLANDS           -> -0.05 + fbm(4607055L, x, z, 3, s * 0.3, 0.02);
            case FLAT_LAGOON          -> 0.06 + fbm(4997447L, x, z, 3, s * 0.3, 0.03);
            case SOUTH_WETLANDS       -> 0.0 + fbm(1398228308L, x, z, 3, s * 0.3, 0.03);
            case LEVIATHAN_COAST      -> 0.01 + fbm(1279612489L, x, z, 3, s * 0.24, 0.06);
            case OKRANS_VALLEY        -> 0.28 + fbm(1330336342L, x, z, 3, s * 0.24, 0.06);
            case OKRANS_PRIDE         -> 0.1 + fbm(1330336336L, x, z, 3, s * 0.22, 0.06);
            case OKRANS_GULF          -> 0.12 + fbm(1330333525L, x, z, 3, s * 0.26, 0.06);
            case ARM_OF_OKRAN         -> 0.1 + fbm(1095912783L, x, z, 3, s * 0.3, 0.06);
            case GREENBEACH           -> -0.01 + fbm(4674114L, x, z, 3, s * 0.24, 0.04);
            case SKINNERS_ROAM        -> 0.1 + fbm(1397442894L, x, z, 3, s * 0.25, 0.06);
            case STENN_DESERT         -> 0.16 + fbm(5461061L, x, z, 3, s * 0.22, 0.06);
            case THE_EYE              -> 0.1 + fbm(1413830981L, x, z, 3, s * 0.3, 0.04);
            case DARKFINGER           -> 0.12 + fbm(1145131590L, x, z, 3, s * 0.26, 0.06);
            case SINKUUN              -> 0.16 + fbm(1397313099L, x, z, 3, s * 0.24, 0.06);
            case SHUN                 -> 0.08 + fbm(1397249358L, x, z, 3, s * 0.22, 0.06);
            case SONOROUS_DARK        -> 0.12 + fbm(1397706319L, x, z, 3, s * 0.24, 0.05);
            case THE_OUTLANDS         -> 0.06 + fbm(1414485324L, x, z, 3, s * 0.23, 0.06);
            case THE_IRON_TRAIL       -> -0.02 + fbm(1230132300L, x, z, 3, s * 0.25, 0.04);
            case SPIDER_PLAINS        -> 0.06 + fbm(1397770564L, x, z, 3, s * 0.22, 0.06);
            case ROYAL_VALLEY         -> 0.3 + ridge(1380931905L, x, z, 3, s * 0.4, 0.78);
            case REBIRTH              -> 0.22 + ridge(1380270665L, x, z, 3, s * 0.44, 0.68);
            case WEND                 -> 0.06 + fbm(1464159812L, x, z, 3, s * 0.2, 0.22);
            case GREYSHELF            -> 0.09 + fbm(1196574035L, x, z, 3, s * 0.19, 0.23);
            case THE_CRAGS            -> 0.08 + ridge(1129464135L, x, z, 3, s * 0.4, 0.64);
            case SPINE_CANYON         -> 0.0 + ridge(1397770574L, x, z, 4, s * 0.3, 0.58);
            case HOWLER_MAZE          -> 0.05 + fbm(1213159244L, x, z, 4, s * 0.15, 0.4);
            case THE_PITS             -> 0.04 + fbm(1414547796L, x, z, 4, s * 0.16, 0.41);
            case BONEFIELDS           -> 0.0 + fbm(1112493637L, x, z, 4, s * 0.16, 0.38);
            case HIGH_BONEFIELDS      -> 0.1 + fbm(1212305230L, x, z, 4, s * 0.14, 0.45);
            case THE_HOOK             -> 0.08 + fbm(1213157195L, x, z, 4, s * 0.17, 0.32);
            case FOG_ISLANDS          -> 0.0 + ridge(1179600713L, x, z, 3, s * 0.46, 0.72);
            case FISHMAN_ISLAND       -> -0.07 + fbm(1179210568L, x, z, 2, s * 0.45, 0.015);
            case RAPTOR_ISLAND        -> -0.08 + fbm(1380012116L, x, z, 2, s * 0.5, 0.01);
            case NORTHERN_COAST       -> 0.02 + fbm(1313821268L, x, z, 3, s * 0.24, 0.17);
            // HIDDEN_FOREST, ARACH and THE_CRATER hand off to full generators even on this
            // fallback path.
            case HIDDEN_FOREST        -> hiddenForest(x, z);
            case STORMGAP_COAST       -> 0.01 + fbm(1398034258L, x, z, 3, s * 0.25, 0.18);
            case SKIMSANDS            -> 0.09 + fbm(1397442893L, x, z, 3, s * 0.19, 0.12);
            case VAIN                 -> 0.02 + fbm(1447119182L, x, z, 3, s * 0.28, 0.08);
            case DREG                 -> 0.04 + fbm(1146242375L, x, z, 4, s * 0.18, 0.32);
            case BORDER_ZONE          -> 0.04 + mesa(1112494660L, x, z, s);
            case BURNING_FOREST       -> 0.07 + fbm(4347206L, x, z, 3, s * 0.18, 0.23);
            case STOBES_GARDEN        -> 0.03 + fbm(1398034247L, x, z, 3, s * 0.22, 0.21);
            case BERSERKER_COUNTRY    -> 0.09 + fbm(1111839315L, x, z, 3, s * 0.16, 0.36);
            case SNIPER_VALLEY        -> 0.0 + ridge(1397639504L, x, z, 3, s * 0.32, 0.44);
            case STOBES_GAMBLE        -> 0.02 + fbm(1398034242L, x, z, 3, s * 0.22, 0.23);
            case THE_PITS_EAST        -> 0.02 + fbm(1414547781L, x, z, 4, s * 0.17, 0.35);
            case CHEATERS_RUN         -> 0.0 + fbm(1128809793L, x, z, 4, s * 0.15, 0.38);
            case THE_GRID             -> 0.18 + fbm(1196575044L, x, z, 3, s * 0.22, 0.06);
            case SHEM                 -> 0.04 + fbm(1397245261L, x, z, 3, s * 0.2, 0.15);
            case CANNIBAL_PLAINS      -> 0.2 + fbm(1128353358L, x, z, 3, s * 0.22, 0.08);
            case ARACH                -> arachRidged(x, z);
            case HENG                 -> 0.1 + fbm(1212501575L, x, z, 3, s * 0.22, 0.1);
            case OBEDIENCE            -> -0.01 + fbm(1329743172L, x, z, 3, s * 0.26, 0.06);
            case PURPLE_SANDS         -> 0.1 + fbm(1347768912L, x, z, 4, s * 0.18, 0.15);
            case THE_CRATER           -> craterDensity(x, z, s);
            case THE_SHRIEKING_FOREST -> 0.1 + fbm(1397248582L, x, z, 4, s * 0.18, 0.14);
            case THE_UNWANTED_ZONE    -> 0.1 + fbm(1431198286L, x, z, 3, s * 0.2, 0.1);
            case WATCHERS_RIM         -> 0.3 + fbm(1465011538L, x, z, 3, s * 0.2, 0.11);
            // Open ocean centres near -0.32, about 28 blocks below 68, before the shelf and finish
            // steps.
            case OCEAN                -> -0.32 + fbm(340431028558L, x, z, 3, s * 0.3, 0.06);
            default                   -> 0.04 + fbm(1145390657L, x, z, 3, s * 0.2, 0.15);
        };
    }

    /** Stepped concentric crater rings inside the region, plain terrain outside the rim. */
    private double craterDensity(int x, int z, double s) {
        // The warp below repeats cellOffset step for step. finalX and finalZ are therefore the
        // same warped position cellOffset uses to assign cells.
        double ls = s * 3.0;
        double ms = s * 0.85;
        double ss2 = s * 0.28;
        double nx = x / ls;
        double nz = z / ls;
        double w1x = KenshiBiomeComputer.fbm(seedOffset ^ 0xa7f3e291L, nx, nz, 4);
        double w1z = KenshiBiomeComputer.fbm(seedOffset ^ 0x3c1d8b04L, nx + 5.2, nz + 1.3, 4);
        double w1xr = w1x * 0.7986 - w1z * 0.6018;
        double w1zr = w1x * 0.6018 + w1z * 0.7986;
        double wx1 = x + w1xr * (s * 0.25);
        double wz1 = z + w1zr * (s * 0.25);
        double mx = wx1 / ms;
        double mz = wz1 / ms;
        double w2x = KenshiBiomeComputer.fbm(seedOffset ^ 0xe5291ac7L, mx, mz, 3);
        double w2z = KenshiBiomeComputer.fbm(seedOffset ^ 0x4b8d13cL, mx + 3.7, mz + 8.1, 3);
        double fx = wx1 + w2x * (s * 0.1);
        double fz = wz1 + w2z * (s * 0.1);
        double sx = fx / ss2;
        double sz = fz / ss2;
        double rX = KenshiBiomeComputer.ridgedFbm(seedOffset ^ 0x9b2f447dL, sx, sz, 2);
        double rZ = KenshiBiomeComputer.ridgedFbm(seedOffset ^ 0x7d449f2bL, sx + 17.6, sz + 6.4, 2);
        double finalX = fx + rX * (s * 0.035);
        double finalZ = fz + rZ * (s * 0.035);
        // Continents mode with a region centre uses a rim at 95% of the region radius, but never
        // less than 0.3·s. Otherwise distance is measured to the warped cell centre with a rim of
        // 0.46·s.
        double[] rc = KenshiBiomeComputer.regionCenterWorld(x, z);
        double dx;
        double dz;
        double rimR;
        if (rc != null) {
            dx = finalX - (rc[0] + (finalX - x));
            dz = finalZ - (rc[1] + (finalZ - z));
            rimR = Math.max(s * 0.3, KenshiBiomeComputer.regionRadiusBlocks(x, z) * 0.95);
        } else {
            int cellX = (int) Math.floor(finalX / s);
            int cellZ = (int) Math.floor(finalZ / s);
            dx = finalX - (cellX + 0.5) * s;
            dz = finalZ - (cellZ + 0.5) * s;
            rimR = s * 0.46;
        }
        // dist is 0 at the centre and 1 on the rim.
        double dist = Math.sqrt(dx * dx + dz * dz) / rimR;
        // Beyond 1.15 rim radii the crater has no effect, and plain noisy ground around 0.136 is
        // returned.
        if (dist > 1.15) {
            return 0.136 + fbm(1196573012L, x, z, 3, s * 0.16, 0.15);
        }
        if (dist > 1.0) {
            // The lip runs from t = 0 at 1.15 to t = 1 at the rim: 0.136 outside rises smoothly to
            // 0.5 at the rim.
            double t = (1.15 - dist) / 0.15;
            t = t * t * (3.0 - 2.0 * t);
            return 0.136 + t * 0.364;
        }
        // The interior is split into four rings from the rim inward. The 3.9999 cap keeps the
        // centre on ring 3 instead of starting a fifth.
        double pos = Math.min((1.0 - dist) * 4.0, 3.9999);
        int ring = (int) Math.floor(pos);
        double frac = pos - ring;
        double t = 0.0;
        // In the last 18% of each ring the depth eases toward the next step. Ring 3 has no deeper
        // step, so it stays flat.
        if (ring < 3 && frac > 0.82) {
            t = (frac - 0.82) / 0.18;
            t = t * t * (3.0 - 2.0 * t);
        }
        // Each step is 0.091, about 8 blocks. Example: dist 0.6 gives pos 1.6, ring 1 and frac
        // 0.6, so there is no ramp, depth is 0.091 and the result is about 0.238 plus shelf noise.
        // The centre reaches depth 0.273, about 0.056.
        double depth = (ring + t) * 0.091;
        double shelf = fbm(1397247046L, x, z, 2, s * 0.055, 0.02);
        return 0.329 - depth + shelf;
    }

    /**
     * Two noise scales plus half-strength micro roughness, with no region geometry involved.
     */
    private double bast(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.05 + KenshiBiomeComputer.fbm(seedOffset ^ 0x42415354L, x / (s * 0.22), z / (s * 0.22), 4) * 0.08
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x42415355L, x / (s * 0.1), z / (s * 0.1), 2) * 0.04;
        return base + microRough(x, z) * 0.5;
    }

    /**
     * Combines rolling noise, a basin term that only lowers ground, ridged noise at two scales,
     * and a noise-selected zone where ground is raised by up to 0.22 and spires are added.
     */
    private double arachRidged(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double roll = fbm(1095914063L, x, z, 3, s * 0.17, 0.08);
        double basin = fbm(1094861139L, x, z, 3, s * 0.42, 0.2);
        double big = ridge(1095909937L, x, z, 3, s * 0.2, 0.36);
        double fine = ridge(1095909938L, x, z, 4, s * 0.08, 0.13);
        // The basin lowers ground only where its noise is below -0.05, at 80% strength; positive
        // basin values add nothing.
        double d = 0.03 + roll + Math.min(0.0, basin + 0.05) * 0.8 + big + fine;
        double iSel = fbm(1095978052L, x, z, 3, s * 0.45, 1.0);
        // island is 0 for selector values under 0.05 and 1 above 0.35. Spires are computed only
        // when it is positive.
        double island = smoothstep(0.05, 0.35, iSel);
        if (island > 0.0) {
            d += island * 0.22;
            d += island * arachSpires(x, z);
        }
        return d;
    }

    /** Sharp jittered spires, one per 14-block cell (some cells empty). */
    private double arachSpires(int x, int z) {
        // Each 14-block cell holds one spire with probability 0.7, jittered into the middle 60% of
        // the cell, with radius 3–8 blocks. A spire can reach at most about 5 blocks into a
        // neighbouring cell, so the 3×3 scan finds every spire covering the column.
        final int CELL = 14;
        int cx = Math.floorDiv(x, CELL);
        int cz = Math.floorDiv(z, CELL);
        double best = 0.0;
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                long h = mix(seedOffset ^ 0x5350494bL, cx + ox, cz + oz);
                // A presence value above 0.7 leaves the cell empty.
                if (u01(h, 4) > 0.7) {
                    continue;
                }
                double jx = (cx + ox + 0.2 + 0.6 * u01(h, 0)) * CELL;
                double jz = (cz + oz + 0.2 + 0.6 * u01(h, 20)) * CELL;
                double dx = x - jx;
                double dz = z - jz;
                double d2 = dx * dx + dz * dz;
                double R = 3.0 + 5.0 * u01(h, 40);
                if (d2 >= R * R) {
                    continue;
                }
                double d = Math.sqrt(d2);
                double peak = 32.0 + 64.0 * u01(h, 8);
                // Height falls as (1 - d/R)^1.7, steepest at the tip and flaring at the base.
                // Example: peak 64 at d = R/2 gives 64·0.308 ≈ 19.7 blocks. Overlapping spires
                // take the maximum, not the sum.
                double dens = peak * Math.pow(1.0 - d / R, 1.7) * GRAD;
                if (dens > best) {
                    best = dens;
                }
            }
        }
        return best;
    }

    /** Small-scale surface roughness (a few blocks). */
    private double microRough(int x, int z) {
        // The scales of 58 and 24 blocks do not depend on islandScale, so this roughness keeps the
        // same size at any scale. The result is a·2.2 + b·0.6 blocks, converted to density by
        // GRAD.
        double a = KenshiBiomeComputer.fbm(seedOffset ^ 0x524f5547484cL, x / 58.0, z / 58.0, 3);
        double b = KenshiBiomeComputer.fbm(seedOffset ^ 0x5247563246L, x / 24.0, z / 24.0, 2);
        return (a * 2.2 + b * 0.6) * GRAD;
    }

    /** Offset from the region centre (continent layout) or the warped cell centre. */
    private double[] regionOffset(int x, int z) {
        // Offsets are in blocks. A null region centre, or the non-continents layout, falls back to
        // the warped cell offset.
        if (KenshiBiomeComputer.isContinents()) {
            double[] c = KenshiBiomeComputer.regionCenterWorld(x, z);
            if (c != null) {
                return new double[]{x - c[0], z - c[1]};
            }
        }
        return cellOffset(seedOffset, islandScale, x, z);
    }

    /**
     * Instance shortcut that passes this function's seed and scale to the static version.
     */
    private double regionEdgeDist(int x, int z) {
        return regionEdgeDist(seedOffset, islandScale, x, z);
    }

    /** Normalised distance from the region centre: 0 at the centre, 1 at (or past) the edge. */
    public static double regionEdgeDist(long seedOffset, int islandScale, int x, int z) {
        // Example: 300 blocks from the centre of a region with a 600-block radius gives 0.5. A
        // null centre, a radius of 1 or less, or the other layout uses cellEdgeDist instead.
        if (KenshiBiomeComputer.isContinents()) {
            double[] c = KenshiBiomeComputer.regionCenterWorld(x, z);
            double rad = KenshiBiomeComputer.regionRadiusBlocks(x, z);
            if (c != null && rad > 1.0) {
                double dx = x - c[0];
                double dz = z - c[1];
                return Math.min(1.0, Math.sqrt(dx * dx + dz * dz) / rad);
            }
        }
        return cellEdgeDist(seedOffset, islandScale, x, z);
    }

    /**
     * Radians from atan2. Without a region centre the angle is measured around the world origin.
     */
    private double regionAngle(int x, int z) {
        if (KenshiBiomeComputer.isContinents()) {
            double[] c = KenshiBiomeComputer.regionCenterWorld(x, z);
            if (c != null) {
                return Math.atan2(z - c[1], x - c[0]);
            }
        }
        return Math.atan2(z, x);
    }

    /** Unit vector of the local downhill/flow direction. */
    private double[] flowDir(int x, int z) {
        double ang;
        if (KenshiBiomeComputer.isContinents()) {
            // Continents mode uses the layout's downhill angle. Otherwise slow noise is mapped
            // from about [-0.875, 0.875] onto [0, 2π].
            ang = KenshiBiomeComputer.downhillAngleAt(x, z);
        } else {
            double s = Math.max(1.0, islandScale);
            ang = (KenshiBiomeComputer.fbm(seedOffset ^ 0x464c4f57L, x / (s * 1.5), z / (s * 1.5), 2) + 0.875) / 1.75
                    * 6.2832;
        }
        return new double[]{Math.cos(ang), Math.sin(ang)};
    }

    /** Approximate distance to the nearest different biome along 8 directions, capped at maxDist. */
    private double distToBiomeEdge(int x, int z, int maxDist) {
        // Uses the same ray-end test and six-step bisection as borderBlend, returning the nearest
        // crossing. The resolution is about maxDist / 64 blocks, and the result stays at maxDist
        // when no ray ends in another biome.
        KenshiBiomeType self = KenshiBiomeComputer.biomeAt(seedOffset, islandScale, x, z);
        double minDist = maxDist;
        for (int i = 0; i < 8; i++) {
            int endX = x + (int) Math.round(DIR8X[i] * maxDist);
            int endZ = z + (int) Math.round(DIR8Z[i] * maxDist);
            // Only the ray end is tested, so a foreign patch between the column and the ray end
            // does not shorten the distance.
            if (KenshiBiomeComputer.biomeAt(seedOffset, islandScale, endX, endZ) == self) {
                continue;
            }
            int lo = 0;
            int hi = maxDist;
            for (int iter = 0; iter < 6; iter++) {
                int mid = (lo + hi) >> 1;
                int nx = x + (int) Math.round(DIR8X[i] * mid);
                int nz = z + (int) Math.round(DIR8Z[i] * mid);
                if (KenshiBiomeComputer.biomeAt(seedOffset, islandScale, nx, nz) != self) {
                    hi = mid;
                } else {
                    lo = mid;
                }
            }
            if (hi < minDist) {
                minDist = hi;
            }
        }
        return minDist;
    }

    // Global river path: built once per seed from the centres of the chain biomes.
    private static final Object RIVER_LOCK = new Object();
    /**
     * The river path is static and shared by every instance. An instance with a different
     * seedOffset builds a new path and publishes it whole, so no reader sees one half rebuilt.
     */
    private static volatile RiverPath riverPath = null;
    /** A built river path and the seedOffset it was built for; never changed once published. */
    private record RiverPath(long seed, double[] pX, double[] pZ, double[] pCum, int pN) {}
    /**
     * Six centres, at most five bent midpoints and one exit point make at most 12 entries, which
     * fits the 13 allocated.
     */
    private static final int PATH_MAX = 13;
    /**
     * Order runs from the first polyline point to the last before the exit. riverBiomeIndex must
     * give each biome its position in this array.
     */
    private static final KenshiBiomeType[] RIVER_CHAIN = {KenshiBiomeType.NORTHERN_COAST, KenshiBiomeType.HIDDEN_FOREST,
            KenshiBiomeType.WEND, KenshiBiomeType.OKRANS_PRIDE, KenshiBiomeType.BORDER_ZONE, KenshiBiomeType.VAIN};
    /**
     * The field threshold of shemLakeDepth and shemLakes.
     */
    static final double SHEM_ISO = 0.5;

    /**
     * Returns a biome's position in RIVER_CHAIN, or -1 if it is not on the chain. The scan and the
     * waypoint arrays are indexed by this value.
     */
    private static int riverBiomeIndex(KenshiBiomeType b) {
        return switch (b) {
            case NORTHERN_COAST -> 0;
            case HIDDEN_FOREST  -> 1;
            case WEND           -> 2;
            case OKRANS_PRIDE   -> 3;
            case BORDER_ZONE    -> 4;
            case VAIN           -> 5;
            default             -> -1;
        };
    }

    /**
     * Builds the river polyline: chain biome centres found by a coarse scan
     * (or recovered from the layout), a bent midpoint between neighbours, and
     * an exit point past Vain toward the ocean.
     */
    private RiverPath initRiverWaypoints() {
        // Double-checked locking. riverPath is volatile and is written last, at the end of
        // the locked block. A thread that reads a matching seed here therefore also sees the
        // finished pX, pZ, pCum and pN without taking the lock.
        RiverPath rp = riverPath;
        // Lock-free fast path for a path already built for this seed.
        if (rp != null && rp.seed() == seedOffset) {
            return rp;
        }
        // Re-check under the lock, because another thread may have built the path while this one
        // waited.
        synchronized (RIVER_LOCK) {
            rp = riverPath;
            if (rp != null && rp.seed() == seedOffset) {
                return rp;
            }
            if (!KenshiBiomeComputer.isContinents()) {
                // Outside continents mode an empty path is returned and riverPath is left as it
                // was. Each later call takes the lock and returns here again, and riverQuery finds
                // no segments.
                return new RiverPath(seedOffset, new double[0], new double[0], new double[0], 0);
            }
            // Centre coordinates and found flags, indexed by chain position.
            double[] riverCX = new double[6];
            double[] riverCZ = new double[6];
            boolean[] riverCF = new boolean[6];
            double[] pX = new double[PATH_MAX];
            double[] pZ = new double[PATH_MAX];
            double[] pCum = new double[PATH_MAX];
            Arrays.fill(riverCF, false);
            int found = 0;
            boolean[] seen = new boolean[6];
            scan:
            for (int sx = -4096; sx < 4096; sx += 256) {
                // Samples a 32 × 32 grid every 256 blocks, from -4096 to 3840 on both axes. A
                // region that falls between samples or outside this square is looked up from the
                // layout afterwards.
                for (int sz = -4096; sz < 4096; sz += 256) {
                    KenshiBiomeType b = KenshiBiomeComputer.biomeAt(seedOffset, islandScale, sx, sz);
                    int idx = riverBiomeIndex(b);
                    // seen keeps the first centre found for a biome; later samples in the same
                    // biome are ignored.
                    if (idx >= 0 && !seen[idx]) {
                        double[] c = KenshiBiomeComputer.regionCenterWorld(sx, sz);
                        if (c != null) {
                            riverCX[idx] = c[0];
                            riverCZ[idx] = c[1];
                            riverCF[idx] = true;
                            seen[idx] = true;
                            // Scanning stops as soon as all six biomes have a centre.
                            if (++found == 6) {
                                break scan;
                            }
                        }
                    }
                }
            }
            // Second chance for biomes the scan missed. Each recovery also counts toward found,
            // which the warning below checks.
            for (int i = 0; i < 6; i++) {
                if (!riverCF[i]) {
                    double[] c = KenshiBiomeComputer.regionCenterFromLayout(RIVER_CHAIN[i]);
                    if (c != null) {
                        riverCX[i] = c[0];
                        riverCZ[i] = c[1];
                        riverCF[i] = true;
                        found++;
                        AlviDor.LOGGER.info("[River] waypoint {} missed by scan, recovered from layout",
                                RIVER_CHAIN[i]);
                    }
                }
            }
            int n = 0;
            // Builds the polyline in chain order and skips missing centres. A midpoint is inserted
            // only between two consecutive chain biomes that were both found, so a gap joins the
            // surviving centres with a straight segment.
            for (int i = 0; i <= 5; i++) {
                if (riverCF[i]) {
                    pX[n] = riverCX[i];
                    pZ[n] = riverCZ[i];
                    n++;
                    if (i < 5 && riverCF[i + 1]) {
                        double ax = riverCX[i];
                        double az = riverCZ[i];
                        double bx = riverCX[i + 1];
                        double bz = riverCZ[i + 1];
                        double dx = bx - ax;
                        double dz = bz - az;
                        double sl = Math.hypot(dx, dz);
                        // Unit perpendicular to the segment. A zero-length segment divides by 1
                        // and gives a zero vector, so its midpoint is not bent.
                        double px = -dz / (sl > 0.0 ? sl : 1.0);
                        double pz2 = dx / (sl > 0.0 ? sl : 1.0);
                        // The noise is sampled at one fixed point per segment index, so each bend
                        // is fixed for a given seed.
                        double bend = KenshiBiomeComputer.fbm(seedOffset ^ 0x52425645L, i * 0.79 + 0.31, 0.0, 2);
                        // The midpoint shifts sideways by bend × 40% of the segment length.
                        // Example: bend 0.3 on a 1000-block segment gives 120 blocks.
                        double bendAmt = bend * sl * 0.4;
                        pX[n] = (ax + bx) * 0.5 + px * bendAmt;
                        pZ[n] = (az + bz) * 0.5 + pz2 * bendAmt;
                        n++;
                    }
                }
            }
            // Exit: continue past Vain in the Border Zone → Vain direction until the ocean.
            if (riverCF[4] && riverCF[5] && n < PATH_MAX) {
                // The exit continues the Border Zone-to-Vain direction beyond Vain, and needs both
                // centres.
                double vx = riverCX[5];
                double vz = riverCZ[5];
                double exDx = riverCX[5] - riverCX[4];
                double exDz = riverCZ[5] - riverCZ[4];
                double exL = Math.hypot(exDx, exDz);
                if (exL > 0.0) {
                    double ux = exDx / exL;
                    double uz = exDz / exL;
                    // The exit defaults to 900 blocks past Vain, used when no ocean is met in 20
                    // steps of 96 blocks (1920 blocks).
                    double exitX = vx + ux * 900.0;
                    double exitZ = vz + uz * 900.0;
                    int step = 96;
                    int maxS = 20;
                    for (int m = 1; m <= maxS; m++) {
                        // The casts truncate toward zero. The first sample that reads OCEAN
                        // becomes the exit.
                        int px = (int) (vx + ux * step * m);
                        int pz = (int) (vz + uz * step * m);
                        KenshiBiomeType bm = KenshiBiomeComputer.biomeAt(seedOffset, islandScale, px, pz);
                        if (bm == KenshiBiomeType.OCEAN) {
                            exitX = px;
                            exitZ = pz;
                            break;
                        }
                    }
                    pX[n] = exitX;
                    pZ[n] = exitZ;
                    n++;
                }
            }
            int pN = n;
            // pCum[i] is the polyline length from the first point to point i. riverQuery and
            // riverCenterAt use it as the along-river distance.
            pCum[0] = 0.0;
            for (int i = 1; i < pN; i++) {
                pCum[i] = pCum[i - 1] + Math.hypot(pX[i] - pX[i - 1], pZ[i] - pZ[i - 1]);
            }
            if (found < 6) {
                AlviDor.LOGGER.warn("[River] built from {}/6 waypoints \u2014 zone(s) missing from layout itself",
                        found);
            } else {
                AlviDor.LOGGER.info("[River] path built: {} points, length {} blocks", pN,
                        (int) pCum[Math.max(0, pN - 1)]);
            }
            // The volatile write comes last, so lock-free readers see finished arrays. Only one
            // path is kept, so alternating between seeds rebuilds it on each switch.
            riverPath = rp = new RiverPath(seedOffset, pX, pZ, pCum, pN);
            return rp;
        }
    }

    /** Returns {distance to the meandering river line, distance along the river}. */
    private double[] riverQuery(int x, int z) {
        // Builds the path for this seed on first use.
        RiverPath rp = initRiverWaypoints();
        double[] pX = rp.pX(), pZ = rp.pZ(), pCum = rp.pCum();
        int pN = rp.pN();
        double s = Math.max(1.0, islandScale);
        double minDist = 9999.0;
        double bestAlong = 0.0;
        // With fewer than two points the loop does not run, and the result is {9999, 0}.
        for (int i = 0; i < pN - 1; i++) {
            double ax = pX[i];
            double az = pZ[i];
            double bx = pX[i + 1];
            double bz = pZ[i + 1];
            double lx = bx - ax;
            double lz = bz - az;
            double len2 = lx * lx + lz * lz;
            double segLen = len2 > 0.0 ? Math.sqrt(len2) : 1.0;
            // the last segment may run on past its end toward the sea
            double tMax = i == pN - 2 ? 1.5 : 1.0;
            // Projection onto the segment, clamped to [0, tMax]. Segments of length 1 or less use
            // their midpoint.
            double t = len2 > 1.0 ? Math.max(0.0, Math.min(tMax, ((x - ax) * lx + (z - az) * lz) / len2)) : 0.5;
            // The along-river distance at the projected point drives both the meander here and the
            // width noise in carveGlobalRiver.
            double along = pCum[i] + t * segLen;
            // The meander moves the projected point sideways by up to about 120 blocks, depending
            // only on the along-river distance. Columns that project to the same place therefore
            // agree on where the line is.
            double meander = KenshiBiomeComputer.fbm(seedOffset ^ 0x474c5256L, along / (s * 0.9), 0.0, 2) * 120.0;
            double perpX = -lz / segLen;
            double perpZ = lx / segLen;
            double nearX = ax + t * lx + perpX * meander;
            double nearZ = az + t * lz + perpZ * meander;
            // The distance is to the shifted projected point, which approximates the distance to
            // the curved line. The nearest segment wins.
            double d = Math.hypot(x - nearX, z - nearZ);
            if (d < minDist) {
                minDist = d;
                bestAlong = along;
            }
        }
        return new double[]{minDist, bestAlong};
    }

    /** Distance from (x, z) to the meandering line of the global river; 9999 with no river. */
    public double riverDistance(int x, int z) {
        // Each call runs the full segment scan; nothing is cached per column.
        return riverQuery(x, z)[0];
    }

    /** Length of the global river path in blocks, source to exit point; 0 with no river. */
    public double riverLength() {
        RiverPath rp = initRiverWaypoints();
        // The last cumulative length is the summed straight polyline. It excludes the meander and
        // the extra half segment past the exit.
        return rp.pN() < 2 ? 0.0 : rp.pCum()[rp.pN() - 1];
    }

    /**
     * {x, z} of the meandering river line {@code along} blocks from the source, or null past its
     * end. Like riverQuery, the last segment runs on to 1.5 of its length toward the sea.
     */
    public double[] riverCenterAt(double along) {
        RiverPath rp = initRiverWaypoints();
        double[] pX = rp.pX(), pZ = rp.pZ(), pCum = rp.pCum();
        int pN = rp.pN();
        // Negative distances lie before the source and return null.
        if (along < 0.0) return null;
        double s = Math.max(1.0, islandScale);
        for (int i = 0; i < pN - 1; i++) {
            double ax = pX[i];
            double az = pZ[i];
            double lx = pX[i + 1] - ax;
            double lz = pZ[i + 1] - az;
            double len2 = lx * lx + lz * lz;
            double segLen = len2 > 0.0 ? Math.sqrt(len2) : 1.0;
            // The last segment accepts t up to 1.5, matching riverQuery's overrun toward the sea.
            double tMax = i == pN - 2 ? 1.5 : 1.0;
            double t = (along - pCum[i]) / segLen;
            // Segments that end before along are skipped. Because the previous segment was passed,
            // t cannot be negative on the segment that accepts.
            if (t > tMax) continue;
            // Same meander as riverQuery, so the point lies on the line it measures to.
            double meander = KenshiBiomeComputer.fbm(seedOffset ^ 0x474c5256L, along / (s * 0.9), 0.0, 2) * 120.0;
            // Uses the same perpendicular and meander formula as riverQuery.
            return new double[]{ax + t * lx + -lz / segLen * meander, az + t * lz + lx / segLen * meander};
        }
        return null;
    }

    /** Carves the global river: a variable-width ribbon blended toward the river floor. */
    private double carveGlobalRiver(double d, int x, int z) {
        // Columns 120 blocks or more from the line are returned unchanged without computing the
        // width noise.
        double[] rq = riverQuery(x, z);
        double rdist = rq[0];
        if (rdist >= 120.0) {
            return d;
        }
        double s = Math.max(1.0, islandScale);
        double along = rq[1];
        // Width noise depends only on the along-river distance, so the ribbon is symmetric across
        // the river and varies along it.
        double wNoise = KenshiBiomeComputer.fbm(seedOffset ^ 0x57494458L, along / (s * 0.7), 0.0, 2) * 0.5 + 0.5;
        double halfW = 10.0 + 40.0 * wNoise;
        // halfW ranges from 10 to 50 blocks for wNoise in [0, 1], and the bank fades over 60 more.
        // outerW then stays at or under 110, inside the 120-block cut-off.
        double outerW = halfW + 60.0;
        // riverT is 1 inside halfW and 0 beyond outerW. Example: halfW 30 and rdist 60 give
        // smoothstep(0.5) = 0.5, so riverT is 0.5.
        double riverT = 1.0 - smoothstep(halfW, outerW, rdist);
        if (riverT <= 0.0) {
            return d;
        }
        final double riverFloor = -0.12;
        // With riverT 1 the bed is -0.12, about 57 blocks (68 - 10.56). riverT 0.5 lands halfway
        // between d and the floor.
        return riverFloor + (d - riverFloor) * (1.0 - riverT);
    }

    /** Offset of the domain-warped position from its grid cell centre. */
    public static double[] cellOffset(long seedOffset, int islandScale, int x, int z) {
        // Warps at three scales: large at 3·s, medium at 0.85·s and ridged small at 0.28·s, with
        // displacements of 0.25·s, 0.1·s and 0.035·s.
        double cs = Math.max(1.0, islandScale);
        double ls = cs * 3.0;
        double ms = cs * 0.85;
        double ss = cs * 0.28;
        double nx = x / ls;
        double nz = z / ls;
        double w1x = KenshiBiomeComputer.fbm(seedOffset ^ 0xa7f3e291L, nx, nz, 4);
        double w1z = KenshiBiomeComputer.fbm(seedOffset ^ 0x3c1d8b04L, nx + 5.2, nz + 1.3, 4);
        // Rotates the large warp vector by about 37° (cos 0.7986, sin 0.6018) without changing its
        // length.
        double w1xr = w1x * 0.7986 - w1z * 0.6018;
        double w1zr = w1x * 0.6018 + w1z * 0.7986;
        double wx1 = x + w1xr * (cs * 0.25);
        double wz1 = z + w1zr * (cs * 0.25);
        double mx = wx1 / ms;
        double mz = wz1 / ms;
        double w2x = KenshiBiomeComputer.fbm(seedOffset ^ 0xe5291ac7L, mx, mz, 3);
        double w2z = KenshiBiomeComputer.fbm(seedOffset ^ 0x4b8d13cL, mx + 3.7, mz + 8.1, 3);
        double wx2 = wx1 + w2x * (cs * 0.1);
        double wz2 = wz1 + w2z * (cs * 0.1);
        double sx = wx2 / ss;
        double sz = wz2 / ss;
        double rX = KenshiBiomeComputer.ridgedFbm(seedOffset ^ 0x9b2f447dL, sx, sz, 2);
        double rZ = KenshiBiomeComputer.ridgedFbm(seedOffset ^ 0x7d449f2bL, sx + 17.6, sz + 6.4, 2);
        double fX = wx2 + rX * (cs * 0.035);
        double fZ = wz2 + rZ * (cs * 0.035);
        // Cells are s blocks on a side, so each returned component lies in [-s/2, s/2).
        int gx = (int) Math.floor(fX / cs);
        int gz = (int) Math.floor(fZ / cs);
        return new double[]{fX - (gx + 0.5) * cs, fZ - (gz + 0.5) * cs};
    }

    /**
     * 0 at the warped cell centre and 1 at half a cell or more. Cell corners, up to about 0.71·s
     * away, also read 1.
     */
    public static double cellEdgeDist(long seedOffset, int islandScale, int x, int z) {
        double cs = Math.max(1.0, islandScale);
        double[] o = cellOffset(seedOffset, islandScale, x, z);
        return Math.min(1.0, Math.sqrt(o[0] * o[0] + o[1] * o[1]) / (cs * 0.5));
    }

    /** Warped coordinate across the dune direction (30° off the x axis). */
    public static double duneAxis(long seedOffset, int islandScale, int x, int z) {
        // Projects onto the 30° direction (cos 0.866, sin 0.5) and adds a warp whose amplitude is
        // WorldScale.stretchD(70.0).
        double s = Math.max(1.0, islandScale);
        final double C = 0.866;
        final double Sn = 0.5;
        double warp = KenshiBiomeComputer.fbm(seedOffset ^ 0x44554e45L, x / (s * 0.2), z / (s * 0.2), 3)
                * WorldScale.stretchD(70.0);
        return x * C + z * Sn + warp;
    }

    /**
     * Sine of the dune axis with wavelength stretchD(150): +1 on crests and -1 in troughs.
     * desertDunes uses the same wave for its outer dunes.
     */
    public static double duneWave(long seedOffset, int islandScale, int x, int z) {
        return Math.sin(duneAxis(seedOffset, islandScale, x, z) / WorldScale.stretchD(150.0) * 6.283185307179586);
    }

    /** Dunes with ripples; a central blob gets wider, taller megadunes. */
    private double desertDunes(int x, int z) {
        // The GREAT_DESERT fallback noise serves as the base for both dune sets.
        double base = biomeDensity(KenshiBiomeType.GREAT_DESERT, x, z);
        double s = Math.max(1.0, islandScale);
        double p = duneAxis(seedOffset, islandScale, x, z);
        double ampMod = 0.6 + 0.4 * KenshiBiomeComputer.fbm(seedOffset ^ 0x414d504cL, x / (s * 0.45), z / (s * 0.45), 2);
        final double C = 0.866;
        final double Sn = 0.5;
        // Short 13-block ripples run across the dune direction, ±1.2 blocks.
        double ripple = Math.sin((x * Sn - z * C) / 13.0 * 6.283185307179586) * 1.2;
        double ced = regionEdgeDist(x, z);
        double blobNoise = KenshiBiomeComputer.fbm(seedOffset ^ 0x424c4f42L, x / (s * 0.3), z / (s * 0.3), 3) * 0.12;
        double blobDist = ced + blobNoise;
        // blobFrac is 1 in the noisy central blob, below 0.82, and 0 past 0.95. It selects between
        // the inner megadunes and the outer dunes.
        double blobFrac = 1.0 - smoothstep(0.82, 0.95, blobDist);
        double cen = 1.0 - ced;
        // Outer dune amplitude grows toward the region centre, from 3 blocks at the edge to 8 at
        // the centre, before ampMod.
        double duneOut = Math.sin(p / WorldScale.stretchD(150.0) * 6.283185307179586) * (3.0 + 5.0 * cen) * ampMod;
        double swellOut = Math.sin(p / WorldScale.stretchD(47.0) * 6.283185307179586) * (0.8 + 1.2 * cen);
        double outerD = base + (duneOut + swellOut + ripple) * GRAD + microRough(x, z);
        double blobCenter = Math.max(0.0, 1.0 - blobDist / 0.87);
        // At the blob centre the wavelength widens from stretchD(180) to stretchD(400), and the
        // dune amplitude reaches 13 blocks.
        double widePeriod = WorldScale.stretchD(180.0 + blobCenter * 220.0);
        double duneIn = Math.sin(p / widePeriod * 6.283185307179586) * (6.0 + 7.0 * blobCenter) * ampMod;
        double swellIn = Math.sin(p / WorldScale.stretchD(60.0 + blobCenter * 80.0) * 6.283185307179586)
                * (2.0 + 2.5 * blobCenter);
        double innerD = base + (duneIn + swellIn + ripple * 0.25) * GRAD + microRough(x, z) * 0.35;
        return outerD * (1.0 - blobFrac) + innerD * blobFrac;
    }

    /** Triangle-wave ridge value (0..1) of concentric fans around an off-centre focus. */
    public static double vengeRidgeT(long seedOffset, int islandScale, int x, int z) {
        // The fan focus sits 0.65 of the region radius (at least s/2) off the centre on both axes.
        // Without a region it sits 0.65·s off the warped cell centre.
        double s = Math.max(1.0, islandScale);
        double[] rc = KenshiBiomeComputer.regionCenterWorld(x, z);
        double fX;
        double fZ;
        if (rc != null) {
            double rr = Math.max(s * 0.5, KenshiBiomeComputer.regionRadiusBlocks(x, z));
            fX = x - rc[0] - rr * 0.65;
            fZ = z - rc[1] - rr * 0.65;
        } else {
            double[] off = cellOffset(seedOffset, islandScale, x, z);
            fX = off[0] - s * 0.65;
            fZ = off[1] - s * 0.65;
        }
        double fanDist = Math.hypot(fX, fZ);
        double warp = KenshiBiomeComputer.fbm(seedOffset ^ 0x56524447L, x / (s * 0.12), z / (s * 0.12), 2)
                * WorldScale.stretchD(30.0);
        double p = fanDist + warp;
        double period = WorldScale.stretchD(190.0);
        // The double modulo keeps frac in [0, 1) when p is negative.
        double frac = (p / period % 1.0 + 1.0) % 1.0;
        double tri = Math.abs(frac * 2.0 - 1.0);
        // Triangle wave: 1 at frac 0.5 and 0 at frac 0 or 1. Example: frac 0.25 gives tri 0.5, so
        // the value is 0.5.
        return 1.0 - tri;
    }

    /**
     * Rings around the fan focus rise to 62 blocks on crests, scaled by a region mask.
     */
    private double vengeRidges(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.08 + KenshiBiomeComputer.fbm(seedOffset ^ 0x56454e47L, x / (s * 0.3), z / (s * 0.3), 3) * 0.04;
        double ridgeT = vengeRidgeT(seedOffset, islandScale, x, z);
        double region = (KenshiBiomeComputer.fbm(seedOffset ^ 0x52494447L, x / (s * 0.5), z / (s * 0.5), 2) + 0.875)
                / 1.75;
        // ampMod runs from 0.05 to 1, so weak regions keep only 5% of the ridge height.
        double ampMod = 0.05 + 0.95 * Math.pow(Math.max(0.0, Math.min(1.0, region)), 1.4);
        // Example: ridgeT 0.5 at full ampMod gives 0.5^2.6 ≈ 0.165, about 10 blocks; ridgeT 1
        // gives 62.
        double height = Math.pow(ridgeT, 2.6) * 62.0 * ampMod;
        return base + height * GRAD + microRough(x, z);
    }

    /** Height in blocks of the elliptical bumps on the 100-block grid. */
    public static double gridBumpHeight(long seedOffset, int islandScale, int x, int z) {
        // One chance per 100-block cell, with 95% occupied. Centres lie in the middle 56% of the
        // cell and semi-axes are at most 42 blocks, so every bump covering the column is within
        // the 3×3 scan.
        final int CELL = 100;
        int cx = Math.floorDiv(x, CELL);
        int cz = Math.floorDiv(z, CELL);
        double best = 0.0;
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                int gx = cx + ox;
                int gz = cz + oz;
                long h = mix(seedOffset ^ 0x50495453L, gx, gz);
                if (u01(h, 4) > 0.95) {
                    continue;
                }
                double jx = (gx + 0.22 + 0.56 * u01(h, 0)) * CELL;
                double jz = (gz + 0.22 + 0.56 * u01(h, 20)) * CELL;
                double ang = u01(h, 30) * Math.PI;
                double ca = Math.cos(ang);
                double sa = Math.sin(ang);
                double ddx = x - jx;
                double ddz = z - jz;
                // Rotates the offset into the ellipse frame, using an angle in [0, π).
                double rx = ddx * ca + ddz * sa;
                double rz = -ddx * sa + ddz * ca;
                double ea = 26.0 + 16.0 * u01(h, 8);
                double eb = 26.0 + 16.0 * u01(h, 40);
                // Normalised elliptical radius, with 1 on the boundary.
                double dn = Math.sqrt(rx / ea * (rx / ea) + rz / eb * (rz / eb));
                if (dn >= 1.0) {
                    continue;
                }
                double height = 16.0 + 16.0 * u01(h, 12);
                // The top is flat below dn 0.35 and falls smoothly to 0 at 0.95. Example: height
                // 24 at dn 0.65 gives 24 × 0.5 = 12 blocks.
                double prof = 1.0 - smoothstep(0.35, 0.95, dn);
                double bump = height * prof;
                if (bump > best) {
                    best = bump;
                }
            }
        }
        return best;
    }

    /**
     * Noisy 0.16 base plus the tallest grid bump converted to density.
     */
    private double gridBumps(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.16 + KenshiBiomeComputer.fbm(seedOffset ^ 0x47524944L, x / (s * 0.28), z / (s * 0.28), 3) * 0.05;
        return base + gridBumpHeight(seedOffset, islandScale, x, z) * GRAD + microRough(x, z);
    }

    /** Mesa table level, quantised to 4 steps. */
    public static double mesaTable(long seedOffset, int islandScale, int x, int z) {
        double s = Math.max(1.0, islandScale);
        double n = KenshiBiomeComputer.fbm(seedOffset ^ 0x43414e42L, x / (s * 0.26), z / (s * 0.26), 4);
        double n01 = (n + 0.875) / 1.75;
        // Quantised to levels 0, 0.25, 0.5 and 0.75 (1.0 only if n01 reaches 1), giving tables
        // from 0.1 to 0.355.
        double tables = Math.floor(n01 * 4.0) / 4.0;
        return 0.1 + tables * 0.34;
    }

    /** 0 in a canyon channel, 1 away from it. */
    public static double mesaCanyon(long seedOffset, int islandScale, int x, int z) {
        double s = Math.max(1.0, islandScale);
        double warpx = KenshiBiomeComputer.fbm(seedOffset ^ 0x43414e58L, x / (s * 0.18), z / (s * 0.18), 2) * 40.0;
        double chan = KenshiBiomeComputer.fbm(seedOffset ^ 0x43414e59L, (x + warpx) / (s * 0.16), z / (s * 0.16), 3);
        // 0 where |chan| < 0.02, which is the canyon floor, and 1 beyond 0.09.
        return smoothstep(0.02, 0.09, Math.abs(chan));
    }

    /**
     * Canyons pull the quantised table down to a 0.05 floor; the table is untouched where
     * mesaCanyon is 1.
     */
    private double cannibalMesa(int x, int z) {
        double base = mesaTable(seedOffset, islandScale, x, z);
        double t = mesaCanyon(seedOffset, islandScale, x, z);
        final double floor = 0.05;
        return floor + (base - floor) * t + microRough(x, z);
    }

    /** Metaball field of clustered multi-lobe lakes on a 44-block grid. */
    public static double shemLakeField(long seedOffset, int islandScale, int x, int z) {
        double s = Math.max(1.0, islandScale);
        // Cells are 44 blocks. A lobe can sit up to 27 blocks from its lake centre with a radius
        // up to 30, reaching past the adjacent cell, hence the 5×5 scan.
        final int CELL = 44;
        int cx = Math.floorDiv(x, CELL);
        int cz = Math.floorDiv(z, CELL);
        double field = 0.0;
        for (int ox = -2; ox <= 2; ox++) {
            for (int oz = -2; oz <= 2; oz++) {
                int gx = cx + ox;
                int gz = cz + oz;
                long h = mix(seedOffset ^ 0x4c414b45L, gx, gz);
                // Cluster noise is sampled at the cell corner, so every column agrees on each
                // cell's occupancy probability.
                double cluster = KenshiBiomeComputer.fbm(seedOffset ^ 0x434c5553L, gx * (double) CELL / (s * 0.4),
                        gz * (double) CELL / (s * 0.4), 2);
                // Occupancy probability is 0.4 in sparse areas and up to 0.73 in clustered ones.
                double prob = 0.4 + 0.33 * smoothstep(-0.25, 0.3, cluster);
                if (u01(h, 4) > prob) {
                    continue;
                }
                double lcx = (gx + 0.22 + 0.56 * u01(h, 0)) * CELL;
                double lcz = (gz + 0.22 + 0.56 * u01(h, 20)) * CELL;
                // 35% of lakes get three lobes and the rest two. Lobe 0 has zero spread, so it
                // sits on the lake centre.
                int lobes = u01(h, 2) < 0.35 ? 3 : 2;
                for (int li = 0; li < lobes; li++) {
                    // Hashing the lake hash with the lobe index gives each lobe its own angle,
                    // spread and radius.
                    long lh = mix(h, li, 1911);
                    double ang = u01(lh, 0) * 6.283185307179586;
                    double spread = li == 0 ? 0.0 : 13.0 + 14.0 * u01(lh, 30);
                    double jx = lcx + Math.cos(ang) * spread;
                    double jz = lcz + Math.sin(ang) * spread;
                    double dx = x - jx;
                    double dz = z - jz;
                    double R = 16.0 + 14.0 * u01(lh, 40);
                    double d2 = dx * dx + dz * dz;
                    if (d2 < R * R) {
                        double q = 1.0 - d2 / (R * R);
                        // Each lobe adds (1 - d²/R²)², which is 1 at its centre and 0 at its edge.
                        // Overlapping lobes therefore sum into one smooth outline.
                        field += q * q;
                    }
                }
            }
        }
        return field;
    }

    /** Lake depth in blocks (0 outside lakes). */
    public static double shemLakeDepth(long seedOffset, int islandScale, int x, int z) {
        double field = shemLakeField(seedOffset, islandScale, x, z);
        // A field at or below SHEM_ISO counts as dry.
        if (field <= SHEM_ISO) {
            return 0.0;
        }
        double t = Math.min(1.0, (field - SHEM_ISO) / 0.85);
        // Example: field 0.925 gives t 0.5 and a depth of 8 blocks. A field of 1.35 or more gives
        // the full 16.
        return smoothstep(0.0, 1.0, t) * 16.0;
    }

    /**
     * Uses the same depth formula as shemLakeDepth, converted to density, so the two agree.
     * Outside lakes the ground rises up to 5 blocks as the field falls toward 0.
     */
    private double shemLakes(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double swell = KenshiBiomeComputer.fbm(seedOffset ^ 0x53575731L, x / (s * 0.34), z / (s * 0.34), 2) * 0.034;
        double puff = KenshiBiomeComputer.fbm(seedOffset ^ 0x5348454dL, x / (s * 0.15), z / (s * 0.15), 2) * 0.016;
        double base = 0.022 + swell + puff;
        double field = shemLakeField(seedOffset, islandScale, x, z);
        if (field > SHEM_ISO) {
            double t = Math.min(1.0, (field - SHEM_ISO) / 0.85);
            return base - smoothstep(0.0, 1.0, t) * 16.0 * GRAD;
        }
        double t = (SHEM_ISO - field) / SHEM_ISO;
        return base + smoothstep(0.0, 1.0, t) * 5.0 * GRAD;
    }

    /** Warped channel network: 1 on a channel line, fading to 0 over {@code band}. */
    public static double channelNet(int islandScale, int x, int z, long seed, double scale, double band) {
        double s = Math.max(1.0, islandScale);
        // A warp at scale 0.09·s shifts the sample by up to about 55 blocks times the noise value.
        double wx = KenshiBiomeComputer.fbm(seed ^ 0x5757L, x / (s * 0.09), z / (s * 0.09), 2) * 55.0;
        double wz = KenshiBiomeComputer.fbm(seed ^ 0x575aL, x / (s * 0.09), z / (s * 0.09), 2) * 55.0;
        double a = KenshiBiomeComputer.fbm(seed ^ 0xa1L, (x + wx) / (s * scale), (z + wz) / (s * scale), 4);
        double b = KenshiBiomeComputer.fbm(seed ^ 0xb2L, (x + wx) / (s * scale * 0.55), (z + wz) / (s * scale * 0.55),
                3);
        // Lines form at the zero crossings of two noises. The second is finer, and its 0.85 weight
        // makes its lines slightly wider.
        double v = Math.min(Math.abs(a), Math.abs(b) * 0.85);
        // Example: band 0.2 with v 0.1 gives 1 - 0.5 = 0.5.
        return 1.0 - smoothstep(0.0, band, v);
    }

    /** Ash drifts with a deep star-shaped central pit and radiating cracks. */
    private double ashlandsDrifts(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double drift = KenshiBiomeComputer.fbm(seedOffset ^ 0x41534831L, x / (s * 0.17), z / (s * 0.17), 3) * 0.1;
        double bumps = KenshiBiomeComputer.fbm(seedOffset ^ 0x41534833L, x / (s * 0.1), z / (s * 0.1), 2) * 0.045;
        double base = 0.034 + drift + bumps;
        // Hollows follow a channel network at half strength, up to 3 blocks deep.
        double hollow = channelNet(islandScale, x, z, seedOffset ^ 0x41534832L, 0.22, 0.2) * 0.5;
        double d = base - hollow * 6.0 * GRAD + microRough(x, z) * 1.1;
        double ang = regionAngle(x, z);
        double rd = regionEdgeDist(x, z);
        // The rim varies with angle through 5-, 9- and 17-fold cosines. The added noise is sampled
        // on a circle, so it has no seam at ±π.
        double star = 0.26 * Math.cos(5.0 * ang + 0.7) + 0.15 * Math.cos(9.0 * ang - 1.9)
                + 0.07 * Math.cos(17.0 * ang + 0.3);
        star += KenshiBiomeComputer.fbm(seedOffset ^ 0x41534834L, Math.cos(ang) * 2.4, Math.sin(ang) * 2.4, 3) * 0.3;
        // The mean rim is 0.22 of the region radius. The 0.05 floor keeps the divisor positive if
        // the star term drives rim down.
        double rim = 0.22 * (1.0 + star);
        // cf measures distance in rim units; values below 1 are inside the pit.
        double cf = rd / Math.max(0.05, rim);
        // -1.4 is about 123 blocks below 68. finish's -1.49 clamp leaves it unchanged.
        final double floor = -1.4;
        if (cf < 1.0) {
            // The floor holds for cf below 0.72 and then rises smoothly to d at the rim.
            double t = smoothstep(0.72, 1.0, cf);
            return floor + (d - floor) * t;
        }
        // Cracks run along angles where the warped sine is near zero.
        double spokes = Math.abs(Math.sin(6.5 * ang
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x41534835L, Math.cos(ang) * 3.1, Math.sin(ang) * 3.1, 2) * 2.2));
        // A crack is full near the pit and fades out between 1 and 2.6 rim distances.
        double crack = (1.0 - smoothstep(0.0, 0.13, spokes)) * (1.0 - smoothstep(1.0, 2.6, cf));
        if (crack > 0.001) {
            // The crack bottom lies 45% of the way from d to the pit floor.
            double deep = floor * 0.45 + d * 0.55;
            return d + (deep - d) * crack;
        }
        return d;
    }

    /**
     * Noisy base cut by a channel network up to 9 blocks deep.
     */
    private double deadlandsErosion(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.02 + KenshiBiomeComputer.fbm(seedOffset ^ 0x44454131L, x / (s * 0.18), z / (s * 0.18), 3) * 0.05;
        double carve = channelNet(islandScale, x, z, seedOffset ^ 0x44454132L, 0.16, 0.17);
        return base - carve * 9.0 * GRAD + microRough(x, z) * 0.8;
    }

    /** Triangle-wave value (0..1) of diagonal ridges with a 26-block period. */
    public static double blackRidgeT(long seedOffset, int islandScale, int x, int z) {
        // Projects onto the 45° diagonal with a small warp, then applies the same triangle wave as
        // vengeRidgeT with a fixed 26-block period.
        double s = Math.max(1.0, islandScale);
        final double C = 0.7071;
        final double Sn = 0.7071;
        double warp = KenshiBiomeComputer.fbm(seedOffset ^ 0x424c4b57L, x / (s * 0.11), z / (s * 0.11), 2) * 8.0;
        double p = x * C + z * Sn + warp;
        double period = 26.0;
        double frac = (p / period % 1.0 + 1.0) % 1.0;
        double tri = Math.abs(frac * 2.0 - 1.0);
        return 1.0 - tri;
    }

    private double blackDesertRidges(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.11 + KenshiBiomeComputer.fbm(seedOffset ^ 0x424c4b31L, x / (s * 0.26), z / (s * 0.26), 2) * 0.04;
        // The exponent 1.6 sharpens the crests, which reach at most 7 blocks.
        double height = Math.pow(blackRidgeT(seedOffset, islandScale, x, z), 1.6) * 7.0;
        return base + height * GRAD + microRough(x, z) * 0.5;
    }

    /** Depth in blocks of round sinkholes on an 80-block grid. */
    public static double greySinkDepth(long seedOffset, int islandScale, int x, int z) {
        // 80-block cells, 45% occupied. Radius is 12–24 blocks and depth 9–16. Jitter into the
        // middle 60% keeps every sinkhole within the 3×3 scan.
        final int CELL = 80;
        int cx = Math.floorDiv(x, CELL);
        int cz = Math.floorDiv(z, CELL);
        double best = 0.0;
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                int gx = cx + ox;
                int gz = cz + oz;
                long h = mix(seedOffset ^ 0x47524453L, gx, gz);
                if (u01(h, 4) > 0.45) {
                    continue;
                }
                double jx = (gx + 0.2 + 0.6 * u01(h, 0)) * CELL;
                double jz = (gz + 0.2 + 0.6 * u01(h, 20)) * CELL;
                double dx = x - jx;
                double dz = z - jz;
                double d2 = dx * dx + dz * dz;
                double R = 12.0 + 12.0 * u01(h, 40);
                if (d2 >= R * R) {
                    continue;
                }
                double dn = Math.sqrt(d2) / R;
                double depth = 9.0 + 7.0 * u01(h, 8);
                // The bottom is flat inside 35% of the radius and rises smoothly to the surface at
                // 95%.
                double prof = 1.0 - smoothstep(0.35, 0.95, dn);
                double dd = depth * prof;
                if (dd > best) {
                    best = dd;
                }
            }
        }
        return best;
    }

    /**
     * Noisy 0.14 base minus the deepest sinkhole.
     */
    private double greyDesertSinks(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.14 + KenshiBiomeComputer.fbm(seedOffset ^ 0x47524431L, x / (s * 0.22), z / (s * 0.22), 3) * 0.04;
        return base - greySinkDepth(seedOffset, islandScale, x, z) * GRAD + microRough(x, z) * 0.6;
    }

    /**
     * A narrow band (0.06) gives thin channels cut up to 18 blocks.
     */
    private double ironCanyons(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.18 + KenshiBiomeComputer.fbm(seedOffset ^ 0x49524f31L, x / (s * 0.24), z / (s * 0.24), 3) * 0.05;
        double carve = channelNet(islandScale, x, z, seedOffset ^ 0x49524f32L, 0.13, 0.06);
        return base - carve * 18.0 * GRAD + microRough(x, z) * 0.7;
    }

    /** Summed metaball field of jittered blobs, one chance per cell. */
    private double metaball(int x, int z, long seed, int cell, double prob, double rMin, double rMax) {
        // Summed q² field over a 5×5 cell scan. Callers treat F above 0.5 as inside a blob.
        int cx = Math.floorDiv(x, cell);
        int cz = Math.floorDiv(z, cell);
        double field = 0.0;
        for (int ox = -2; ox <= 2; ox++) {
            for (int oz = -2; oz <= 2; oz++) {
                int gx = cx + ox;
                int gz = cz + oz;
                long h = mix(seed, gx, gz);
                if (u01(h, 4) > prob) {
                    continue;
                }
                double jx = (gx + 0.2 + 0.6 * u01(h, 0)) * cell;
                double jz = (gz + 0.2 + 0.6 * u01(h, 20)) * cell;
                double dx = x - jx;
                double dz = z - jz;
                double R = rMin + (rMax - rMin) * u01(h, 40);
                double d2 = dx * dx + dz * dz;
                if (d2 < R * R) {
                    double q = 1.0 - d2 / (R * R);
                    field += q * q;
                }
            }
        }
        return field;
    }

    /**
     * Central rise in blocks: 0 beyond a noisy edge near 0.3 of the region radius, and the full 8
     * blocks inside 55% of that edge.
     */
    private double swampBlob(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double ced = regionEdgeDist(x, z);
        double edge = 0.3 + KenshiBiomeComputer.fbm(seedOffset ^ 0x53574231L, x / (s * 0.08), z / (s * 0.08), 2) * 0.1;
        if (ced > edge) {
            return 0.0;
        }
        return smoothstep(edge, edge * 0.55, ced) * 8.0;
    }

    /**
     * Like swampBlob but wider (edge near 0.58) and taller: 15 blocks inside 70% of the edge.
     */
    private double lagoonBlob(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double ced = regionEdgeDist(x, z);
        double edge = 0.58 + KenshiBiomeComputer.fbm(seedOffset ^ 0x4c414231L, x / (s * 0.08), z / (s * 0.08), 2) * 0.1;
        if (ced > edge) {
            return 0.0;
        }
        return smoothstep(edge, edge * 0.7, ced) * 15.0;
    }

    /**
     * The base is about -0.057, 5 blocks below 68. Islands rise where F passes 0.5 and reach 6
     * blocks at F 1.2.
     */
    private double swampIslands(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double n = KenshiBiomeComputer.fbm(seedOffset ^ 0x53574631L, x / (s * 0.15), z / (s * 0.15), 3);
        double base = -0.057 + n * 0.03;
        double F = metaball(x, z, seedOffset ^ 0x53574953L, 46, 0.45, 10.0, 20.0);
        double isl = F > 0.5 ? smoothstep(0.0, 1.0, Math.min(1.0, (F - 0.5) / 0.7)) * 6.0 : 0.0;
        return base + (isl + swampBlob(x, z)) * GRAD + microRough(x, z) * 0.3;
    }

    private double floodlandsBasin(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double n = KenshiBiomeComputer.fbm(seedOffset ^ 0x464c4f31L, x / (s * 0.14), z / (s * 0.14), 3);
        double edgeDist = distToBiomeEdge(x, z, 96);
        // The rim rises up to 0.14 within 28 blocks of another biome; distToBiomeEdge probes to
        // 96.
        double rimFrac = Math.max(0.0, 1.0 - edgeDist / 28.0);
        double rim = smoothstep(0.0, 1.0, rimFrac) * 0.14;
        double base = -0.072 + n * 0.02 + rim;
        double F = metaball(x, z, seedOffset ^ 0x464c4432L, 70, 0.22, 8.0, 16.0);
        // Sparse pools on a 70-block grid sink up to 5 blocks.
        double deep = F > 0.5 ? smoothstep(0.0, 1.0, Math.min(1.0, (F - 0.5) / 0.6)) * 5.0 : 0.0;
        return base - deep * GRAD + microRough(x, z) * 0.3;
    }

    private double lagoonBasin(int x, int z) {
        double s = Math.max(1.0, islandScale);
        // r reaches 1 at 0.7 of the region radius.
        double r = Math.min(1.0, regionEdgeDist(x, z) / 0.7);
        final double floor = -0.24;
        double rim = -0.057 + KenshiBiomeComputer.fbm(seedOffset ^ 0x4c414731L, x / (s * 0.2), z / (s * 0.2), 2) * 0.025;
        // The lagoon floor of -0.24 holds for r below 0.18 and rises smoothly to the noisy rim at
        // 0.96.
        double t = smoothstep(0.18, 0.96, r);
        double d = floor + (rim - floor) * t;
        double F = metaball(x, z, seedOffset ^ 0x4c414749L, 48, 0.42, 9.0, 17.0);
        double isl = F > 0.5 ? smoothstep(0.0, 1.0, Math.min(1.0, (F - 0.5) / 0.7)) * 9.0 : 0.0;
        // Islands fade out toward the rim, so they stand only in open water.
        isl *= 1.0 - t;
        return d + (isl + lagoonBlob(x, z)) * GRAD + microRough(x, z) * 0.4;
    }

    private double southWetlandsBands(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = -0.023
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x53574531L, x / (s * 0.25), z / (s * 0.25), 2) * 0.02;
        double wx = KenshiBiomeComputer.fbm(seedOffset ^ 0x53575731L, x / (s * 0.1), z / (s * 0.1), 2) * 42.0;
        double wz = KenshiBiomeComputer.fbm(seedOffset ^ 0x53575732L, x / (s * 0.1), z / (s * 0.1), 2) * 42.0;
        double field = KenshiBiomeComputer.fbm(seedOffset ^ 0x53574652L, (x + wx) / (s * 0.16), (z + wz) / (s * 0.16),
                3);
        // The sine folds the warped noise into repeated bands of ±6.5 blocks.
        double band = Math.sin(field * 16.0);
        double normal = base + band * 6.5 * GRAD;
        double flatSel = KenshiBiomeComputer.fbm(seedOffset ^ 0x53574c46L, x / (s * 0.3), z / (s * 0.3), 2);
        double flat = smoothstep(0.12, 0.34, flatSel);
        // Where the selector passes 0.34, the bands give way to flat ground at -0.04.
        return normal * (1.0 - flat) + -0.04 * flat + microRough(x, z) * 0.4;
    }

    public static double leviHillSel(long seedOffset, int islandScale, int x, int z) {
        double s = Math.max(1.0, islandScale);
        double region = KenshiBiomeComputer.fbm(seedOffset ^ 0x4c455652L, x / (s * 0.42), z / (s * 0.42), 2);
        // 0 below 0.02 and 1 above 0.22 of region noise, choosing where hills exist.
        return smoothstep(0.02, 0.22, region);
    }

    public static double leviMass(long seedOffset, int islandScale, int x, int z) {
        double s = Math.max(1.0, islandScale);
        // Maps fbm onto about [0, 1] with the (n + 0.875) / 1.75 convention used throughout the
        // file.
        return (KenshiBiomeComputer.fbm(seedOffset ^ 0x4c45534dL, x / (s * 0.18), z / (s * 0.18), 3) + 0.875) / 1.75;
    }

    /** Streak lines on the slopes of the hill mass (0 on flat ground). */
    public static double leviStreak(long seedOffset, int islandScale, int x, int z) {
        // Central differences over ±3 blocks estimate the mass gradient.
        double mx = leviMass(seedOffset, islandScale, x + 3, z) - leviMass(seedOffset, islandScale, x - 3, z);
        double mz = leviMass(seedOffset, islandScale, x, z + 3) - leviMass(seedOffset, islandScale, x, z - 3);
        // Streaks appear only where the gradient exceeds 0.018 and are full above 0.065. Flat
        // ground returns early.
        double slope = smoothstep(0.018, 0.065, Math.sqrt(mx * mx + mz * mz));
        if (slope <= 0.0) {
            return 0.0;
        }
        double s = Math.max(1.0, islandScale);
        double wx = KenshiBiomeComputer.fbm(seedOffset ^ 0x4c535457L, x / (s * 0.05), z / (s * 0.05), 2) * 18.0;
        double f = KenshiBiomeComputer.fbm(seedOffset ^ 0x4c535452L, (x + wx) / (s * 0.06), z / (s * 0.06), 4);
        // Line width varies from 0.03 to 0.115 in noise units when its noise term spans [0, 1].
        double wid = 0.03 + 0.085
                * (KenshiBiomeComputer.fbm(seedOffset ^ 0x4c535749L, x / (s * 0.1), z / (s * 0.1), 1) * 0.5 + 0.5);
        double line = 1.0 - smoothstep(wid, wid + 0.03, Math.abs(f));
        return line * slope;
    }

    /** Concentric ring ridges around jittered centres on a 95-block grid. */
    private double leviRings(int x, int z) {
        // 95-block cells, half occupied. Ring sets reach radius 36–58 with 8–13-block spacing.
        final int CELL = 95;
        int cx = Math.floorDiv(x, CELL);
        int cz = Math.floorDiv(z, CELL);
        double best = 0.0;
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                int gx = cx + ox;
                int gz = cz + oz;
                long h = mix(seedOffset ^ 0x4c455247L, gx, gz);
                if (u01(h, 4) > 0.5) {
                    continue;
                }
                double jx = (gx + 0.3 + 0.4 * u01(h, 0)) * CELL;
                double jz = (gz + 0.3 + 0.4 * u01(h, 20)) * CELL;
                double dx = x - jx;
                double dz = z - jz;
                double d = Math.sqrt(dx * dx + dz * dz);
                double maxR = 36.0 + 22.0 * u01(h, 8);
                if (d > maxR) {
                    continue;
                }
                double period = 8.0 + 5.0 * u01(h, 40);
                // Only positive cosine half-waves form ridges, and squaring narrows them.
                double ring = Math.max(0.0, Math.cos(d / period * 6.283185307179586));
                // Ring height is at most 7 blocks and fades linearly to 0 at the outer radius.
                double rh = ring * ring * (1.0 - d / maxR) * 7.0;
                if (rh > best) {
                    best = rh;
                }
            }
        }
        return best;
    }

    private double leviathanCones(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double plain = 0.0
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x4c455632L, x / (s * 0.22), z / (s * 0.22), 3) * 0.045;
        double hillSel = leviHillSel(seedOffset, islandScale, x, z);
        // Flat ground returns early, skipping the mass, ring and streak work.
        if (hillSel <= 0.001) {
            return plain + microRough(x, z) * 0.5;
        }
        double mass = leviMass(seedOffset, islandScale, x, z);
        double hillH = 16.0 + 48.0 * mass;
        // Rings appear only on the higher parts of the mass, between 0.45 and 0.75.
        double rings = leviRings(x, z) * smoothstep(0.45, 0.75, mass);
        double streak = leviStreak(seedOffset, islandScale, x, z);
        // Streaks cut up to 5 blocks, and max(0, h) stops them from going below the plain.
        double h = hillH + rings - streak * 5.0;
        return plain + Math.max(0.0, h) * hillSel * GRAD + microRough(x, z) * 0.5;
    }

    /** Highest of jittered cones on a grid; returns height in blocks. */
    private double coneField(int x, int z, long seed, int cell, double prob, double rMin, double rMax, double hMin,
            double hMax, double taper) {
        // Same 3×3 scan as arachSpires with caller-supplied parameters. For the callers shown
        // (cells 70 and 110, radius at most 12), each cone stays within the 20% jitter margin of
        // its own cell.
        int cx = Math.floorDiv(x, cell);
        int cz = Math.floorDiv(z, cell);
        double best = 0.0;
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                int gx = cx + ox;
                int gz = cz + oz;
                long h = mix(seed, gx, gz);
                if (u01(h, 4) > prob) {
                    continue;
                }
                double jx = (gx + 0.2 + 0.6 * u01(h, 0)) * cell;
                double jz = (gz + 0.2 + 0.6 * u01(h, 20)) * cell;
                double dx = x - jx;
                double dz = z - jz;
                double d2 = dx * dx + dz * dz;
                double R = rMin + (rMax - rMin) * u01(h, 40);
                if (d2 >= R * R) {
                    continue;
                }
                double peak = hMin + (hMax - hMin) * u01(h, 8);
                // The taper exponent shapes the flank; values above 1 give sharp tips and flared
                // bases.
                double dens = peak * Math.pow(1.0 - Math.sqrt(d2) / R, taper);
                if (dens > best) {
                    best = dens;
                }
            }
        }
        return best;
    }

    private double okransValley(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double r = Math.min(1.0, regionEdgeDist(x, z) / 0.7);
        double base = 0.3 + KenshiBiomeComputer.fbm(seedOffset ^ 0x4f4b5601L, x / (s * 0.3), z / (s * 0.3), 3) * 0.04;
        // A central depression of 0.2, about 18 blocks, holds inside r 0.1 and fades out by r
        // 0.32.
        double d = base - (1.0 - smoothstep(0.1, 0.32, r)) * 0.2;
        double edgeDist = distToBiomeEdge(x, z, 96);
        double edgeFrac = Math.max(0.0, 1.0 - edgeDist / 28.0);
        double edge = smoothstep(0.0, 1.0, edgeFrac);
        // Within 28 blocks of another biome the valley eases to 0.05.
        return d * (1.0 - edge) + 0.05 * edge + microRough(x, z) * 0.5;
    }

    /**
     * Noisy 0.1 base plus half micro roughness.
     */
    private double okransPride(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.1 + KenshiBiomeComputer.fbm(seedOffset ^ 0x4f4b5001L, x / (s * 0.22), z / (s * 0.22), 3) * 0.06;
        return base + microRough(x, z) * 0.5;
    }

    /**
     * Two noise scales around 0.12 plus micro roughness.
     */
    private double okransGulf(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.12 + KenshiBiomeComputer.fbm(seedOffset ^ 0x4f4b4701L, x / (s * 0.22), z / (s * 0.22), 3) * 0.1
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x4f4b4703L, x / (s * 0.09), z / (s * 0.09), 2) * 0.025;
        return base + microRough(x, z) * 0.6;
    }

    private double armOfOkran(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.1 + KenshiBiomeComputer.fbm(seedOffset ^ 0x41524d01L, x / (s * 0.25), z / (s * 0.25), 3) * 0.05;
        double warp = KenshiBiomeComputer.fbm(seedOffset ^ 0x41524d02L, z / (s * 0.12), x / (s * 0.12), 2) * 40.0;
        // Same double-modulo triangle wave; crests repeat every stretchD(450) blocks along warped
        // x.
        double frac = ((x + warp) / WorldScale.stretchD(450.0) % 1.0 + 1.0) % 1.0;
        double crest = 1.0 - Math.abs(frac * 2.0 - 1.0);
        double region = (KenshiBiomeComputer.fbm(seedOffset ^ 0x41524d03L, x / (s * 0.45), z / (s * 0.45), 2) + 0.875)
                / 1.75;
        double prof = smoothstep(0.2, 0.45, crest);
        // prof is 1 where crest exceeds 0.45, giving broad flat-topped ridges. They reach up to 72
        // blocks, scaled 40–100% by region noise.
        double h = prof * 72.0 * (0.4 + 0.6 * region);
        return base + h * GRAD + microRough(x, z) * 0.5;
    }

    private double greenbeachClusters(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = -0.01 + KenshiBiomeComputer.fbm(seedOffset ^ 0x47424201L, x / (s * 0.2), z / (s * 0.2), 2) * 0.04;
        double cl = smoothstep(0.05, 0.3,
                KenshiBiomeComputer.fbm(seedOffset ^ 0x47424202L, x / (s * 0.34), z / (s * 0.34), 2));
        // Cones on a 70-block grid: 45% occupied, radius 5–12, peaks 12–34 blocks, only where the
        // cluster mask is on.
        double peak = coneField(x, z, seedOffset ^ 0x47424203L, 70, 0.45, 5.0, 12.0, 12.0, 34.0, 1.6) * cl;
        return base + peak * GRAD + microRough(x, z) * 0.5;
    }

    private double skinnersRoam(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.1 + KenshiBiomeComputer.fbm(seedOffset ^ 0x534b5201L, x / (s * 0.24), z / (s * 0.24), 3) * 0.07;
        double[] o = regionOffset(x, z);
        // cross is 1 within 28 blocks of either axis through the region or cell centre and 0
        // beyond 64. This cuts a cross-shaped trough 0.1 deep.
        double cross = 1.0 - smoothstep(28.0, 64.0, Math.min(Math.abs(o[0]), Math.abs(o[1])));
        // Sparse cones: 110-block cells, 18% occupied.
        double peak = coneField(x, z, seedOffset ^ 0x534b5202L, 110, 0.18, 6.0, 12.0, 14.0, 30.0, 1.7);
        return base - cross * 0.1 + peak * GRAD + microRough(x, z) * 0.5;
    }

    /** Mesa level 0..1 in three smoothed steps. */
    public static double stennMesaLevel(long seedOffset, int islandScale, int x, int z) {
        double s = Math.max(1.0, islandScale);
        double m = KenshiBiomeComputer.fbm(seedOffset ^ 0x4d455341L, x / (s * 0.6), z / (s * 0.6), 3);
        double v = Math.max(0.0, Math.min(1.0, (m + 0.875) / 1.75));
        final int STEPS = 3;
        double f = v * STEPS;
        double i = Math.floor(f);
        double fr = f - i;
        // Example: v 0.95 gives f 2.85, i 2 and fr 0.85. smoothstep(0.78, 1, 0.85) ≈ 0.24, so the
        // level is 2.24 / 3 ≈ 0.75. Each step rises only in its last 22%.
        double lvl = i + smoothstep(0.78, 1.0, fr);
        return Math.min(1.0, lvl / STEPS);
    }

    private double stennDesert(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.16 + KenshiBiomeComputer.fbm(seedOffset ^ 0x53544531L, x / (s * 0.22), z / (s * 0.22), 3) * 0.05;
        // A dome of up to 0.12 at the region centre, gone by 0.7 of the radius.
        double dome = (1.0 - smoothstep(0.0, 1.0, Math.min(1.0, regionEdgeDist(x, z) / 0.7))) * 0.12;
        double lvl = stennMesaLevel(seedOffset, islandScale, x, z);
        double mesa = lvl * 42.0;
        // Dunes fade as the mesa level rises, while buttes grow with it.
        double lowland = 1.0 - lvl;
        double dunes = Math.sin(duneAxis(seedOffset, islandScale, x, z) / WorldScale.stretchD(120.0) * 6.283185307179586)
                * 2.6 * lowland;
        // Canyons cut up to 11 blocks at every mesa level.
        double canyon = channelNet(islandScale, x, z, seedOffset ^ 0x53544532L, 0.4, 0.11) * 11.0;
        double butte = Math.max(0.0,
                KenshiBiomeComputer.fbm(seedOffset ^ 0x42555454L, x / (s * 0.1), z / (s * 0.1), 2) - 0.45) * 12.0 * lvl;
        return base + dome + (mesa + dunes + butte - canyon) * GRAD + microRough(x, z) * 0.45;
    }

    private double theEye(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double r = Math.min(1.0, regionEdgeDist(x, z) / 0.7);
        // An extra 0.1 inside r 0.2 falls to 0 at r 0.95, giving a raised centre.
        double base = 0.05 + (1.0 - smoothstep(0.2, 0.95, r)) * 0.1;
        return base + ridge(1413830913L, x, z, 2, s * 0.1, 0.03) + microRough(x, z) * 0.4;
    }

    private double darkfingerDome(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double edgeDist = distToBiomeEdge(x, z, 128);
        // The dome grows with distance from another biome, probed up to 128 blocks, and is full
        // from stretchD(90) inward.
        double dome = Math.min(1.0, edgeDist / WorldScale.stretchD(90.0));
        // The exponent 1.3 keeps the edges gentle. A full dome gives 0.49, about 43 blocks above
        // 68.
        double base = 0.04 + Math.pow(dome, 1.3) * 0.45;
        return base + KenshiBiomeComputer.fbm(seedOffset ^ 0x44415246L, x / (s * 0.18), z / (s * 0.18), 2) * 0.02
                + microRough(x, z) * 0.4;
    }

    private double sinkuun(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double n01 = (KenshiBiomeComputer.fbm(seedOffset ^ 0x53494e4bL, x / (s * 0.3), z / (s * 0.3), 4) + 0.875) / 1.75;
        // Four quantised plateau levels from 0.08 to 0.275; 0.34 is reached only at n01 1.
        double base = 0.08 + Math.floor(n01 * 4.0) / 4.0 * 0.26;
        double warpx = KenshiBiomeComputer.fbm(seedOffset ^ 0x53494e58L, x / (s * 0.14), z / (s * 0.14), 2) * 40.0;
        // Cliff noise below -0.05 drops the plateau to a 0.04 floor along warped lines.
        double cliff = smoothstep(-0.05, 0.1,
                KenshiBiomeComputer.fbm(seedOffset ^ 0x53494e59L, (x + warpx) / (s * 0.22), z / (s * 0.22), 3));
        return base * cliff + 0.04 * (1.0 - cliff) + microRough(x, z) * 0.4;
    }

    /**
     * Noisy base cut by channels up to 11 blocks deep.
     */
    private double shun(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.05 + KenshiBiomeComputer.fbm(seedOffset ^ 0x5348554eL, x / (s * 0.2), z / (s * 0.2), 3) * 0.07;
        return base - channelNet(islandScale, x, z, seedOffset ^ 0x53485532L, 0.18, 0.14) * 11.0 * GRAD
                + microRough(x, z) * 0.6;
    }

    /** Highest of jittered volcano cones with a summit crater; returns height in blocks. */
    private double volcanoField(int x, int z, long seed, int cell, double prob, double rMin, double rMax, double hMin,
            double hMax) {
        int cx = Math.floorDiv(x, cell);
        int cz = Math.floorDiv(z, cell);
        double best = 0.0;
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                int gx = cx + ox;
                int gz = cz + oz;
                long h = mix(seed, gx, gz);
                if (u01(h, 4) > prob) {
                    continue;
                }
                double jx = (gx + 0.25 + 0.5 * u01(h, 0)) * cell;
                double jz = (gz + 0.25 + 0.5 * u01(h, 20)) * cell;
                double d = Math.sqrt((x - jx) * (x - jx) + (z - jz) * (z - jz));
                double R = rMin + (rMax - rMin) * u01(h, 40);
                if (d >= R) {
                    continue;
                }
                double peak = hMin + (hMax - hMin) * u01(h, 8);
                double rise = peak * Math.pow(1.0 - d / R, 1.2);
                // The crater lies inside 28% of the radius and is deepest at the centre, where the
                // summit drops to 60% of the peak. The subtraction reaches 0 at the crater rim.
                double crater = d < R * 0.28 ? (1.0 - d / (R * 0.28)) * peak * 0.4 : 0.0;
                double v = rise - crater;
                if (v > best) {
                    best = v;
                }
            }
        }
        return best;
    }

    /** 0..1 depth within a Sonorous Dark volcano crater (0 outside craters). */
    public static double volcanoCraterT(long seedOffset, int islandScale, int x, int z) {
        // Reproduces sonorousDark's volcanoField call: cell 90, occupancy 0.3, the same seed and
        // the same hash shifts for position and radius. Its craters therefore coincide with the
        // carved ones, and changing either side alone separates them.
        final int CELL = 90;
        int cx = Math.floorDiv(x, CELL);
        int cz = Math.floorDiv(z, CELL);
        long seed = seedOffset ^ 0x534f4e32L;
        double best = 0.0;
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                int gx = cx + ox;
                int gz = cz + oz;
                long h = mix(seed, gx, gz);
                if (u01(h, 4) > 0.3) {
                    continue;
                }
                double jx = (gx + 0.25 + 0.5 * u01(h, 0)) * CELL;
                double jz = (gz + 0.25 + 0.5 * u01(h, 20)) * CELL;
                double d = Math.sqrt((x - jx) * (x - jx) + (z - jz) * (z - jz));
                // 14 + 12·u matches rMin 14 and rMax 26 in sonorousDark.
                double R = 14.0 + 12.0 * u01(h, 40);
                double cr = R * 0.28;
                if (d < cr) {
                    best = Math.max(best, 1.0 - d / cr);
                }
            }
        }
        return best;
    }

    /**
     * Noisy 0.12 base plus volcano cones of 18–40 blocks on a 90-block grid.
     */
    private double sonorousDark(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.12 + KenshiBiomeComputer.fbm(seedOffset ^ 0x534f4e4fL, x / (s * 0.26), z / (s * 0.26), 3) * 0.04;
        return base
                + volcanoField(x, z, seedOffset ^ 0x534f4e32L, 90, 0.3, 14.0, 26.0, 18.0, 40.0) * GRAD
                + microRough(x, z) * 0.4;
    }

    /** Lagoon with islands on the downstream side, hills on the upstream side. */
    private double theOutlands(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double[] o = regionOffset(x, z);
        double[] fd = flowDir(x, z);
        // Offset along the flow direction, positive downstream.
        double proj = o[0] * fd[0] + o[1] * fd[1];
        // Reversed edges: proj at or below -40 gives side 1 (hilly, upstream), and proj at or
        // above 40 gives 0 (lagoon, downstream).
        double side = smoothstep(40.0, -40.0, proj);
        double low = -0.05 + KenshiBiomeComputer.fbm(seedOffset ^ 0x544f4c31L, x / (s * 0.18), z / (s * 0.18), 2) * 0.03;
        double F = metaball(x, z, seedOffset ^ 0x544f4c32L, 54, 0.45, 12.0, 22.0);
        double isl = F > 0.5 ? smoothstep(0.0, 1.0, Math.min(1.0, (F - 0.5) / 0.7)) * 10.0 : 0.0;
        double lagoon = low + isl * GRAD;
        double hilly = 0.08
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x544f4c33L, x / (s * 0.16), z / (s * 0.16), 4) * 0.13;
        return lagoon * (1.0 - side) + hilly * side + microRough(x, z) * 0.5;
    }

    private double ironTrail(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = -0.094
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x4952544cL, x / (s * 0.2), z / (s * 0.2), 2) * 0.018;
        // The base near -0.094 is about 8 blocks below 68, and island strips add up to 14 blocks.
        double isl = ironChain(x, z) * 14.0;
        return base + isl * GRAD + microRough(x, z) * 0.3;
    }

    /** 0..1 mask of elongated island strips (capsules) on a warped 92-block grid. */
    private double ironChain(int x, int z) {
        double s = Math.max(1.0, islandScale);
        // Warps the position by up to about 70 blocks before picking the cell, so the strips wind.
        double wx = x + KenshiBiomeComputer.fbm(seedOffset ^ 0x49524357L, x / (s * 0.12), z / (s * 0.12), 2) * 70.0;
        double wz = z + KenshiBiomeComputer.fbm(seedOffset ^ 0x49524358L, x / (s * 0.12), z / (s * 0.12), 2) * 70.0;
        final int CELL = 92;
        int cx = Math.floorDiv((int) Math.floor(wx), CELL);
        int cz = Math.floorDiv((int) Math.floor(wz), CELL);
        double best = 0.0;
        for (int ox = -2; ox <= 2; ox++) {
            for (int oz = -2; oz <= 2; oz++) {
                int gx = cx + ox;
                int gz = cz + oz;
                long h = mix(seedOffset ^ 0x49524348L, gx, gz);
                if (u01(h, 4) > 0.45) {
                    continue;
                }
                double jx = (gx + 0.2 + 0.6 * u01(h, 0)) * CELL;
                double jz = (gz + 0.2 + 0.6 * u01(h, 20)) * CELL;
                double ang = u01(h, 40) * Math.PI;
                double halfLen = 40.0 + 80.0 * (u01(h, 44) * 16.0);
                double halfW = 8.0 + 32.0 * u01(h, 8);
                double ca = Math.cos(ang);
                double sa = Math.sin(ang);
                double dxp = wx - jx;
                double dzp = wz - jz;
                // Clamping the projection to ±halfLen turns the line into a segment. d is then the
                // distance to that capsule's core.
                double t = Math.max(-halfLen, Math.min(halfLen, dxp * ca + dzp * sa));
                double px = jx + t * ca;
                double pz = jz + t * sa;
                double d = Math.sqrt((wx - px) * (wx - px) + (wz - pz) * (wz - pz));
                if (d < halfW) {
                    // 1 within half the strip width, fading to 0 at its edge.
                    best = Math.max(best, smoothstep(halfW, halfW * 0.5, d));
                }
            }
        }
        return best;
    }

    /**
     * Two-scale hills cut by channels up to 9 blocks.
     */
    private double spiderPlains(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.06 + KenshiBiomeComputer.fbm(seedOffset ^ 0x53504944L, x / (s * 0.2), z / (s * 0.2), 4) * 0.11
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x53504934L, x / (s * 0.4), z / (s * 0.4), 2) * 0.05;
        return base - channelNet(islandScale, x, z, seedOffset ^ 0x53504932L, 0.22, 0.18) * 9.0 * GRAD
                + microRough(x, z) * 0.7;
    }

    /** Ridged mountains around a low central dish with a valley running downstream. */
    private double royalValley(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double mtn = ridge(1380931905L, x, z, 4, s * 0.34, 1.05);
        double base = 0.34 + mtn;
        final double floor = 0.3;
        double ced = regionEdgeDist(x, z);
        // dishT is 0 at the centre and 1 from 0.34 of the region radius outward.
        double dishT = smoothstep(0.0, 0.34, ced);
        double[] o = regionOffset(x, z);
        double[] dir = flowDir(x, z);
        double ca = dir[0];
        double sa = dir[1];
        // t runs along the flow direction and p across it.
        double t = o[0] * ca + o[1] * sa;
        double p = -o[0] * sa + o[1] * ca;
        // The valley exists only downstream (t > 0). It is full within 25 blocks of the axis and
        // gone beyond 70.
        double valleyT = t > 0.0 ? smoothstep(70.0, 25.0, Math.abs(p)) : 0.0;
        double lowMask = Math.max(1.0 - dishT, valleyT);
        // Dish and valley combine by maximum. lowMask 1 brings the column to the 0.3 floor.
        base = floor + (base - floor) * (1.0 - lowMask);
        return base + microRough(x, z) * 0.6;
    }

    private double rebirth(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double r = ridge(1380270665L, x, z, 4, s * 0.4, 1.0);
        // The exponent 1.4 steepens high ground. Example: r 0.5 gives 0.379, and × 1.25 ≈ 0.47.
        double steep = Math.pow(r, 1.4);
        return 0.1 + steep * 1.25 + microRough(x, z) * 0.6;
    }

    /**
     * Two ridged layers at different scales plus strong micro roughness.
     */
    private double wend(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double r1 = ridge(1464159812L, x, z, 4, s * 0.26, 0.7);
        double r2 = ridge(1464159813L, x, z, 3, s * 0.13, 0.35);
        return 0.18 + r1 + r2 * 0.6 + microRough(x, z) * 0.9;
    }

    private double greyshelf(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double n01 = (KenshiBiomeComputer.fbm(seedOffset ^ 0x47524553L, x / (s * 0.3), z / (s * 0.3), 4) + 0.875) / 1.75;
        // Five shelves from 0 to 0.8, times 0.95, plus small ridges.
        double shelf = Math.floor(n01 * 5.0) / 5.0;
        double base = 0.1 + shelf * 0.95;
        base += ridge(1196574036L, x, z, 3, s * 0.12, 0.1);
        return base + microRough(x, z) * 0.7;
    }

    /**
     * Ridged noise on a 0.1 base.
     */
    private double theCrags(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double cr = ridge(1129464135L, x, z, 4, s * 0.2, 0.8);
        return 0.1 + cr + microRough(x, z) * 0.7;
    }

    /** Stepped plateaus cut by canyons, on an anisotropically warped domain. */
    private double spineCanyon(int x, int z) {
        double s = Math.max(1.0, islandScale);
        // Anisotropic warp: the noise spans 0.3·s along x but 0.08·s along z, moving x by up to 90
        // blocks and z by up to 30.
        double sx = x + KenshiBiomeComputer.fbm(seedOffset ^ 0x53504257L, x / (s * 0.3), z / (s * 0.08), 2) * 90.0;
        double sz = z + KenshiBiomeComputer.fbm(seedOffset ^ 0x53504258L, x / (s * 0.3), z / (s * 0.08), 2) * 30.0;
        int ix = (int) sx;
        // channelNet takes ints, so the warped position is truncated toward zero.
        int iz = (int) sz;
        double n01 = (KenshiBiomeComputer.fbm(seedOffset ^ 0x5350494eL, sx / (s * 0.3), sz / (s * 0.3), 4) + 0.875)
                / 1.75;
        // Three plateau levels of 0.18, about 0.293 and about 0.407.
        double plateau = 0.18 + Math.floor(n01 * 3.0) / 3.0 * 0.34;
        double canyonT = channelNet(islandScale, ix, iz, seedOffset ^ 0x53504331L, 0.22, 0.16);
        double d = plateau - canyonT * 18.0 * GRAD;
        return d + microRough(x, z) * 0.25;
    }

    private double howlerMaze(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.06 + KenshiBiomeComputer.fbm(seedOffset ^ 0x484f574cL, x / (s * 0.2), z / (s * 0.2), 3) * 0.05
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x484f4c48L, x / (s * 0.45), z / (s * 0.45), 3) * 0.1;
        double net = channelNet(islandScale, x, z, seedOffset ^ 0x484f5731L, 0.16, 0.08);
        // Here the network raises walls instead of cutting. Net above 0.5 adds up to 11 blocks.
        double wall = smoothstep(0.5, 1.0, net);
        return base + wall * 11.0 * GRAD + microRough(x, z) * 0.4;
    }

    private double thePits(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.16 + KenshiBiomeComputer.fbm(seedOffset ^ 0x54504954L, x / (s * 0.18), z / (s * 0.18), 3) * 0.05;
        double net = channelNet(islandScale, x, z, seedOffset ^ 0x50495433L, 0.18, 0.12);
        // Net above 0.4 sinks up to 20 blocks.
        double pit = smoothstep(0.4, 1.0, net);
        return base - pit * 20.0 * GRAD + microRough(x, z) * 0.6;
    }

    /**
     * Four-octave hills on a 0.08 base.
     */
    private double bonefields(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double hills = KenshiBiomeComputer.fbm(seedOffset ^ 0x424f4e45L, x / (s * 0.18), z / (s * 0.18), 4) * 0.24;
        return 0.08 + hills + microRough(x, z) * 0.5;
    }

    /**
     * Higher, rougher version with stronger hills and a ridged cliff term.
     */
    private double highBonefields(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double hills = KenshiBiomeComputer.fbm(seedOffset ^ 0x48424f4eL, x / (s * 0.14), z / (s * 0.14), 4) * 0.4;
        double cliff = ridge(1212305222L, x, z, 3, s * 0.16, 0.3);
        return 0.18 + hills + cliff + microRough(x, z) * 0.8;
    }

    /**
     * Low coast cut by inlets up to 8 blocks.
     */
    private double theHook(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = -0.02
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x484f4f4bL, x / (s * 0.24), z / (s * 0.24), 3) * 0.07;
        double inlet = channelNet(islandScale, x, z, seedOffset ^ 0x484f4b32L, 0.22, 0.13);
        return base - inlet * 8.0 * GRAD + microRough(x, z) * 0.4;
    }

    private double kirigiriIsle(int x, int z) {
        double d = KirigiriIsle.distance(seedOffset, islandScale, x, z);
        double dome = KirigiriIsle.dome(d);
        // Outside the dome the ground is flat at -0.02. Inside, the dome scales a 0.1 base with
        // small 14-block hills.
        if (dome <= 0.0) {
            return -0.02;
        }
        double hills = KenshiBiomeComputer.fbm(seedOffset ^ 0x4b495249L, x / 14.0, z / 14.0, 2);
        return dome * (0.1 + hills * 0.035);
    }

    /**
     * Three-octave noise around 0.02, ±0.14 times the noise.
     */
    private double fogIslands(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double h = KenshiBiomeComputer.fbm(seedOffset ^ 0x464f4732L, x / (s * 0.3), z / (s * 0.3), 3);
        double base = 0.02 + h * 0.14;
        return base + microRough(x, z) * 0.25;
    }

    private double fishmanIsland(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double ced = regionEdgeDist(x, z);
        // rise is 1 at the region centre and 0 at the edge.
        double rise = smoothstep(0.0, 1.0, 1.0 - ced);
        double hills = KenshiBiomeComputer.fbm(seedOffset ^ 0x46495333L, x / (s * 0.16), z / (s * 0.16), 3) * 0.05;
        double land = -0.14 + rise * 0.3 + hills;
        // emerged runs from 0 to 1 as land crosses -0.08 to -0.02, so streaks form only above
        // water.
        double emerged = smoothstep(-0.08, -0.02, land);
        // Only positive streak values count. Dividing by 0.875 scales the top of that range to 3
        // blocks.
        double ridge = Math.max(0.0, fishmanStreak(seedOffset, islandScale, x, z)) / 0.875 * 3.0;
        land += emerged * ridge * GRAD;
        return land + microRough(x, z) * 0.2;
    }

    /** Warped, strongly anisotropic streak noise. */
    public static double fishmanStreak(long seedOffset, int islandScale, int x, int z) {
        double s = Math.max(1.0, islandScale);
        // The warp depends only on z, shifting whole rows along x by up to about 45 blocks.
        double warp = KenshiBiomeComputer.fbm(seedOffset ^ 0x4653574bL, z / (s * 0.16), 7.3, 2) * 45.0;
        // x is sampled at 0.05·s and z at 0.45·s, so features are nine times longer along z than
        // across it.
        return KenshiBiomeComputer.fbm(seedOffset ^ 0x4653574cL, (x + warp) / (s * 0.05), z / (s * 0.45), 3);
    }

    private double raptorIsland(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double ced = regionEdgeDist(x, z);
        // Reversed edges: ced 0.5 or less is full land near 0.005, and 0.9 or more sits at -0.08.
        double isl = smoothstep(0.9, 0.5, ced);
        final double base = -0.08;
        double land = 0.005
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x52415054L, x / (s * 0.18), z / (s * 0.18), 2) * 0.012;
        return base + (land - base) * isl + microRough(x, z) * 0.15;
    }

    /**
     * Coast cut by inlets up to 12 blocks.
     */
    private double northernCoast(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.06 + KenshiBiomeComputer.fbm(seedOffset ^ 0x4e4f5254L, x / (s * 0.22), z / (s * 0.22), 3) * 0.06;
        double inlet = channelNet(islandScale, x, z, seedOffset ^ 0x4e4f4332L, 0.2, 0.13);
        return base - inlet * 12.0 * GRAD + microRough(x, z) * 0.3;
    }

    /**
     * Four-octave hills on a 0.18 base.
     */
    private double hiddenForest(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double hills = 0.18 + KenshiBiomeComputer.fbm(seedOffset ^ 0x4849444eL, x / (s * 0.15), z / (s * 0.15), 4) * 0.3;
        return hills + microRough(x, z) * 0.7;
    }

    /**
     * Near-flat coast with shallow inlets up to 5 blocks.
     */
    private double stormgapCoast(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.01
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x53544f52L, x / (s * 0.24), z / (s * 0.24), 3) * 0.012;
        double inlet = channelNet(islandScale, x, z, seedOffset ^ 0x53544332L, 0.21, 0.12);
        return base - inlet * 5.0 * GRAD + microRough(x, z) * 0.18;
    }

    /**
     * Two-scale noise on a 0.22 base minus small pits.
     */
    private double skimsands(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.22 + KenshiBiomeComputer.fbm(seedOffset ^ 0x534b4931L, x / (s * 0.3), z / (s * 0.3), 3) * 0.12
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x534b4932L, x / (s * 0.12), z / (s * 0.12), 2) * 0.1;
        return base - skimPits(x, z) * GRAD + microRough(x, z) * 0.6;
    }

    /** Depth in blocks of small pits on a 44-block grid. */
    private double skimPits(int x, int z) {
        // 44-block cells, 55% occupied. Radius is 5–8 blocks and depth is 3.
        final int CELL = 44;
        int cx = Math.floorDiv(x, CELL);
        int cz = Math.floorDiv(z, CELL);
        double best = 0.0;
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                int gx = cx + ox;
                int gz = cz + oz;
                long h = mix(seedOffset ^ 0x534b5054L, gx, gz);
                if (u01(h, 4) > 0.55) {
                    continue;
                }
                double jx = (gx + 0.2 + 0.6 * u01(h, 0)) * CELL;
                double jz = (gz + 0.2 + 0.6 * u01(h, 20)) * CELL;
                double d = Math.sqrt((x - jx) * (x - jx) + (z - jz) * (z - jz));
                double R = 5.0 + 3.0 * u01(h, 40);
                if (d < R) {
                    // Flat-bottomed inside 40% of the radius, rising smoothly to the edge.
                    best = Math.max(best, 3.0 * (1.0 - smoothstep(R * 0.4, R, d)));
                }
            }
        }
        return best;
    }

    /**
     * Two-scale noise with strong micro roughness.
     */
    private double vain(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.02 + KenshiBiomeComputer.fbm(seedOffset ^ 0x5641494eL, x / (s * 0.18), z / (s * 0.18), 4) * 0.14
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x5641494fL, x / (s * 0.35), z / (s * 0.35), 2) * 0.06;
        return base + microRough(x, z) * 0.8;
    }

    /**
     * Two-scale noise plus ridges and full micro roughness.
     */
    private double dreg(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.04 + KenshiBiomeComputer.fbm(seedOffset ^ 0x44524547L, x / (s * 0.16), z / (s * 0.16), 4) * 0.18
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x44524548L, x / (s * 0.3), z / (s * 0.3), 2) * 0.1;
        base += ridge(1146242377L, x, z, 3, s * 0.14, 0.12);
        return base + microRough(x, z) * 1.0;
    }

    /** Three smoothed terrace tiers cut by river beds. */
    private double borderZone(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double n01 = (KenshiBiomeComputer.fbm(seedOffset ^ 0x424f5244L, x / (s * 0.26), z / (s * 0.26), 4) + 0.875)
                / 1.75;
        double f = n01 * 3.0;
        double tier = Math.floor(f);
        double frac = f - tier;
        // The riser occupies the top 12% of each tier. Example: n01 0.5 gives f 1.5, tier 1 and
        // frac 0.5, so stepped is 1/3 and base is 0.2.
        double stepped = (tier + smoothstep(0.88, 1.0, frac)) / 3.0;
        double base = 0.1 + stepped * 0.3;
        // The wide 0.3 band gives broad beds.
        double river = channelNet(islandScale, x, z, seedOffset ^ 0x424f5232L, 0.26, 0.3);
        // The bed is full where the network value passes 1 and cuts 7 blocks.
        double bed = smoothstep(0.2, 1.0, river);
        return base - bed * 7.0 * GRAD + microRough(x, z) * 0.5;
    }

    /**
     * Two-scale noise on a 0.05 base.
     */
    private double burningForest(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.05 + KenshiBiomeComputer.fbm(seedOffset ^ 0x42554631L, x / (s * 0.2), z / (s * 0.2), 4) * 0.1
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x42554632L, x / (s * 0.4), z / (s * 0.4), 2) * 0.05;
        return base + microRough(x, z) * 0.6;
    }

    /**
     * Two-scale noise plus ridges on a 0.08 base.
     */
    private double stobesGarden(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.08 + KenshiBiomeComputer.fbm(seedOffset ^ 0x53474131L, x / (s * 0.18), z / (s * 0.18), 4) * 0.16
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x53474132L, x / (s * 0.32), z / (s * 0.32), 2) * 0.08;
        base += ridge(1397178675L, x, z, 3, s * 0.14, 0.1);
        return base + microRough(x, z) * 0.8;
    }

    /** Low hills with walled streaks whose cores drop to a sunken floor. */
    private double berserker(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.0 + KenshiBiomeComputer.fbm(seedOffset ^ 0x42455231L, x / (s * 0.2), z / (s * 0.2), 4) * 0.1
                + microRough(x, z) * 0.6;
        double f = fishmanStreak(seedOffset, islandScale, x, z);
        // Walls rise up to 7 blocks as the streak value goes from 0.4 to 0.55.
        double walled = base + smoothstep(0.4, 0.55, f) * 7.0 * GRAD;
        if (f > 0.55) {
            double t = Math.min(1.0, (f - 0.55) / 0.2);
            // Floor density for a surface height of 63 - (3 + 7t). Example: t 0 gives (63 - 3 -
            // 68) / 88 ≈ -0.091, a height of 60; t 1 gives 53.
            double floorD = (63.0 - (3.0 + 7.0 * t) - 68.0) / 88.0;
            // Between f 0.55 and 0.63 the core blends from wall height to the sunken floor.
            double blend = smoothstep(0.55, 0.63, f);
            return walled * (1.0 - blend) + floorD * blend;
        }
        return walled;
    }

    /**
     * Gentle noise with very little micro roughness.
     */
    private double sniperValley(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.02 + KenshiBiomeComputer.fbm(seedOffset ^ 0x534e4956L, x / (s * 0.3), z / (s * 0.3), 3) * 0.05;
        return base + microRough(x, z) * 0.15;
    }

    /** Hills with small volcanoes on the high ground; rivers and lakes in the lowlands. */
    private double stobesGamble(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double base = 0.04 + KenshiBiomeComputer.fbm(seedOffset ^ 0x53474231L, x / (s * 0.16), z / (s * 0.16), 4) * 0.2
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x53474232L, x / (s * 0.3), z / (s * 0.3), 2) * 0.08;
        base += ridge(1397178931L, x, z, 3, s * 0.13, 0.12);
        base += microRough(x, z) * 0.9;
        // sel maps to about [0, 1]. The hill mask starts at 0.6 and is full above 0.8.
        double sel = (KenshiBiomeComputer.fbm(seedOffset ^ 0x53474234L, x / (s * 0.35), z / (s * 0.35), 3) + 0.875)
                / 1.75;
        double hillMask = smoothstep(0.6, 0.8, sel);
        base += hillMask * 0.2;
        // Volcanoes on 40-block cells: 60% occupied, radius 8–16, height 10–24, only on hills.
        base += hillMask * volcanoField(x, z, seedOffset ^ 0x53475643L, 40, 0.6, 8.0, 16.0, 10.0, 24.0) * GRAD;
        double low = 1.0 - hillMask;
        double riv = channelNet(islandScale, x, z, seedOffset ^ 0x53475256L, 0.3, 0.22);
        // Rivers cut up to 6 blocks, and only in the lowlands.
        base -= low * smoothstep(0.25, 1.0, riv) * 6.0 * GRAD;
        double lake = metaball(x, z, seedOffset ^ 0x53474c4bL, 70, 0.32, 16.0, 30.0);
        double lakeT = low * smoothstep(0.5, 1.2, lake);
        if (lakeT > 0.0) {
            // Lakes pull the ground toward at most -0.12. Math.min keeps ground already below that
            // from being raised.
            base = base * (1.0 - lakeT) + Math.min(base, -0.12) * lakeT;
        }
        return base;
    }

    /** Sea on the downstream side, flat pitted land on the upstream side. */
    private double thePitsEast(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double[] o = regionOffset(x, z);
        double[] fd = flowDir(x, z);
        double proj = o[0] * fd[0] + o[1] * fd[1];
        // Reversed edges: proj at or below -40 is flat pitted land (upstream), and at or above 40
        // is sea near -0.2 (downstream).
        double side = smoothstep(40.0, -40.0, proj);
        double sea = -0.2 + KenshiBiomeComputer.fbm(seedOffset ^ 0x54504533L, x / (s * 0.2), z / (s * 0.2), 2) * 0.03;
        double flat = -0.01 + KenshiBiomeComputer.fbm(seedOffset ^ 0x54504531L, x / (s * 0.2), z / (s * 0.2), 3) * 0.03;
        double net = channelNet(islandScale, x, z, seedOffset ^ 0x54504532L, 0.18, 0.12);
        flat -= smoothstep(0.4, 1.0, net) * 10.0 * GRAD;
        return sea * (1.0 - side) + flat * side + microRough(x, z) * 0.4;
    }

    /** Rough carved ground upstream, flat ground downstream. */
    private double cheatersRun(int x, int z) {
        double s = Math.max(1.0, islandScale);
        double[] o = regionOffset(x, z);
        double[] fd = flowDir(x, z);
        double proj = o[0] * fd[0] + o[1] * fd[1];
        // The opposite orientation to thePitsEast: downstream (proj at or above 40) is flat and
        // upstream is rough.
        double side = smoothstep(-40.0, 40.0, proj);
        double rough = 0.08
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x43484531L, x / (s * 0.16), z / (s * 0.16), 4) * 0.16
                + ridge(1128809778L, x, z, 3, s * 0.22, 0.13);
        double run = channelNet(islandScale, x, z, seedOffset ^ 0x43484533L, 0.24, 0.2);
        rough -= run * 14.0 * GRAD;
        double flat = 0.02
                + KenshiBiomeComputer.fbm(seedOffset ^ 0x43484534L, x / (s * 0.22), z / (s * 0.22), 3) * 0.025;
        return rough * (1.0 - side) + flat * side + microRough(x, z) * 0.6;
    }

    /**
     * Clamped cubic ease between a and b. a greater than b is allowed and reverses the ramp, which
     * several callers use.
     */
    private static double smoothstep(double a, double b, double v) {
        double t = Math.max(0.0, Math.min(1.0, (v - a) / (b - a)));
        return t * t * (3.0 - 2.0 * t);
    }

    /** 64-bit hash of a seed and grid cell. */
    private static long mix(long seed, int x, int z) {
        // Multiplication binds before ^, so each coordinate is scaled by its constant before being
        // xored into the seed. Two xor-shift rounds around a multiply then spread the bits across
        // the word.
        long h = seed ^ x * -7046029254386353131L ^ z * -4417276706812531889L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        return h;
    }

    /** 24 bits of the hash starting at {@code shift}, as a value in [0, 1). */
    private static double u01(long h, int shift) {
        // Takes bits shift to shift + 23 and divides by 2^24. Callers draw presence, position,
        // radius and height from different shifts of one cell hash.
        return (h >>> shift & 0xffffffL) / 1.6777216E07;
    }

    private double mesa(long seed, int x, int z, double s) {
        double n = KenshiBiomeComputer.fbm(seedOffset ^ seed, x / (s * 0.5), z / (s * 0.5), 5);
        double n01 = (n + 0.875) / 1.75;
        // Four levels from 0 to 0.315; 0.42 is reached only at n01 1.
        double stepped = Math.floor(n01 * 4.0) / 4.0;
        return stepped * 0.42;
    }

    /** Ridged value-noise fBm (inverted |noise|), scaled by {@code amp}. */
    private double ridge(long seed, int x, int z, int oct, double scale, double amp) {
        double sx = x / scale;
        double sz = z / scale;
        double value = 0.0;
        double amplitude = 0.5;
        double frequency = 1.0;
        long base = seedOffset ^ seed;
        for (int i = 0; i < oct; i++) {
            double n = KenshiBiomeComputer.valueNoise(base + i * 2654435769L, sx * frequency, sz * frequency);
            // 1 - |n| peaks where the noise crosses zero, which turns smooth noise into sharp
            // crests.
            value += (1.0 - Math.abs(n)) * amplitude;
            amplitude *= 0.5;
            // Amplitude halves and frequency grows by 2.07 per octave, and each octave gets its
            // own seed offset.
            frequency *= 2.07;
        }
        // With |n| within 1, the sum is at most the total of the amplitudes; three octaves give
        // 0.875·amp.
        return value * amp;
    }

    /**
     * Xors seed with seedOffset, divides the coordinates by scale and multiplies the noise by amp.
     */
    private double fbm(long seed, int x, int z, int oct, double scale, double amp) {
        return KenshiBiomeComputer.fbm(seedOffset ^ seed, x / scale, z / scale, oct) * amp;
    }

    /**
     * Bypasses the per-thread cache and always recomputes.
     */
    public double columnDensity(int x, int z) {
        return computeColumn(x, z);
    }

    /**
     * Uncached. Rounds to the nearest block and clamps to [40, 250]. Example: d 0.5 gives 68 + 44
     * = 112, and d -0.16 gives 68 - 14 = 54.
     */
    public int surfaceHeightAt(int x, int z) {
        double d = computeColumn(x, z);
        int h = 68 + (int) Math.round(d * 88.0);
        return Math.max(40, Math.min(h, 250));
    }

    /**
     * Range reported for this function's output. finish clamps to [-1.49, 1.89], just inside it.
     */
    public double m_207402_() { return -1.5; }
    public double m_207401_() { return  1.9; }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        // Returns the dispatch codec that register() registered for this type.
        return KEYED_CODEC;
    }

    /**
     * Registers KEYED_CODEC's inner codec under ID in the registry object returned by
     * SrgSafeVanilla.
     */
    public static void register() {
        Object reg = SrgSafeVanilla.getDensityFunctionTypesRegistry();
        SrgSafeVanilla.register(reg, ID, KEYED_CODEC.f_216232_());
    }
}
