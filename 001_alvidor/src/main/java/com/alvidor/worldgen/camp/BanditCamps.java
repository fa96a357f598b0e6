package com.alvidor.worldgen.camp;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.RoadNetwork;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;

/**
 * Bandit camps — a sparse deterministic grid with one candidate per cell, so every
 * caller resolves the SAME camp for a cell:
 *  - site picked by hash and jittered inside the cell,
 *  - outside the nest zones, moved just off the nearest non-abandoned road within
 *    200 blocks (no such road → no camp),
 *  - rejected below y=66, on rough ground, within 48 blocks of a city or village edge,
 *    or in a biome without a raider culture,
 *  - biome picks the raider culture (see {@link #banditTypeFor}).
 *
 * On the NEST ISLANDS (fog / fishman / raptor — {@link #nestZone}) a camp anchors
 * directly at its jittered cell site instead of beside a road.
 */
public final class BanditCamps {
    /** cell size, blocks. */
    public static final int CELL = WorldScale.stretch(768);
    public static final int CAMP_R = 6;

    /** a camp's site and surface height. {@code biome} is the {@link KenshiBiomeType}
     *  ordinal ({@link #biomeType()}). */
    public record Camp(int x, int z, int y, int biome) {
        public KenshiBiomeType biomeType() { return KenshiBiomeType.values()[biome]; }
    }

    /** per-cell results, valid for one world seed ({@link #NONE} marks a cell without a camp). */
    private static final ConcurrentHashMap<Long, Camp> CACHE = new ConcurrentHashMap<>();
    /** sentinel Camp stored for "no camp" in a cell — ConcurrentHashMap forbids null
     *  VALUES, and "no camp here" is a result worth caching. */
    private static final Camp NONE = new Camp(0, 0, 0, 0);
    private static volatile long CACHE_SEED = Long.MIN_VALUE;

    private BanditCamps() {}

    /** stable key for a cell's per-camp state. */
    public static String key(int gx, int gz) { return "camp:" + gx + ":" + gz; }

    /** The camp anchored in cell (gx,gz), or null. Results are cached per world seed. */
    @Nullable
    public static Camp campIn(long seed, int gx, int gz, KenshiTerrainDensityFunction tdf) {
        if (!KenshiBiomeComputer.isContinents()) return null;
        if (CACHE_SEED != seed) {
            synchronized (CACHE) {
                if (CACHE_SEED != seed) { CACHE.clear(); CACHE_SEED = seed; }
            }
        }
        long k = ((long) gx << 32) ^ (gz & 0xFFFFFFFFL);
        Camp c = CACHE.get(k);
        if (c == null) {
            c = compute(seed, gx, gz, tdf);
            CACHE.put(k, c == null ? NONE : c);
        }
        return c == NONE ? null : c;
    }

    @Nullable
    private static Camp compute(long seed, int gx, int gz, KenshiTerrainDensityFunction tdf) {
        long h = KenshiBiomeComputer.cellHash(seed ^ 0xBA4D17CA3F00L, gx, gz);
        // preliminary jittered site — also where the road search starts
        double ax = (gx + 0.2 + 0.6 * u01(h, 0)) * CELL;
        double az = (gz + 0.2 + 0.6 * u01(h, 20)) * CELL;

        // ~65% of cells pass the hash test, ~85% in the nest zones
        KenshiBiomeType anchorBiome = KenshiBiomeComputer.biomeAt(0, WorldScale.ISLAND_SCALE, (int) ax, (int) az);
        boolean nest = nestZone(anchorBiome);
        if (u01(h, 4) > (nest ? 0.85 : 0.65)) return null;

        // the site: NEST zones keep the cell jitter, every other zone moves beside the
        // nearest road within 200 blocks — no road → no camp.
        int cx, cz;
        if (nest) {
            cx = (int) Math.round(ax);
            cz = (int) Math.round(az);
        } else {
            RoadNetwork.Seg best = null;
            double bd = Double.MAX_VALUE, px = 0, pz = 0;
            for (RoadNetwork.Seg s : RoadNetwork.near(seed, tdf, (int) ax, (int) az)) {
                if (s.abandoned()) continue; // abandoned roads host no camps
                double sx = s.x2() - s.x1(), sz = s.z2() - s.z1();
                double len2 = sx * sx + sz * sz;
                double t = len2 <= 0 ? 0 : ((ax - s.x1()) * sx + (az - s.z1()) * sz) / len2;
                t = Math.max(0, Math.min(1, t));
                double cxP = s.x1() + sx * t, czP = s.z1() + sz * t;
                double d = Math.hypot(ax - cxP, az - czP);
                if (d < bd) { bd = d; best = s; px = cxP; pz = czP; }
            }
            if (best == null || bd > 200.0) return null;
            double dx = best.x2() - best.x1(), dz = best.z2() - best.z1();
            double len = Math.max(1, Math.hypot(dx, dz));
            double side = ((h >> 50) & 1) == 0 ? 1 : -1;   // which road side — deterministic
            // set back past the wider road end, plus jitter
            double off = Math.max(best.w1(), best.w2()) + 8.0 + 5.0 * u01(h, 34);
            // a position NEAR but off the road, perpendicular to the closest segment
            cx = (int) Math.round(px + (-dz / len) * side * off);
            cz = (int) Math.round(pz + (dx / len) * side * off);
        }
        int y = tdf.surfaceHeightAt(cx, cz);
        if (y < 66) return null;
        KenshiBiomeType biome = KenshiBiomeComputer.biomeAt(0, WorldScale.ISLAND_SCALE, cx, cz);
        if (banditTypeFor(biome, h) == null) return null;

        // keep 48 blocks clear of every named city's radius
        for (CitySites.City c : CitySites.named(seed, tdf)) {
            long ddx = c.cx() - cx, ddz = c.cz() - cz;
            long rr = c.radius() + 48L;
            if (ddx * ddx + ddz * ddz < rr * rr) return null;
        }
        // and of every village in the 3x3 village grid cells around the site
        int vgx = Math.floorDiv(cx, 1500), vgz = Math.floorDiv(cz, 1500);
        for (int ox = -1; ox <= 1; ox++)
            for (int oz = -1; oz <= 1; oz++)
                for (CitySites.City v : CitySites.villagesIn(seed, vgx + ox, vgz + oz, tdf)) {
                    long ddx = v.cx() - cx, ddz = v.cz() - cz;
                    long rr = v.radius() + 48L;
                    if (ddx * ddx + ddz * ddz < rr * rr) return null;
                }

        // rough ground: the site and four points 5 blocks out may differ by at most 4
        int lo = y, hi = y;
        for (int[] d : new int[][]{{5, 0}, {-5, 0}, {0, 5}, {0, -5}}) {
            int t = tdf.surfaceHeightAt(cx + d[0], cz + d[1]);
            if (t < lo) lo = t;
            if (t > hi) hi = t;
        }
        if (hi - lo > 4) return null;
        return new Camp(cx, cz, y, biome.ordinal());
    }

    /** true on the NEST ISLANDS (fog / fishman / raptor) — the zones where a camp anchors
     *  at its jittered cell site; everywhere ELSE camps are road bandits and need a road. */
    public static boolean nestZone(KenshiBiomeType b) {
        return switch (b) {
            case FOG_ISLANDS, FISHMAN_ISLAND, RAPTOR_ISLAND -> true;
            default -> false;
        };
    }

    /** which mob runs a camp in a zone — one culture per zone — or null where the zone
     *  has no camps. */
    @Nullable
    public static CampPick banditTypeFor(KenshiBiomeType b, long rnd) { return banditTypeFor(b, rnd, rnd); }

    /** see the {@code rnd} overload; {@code campRnd} picks the Ashlands / Eye mix,
     *  {@code rnd} every other random choice. */
    @Nullable
    public static CampPick banditTypeFor(KenshiBiomeType b, long campRnd, long rnd) {
        return switch (b) {
            case THE_IRON_TRAIL, SKINNERS_ROAM, DREG, SHEM, SOUTH_WETLANDS,
                 ROYAL_VALLEY, BORDER_ZONE -> new CampPick(KenshiEntities.HUMAN.get(), true);
            case HENG, STOBES_GAMBLE, THE_OUTLANDS, THE_HOOK, GREAT_DESERT
                -> new CampPick(KenshiEntities.HUMAN.get(), true);
            case SPIDER_PLAINS, BAST, STENN_DESERT, BERSERKER_COUNTRY
                -> new CampPick(KenshiEntities.SHEK_MALE.get(), true);
            // a cannibal or its skinny brother
            case CANNIBAL_PLAINS, BURNING_FOREST, HIDDEN_FOREST,
                 THE_SHRIEKING_FOREST, THE_UNWANTED_ZONE
                -> new CampPick((rnd & 1) == 0 ? KenshiEntities.CANNIBAL.get()
                                               : KenshiEntities.SKINNY_CANNIBAL.get());
            // one in three skeletons, the rest P4 units
            case ASHLANDS, THE_EYE
                -> Math.floorMod(campRnd, 3L) == 0L
                    ? new CampPick(KenshiEntities.SKELETON_KENSHI.get())
                    : new CampPick(KenshiEntities.P4_UNIT.get());
            case PURPLE_SANDS, DEADLANDS, VENGE
                -> new CampPick((rnd & 1) == 0 ? KenshiEntities.SKELETON_KENSHI.get()
                                               : KenshiEntities.SKELETON_MK2.get());
            // nests
            case FISHMAN_ISLAND, RAPTOR_ISLAND -> new CampPick(KenshiEntities.FISHMAN.get());
            case FOG_ISLANDS -> {
                // ~8% Prince, otherwise Deadhive or Deadhive Warrior evenly
                EntityType<? extends KenshiMobBase> banditType =
                    Math.floorMod(rnd, 100L) < 8 ? KenshiEntities.DEADHIVE_PRINCE.get()
                    : (rnd & 1) == 0L ? KenshiEntities.DEADHIVE.get()
                                      : KenshiEntities.DEADHIVE_WARRIOR.get();
                yield new CampPick(banditType);
            }
            default -> null;  // other biomes: no camps
        };
    }

    /** a camp's mob: the type + whether it's a raider culture (bandit) vs a nest swarm. */
    public record CampPick(EntityType<? extends KenshiMobBase> type, boolean bandit) {
        CampPick(EntityType<? extends KenshiMobBase> type) { this(type, false); }
    }

    private static double u01(long h, int shift) {
        return ((h >>> shift) & 0xFFFF) / 65535.0;
    }
}
