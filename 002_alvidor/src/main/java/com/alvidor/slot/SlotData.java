package com.alvidor.slot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Level data for slot machines, one entry per lot key: {@code Long.MAX_VALUE} while the lot's
 *  machine is alive, otherwise the game time from which a new machine may be spawned. */
public final class SlotData extends SavedData {

    /**
     * Storage file name; renaming it drops every saved entry.
     */
    private static final String NAME = "alvidor_slot_machines";
    /** Respawn delay in ticks — three in-game days. */
    public static final long RESPAWN_DELAY = 72000L;

    /**
     * A key missing from the map reads as 0, so a lot never seen before is not alive and is ready
     * at once.
     */
    private final Map<String, Long> readyAt = new HashMap<>();

    /**
     * Reads the overworld's storage whichever level is passed, so all levels share one table.
     */
    public static SlotData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(SlotData::load, SlotData::new, NAME);
    }

    public boolean known(String key)              { return readyAt.containsKey(key); }

    /** The machine behind this key is believed to be in the world. Set by markAlive, cleared only
     *  by markDead, so a machine that is merely not visible can never lead to a second one. */
    public boolean alive(String key)              { return readyAt.getOrDefault(key, 0L) == Long.MAX_VALUE; }

    /** True once the respawn time has come (false for a machine still alive). */
    public boolean ready(String key, long now)    { return readyAt.getOrDefault(key, 0L) <= now; }

    /** The key's machine is in the world: just spawned, or just found in a loaded lot. */
    public void markAlive(String key) {
        readyAt.put(key, Long.MAX_VALUE);
        // Marks the data dirty so the change is written on the next save.
        m_77762_();
    }

    /** The machine is gone: schedule its lot's respawn. */
    public void markDead(String key, long now) {
        readyAt.put(key, now + RESPAWN_DELAY);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag bars = new CompoundTag();
        // One long tag per lot key under "bars". Load reads them back unchanged, Long.MAX_VALUE
        // included.
        readyAt.forEach(bars::m_128356_);
        tag.m_128365_("bars", bars);
        return tag;
    }

    public static SlotData load(CompoundTag tag) {
        SlotData data = new SlotData();
        CompoundTag bars = tag.m_128469_("bars");
        for (String key : bars.m_128431_()) data.readyAt.put(key, bars.m_128454_(key));
        return data;
    }
}
