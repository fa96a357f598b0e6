package com.alvidor.worldgen.camp;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.SkeletonSquad;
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
 * Bandit / wildlife camps in the open wilds.
 *
 * At most one camp per CELL cell. Outside nest zones the camp sits beside the
 * nearest non-abandoned road segment; in nest zones it sits on the jittered
 * cell anchor.
 */
public final class BanditCamps {

    /** Camp cell size: 768 blocks, stretched by the world scale. */
    public static final int CELL = WorldScale.stretch(768);
    /** Camp radius in blocks. */
    public static final int CAMP_R = 6;

    /**
     * biome holds a KenshiBiomeType ordinal; biomeType() indexes values() with it, so it must come
     * from ordinal() as compute does.
     */
    public record Camp(int x, int z, int y, int biome) {
        public KenshiBiomeType biomeType() { return KenshiBiomeType.values()[biome]; }
    }

    /**
     * Keyed by the packed cell coordinates from campIn. Cells with no camp are stored as NONE
     * because ConcurrentHashMap cannot hold null values.
     */
    private static final ConcurrentHashMap<Long, Camp> CACHE = new ConcurrentHashMap<>();
    private static final Camp NONE = new Camp(0, 0, 0, 0);
    /**
     * Volatile so the unlocked seed check sees a reset made by another thread. If the first seed
     * is Long.MIN_VALUE, no clear runs, which is harmless because the cache is still empty.
     */
    private static volatile long CACHE_SEED = Long.MIN_VALUE;

    private BanditCamps() {}

    public static String key(int gx, int gz) { return "camp:" + gx + ":" + gz; }

    /** The camp owned by CELL (gx, gz), or null. Pure; cached. */
    @Nullable
    public static Camp campIn(long seed, int gx, int gz, KenshiTerrainDensityFunction tdf) {
        // Camps exist only in continents mode.
        if (!KenshiBiomeComputer.isContinents()) return null;
        // Double-checked reset: the cache is wiped whenever the seed changes. The check inside the
        // lock ensures only one thread clears and stamps the new seed.
        if (CACHE_SEED != seed) {
            synchronized (CACHE) {
                if (CACHE_SEED != seed) { CACHE.clear(); CACHE_SEED = seed; }
            }
        }
        // gx fills the high 32 bits. gz is masked so a negative value does not sign-extend over
        // them; gx=1, gz=-1 gives 0x00000001_FFFFFFFF.
        final long k = ((long) gx << 32) ^ (gz & 0xFFFFFFFFL);
        Camp c = CACHE.get(k);
        // Two threads may both miss and compute the same cell. That only costs duplicate work as
        // long as compute gives the same result for the same seed and cell.
        if (c == null) {
            c = compute(seed, gx, gz, tdf);
            CACHE.put(k, c == null ? NONE : c);
        }
        return c == NONE ? null : c;
    }

    @Nullable
    private static Camp compute(long seed, int gx, int gz, KenshiTerrainDensityFunction tdf) {
        final long h = KenshiBiomeComputer.cellHash(seed ^ 0xBA4D17CA3F00L, gx, gz);
        // The anchor stays within the middle 60% of the cell (fraction 0.2..0.8), so anchors of
        // neighbouring cells never touch. With CELL 768 and u01 0.5, cell 0 gives ax = 384.
        final double ax = (gx + 0.2 + 0.6 * u01(h, 0)) * CELL;
        final double az = (gz + 0.2 + 0.6 * u01(h, 20)) * CELL;
        final KenshiBiomeType anchorBiome = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, (int) ax, (int) az);
        final boolean nest = nestZone(anchorBiome);

        // Cell fill: wilds cells are ~65% occupied, nest zones ~85%.
        if (u01(h, 4) > (nest ? 0.85 : 0.65)) return null;

        int cx, cz;
        if (nest) {
            // Dens don't care about roads: just the anchor.
            cx = (int) Math.round(ax);
            cz = (int) Math.round(az);
        } else {
            // Nearest non-abandoned road within 200 blocks; the camp sits off it
            // on a seeded side. No road in reach, no camp.
            RoadNetwork.Seg best = null;
            double bd = Double.MAX_VALUE;
            double px = 0, pz = 0;
            for (RoadNetwork.Seg s : RoadNetwork.near(seed, tdf, (int) ax, (int) az)) {
                if (s.abandoned()) continue;
                final double dx = s.x2() - s.x1(), dz = s.z2() - s.z1();
                final double len2 = dx * dx + dz * dz;
                // Projects the anchor onto the segment. A zero-length segment collapses to its
                // start point, and clamping t to [0,1] keeps the closest point on the segment
                // itself.
                final double t = len2 <= 0 ? 0 : (((ax - s.x1()) * dx + (az - s.z1()) * dz) / len2);
                final double tc = Math.max(0, Math.min(1, t));
                final double scx = s.x1() + dx * tc, scz = s.z1() + dz * tc;
                final double d = Math.hypot(ax - scx, az - scz);
                if (d < bd) { bd = d; best = s; px = scx; pz = scz; }
            }
            if (best == null || bd > 200) return null;
            final double dx = best.x2() - best.x1(), dz = best.z2() - best.z1();
            // The floor of 1 avoids dividing by zero on a degenerate segment.
            final double len = Math.max(1, Math.hypot(dx, dz));
            // Bit 50 of the cell hash chooses which side of the road the camp sits on.
            final double side = ((h >> 50) & 1L) == 0 ? 1 : -1;
            // Perpendicular, off the wider end of the segment.
            final double off = Math.max(best.w1(), best.w2()) + 8 + 5 * u01(h, 34);
            // (-dz, dx)/len is the unit normal of the segment. For a segment running along +x, the
            // camp moves along +z times side. off ranges from max(w1, w2)+8 to +13.
            cx = (int) Math.round(px + (-dz / len) * side * off);
            cz = (int) Math.round(pz + ( dx / len) * side * off);
        }

        final int y = tdf.surfaceHeightAt(cx, cz);
        if (y < 66) return null;        // never drown a camp
        final KenshiBiomeType biome = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, cx, cz);
        // Skip camps nobody can populate.
        if (banditTypeFor(biome, h) == null) return null;

        // Clear of named cities.
        for (CitySites.City c : CitySites.named(seed, tdf)) {
            // Squaring is done in long so that large distances do not overflow int. The camp must
            // sit at least 48 blocks beyond the city radius.
            final long ddx = c.cx() - cx, ddz = c.cz() - cz;
            if (ddx * ddx + ddz * ddz < (c.radius() + 48L) * (c.radius() + 48L)) return null;
        }
        // And clear of villages too.
        final int vgx = Math.floorDiv(cx, 1500), vgz = Math.floorDiv(cz, 1500);
        for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) {
            for (CitySites.City v : CitySites.villagesIn(seed, vgx + ox, vgz + oz, tdf)) {
                final long ddx = v.cx() - cx, ddz = v.cz() - cz;
                if (ddx * ddx + ddz * ddz < (v.radius() + 48L) * (v.radius() + 48L)) return null;
            }
        }
        // Level ground.
        int lo = y, hi = y;
        // Samples 5 blocks out in four directions. A height spread above 4 across centre and
        // samples rejects the site.
        for (final int[] d : new int[][]{{5,0},{-5,0},{0,5},{0,-5}}) {
            final int t = tdf.surfaceHeightAt(cx + d[0], cz + d[1]);
            if (t < lo) lo = t;
            if (t > hi) hi = t;
        }
        if (hi - lo > 4) return null;

        return new Camp(cx, cz, y, biome.ordinal());
    }

    // ---- Faction table ----

    /** Biomes where wildlife dens replace raider camps. */
    public static boolean nestZone(final KenshiBiomeType b) {
        return switch (b) {
            case FOG_ISLANDS, FISHMAN_ISLAND, RAPTOR_ISLAND -> true;
            default -> false;
        };
    }

    /** One camp's population: entity type, bandit flag and an optional skeleton squad. */
    public record CampPick(EntityType<? extends KenshiMobBase> type, boolean bandit, @Nullable SkeletonSquad squad) {
        CampPick(EntityType<? extends KenshiMobBase> t) { this(t, false, null); }
        CampPick(EntityType<? extends KenshiMobBase> t, boolean bandit) { this(t, bandit, null); }
        /**
         * A squad pick takes the squad's type at index 0 as its entity type.
         */
        CampPick(SkeletonSquad sq) { this(sq.typeAt(0), false, sq); }
    }

    /**
     * Who squats in a camp of this biome, or null if nobody.
     */
    @Nullable
    public static CampPick banditTypeFor(final KenshiBiomeType b, final long rnd) {
        // The single-value form uses the same rnd for both arguments.
        return banditTypeFor(b, rnd, rnd);
    }

    /**
     * Who squats in a camp of this biome, or null if nobody; {@code rnd} picks
     * among the biome's variants.
     */
    @Nullable
    public static CampPick banditTypeFor(final KenshiBiomeType b, final long campRnd, final long rnd) {
        // Variant choices read the low bits of rnd. floorMod keeps a negative rnd in 0..99, so the
        // prince comes up about 8% of the time. Bit 0 then splits the rest, and the same bit also
        // drives the two-way picks below.
        return switch (b) {
            // Deadhive: a rare prince, otherwise drones or warriors.
            case FOG_ISLANDS   -> new CampPick(Math.floorMod(rnd, 100) < 8 ? KenshiEntities.DEADHIVE_PRINCE.get()
                : (rnd & 1) == 0 ? KenshiEntities.DEADHIVE.get() : KenshiEntities.DEADHIVE_WARRIOR.get());
            case FISHMAN_ISLAND, RAPTOR_ISLAND ->
                new CampPick(KenshiEntities.FISHMAN.get());
            // Human bandits.
            case BORDER_ZONE, GREAT_DESERT, DREG, HENG, ROYAL_VALLEY,
                 THE_IRON_TRAIL, SKINNERS_ROAM, THE_OUTLANDS, SHEM,
                 STOBES_GAMBLE, SOUTH_WETLANDS, THE_HOOK ->
                new CampPick(KenshiEntities.HUMAN.get(), true);
            // Shek bandits.
            case STENN_DESERT, BERSERKER_COUNTRY, SPIDER_PLAINS, BAST ->
                new CampPick(KenshiEntities.SHEK_MALE.get(), true);
            // Cannibal clans.
            case HIDDEN_FOREST, BURNING_FOREST, THE_SHRIEKING_FOREST,
                 CANNIBAL_PLAINS, THE_UNWANTED_ZONE ->
                new CampPick((rnd & 1) == 0 ? KenshiEntities.CANNIBAL.get() : KenshiEntities.SKINNY_CANNIBAL.get());
            case PURPLE_SANDS, DEADLANDS -> new CampPick(
                (rnd & 1) == 0 ? KenshiEntities.SKELETON_KENSHI.get() : KenshiEntities.SKELETON_MK2.get());
            // Skeleton squads.
            case ASHLANDS      -> new CampPick(SkeletonSquad.LEGION);
            case THE_EYE, VENGE, GREY_DESERT -> new CampPick(SkeletonSquad.THRALL_MASTERS);
            // A null result here makes compute drop the camp entirely.
            default            -> null;    // nobody home
        };
    }

    // ---- Deterministic helpers ----

    private static double u01(final long h, final int shift) {
        // Takes 16 bits starting at shift and divides by 65535, so the result lies in [0, 1]
        // inclusive; 0xFFFF gives 1.0.
        return ((h >>> shift) & 0xFFFFL) / 65535.0;
    }
}
