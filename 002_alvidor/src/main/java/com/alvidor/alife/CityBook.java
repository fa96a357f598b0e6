package com.alvidor.alife;

import com.alvidor.alife.econ.Recipe;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionOutfit;
import com.alvidor.factions.FactionWeapons;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.item.armor.KenshiArmors;
import com.alvidor.production.StationRecipe;
import com.alvidor.production.StationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.registries.RegistryObject;

/**
 * Книга рецептов городов: рецепты станций и фракционной брони,
 * собранные из реестров в {@link Recipe}.
 */
public final class CityBook {
    private static boolean built;

    private CityBook() {}

    /** набор брони → фракция, которой он принадлежит. */
    private static final Map<String, FactionId> UNIFORM = Map.of("holy_nation", FactionId.HOLY_NATION,
            "samurai", FactionId.UNITED_CITIES, "samurai_heavy", FactionId.UNITED_CITIES,
            "police", FactionId.UNITED_CITIES);

    /** станции, которые в книгу города не попадают. */
    private static boolean skip(StationType st) {
        return st == StationType.ASSEMBLY_BENCH || st.mine() || st == StationType.WELL
                || st == StationType.CREMATORIUM || st == StationType.MECH_RECYCLER;
    }

    /** Перечитать реестры в рецепты, один раз за процесс. */
    public static synchronized void ensure() {
        // The flag is raised before any recipe is built, so later calls never rebuild the book,
        // even if this call throws partway.
        if (built) return;
        built = true;
        // Station recipes and faction armour share one counter, so an armour recipe with the same
        // bench and output as a station recipe gets a #n suffix.
        Map<String, Integer> seen = new HashMap<>();
        for (StationType st : StationType.values()) {
            if (skip(st)) continue;
            for (StationRecipe r : st.recipes()) put(st, r, null, seen);
        }
        for (Map.Entry<String, RegistryObject<KenshiArmorItem>> e : KenshiArmors.ALL.entrySet()) {
            String id = e.getKey();
            String set = KenshiArmors.setOf(id);
            FactionId owner = set == null ? null : UNIFORM.get(set);
            // Only armour from a set listed in UNIFORM that is also faction-only goes in, tagged
            // with its owner. Everything else is skipped here.
            if (owner == null || !KenshiArmors.factionOnly(id)) continue;
            KenshiArmorItem it = e.getValue().get();
            put(StationType.armourBench(it.spec.material()),
                    StationType.armourRecipe(id, it), owner.name(), seen);
        }
    }

    /** Вписать один рецепт станции в книгу; повторы одного выхода получают суффикс #n. */
    private static void put(StationType st, StationRecipe r, String faction, Map<String, Integer> seen) {
        Map<String, Integer> in = new LinkedHashMap<>();
        // Each input is keyed by the first id it accepts, and repeated ids add up. Two inputs of 2
        // and 3 with the same first id become one entry of 5.
        for (StationRecipe.In i : r.in()) in.merge(i.ids().get(0), i.count(), Integer::sum);
        String base = st.id + "/" + r.out();
        // The first recipe for "bench/out" keeps the bare id. The second becomes "bench/out#2",
        // the third "bench/out#3".
        int n = seen.merge(base, 1, Integer::sum);
        Recipe.put(new Recipe(n == 1 ? base : base + "#" + n,
                in, Map.of(r.out(), r.count()), Recipe.laborOf(r.ticks()), st.id, faction,
                st.mode == StationType.Mode.AUTO));
    }

    /** Рецепты площадки, доступные фракции: общие и её собственные. */
    public static List<Recipe> of(String site, FactionId f) {
        ensure();
        List<Recipe> out = new ArrayList<>();
        for (Recipe r : Recipe.all()) {
            // A null faction means the recipe is shared. Faction recipes are matched by enum name,
            // the same form put stores.
            if (site.equals(r.site) && (r.faction == null || r.faction.equals(f.name()))) out.add(r);
        }
        return out;
    }

    /** Сколько брони и оружия фракция хочет держать на складе при данном числе жителей и стражи. */
    public static Map<String, Integer> demand(FactionId f, int residents, int guards) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // One civilian item is wanted per five residents and 0.35 military items per guard, spread
        // per slot. For example, 50 residents means 10 civilian items.
        spread(out, FactionOutfit.idsCivilian(f), residents * 0.2);
        spread(out, FactionOutfit.idsMilitary(f), guards * 0.35);
        List<FactionWeapons.Entry> pool = FactionWeapons.pool(f);
        int total = 0;
        for (FactionWeapons.Entry w : pool) total += w.weight();
        for (FactionWeapons.Entry w : pool) {
            // Ids without a namespace are taken to be alvidor ones.
            String id = w.weaponId().contains(":") ? w.weaponId() : "alvidor:" + w.weaponId();
            // Each weapon's share of 0.25 per guard follows its weight, with at least 1. For 20
            // guards and weight 2 of 10, that is round(1.0) = 1. A zero total is treated as 1. max
            // keeps the larger count when an id repeats instead of adding.
            out.merge(id, Math.max(1, (int) Math.round(guards * 0.25 * w.weight() / Math.max(1, total))),
                    Math::max);
        }
        return out;
    }

    /** Поделить людей между предметами одного слота; не меньше двух штук на предмет. */
    private static void spread(Map<String, Integer> out, List<String> ids, double people) {
        Map<EquipmentSlot, Integer> perSlot = new HashMap<>();
        for (String id : ids) {
            KenshiArmorItem it = KenshiArmors.item(id);
            if (it != null) perSlot.merge(it.m_40402_(), 1, Integer::sum);
        }
        for (String id : ids) {
            KenshiArmorItem it = KenshiArmors.item(id);
            if (it == null) continue;
            // Unknown ids are skipped in both loops, so every id that reaches here has a slot
            // count. For 10 people and 3 items in one slot, ceil(3.33) = 4 each.
            int n = Math.max(2, (int) Math.ceil(people / perSlot.get(it.m_40402_())));
            out.merge("alvidor:" + id, n, Math::max);
        }
    }
}
