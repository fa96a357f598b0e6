package com.alvidor.worldgen.city;

import com.alvidor.block.turret.TurretType;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.city.growth.OutpostKind;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/** Per-city fortification + building vocabulary. Unmapped cities fall back to rank tier +
 *  faction. */
public final class CityLook {
    private CityLook() {}

    /**
     * Every treatment with height 0 reports fortified() false, which covers JUNK, PEN, FENCE and
     * NONE. RUIN shares MID's dimensions.
     */
    public enum Wall {
        HIGH(11, 4), MID(9, 3), LOW(8, 2), RUIN(9, 3),
        JUNK(0, 0),    // outlaw camp: a rough berm
        PEN(0, 0),     // slave-camp stake pen
        FENCE(0, 0),   // farm/village palisade
        NONE(0, 0);
        public final int height, parapet;
        Wall(int h, int p) { height = h; parapet = p; }
        public boolean fortified() { return height > 0; }
    }

    /**
     * A name entry wins over the rank and faction fallback in wall(). Keys must match city names
     * exactly, and Map.ofEntries rejects a duplicate key when the class loads.
     */
    private static final Map<String, Wall> BY_NAME = Map.ofEntries(
            // High walls
            Map.entry("Heng", Wall.HIGH), Map.entry("Heft", Wall.HIGH),
            Map.entry("Stoat", Wall.HIGH), Map.entry("Sho-Battai", Wall.HIGH),
            Map.entry("Trader's Edge", Wall.HIGH), Map.entry("Blister Hill", Wall.HIGH),
            Map.entry("Okran's Shield", Wall.HIGH), Map.entry("Stack", Wall.HIGH),
            Map.entry("Admag", Wall.HIGH), Map.entry("The Great Fortress", Wall.HIGH),
            // Mid / fortified
            Map.entry("Squin", Wall.MID), Map.entry("World's End", Wall.HIGH),
            Map.entry("Black Scratch", Wall.HIGH), Map.entry("Mongrel", Wall.HIGH),
            Map.entry("The Hub", Wall.MID),
            // Ruins
            Map.entry("Abandoned Town", Wall.RUIN), Map.entry("Ravaged Hamlet", Wall.RUIN),
            Map.entry("Farm Ruin", Wall.RUIN), Map.entry("Mourn", Wall.RUIN),
            Map.entry("Drifter's Last", Wall.RUIN),
            // Open / weak
            Map.entry("Farming Village", Wall.FENCE), Map.entry("Holy Farm", Wall.FENCE),
            Map.entry("Spring", Wall.FENCE), Map.entry("Slave Farm", Wall.FENCE),
            Map.entry("Settled Nomads", Wall.NONE),
            // Island / minor
            Map.entry("Port North", Wall.MID), Map.entry("Port South", Wall.MID),
            Map.entry("Eyesocket", Wall.MID), Map.entry("Slave Markets", Wall.LOW),
            // Outlaw hideouts: a berm barricade.
            Map.entry("Mud Town", Wall.JUNK), Map.entry("Shark", Wall.JUNK));

    /** The perimeter treatment an outpost gets: slave camp → a stake PEN; guard camp → a JUNK
     *  berm; anything else → open. Towns keep their perimeter via {@link #wall(CitySites.City)}. */
    public static Wall outpostFence(CitySites.City city) {
        // A town has no outpost kind, so its null matches neither branch and it stays open.
        OutpostKind kind = outpostKind(city);
        if (kind == OutpostKind.SLAVE_CAMP) return Wall.PEN;
        return kind == OutpostKind.GUARD ? Wall.JUNK : Wall.NONE;
    }

    /** The outpost identity for a site (null = a town that keeps its own treatment). Non-town
     *  sites map via {@link OutpostKind#of}; towns are looked up by name from plan rev 2. */
    @Nullable
    public static OutpostKind outpostKind(CitySites.City city) {
        if (!city.town()) return OutpostKind.of(city);                         // a scattered frontier
        // Before plan rev 2, every town yields null and keeps the full town layout.
        return CityPlan.rev() >= 2 ? OutpostKind.named(city.name()) : null;    // a named site
    }

    /** True when the city is built with the full town layout; false when it is built as an
     *  outpost. */
    public static boolean townLayout(CitySites.City city) {
        return outpostKind(city) == null;
    }

    /** Perimeter treatment keyed to the city name; fallback: rank tier + faction. */
    public static Wall wall(CitySites.City city) {
        Wall keyed = BY_NAME.get(city.name());
        if (keyed != null) return keyed;
        // Rank below 75 is small, 75 to 109 is mid, and 110 and up is major. A United Cities town
        // of rank 100 gets MID.
        int tier = city.rank() < 75 ? 0 : city.rank() < 110 ? 1 : 2;   // small / mid / major
        WorldFaction faction = city.faction();
        // A city with no faction is left open whatever its rank.
        if (faction == null) return Wall.NONE;
        return switch (faction) {
            case UNITED_CITIES -> tier == 0 ? Wall.LOW : tier == 1 ? Wall.MID : Wall.HIGH;
            case HOLY_NATION -> tier == 2 ? Wall.HIGH : Wall.MID;
            case SHEK_KINGDOM -> tier == 0 ? Wall.MID : Wall.HIGH;
            case TECH_HUNTERS -> tier == 0 ? Wall.LOW : Wall.HIGH;
            case MONGREL -> Wall.HIGH;
            case SLAVE_TRADERS -> tier == 0 ? Wall.LOW : Wall.MID;
            case HOLY_NATION_OUTLAWS, CAT_LON -> Wall.RUIN;
            case MANHUNTERS, MERCENARY_GUILD, BOUNTY_HUNTERS, FISHMEN, ANTI_SLAVERS,
                    REBEL_FARMERS, BLACK_DOG, KRALS_CHOSEN,
                    WHITE_EYEBROW_CLAN, THRALL_MASTERS, UNITED_HEROES_LEAGUE -> Wall.LOW;
            case SWAMPERS, HOUNDS, CRAB_RAIDERS, SWAMP_NINJAS, RED_SABRES -> Wall.FENCE;
            // Outlaw camps, built as junk berms.
            case REAVERS, CANNIBALS, DEADCAT, DUST_BANDITS, BLOODRAIDERS, SKIN_BANDITS,
                    SKELETON_BANDITS, CANNIBAL_HUNTERS, GRAYFLAYERS, BAND_OF_BONES,
                    SAND_NINJAS, BLACK_DRAGON_NINJAS, YABUTA_OUTLAWS, GORRILLO_BANDITS,
                    SCAVENGERS -> Wall.JUNK;
            default -> Wall.NONE;
        };
    }

    /** Faction → building shell list for variety, swamp-aware. */
    public static List<String> shells(CitySites.City city) {
        // The swamp test runs before the faction, so a swamp city of any faction gets the marsh
        // shells.
        if (swamp(city)) return List.of("swamp_hall", "swamp_a", "swamp_b", "swamp_c");
        WorldFaction faction = city.faction();
        // Shell order matters because roleIds walks the list in order, so reordering a list
        // changes which set pick() returns for the same hash.
        return faction == null ? List.of("swamp_a", "swamp_b", "swamp_c") : switch (faction) {
            case UNITED_CITIES, SLAVE_TRADERS, HOLY_NATION_OUTLAWS -> List.of("ulitka", "dlinnodom", "tower", "barak");
            case HOLY_NATION -> List.of("dlinnodom", "barak", "tower");
            case SHEK_KINGDOM, KRALS_CHOSEN, BERSERKERS -> List.of("dome", "tower", "barak", "ulitka");
            case TECH_HUNTERS, MONGREL, CAT_LON, ANCIENT_RUINS -> List.of("laba", "dome", "tower");
            // the marsh archetype for every swamp folk.
            case FISHMEN, SWAMPERS, HOUNDS, CRAB_RAIDERS, SWAMP_NINJAS, RED_SABRES ->
                    List.of("swamp_hall", "swamp_a", "swamp_b", "swamp_c");
            default -> List.of("swamp_a", "swamp_b", "swamp_c", "dlinnodom");
        };
    }

    /** True for non-swamp cities of the factions that use the legacy house pool. */
    public static boolean legacyHouses(CitySites.City city) {
        if (swamp(city)) return false;
        WorldFaction faction = city.faction();
        return faction == WorldFaction.UNITED_CITIES || faction == WorldFaction.HOLY_NATION
                || faction == WorldFaction.SLAVE_TRADERS || faction == WorldFaction.HOLY_NATION_OUTLAWS;
    }

    /** True when the city centre lies in a swamp or southern wetlands biome. */
    public static boolean swamp(CitySites.City city) {
        // The biome is sampled with a fixed seed of 0, so the answer depends only on the centre
        // coordinates, not on the world seed. Each call samples it again.
        KenshiBiomeType biome = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE,
                city.cx(), city.cz());
        return biome == KenshiBiomeType.SWAMP || biome == KenshiBiomeType.SOUTH_WETLANDS;
    }

    /** True when a town's crop fields belong inside its perimeter (town layouts from plan rev 1:
     *  Holy Nation, Slave Traders and swamp folk). */
    public static boolean fieldsInside(CitySites.City city) {
        // Outposts and sites planned before rev 1 never put fields inside.
        if (!townLayout(city) || CityPlan.rev() < 1) return false;
        WorldFaction faction = city.faction();
        return faction == WorldFaction.HOLY_NATION
                || faction == WorldFaction.SLAVE_TRADERS
                || swampFolk(city);
    }

    /** Swamp folk: Swampers, or any city sited in the swamp. */
    public static boolean swampFolk(CitySites.City city) {
        return city.faction() == WorldFaction.SWAMPERS || swamp(city);
    }

    /** Every building set id of the city's shells that carries this role. */
    public static List<String> roleIds(CitySites.City city, String role) {
        List<String> out = new ArrayList<>();
        for (String shell : shells(city)) for (BuildingSets.Set s : BuildingSets.ALL)
            if (s.shell().equals(shell) && s.role().equals(role)) out.add(s.id());
        return out;
    }

    /** Deterministic seeded pick over {@link #roleIds}; {@code fallback} when no shell carries the role. */
    public static String pick(CitySites.City city, String role, long hash, String fallback) {
        List<String> ids = roleIds(city, role);
        if (ids.isEmpty()) return fallback;
        // Folding the high bits into the low ones lets hashes that differ only above bit 31 pick
        // differently. floorMod keeps the index in 0..size-1 even for a negative hash; for
        // example, hash 5 over three ids gives index 2.
        int i = (int) Math.floorMod(hash ^ (hash >>> 31), (long) ids.size());
        return ids.get(i);
    }

    /** Turret kind keyed to the city's faction; unmanned tech-tier turrets get the automatic
     *  variants. Swamp cities get the crossbow. */
    public static TurretType turret(CitySites.City city, boolean manned) {
        WorldFaction faction = city.faction();
        // Only Tech Hunters and Skeletons count as tech. Skeletons fall to the default arm and get
        // HARPOON_AUTO when unmanned.
        boolean tech = faction == WorldFaction.TECH_HUNTERS || faction == WorldFaction.SKELETONS;
        // This is checked before the null faction, so a factionless swamp city still gets the
        // crossbow.
        if (swamp(city)) return TurretType.CROSSBOW_MK2;
        if (faction == null) return TurretType.HARPOON;
        return switch (faction) {
            // United Cities get the automatic double whenever unmanned, tech or not.
            case UNITED_CITIES -> manned ? TurretType.DOUBLE : TurretType.DOUBLE_AUTO;
            case HOLY_NATION -> TurretType.CROSSBOW;
            case SHEK_KINGDOM, TECH_HUNTERS, MONGREL, SLAVE_TRADERS ->
                    !manned && tech ? TurretType.HARPOON_MK2_AUTO : TurretType.HARPOON_MK2;
            default -> !manned && tech ? TurretType.HARPOON_AUTO : TurretType.HARPOON;
        };
    }

    /** Cities that host a thieves' guild. */
    private static final Set<String> GUILD = Set.of(
            "Admag", "The Hub", "Heng", "Stoat", "Clownsteady", "Sho-Battai", "Drifter's Last");

    /**
     * This is an exact, case-sensitive name match; rank and faction play no part.
     */
    public static boolean thievesGuild(CitySites.City city) { return GUILD.contains(city.name()); }
}
