/*
 * Keeps the city sites sampled for one world seed, plus the plan revision, as saved level data.
 * get hands load and the constructor to the level's storage under SAVE_KEY. store replaces the
 * list, has checks it against a seed, and m_7176_ writes one tag per city under the keys load
 * reads back.
 */
package com.alvidor.worldgen.city;

import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-save persistence of the sampled city sites, kept together with the generation seed they
 *  were sampled for. */
public final class CitySitesData extends SavedData {
    private static final String SAVE_KEY = "alvidor_city_sites";

    private final List<CitySites.City> cities = new ArrayList<>();
    /**
     * Zero until store runs, but has also needs a non-empty list, so a fresh instance matches no
     * seed, not even 0.
     */
    private long seed;
    /** {@link CityPlan#rev()} the sites were planned at; saves without this field load as 0. */
    private int planRev = 2;

    public CitySitesData() {
        m_77762_();
    }

    public int planRev() {
        return planRev;
    }

    public void setPlanRev(int rev) {
        // Calls m_77762_ only on a real change, so setting the same revision again does nothing.
        if (rev != planRev) {
            planRev = rev;
            m_77762_();
        }
    }

    public static CitySitesData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(CitySitesData::load, CitySitesData::new, SAVE_KEY);
    }

    /** True if sites were already sampled for this exact generation seed. */
    public boolean has(long worldSeed) {
        // An empty list counts as not sampled, so storing an empty result still leaves has false
        // for that seed.
        return !cities.isEmpty() && seed == worldSeed;
    }

    public List<CitySites.City> cities() {
        // Returns an unmodifiable copy, so callers can change the stored sites only through store.
        return List.copyOf(cities);
    }

    public void store(long worldSeed, List<CitySites.City> sites) {
        // Clearing first makes this a replacement rather than an append, so a resample for a new
        // seed drops every site of the old one.
        cities.clear();
        cities.addAll(sites);
        seed = worldSeed;
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("Seed", seed);
        tag.m_128405_("PlanRev", planRev);
        ListTag arr = new ListTag();
        for (CitySites.City c : cities) {
            CompoundTag ct = new CompoundTag();
            ct.m_128359_("Name", c.name());
            ct.m_128405_("X", c.cx());
            ct.m_128405_("Z", c.cz());
            ct.m_128405_("Y", c.flatY());
            ct.m_128405_("R", c.radius());
            ct.m_128405_("Rank", c.rank());
            ct.m_128379_("Town", c.town());
            ct.m_128359_("Fac", c.faction().name());
            arr.add(ct);
        }
        tag.m_128365_("Cities", arr);
        return tag;
    }

    private static CitySitesData load(CompoundTag tag) {
        CitySitesData d = new CitySitesData();
        d.seed = tag.m_128454_("Seed");
        d.planRev = tag.m_128441_("PlanRev") ? tag.m_128451_("PlanRev") : 0;
        // The 10 limits the list to compound entries, matching the CompoundTag written per city.
        ListTag arr = tag.m_128437_("Cities", 10);
        for (int i = 0; i < arr.size(); i++) {
            CompoundTag ct = arr.m_128728_(i);
            WorldFaction fc;
            try {
                fc = WorldFaction.valueOf(ct.m_128461_("Fac"));
            } catch (Exception e) {
                fc = WorldFaction.WILDERNESS;  // an unknown faction degrades to a wilderness site
            }
            d.cities.add(new CitySites.City(ct.m_128461_("Name"), ct.m_128451_("X"), ct.m_128451_("Z"),
                    ct.m_128451_("Y"), ct.m_128451_("R"), ct.m_128451_("Rank"), ct.m_128471_("Town"), fc));
        }
        return d;
    }
}
