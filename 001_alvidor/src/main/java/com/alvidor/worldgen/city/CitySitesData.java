package com.alvidor.worldgen.city;

import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Level-persistent record of where we placed each landmark. Stored in the Overworld's
 * {@code SavedData} so the seed generation is durable across restarts and so other
 * systems can read the stored list rather than recomputing it from the seed.
 */
public final class CitySitesData extends SavedData {

    /**
     * The data is stored under this name in the Overworld's data storage.
     */
    private static final String SAVE_KEY = "alvidor_city_sites";

    private final List<CitySites.City> cities = new ArrayList<>();
    private long seed;

    public static CitySitesData get(ServerLevel level) {
        // The SavedData always lives on the Overworld's storage, whichever level asks.
        return level.m_7654_().m_129783_()
                .m_8895_().m_164861_(CitySitesData::load, CitySitesData::new, SAVE_KEY);
    }

    public boolean has(long worldSeed) {
        // An empty list never counts as stored, even when the seed matches.
        return !cities.isEmpty() && this.seed == worldSeed;
    }

    /**
     * Callers get an unmodifiable copy, so they can't change the stored list.
     */
    public List<CitySites.City> cities() { return List.copyOf(cities); }

    public void store(long worldSeed, List<CitySites.City> list) {
        cities.clear();
        cities.addAll(list);
        this.seed = worldSeed;
        // Marks the data dirty so the new list gets written on the next save.
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("Seed", seed);
        ListTag arr = new ListTag();
        for (CitySites.City c : cities) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Name", c.name());
            t.m_128405_("X", c.cx());
            t.m_128405_("Z", c.cz());
            t.m_128405_("Y", c.flatY());
            t.m_128405_("R", c.radius());
            t.m_128405_("Rank", c.rank());
            t.m_128379_("Town", c.town());
            // The faction is saved by enum name. Renaming a constant makes it load as WILDERNESS.
            t.m_128359_("Fac", c.faction().name());
            arr.add(t);
        }
        tag.m_128365_("Cities", arr);
        return tag;
    }

    private static CitySitesData load(CompoundTag tag) {
        CitySitesData d = new CitySitesData();
        d.seed = tag.m_128454_("Seed");
        // 10 is the NBT compound tag type. List entries are read only as compounds.
        ListTag arr = tag.m_128437_("Cities", 10);
        for (int i = 0; i < arr.size(); i++) {
            CompoundTag t = arr.m_128728_(i);
            // Missing or unknown faction names fall back to WILDERNESS.
            WorldFaction fac;
            try {
                fac = WorldFaction.valueOf(t.m_128461_("Fac"));
            } catch (Exception ignored) {
                fac = WorldFaction.WILDERNESS;
            }
            d.cities.add(new CitySites.City(
                    t.m_128461_("Name"),
                    t.m_128451_("X"), t.m_128451_("Z"), t.m_128451_("Y"),
                    t.m_128451_("R"), t.m_128451_("Rank"),
                    t.m_128471_("Town"),
                    fac));
        }
        return d;
    }
}
