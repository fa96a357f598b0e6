/*
 * Persists a list of fallen-city records (ghost id, center, radius, name and a since value) as
 * saved data. The records are written by m_7176_ under the "Fallen" list tag and read back through
 * load. add and remove change the list and then call m_77762_, and get fetches the instance from
 * storage under SAVE_KEY.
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

public final class FallenCityData extends SavedData {

    public record Fallen(UUID ghost, BlockPos center, int radius, String name, long since) {}

    private static final String SAVE_KEY = "kenshi_fallen_cities";

    private final List<Fallen> cities = new ArrayList<>();

    public static FallenCityData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(FallenCityData::load, FallenCityData::new, SAVE_KEY);
    }

    /**
     * Returns the backing list itself, so changes made through it skip the m_77762_ call that add
     * and remove make.
     */
    public List<Fallen> all() { return cities; }

    public void add(Fallen c) {
        cities.add(c);
        m_77762_();
    }

    /**
     * A null id returns false; otherwise it scans the records linearly, matching on ghost id.
     */
    public boolean isGhost(@Nullable java.util.UUID id) {
        if (id == null) return false;
        for (Fallen c : cities) if (c.ghost().equals(id)) return true;
        return false;
    }

    public void remove(java.util.UUID ghost) {
        // removeIf drops every record with that ghost id, and m_77762_ runs only when at least one
        // record was removed.
        if (cities.removeIf(c -> c.ghost().equals(ghost))) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Fallen c : cities) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("ghost", c.ghost());
            t.m_128356_("pos", c.center().m_121878_());
            t.m_128405_("r", c.radius());
            t.m_128359_("name", c.name());
            t.m_128356_("since", c.since());
            list.add(t);
        }
        tag.m_128365_("Fallen", list);
        return tag;
    }

    /**
     * Reads back the same five keys that m_7176_ writes and rebuilds the list in its saved order.
     */
    public static FallenCityData load(CompoundTag tag) {
        FallenCityData d = new FallenCityData();
        ListTag list = tag.m_128437_("Fallen", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            d.cities.add(new Fallen(
                    t.m_128342_("ghost"),
                    BlockPos.m_122022_(t.m_128454_("pos")),
                    t.m_128451_("r"),
                    t.m_128461_("name"),
                    t.m_128454_("since")));
        }
        return d;
    }

    private FallenCityData() {}
}
