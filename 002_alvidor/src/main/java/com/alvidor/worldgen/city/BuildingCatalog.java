/*
 * Holds a fixed catalog of buildings (id, title and width/length/height footprint) and the lists
 * of ids drawn from it: a shipped subset, the default residential houses and the iron houses for
 * robot factions. It also maps a few catalog ids to the structure names placed in their stead.
 * residentialPool picks a city's house ids from its faction and CityLook, resolve turns a catalog
 * id into the structure name to place, and stub looks an id up in the catalog and then in
 * BuildingSets. Everything is static and immutable apart from the list residentialPool builds on
 * each call.
 */
package com.alvidor.worldgen.city;

import com.alvidor.factions.FactionId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Catalog of building ids with their titles and footprints.
 */
public final class BuildingCatalog {
    /**
     * Only static members live here, so the constructor is private and the class is never
     * instantiated.
     */
    private BuildingCatalog() {}

    /** Catalog entry: id, display title and footprint (width, length, height). */
    public record Stub(String id, String title, int w, int l, int h) {}

    /** Every catalogued building. */
    public static final List<Stub> ALL = List.of(
        // Shop shells.
        new Stub("shop", "Universal shop (any ShopType, chosen at gen-time)", 17, 17, 15),
        new Stub("saloon_bar", "Saloon bar", 17, 17, 15),
        // Residential.
        new Stub("basic_house_1", "Basic house, var. 1", 17, 17, 15),
        new Stub("basic_house_2", "Basic house, var. 2", 17, 17, 15),
        new Stub("basic_house_3", "Basic house, var. 3", 17, 17, 15),
        new Stub("dlinnodom", "Long house (4th residential variant)", 22, 32, 18),
        // Large footprints; barak is guard housing, the rest are decorative.
        new Stub("barak", "Barak (guard housing — stands in for prison too, for now)", 46, 28, 16),
        new Stub("tower", "Tower (decorative — no role assigned yet)", 25, 21, 31),
        new Stub("ulitka", "Snailhouse (decorative — no role assigned yet)", 38, 30, 19),
        new Stub("laba", "Empty shell (decorative — no role assigned yet)", 31, 36, 27),
        // Skeleton-city residential.
        new Stub("iron_house", "Iron house — skeleton-city residential, var. 1", 22, 13, 17),
        new Stub("iron_house_2", "Iron house — skeleton-city residential, var. 2", 22, 13, 17),
        // Outbuilding yards.
        new Stub("yard_warehouse", "Warehouse yard: shed, rows of chests and barrels", 11, 9, 6),
        new Stub("yard_smithy", "Smithy yard: furnaces, chimneys, benches, anvil", 11, 9, 9),
        new Stub("yard_farm", "Fenced field: crops, water channels, lanterns", 15, 11, 4),
        new Stub("yard_mine", "Quarry pit: ore drills, quarry rig, ramp", 13, 13, 4),
        new Stub("yard_jail", "Jail yard: barred fence, cages, guard post", 9, 7, 4),
        // Village terraced field.
        new Stub("yard_field", "Village terraced field: strips by terrain, water, path", 21, 16, 4),

        // ---- Housing and bars ----
        new Stub("old_shack_house", "Old shack — housing (Old Small Shack)", 7, 7, 6),
        new Stub("large_house_house", "Large house — housing (Large House)", 15, 15, 9),
        new Stub("l_house_house", "L-house — housing (L-House)", 13, 13, 7),
        new Stub("bughouse_house", "Bughouse — housing (Bughouse)", 11, 11, 8),
        new Stub("snailhouse_house", "Snailhouse — housing (Snailhouse)", 13, 13, 9),
        new Stub("stationhouse_house", "Stationhouse — housing (Stationhouse)", 17, 17, 10),
        new Stub("storm_house_1", "Storm house, var. 1 — housing (Storm House)", 13, 13, 8),
        new Stub("storm_house_2", "Storm house, var. 2 — housing (Storm House)", 13, 13, 8),
        new Stub("storm_house_3", "Storm house, var. 3 — housing (Storm House)", 13, 13, 8),
        new Stub("wallhouse_house", "Metal wallhouse (Metal Wallhouse)", 13, 9, 8),
        new Stub("outhouse", "Outhouse", 3, 3, 4),
        new Stub("l_house_bar", "L-house — BAR (L-House Bar)", 13, 13, 7),
        new Stub("snailhouse_bar", "Snailhouse — BAR (Snailhouse Bar)", 13, 13, 9),
        new Stub("longhouse_bar", "Longhouse — BAR (Longhouse Bar)", 9, 17, 7),
        new Stub("storm_house_bar", "Storm house — BAR (Storm House Bar)", 13, 13, 8),
        new Stub("stationhouse_bar", "Stationhouse — BAR (Stationhouse Bar)", 17, 17, 10),
        new Stub("bughouse_bar", "Bughouse — BAR (Bughouse Bar)", 11, 11, 8),
        new Stub("swamp_bar", "Swamp house — BAR (Swamp Bar)", 11, 11, 7),
        new Stub("hive_bar", "Hive hut — BAR (Hive Bar)", 9, 9, 8),

        // ---- Shops ----
        new Stub("shop_clothes", "Clothes shop (Shop clothes)", 11, 11, 8),
        new Stub("shop_general", "Goods and food (Shop trade goods)", 9, 17, 7),
        new Stub("shop_travel", "Travel shop/hats (Shop travel)", 11, 11, 7),
        new Stub("shop_ranger", "Crossbows (Shop ranger)", 13, 13, 7),
        new Stub("shop_book", "Books and maps (Shop books)", 11, 11, 8),
        new Stub("shop_hive", "Hive trader shop (Hive trader)", 9, 9, 8),
        new Stub("shop_thief", "Thief fence (Shinobi)", 11, 11, 10),
        new Stub("shop_slaves", "Slave market (Slave shop)", 17, 17, 8),
        new Stub("shop_24h", "24-hour shop (Shop-24hr)", 11, 11, 7),
        new Stub("black_market", "Black market (Black Market)", 13, 13, 8),
        new Stub("skeleton_repair", "Skeleton repair shop", 11, 11, 8),

        // ---- Civic, outposts, huts and ruins ----
        new Stub("noble_house", "Noble house", 17, 17, 10),
        new Stub("faction_hq", "Faction HQ", 17, 17, 10),
        new Stub("police_station", "Guard station + cells (Police station)", 15, 15, 9),
        new Stub("prison", "Prison (Outpost Prison)", 21, 21, 11),
        new Stub("flophouse", "Flophouse", 9, 17, 7),
        new Stub("broken_watchtower", "Broken watchtower (Broken Watchtower)", 7, 7, 12),
        new Stub("metal_warehouse", "Metal warehouse (Metal Warehouse)", 17, 23, 9),
        new Stub("outpost_small", "Small outpost (Outpost s-I)", 21, 21, 10),
        new Stub("outpost_large", "Large outpost (Outpost s-IV)", 27, 27, 12),
        new Stub("outpost_citadel", "Citadel (Outpost CITADEL)", 31, 31, 14),
        new Stub("tech_lab", "Ancient lab (Ancient Lab)", 21, 21, 12),
        new Stub("hive_commune_hut", "Hive commune hut (HIVE Commune Hut)", 9, 9, 9),
        new Stub("hive_hut_small", "Small hive hut (Hive Hut)", 7, 7, 7),
        new Stub("hive_queen_dome", "Hive queen dome (Hive Dome)", 15, 15, 10),
        new Stub("swamp_shack", "Swamp shack (Swamp Shack)", 9, 9, 7),
        new Stub("swamp_house", "Swamp house (Swamp House)", 11, 11, 8),
        new Stub("swamp_dome", "Swamp dome (Swamp Dome)", 15, 15, 9),
        new Stub("swamp_store", "Swamp store (Swamp Store)", 11, 11, 7),
        new Stub("swamp_lookout", "Swamp lookout tower (Swamp Lookout Tower)", 7, 7, 12),
        new Stub("swamp_platform", "Swamp platform (Swamp Platform)", 11, 11, 4),
        new Stub("fishing_hut", "Fishing hut (Deadcat)", 9, 9, 6),
        new Stub("nomad_tent", "Nomad tent", 11, 11, 6),
        new Stub("cannibal_hut", "Cannibal hut", 9, 9, 6),
        new Stub("berserker_hut", "Berserker hut", 9, 9, 7),
        new Stub("slave_pen", "Slave pen", 13, 13, 5),
        new Stub("dome_ruin", "Dome ruin (Dome Ruin)", 13, 13, 8),
        new Stub("ash_dome", "Ash dome (Ash Dome)", 17, 17, 10),
        new Stub("ancient_citadel_ruin", "Ancient citadel ruin (Ancient Citadel)", 21, 21, 12),
        new Stub("ghost_house", "Ghost house", 11, 11, 7));

    /**
     * Residential pool for a settlement: robot factions get the iron houses;
     * others get the city's "house" role ids, plus the basic houses when the
     * city uses legacy houses, falling back to {@link #RESIDENTIAL} when empty.
     */
    public static List<String> residentialPool(CitySites.City c) {
        // The faction is checked first, so a robot faction's city gets the iron houses whatever
        // its CityLook role ids say.
        final FactionId f = c.faction().toFactionId();
        // This returns the shared List.of constant, which is immutable; a caller that tries to add
        // to it gets an UnsupportedOperationException.
        if (f.isRobotFaction()) return RESIDENTIAL_SKELETON;
        // The role ids are copied into a new ArrayList so the basic houses can be appended without
        // touching the list CityLook returned.
        final ArrayList<String> out = new ArrayList<>(CityLook.roleIds(c, "house"));
        // The three basic houses go after the role ids, and nothing removes duplicates, so an id
        // that is both a role id and a basic house appears twice.
        if (CityLook.legacyHouses(c)) out.addAll(RESIDENTIAL);
        // The pool is empty only when the city has no "house" role ids and does not use legacy
        // houses, and then the immutable RESIDENTIAL is returned. Otherwise the caller gets a
        // fresh mutable list; for example, two role ids plus legacy houses give five entries.
        return out.isEmpty() ? RESIDENTIAL : out;
    }

    /** Shipped subset of the catalog. */
    public static final List<String> SHIPPED = List.of("shop", "basic_house_1", "basic_house_2",
        "basic_house_3", "saloon_bar", "iron_house", "iron_house_2");

    /** Default residential pool ({@link #residentialPool} falls back to it). */
    public static final List<String> RESIDENTIAL =
        List.of("basic_house_1", "basic_house_2", "basic_house_3");

    /** Residential pool for robot factions. */
    public static final List<String> RESIDENTIAL_SKELETON = List.of("iron_house", "iron_house_2");

    /** id → structure name placed in its stead. */
    public static final Map<String, String> FALLBACK = Map.of(
        "barak", "kc_barak_house", "tower", "kc_tower_house",
        "ulitka", "kc_ulitka_house", "laba", "kc_laba_house",
        "dlinnodom", "kc_dlinnodom_house");

    /** The structure name to actually place for a catalog id: the fallback if
     *  one is defined, else the id itself. */
    public static String resolve(String id) { return FALLBACK.getOrDefault(id, id); }

    /**
     * Looks up a footprint by id. The catalog is searched first, so an id found in both ALL and
     * BuildingSets uses the catalog's title and size.
     */
    @Nullable public static Stub stub(String id) {
        // This is a linear scan that stops at the first equal id, so each call costs up to the
        // full catalog length. If a duplicate id were added, only its earlier entry would be
        // reachable.
        for (Stub s : ALL) if (s.id().equals(id)) return s;
        // BuildingSets ids outside the catalog: a stub sized from the set.
        for (BuildingSets.Set s : BuildingSets.ALL) if (s.id().equals(id))
            return new Stub(s.id(), s.id(), s.w(), s.l(), s.h());
        // Null means the id is in neither list, and callers must handle that rather than assume a
        // footprint exists.
        return null;
    }
}
