package com.alvidor.worldgen.landmark;

import com.alvidor.AlviDor;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Где стоят площадки. Считается из seed: площадка не рядом с городом и рекой,
 * не у края своего биома и не слишком низко. Если места не нашлось, площадки
 * в мире нет.
 */
public final class LandmarkSites {

    /** @param hash детерминированный хэш площадки. */
    public record Site(Landmark landmark, int x, int z, int y0, long hash) {}

    /**
     * Башня пустоши задана кодом, остальные площадки загружаются из данных.
     */
    private static final List<Landmark> ALL = all();

    /**
     * The coded tower comes first, ahead of the data landmarks in placement and log order.
     */
    private static List<Landmark> all() {
        List<Landmark> l = new ArrayList<>();
        l.add(new DeadlandsTower());
        l.addAll(DataLandmark.loadAll());
        return List.copyOf(l);
    }

    /** Мокрые биомы: для них порог высоты поверхности ниже. */
    private static final Set<KenshiBiomeType> WET = EnumSet.of(
            KenshiBiomeType.SWAMP, KenshiBiomeType.FLOODLANDS,
            KenshiBiomeType.RAPTOR_ISLAND, KenshiBiomeType.FLAT_LAGOON,
            KenshiBiomeType.SOUTH_WETLANDS, KenshiBiomeType.FISHMAN_ISLAND,
            KenshiBiomeType.SHEM, KenshiBiomeType.GREENBEACH);

    private LandmarkSites() { }

    /** Реестр площадок, без размещения. */
    public static List<Landmark> landmarks() { return ALL; }

    private static volatile long cachedSeed = Long.MIN_VALUE;
    private static volatile List<Site> cached = List.of();

    /** Размещённые площадки для seed; результат кэшируется по seed. */
    public static List<Site> sites(long seed, KenshiTerrainDensityFunction tdf) {
        // Lock-free fast path; the seed is checked again under the lock before computing.
        if (cachedSeed == seed) return cached;
        synchronized (LandmarkSites.class) {
            if (cachedSeed == seed) return cached;
            List<Site> out = new ArrayList<>();
            for (Landmark lm : ALL) {
                Site s = place(lm, seed, tdf);
                if (s != null) out.add(s);
                AlviDor.LOGGER.info("[Landmark] {}: {}", lm.id(),
                        s == null ? "места нет" : s.x() + "," + s.z() + " y" + s.y0());
            }
            // cached is written before cachedSeed, so a reader that sees the new seed also sees
            // its list.
            cached = List.copyOf(out);
            cachedSeed = seed;
            return cached;
        }
    }

    private static Site place(Landmark lm, long seed, KenshiTerrainDensityFunction tdf) {
        // All spacing below scales with core(); for example, core 50 needs an edge gap of 50, a
        // town gap of 75 and a river gap of 110.
        int reach = lm.core();
        // The first candidate that passes every test wins, so candidate order decides the site.
        for (int[] c : KenshiBiomeComputer.interiorSpots(lm.biome(), 48, 3)) {
            int x = c[0], z = c[1];
            if (KenshiBiomeComputer.biomeAt(0, WorldScale.ISLAND_SCALE, x, z) != lm.biome()) continue;
            if (KenshiBiomeComputer.zoneEdgeBlocks(0, x, z) < reach * 0.6 + 20) continue;
            // Зазор до городов растёт с размером площадки.
            if (townNear(seed, tdf, x, z, (int) (reach * 0.7) + 40)) continue;
            if (tdf.riverDistance(x, z) < reach + 60) continue;
            int y0 = tdf.surfaceHeightAt(x, z);
            // Слишком низкое место — мимо; для мокрых биомов порог ниже.
            if (y0 <= (WET.contains(lm.biome()) ? 56 : 64)) continue;
            // Only the id hash is multiplied; x goes to the upper 32 bits and z is XORed in as a
            // sign-extended long.
            long h = seed ^ lm.id().hashCode() * 0x9E3779B97F4A7C15L ^ ((long) x << 32) ^ z;
            return new Site(lm, x, z, y0, h);
        }
        return null;
    }

    /** Сводка причин, по которым кандидаты отвергнуты. */
    public static String explain(Landmark lm, long seed, KenshiTerrainDensityFunction tdf) {
        // The river test is not counted here; n minus the four counts is the number of candidates
        // passing the other tests.
        int n = 0, biome = 0, edge = 0, town = 0, low = 0;
        int reach = lm.core();
        for (int[] c : KenshiBiomeComputer.interiorSpots(lm.biome(), 48, 3)) {
            n++;
            int x = c[0], z = c[1];
            if (KenshiBiomeComputer.biomeAt(0, WorldScale.ISLAND_SCALE, x, z) != lm.biome()) { biome++; continue; }
            if (KenshiBiomeComputer.zoneEdgeBlocks(0, x, z) < reach * 0.6 + 20) { edge++; continue; }
            if (townNear(seed, tdf, x, z, (int) (reach * 0.7) + 40)) { town++; continue; }
            if (tdf.surfaceHeightAt(x, z) <= (WET.contains(lm.biome()) ? 56 : 64)) { low++; continue; }
        }
        return String.format("кандидатов %d: чужой биом %d, у края %d, город %d, низко %d",
                n, biome, edge, town, low);
    }

    /** Есть ли именованный город ближе его радиуса плюс зазор. */
    private static boolean townNear(long seed, KenshiTerrainDensityFunction tdf, int x, int z, int gap) {
        // Chebyshev distance: with radius 100 and gap 75, any candidate within 175 on both axes
        // counts as near.
        for (var c : CitySites.named(seed, tdf))
            if (Math.max(Math.abs(c.cx() - x), Math.abs(c.cz() - z)) < c.radius() + gap) return true;
        return false;
    }
}
