/*
 * Persistent map from player UUID to last-seen time in milliseconds. get always fetches it from
 * the overworld's data storage under KEY, so every dimension shares one instance. touch overwrites
 * the time, lastSeen returns the caller's fallback for unknown players, and known tells the two
 * cases apart. Saving writes a list of compounds with fields u and t, and load reads them back.
 */
package com.alvidor.city;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Когда каждый игрок последний раз был замечен (отметка в мс).
 * Хранится в данных верхнего мира.
 */
public final class HolderPresence extends SavedData {
    private static final String KEY = "alvidor_holder_presence";

    private final Map<UUID, Long> seen = new HashMap<>();

    public static HolderPresence get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
            .m_164861_(HolderPresence::load, HolderPresence::new, KEY);
    }

    /**
     * Flags the data as changed so the next world save writes it.
     */
    public void touch(UUID p, long ms) { seen.put(p, ms); m_77762_(); }
    public long lastSeen(UUID p, long fallback) { return seen.getOrDefault(p, fallback); }
    public boolean known(UUID p) { return seen.containsKey(p); }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag l = new ListTag();
        seen.forEach((u, t) -> {
            CompoundTag c = new CompoundTag();
            c.m_128362_("u", u); c.m_128356_("t", t); l.add(c);
        });
        tag.m_128365_("Seen", l);
        return tag;
    }

    public static HolderPresence load(CompoundTag tag) {
        HolderPresence d = new HolderPresence();
        // Reads "Seen" as a list of compound tags (type 10); a missing key gives an empty map.
        var l = tag.m_128437_("Seen", 10);
        for (int i = 0; i < l.size(); i++)
            d.seen.put(l.m_128728_(i).m_128342_("u"), l.m_128728_(i).m_128454_("t"));
        return d;
    }
}
