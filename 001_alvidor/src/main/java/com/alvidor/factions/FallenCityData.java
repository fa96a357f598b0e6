/*
 * Keeps a persistent list of fallen cities, each tied to a ghost UUID, a center, a radius, a name
 * and a since value. Whatever level is passed in, get resolves the instance through
 * m_7654_().m_129783_(), so all callers share one list saved under SAVE_KEY. add and remove call
 * m_77762_ after a change, and m_7176_ and load write and read the same "Fallen" tag layout.
 */
package com.alvidor.factions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Реестр павших городов: призрак, центр, радиус, имя города. Хранится в overworld.
 */
public final class FallenCityData extends SavedData {

    private static final String SAVE_KEY = "kenshi_fallen_cities";

    /** Павший город: призрак + центр + радиус + имя + отметка времени {@code since}. */
    public record Fallen(UUID ghost, BlockPos center, int radius, String name, long since) {}

    private final List<Fallen> cities = new ArrayList<>();

    public static FallenCityData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(FallenCityData::load, FallenCityData::new, SAVE_KEY);
    }

    /**
     * Returns the live list; edits made through it skip m_77762_.
     */
    public List<Fallen> all() { return cities; }

    public void add(Fallen f) {
        cities.add(f);
        m_77762_();
    }

    /** Павший город с этим именем, чей центр не дальше 4 блоков по X и Z от точки. */
    @Nullable
    public Fallen findAt(String name, int x, int z) {
        // Checks a square of ±4 blocks, not a circle, and returns the first match in insertion
        // order. Example: a center at x 100, z 200 matches a query at 104, 196 but not one at 105,
        // 200.
        for (Fallen f : cities) {
            if (f.name().equals(name)
                    && Math.abs(f.center().m_123341_() - x) <= 4
                    && Math.abs(f.center().m_123343_() - z) <= 4) return f;
        }
        return null;
    }

    public void remove(UUID ghost) {
        // Drops every entry with this ghost and calls m_77762_ only when at least one was removed.
        if (cities.removeIf(f -> f.ghost().equals(ghost))) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Fallen f : cities) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("ghost", f.ghost());
            // The center is packed into one long by m_121878_ and unpacked by BlockPos.m_122022_
            // in load.
            t.m_128356_("pos", f.center().m_121878_());
            t.m_128405_("r", f.radius());
            t.m_128359_("name", f.name());
            t.m_128356_("since", f.since());
            list.add(t);
        }
        tag.m_128365_("Fallen", list);
        return tag;
    }

    public static FallenCityData load(CompoundTag tag) {
        FallenCityData d = new FallenCityData();
        // 10 is the NBT compound tag type, so elements of any other type are not read.
        ListTag list = tag.m_128437_("Fallen", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            d.cities.add(new Fallen(t.m_128342_("ghost"), BlockPos.m_122022_(t.m_128454_("pos")),
                    t.m_128451_("r"), t.m_128461_("name"), t.m_128454_("since")));
        }
        return d;
    }

    private FallenCityData() {}
}
