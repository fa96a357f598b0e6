/*
 * Persists the PvP state as saved world data: five maps, keyed by faction id or player UUID, each
 * hold a wall-clock timestamp in milliseconds. On save, each map is written as a list of small
 * compound tags. On load, those lists are read back into the maps of a fresh instance.
 */
package com.alvidor.pvp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Сохраняемые состояния PvP: фракционные и личные записи, боевые кулдауны
 * и моменты входа во фракции. Время — wall-clock, в мс.
 */
public final class PvpStatusData extends SavedData {

    private static final String KEY = "alvidor_pvp_status";

    final Map<Integer, Long> since = new HashMap<>();   // фракция → PvP с какого момента
    final Map<Integer, Long> fight = new HashMap<>();   // фракция → время последнего боя
    // игрок → личный PvP с какого момента
    final Map<UUID, Long> personal = new HashMap<>();
    // игрок → время последнего боя
    final Map<UUID, Long> fightPersonal = new HashMap<>();
    // игрок → момент входа во фракцию, уже находившуюся в PvP
    final Map<UUID, Long> entered = new HashMap<>();

    /**
     * Resolves through the overworld whatever level is passed, so every dimension shares one
     * instance. load runs when data stored under KEY exists; otherwise an empty instance is
     * created.
     */
    public static PvpStatusData get(ServerLevel level) {
        return level.m_7654_().m_129783_()
                .m_8895_().m_164861_(PvpStatusData::load, PvpStatusData::new, KEY);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("Since", writeI(since));
        tag.m_128365_("Fight", writeI(fight));
        tag.m_128365_("Personal", write(personal));
        tag.m_128365_("FightPersonal", write(fightPersonal));
        tag.m_128365_("Entered", write(entered));
        return tag;
    }

    public static PvpStatusData load(CompoundTag tag) {
        PvpStatusData d = new PvpStatusData();
        // 10 is the compound tag type id, so a missing or differently typed list reads as empty
        // and leaves the map empty.
        readI(tag.m_128437_("Since", 10), d.since);
        readI(tag.m_128437_("Fight", 10), d.fight);
        read(tag.m_128437_("Personal", 10), d.personal);
        read(tag.m_128437_("FightPersonal", 10), d.fightPersonal);
        read(tag.m_128437_("Entered", 10), d.entered);
        return d;
    }

    /**
     * Each entry becomes a compound with "u" for the UUID and "t" for the timestamp; list order
     * follows HashMap iteration and does not matter on read.
     */
    private static ListTag write(Map<UUID, Long> m) {
        ListTag l = new ListTag();
        m.forEach((u, t) -> {
            CompoundTag c = new CompoundTag();
            c.m_128362_("u", u);
            c.m_128356_("t", t);
            l.add(c);
        });
        return l;
    }

    private static ListTag writeI(Map<Integer, Long> m) {
        ListTag l = new ListTag();
        m.forEach((f, t) -> {
            CompoundTag c = new CompoundTag();
            c.m_128405_("f", f);
            c.m_128356_("t", t);
            l.add(c);
        });
        return l;
    }

    /**
     * A later duplicate faction id overwrites an earlier one, and a missing "f" or "t" reads as 0.
     */
    private static void readI(ListTag l, Map<Integer, Long> into) {
        for (int i = 0; i < l.size(); i++) {
            into.put(l.m_128728_(i).m_128451_("f"), l.m_128728_(i).m_128454_("t"));
        }
    }

    private static void read(ListTag l, Map<UUID, Long> into) {
        for (int i = 0; i < l.size(); i++) {
            into.put(l.m_128728_(i).m_128342_("u"), l.m_128728_(i).m_128454_("t"));
        }
    }
}
