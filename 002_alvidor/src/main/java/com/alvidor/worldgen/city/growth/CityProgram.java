package com.alvidor.worldgen.city.growth;

import com.alvidor.alife.Settlement;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.worldgen.city.BuildingCatalog;
import com.alvidor.worldgen.city.BuildingSets;
import com.alvidor.worldgen.city.CityLook;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/** What to place, per footprint. Building sets are picked by style role: {@code shop}, {@code house}, {@code works}, {@code heavy}, {@code bar}, {@code store}. */
public final class CityProgram {

    private CityProgram() {}

    public enum Role { LAW, KEEP, SHOP, BAR, STORE, WORKS, HEAVY, HOUSE_RICH, HOUSE_POOR, DEN, FIELD, QUARRY }

    /** {@code shop} is a {@link CityPlan.ShopType} ordinal or -1. */
    public record Req(Role role, String id, int w, int l, int shop) {
        public boolean house() { return role == Role.HOUSE_RICH || role == Role.HOUSE_POOR; }
    }

    /** Share of citizens that live at their workplace; houses are built for the rest. */
    static final double LIVE_AT_WORK = 0.40;

    /**
     * Outposts get a fixed manifest and ignore population; a null outpost kind means a full town.
     */
    public static List<Req> of(CitySites.City c, int population, SplittableRandom rng) {
        OutpostKind k = CityLook.outpostKind(c);
        return k == null ? town(c, population, rng) : outpost(c, k, rng);
    }

    /** Each outpost kind is a short fixed manifest. */
    public static List<Req> outpost(CitySites.City c, OutpostKind kind, SplittableRandom rng) {
        List<Req> out = new ArrayList<>();
        switch (kind) {
            case HAMLET -> houses(out, c, 2 + rng.nextInt(2), rng);                     // two or three houses
            case FARM   -> {                                                            // houses, a store and fields
                houses(out, c, 1 + rng.nextInt(2), rng);
                compact(out, c, Role.STORE, "store", -1, rng);
                // Two to four fields.
                for (int i = 2 + rng.nextInt(3); i > 0; i--) yard(out, Role.FIELD);
            }
            case MINE   -> {                                                            // a house, heavy works and quarries
                houses(out, c, 1, rng);
                compact(out, c, Role.HEAVY, "heavy", -1, rng);
                for (int i = 1 + rng.nextInt(2); i > 0; i--) yard(out, Role.QUARRY);
            }
            case WAYSTATION -> {                                                        // travellers: bar + shop, maybe a house
                compact(out, c, Role.BAR, "bar", CityPlan.ShopType.BARMAN.ordinal(), rng);
                compact(out, c, Role.SHOP, "shop", CityPlan.ShopType.MIXED.ordinal(), rng);
                // Zero or one house.
                houses(out, c, rng.nextInt(2), rng);
            }
            case GUARD  -> {                                                            // a tower and a bunkhouse - no market, no fields
                fixed(out, Role.KEEP, "tower", -1);
                houses(out, c, 1, rng);
            }
            case SLAVE_CAMP -> {                                                        // a tower, works and two yards
                fixed(out, Role.KEEP, "tower", -1);
                compact(out, c, Role.WORKS, "works", -1, rng);
                // Drawn once so both yards are the same kind.
                Role yard = rng.nextBoolean() ? Role.QUARRY : Role.FIELD;
                yard(out, yard);    // both yards are of the same kind
                yard(out, yard);
            }
        }
        return out;
    }

    /** Shop types in order; shops past the end repeat the last entry. */
    private static final CityPlan.ShopType[] SHOP_ORDER = {
            CityPlan.ShopType.BUILDING, CityPlan.ShopType.WEAPONS, CityPlan.ShopType.ARMOR,
            CityPlan.ShopType.MIXED, CityPlan.ShopType.MIXED };

    /** Largest footprint side for a compact pick. */
    private static final int MAX_SIDE = 40;

    private static List<Req> town(CitySites.City c, int population, SplittableRandom rng) {
        int t = Settlement.cityTier(c.rank());
        WorldFaction f = c.faction();
        boolean raiders = f != null && f.toFactionId().isRaider();
        boolean shek = f == WorldFaction.SHEK_KINGDOM || f == WorldFaction.BERSERKERS || f == WorldFaction.KRALS_CHOSEN;
        boolean fortified = CityLook.wall(c).fortified();
        // Tier 0 gets 4 shops, 1 bar, 1 store, 2 works and no heavy; tier 2 and up gets 5, 2, 2, 3
        // and 2.
        int shops = t <= 1 ? 4 : 5;
        int bars = t <= 1 ? 1 : 2;
        int stores = t < 2 ? 1 : 2;
        int works = t <= 1 ? 2 : 3;
        int heavy = t < 1 ? 0 : t == 1 ? 1 : 2;
        int law = fortified ? (t < 2 ? 1 : 2) : 0;      // only walled places keep a barracks
        int keep = fortified && (f == null || !f.toFactionId().isRobotFaction()) ? 1 : 0;   // keep tower for walled, non-robot towns
        // Overrides run in order, so a faction that matches several rules keeps the later value.
        if (shek) { shops = 3; works = Math.max(1, works - 1); heavy = 0; }
        // Raider limits come after the Shek ones, so they take precedence for shops and heavy.
        if (raiders) { shops = 2; stores = Math.min(stores, 1); law = 0; heavy = 0; }
        // Law becomes at least 2 here even when unwalled, and heavy can be nonzero after the
        // raider rule cleared it.
        if (f == WorldFaction.SLAVE_TRADERS) {
            works *= 2; heavy++;
            law = Math.max(law, 1) + 1;
            shops = Math.min(shops, 3);
            bars = Math.min(bars, 1);
        }

        List<Req> out = new ArrayList<>();
        // Keeps and barracks go first in the list.
        for (int i = 0; i < keep; i++) fixed(out, Role.KEEP, "tower", -1);
        for (int i = 0; i < law; i++) fixed(out, Role.LAW, "barak", -1);

        // Shop i takes SHOP_ORDER[i], capped at the last entry: three shops give BUILDING,
        // WEAPONS, ARMOR, and a fifth is MIXED.
        for (int i = 0; i < shops; i++) add(out, c, Role.SHOP, "shop", 1, SHOP_ORDER[Math.min(i, SHOP_ORDER.length - 1)].ordinal(), rng);
        add(out, c, Role.BAR, "bar", bars, CityPlan.ShopType.BARMAN.ordinal(), rng);
        add(out, c, Role.STORE, "store", stores, -1, rng);
        add(out, c, Role.WORKS, "works", works, -1, rng);
        add(out, c, Role.HEAVY, "heavy", heavy, -1, rng);
        if (CityLook.thievesGuild(c)) {     // the tower shop if the style has one, else any shop
            // The tower shop is used only when the style's shop list has it; fixed() then sizes it
            // by set or catalog stub.
            String id = CityLook.roleIds(c, "shop").contains("kc_tower_shop") ? "kc_tower_shop" : null;
            if (id != null) fixed(out, Role.DEN, id, CityPlan.ShopType.FENCE.ordinal());
            else add(out, c, Role.DEN, "shop", 1, CityPlan.ShopType.FENCE.ordinal(), rng);
        }

        if (CityLook.fieldsInside(c)) {                 // fields and quarries inside the town
            int fields = t >= 2 ? 6 : t == 1 ? 4 : 2;
            int mines = CityLook.swampFolk(c) ? 0 : (t >= 2 ? 2 : 1);
            for (int k = 0; k < fields; k++) yard(out, Role.FIELD);
            for (int k = 0; k < mines; k++) yard(out, Role.QUARRY);
        }

        List<String> houseIds = CityLook.roleIds(c, "house");
        // For example, population 10 needs ceil(10 × 0.6) = 6 homes.
        int need = (int) Math.ceil(population * (1.0 - LIVE_AT_WORK));
        // Stops once enough homes are counted or the style has no house ids.
        for (int have = 0, i = 0; have < need && !houseIds.isEmpty(); ) {
            BuildingSets.Set s = set(houseIds.get(rng.nextInt(houseIds.size())));
            // An id with no set ends all house placement, so the town may come up short of homes.
            if (s == null) break;
            // The first house and every third one after it are rich.
            Role r = (i++ % 3 == 0) ? Role.HOUSE_RICH : Role.HOUSE_POOR;
            out.add(new Req(r, s.id(), s.w(), s.l(), -1));
            // Counts homes by footprint, not houses, so the last house may overshoot the need.
            have += CityCitizenDirector.homesFor(s.w(), s.l());
        }
        return out;
    }

    private static void houses(List<Req> out, CitySites.City c, int n, SplittableRandom rng) {
        for (int i = 0; i < n; i++) compact(out, c, Role.HOUSE_POOR, "house", -1, rng);
    }

    /** One compact pick (≤MAX_SIDE); falls back to any set of the role if none is that small. */
    private static void compact(List<Req> out, CitySites.City c, Role role, String styleRole, int shop, SplittableRandom rng) {
        List<BuildingSets.Set> sets = new ArrayList<>();
        List<BuildingSets.Set> all = new ArrayList<>();
        for (String id : CityLook.roleIds(c, styleRole)) {
            BuildingSets.Set s = set(id);
            if (s == null) continue;
            all.add(s);
            if (Math.max(s.w(), s.l()) <= MAX_SIDE) sets.add(s);
        }
        // Falls back to all resolved sets of the role when none fits MAX_SIDE.
        if (sets.isEmpty()) sets = all;
        // Adds nothing when the role has no resolvable set.
        if (sets.isEmpty()) return;
        BuildingSets.Set s = sets.get(rng.nextInt(sets.size()));
        out.add(new Req(role, s.id(), s.w(), s.l(), shop));
    }

    /** {@code n} picks drawn with replacement, preferring compact sets. */
    private static void add(List<Req> out, CitySites.City c, Role role, String styleRole, int n, int shop, SplittableRandom rng) {
        if (n <= 0) return;
        List<String> ids = new ArrayList<>();
        for (String id : CityLook.roleIds(c, styleRole)) {
            BuildingSets.Set s = set(id);
            if (s != null && Math.max(s.w(), s.l()) <= MAX_SIDE) ids.add(id);
        }
        // The unfiltered ids may include ones with no set.
        if (ids.isEmpty()) ids = CityLook.roleIds(c, styleRole);
        if (ids.isEmpty()) return;
        for (int k = 0; k < n; k++) {
            BuildingSets.Set s = set(ids.get(rng.nextInt(ids.size())));
            // Picks with no set are dropped, so fewer than n may be added.
            if (s != null) out.add(new Req(role, s.id(), s.w(), s.l(), shop));
        }
    }

    private static void fixed(List<Req> out, Role role, String id, int shop) {
        BuildingSets.Set s = set(id);
        if (s != null) { out.add(new Req(role, id, s.w(), s.l(), shop)); return; }
        // Falls back to the catalog stub's footprint when the id has no building set; adds nothing
        // if neither exists.
        BuildingCatalog.Stub st = BuildingCatalog.stub(BuildingCatalog.resolve(id));
        if (st != null) out.add(new Req(role, id, st.w(), st.l(), shop));
    }

    private static void yard(List<Req> out, Role role) {
        fixed(out, role, role == Role.FIELD ? "yard_field" : "yard_mine", -1);
    }

    /**
     * Linear scan; returns the first set with this id, or null.
     */
    static BuildingSets.Set set(String id) {
        for (BuildingSets.Set s : BuildingSets.ALL) if (s.id().equals(id)) return s;
        return null;
    }
}
