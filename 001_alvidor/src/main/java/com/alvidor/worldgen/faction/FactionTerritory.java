package com.alvidor.worldgen.faction;

import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.EnumMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * Maps the world's Kenshi biome zones to their dominant factions, and resolves which faction owns a
 * point on the map.
 *
 * <p>Named cities and villages claim the land around them: each has an influence radius and a point
 * resolves to the <i>strongest</i> influencing settlement (smallest {@code dist² / influence²}, &le; 1).
 * The owner comes from {@link CityOwnership#currentFaction(ServerLevel, CitySites.City)}; a point outside
 * every radius resolves to {@link WorldFaction#WILDERNESS}.
 */
public final class FactionTerritory {

    /**
     * Shared by every caller and rewritten by set(). ownerWithSourceAt never reads this map, so
     * changes here affect only of().
     */
    private static final EnumMap<KenshiBiomeType, WorldFaction> MAP = new EnumMap<>(KenshiBiomeType.class);

    static {
        put(WorldFaction.HOLY_NATION, KenshiBiomeType.OKRANS_PRIDE, KenshiBiomeType.OKRANS_VALLEY,
            KenshiBiomeType.OKRANS_GULF, KenshiBiomeType.ARM_OF_OKRAN, KenshiBiomeType.STOBES_GARDEN,
            KenshiBiomeType.SKINNERS_ROAM);
        put(WorldFaction.UNITED_CITIES, KenshiBiomeType.GREAT_DESERT, KenshiBiomeType.HENG,
            KenshiBiomeType.GREY_DESERT, KenshiBiomeType.BONEFIELDS, KenshiBiomeType.BAST,
            KenshiBiomeType.THE_HOOK, KenshiBiomeType.SKIMSANDS, KenshiBiomeType.REBIRTH);
        put(WorldFaction.SHEK_KINGDOM, KenshiBiomeType.STENN_DESERT);
        put(WorldFaction.FOGMEN, KenshiBiomeType.FOG_ISLANDS);
        put(WorldFaction.CANNIBALS, KenshiBiomeType.CANNIBAL_PLAINS);
        put(WorldFaction.SWAMPERS, KenshiBiomeType.SWAMP);
        put(WorldFaction.WESTERN_HIVE, KenshiBiomeType.VAIN);
        put(WorldFaction.SOUTHERN_HIVE, KenshiBiomeType.SOUTH_WETLANDS);
        put(WorldFaction.BERSERKERS, KenshiBiomeType.BERSERKER_COUNTRY);
        put(WorldFaction.SKELETONS, KenshiBiomeType.DEADLANDS, KenshiBiomeType.THE_BLACK_DESERT,
            KenshiBiomeType.IRON_VALLEYS, KenshiBiomeType.SONOROUS_DARK);
        put(WorldFaction.CAT_LON, KenshiBiomeType.ASHLANDS);
        put(WorldFaction.CRAB_RAIDERS, KenshiBiomeType.THE_PITS_EAST, KenshiBiomeType.THE_PITS);
        put(WorldFaction.TECH_HUNTERS, KenshiBiomeType.THE_OUTLANDS, KenshiBiomeType.FLAT_LAGOON);
        // Any zone not listed here falls back to WILDERNESS.
    }

    private static void put(WorldFaction f, KenshiBiomeType... zones) {
        // A later put overwrites an earlier one, so a zone listed under two factions keeps the
        // last faction given.
        for (KenshiBiomeType z : zones) MAP.put(z, f);
    }

    /**
     * The faction dominant at {@code zone} (Wilderness if unmapped).
     */
    public static WorldFaction of(KenshiBiomeType zone) {
        // A null or unlisted zone yields WILDERNESS.
        return MAP.getOrDefault(zone, WorldFaction.WILDERNESS);
    }

    /**
     * Influence radius in blocks: a named city reaches 900 blocks, a village 300.
     */
    public static final int CITY_INFLUENCE = 900;
    public static final int VILLAGE_INFLUENCE = 300;

    /** The score under which a city claims a point; &le; 1 means within its radius (smallest wins). */
    public static double claimScore(long distSq, int influence) {
        // Casting before multiplying keeps influence² from overflowing int once influence passes
        // 46340. Example: a city 450 blocks away scores 202500 / 810000 = 0.25, and a village 150
        // blocks away also scores 0.25.
        return (double) distSq / ((double) influence * (double) influence);
    }

    /**
     * The dominant faction at {@code (x, z)}: the strongest influencing settlement's current owner, else
     * Wilderness.
     */
    public static WorldFaction ownerAt(ServerLevel level, KenshiTerrainDensityFunction tdf, int x, int z) {
        return ownerWithSourceAt(level, tdf, x, z).faction();
    }

    /** The owning faction at a point and the settlement that claims it, or {@code null} when none does. */
    public record Owner(WorldFaction faction, @Nullable CitySites.City source) {}

    /**
     * Like {@link #ownerAt}, plus the winning settlement: {@code source} is the claiming city or village,
     * or {@code null} with {@link WorldFaction#WILDERNESS} when no settlement claims the point. The
     * strongest claim wins.
     */
    public static Owner ownerWithSourceAt(ServerLevel level, KenshiTerrainDensityFunction tdf, int x, int z) {
        long seed = level.m_7328_();
        WorldFaction best = WorldFaction.WILDERNESS;
        CitySites.City bestCity = null;
        double bestScore = Double.MAX_VALUE;

        // Named cities, each resolved to its current owner.
        for (CitySites.City c : CitySites.named(seed, tdf)) {
            // The squares are summed as long, so large distances do not wrap around int.
            long dx = c.cx() - x, dz = c.cz() - z;
            double score = claimScore(dx * dx + dz * dz, CITY_INFLUENCE);
            // The bound is inclusive, so a point exactly 900 blocks out is still claimed. Strict <
            // keeps the first of equal scores, and cities are scanned before villages, so a city
            // wins a tie with a village.
            if (score <= 1.0 && score < bestScore) { bestScore = score; best = CityOwnership.currentFaction(level, c); bestCity = c; }
        }
        // Villages in the 3×3 block of village cells around the point.
        final int influenceAnchorCellSize = 1500;
        // floorDiv puts x = -1 in cell -1 rather than 0. The 3×3 scan reaches at least 1500 blocks
        // past the point's cell. That covers the 300-block village radius as long as each village
        // lies inside its own cell; a village radius over 1500 would need a wider scan.
        final int cellX = Math.floorDiv(x, influenceAnchorCellSize), cellZ = Math.floorDiv(z, influenceAnchorCellSize);
        for (int ux = -1; ux <= 1; ux++) for (int uz = -1; uz <= 1; uz++) {
            for (CitySites.City c : CitySites.villagesIn(seed, cellX + ux, cellZ + uz, tdf)) {
                long dx = c.cx() - x, dz = c.cz() - z;
                double score = claimScore(dx * dx + dz * dz, VILLAGE_INFLUENCE);
                if (score <= 1.0 && score < bestScore) { bestScore = score; best = CityOwnership.currentFaction(level, c); bestCity = c; }
            }
        }
        return new Owner(best, bestCity);
    }

    /**
     * Reassign the dominant faction of a biome zone at runtime.
     */
    public static void set(KenshiBiomeType zone, WorldFaction faction) {
        // Changes what of() returns for every later caller. Ownership from ownerAt is untouched.
        MAP.put(zone, faction);
    }

    private FactionTerritory() {}
}
