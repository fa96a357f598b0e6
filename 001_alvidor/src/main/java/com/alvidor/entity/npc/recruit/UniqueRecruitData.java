package com.alvidor.entity.npc.recruit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld-scoped saved-data for unique recruits.
 * Tracks which IDs have been hired so the spawner director skips them.
 *
 * <p>Live-instance UUIDs are NOT persisted; only the hired set is saved.
 */
public class UniqueRecruitData extends SavedData {

    /**
     * Existing saves are looked up by this name, so changing it stops the saved hired set from
     * loading.
     */
    private static final String DATA_NAME = "alvidor_unique_recruits";

    /**
     * The only persisted state; once an id is added it is never removed here.
     */
    private final Set<String> hired = new HashSet<>();
    /** In-memory map id → live entity UUID. Lost on restart — see class javadoc. */
    private final Map<String, UUID> live = new HashMap<>();

    // ------------------------------------------------------------------ API

    public boolean isHired(String uniqueId) { return hired.contains(uniqueId); }

    /**
     * m_77762_ runs only when the id is new, so repeat calls leave nothing to save. The live entry
     * is dropped either way.
     */
    public void markHired(String uniqueId) {
        if (hired.add(uniqueId)) this.m_77762_();
        live.remove(uniqueId); // no live instance once hired
    }

    /** The UUID of the live world entity for this ID, or null if none spawned yet. */
    public UUID liveInstance(String uniqueId) { return live.get(uniqueId); }

    /**
     * Overwrites any earlier UUID for the id. Nothing is flagged for saving because the live map
     * is never written.
     */
    public void setLiveInstance(String uniqueId, UUID uuid) { live.put(uniqueId, uuid); }

    // ------------------------------------------------------------------ SavedData

    public static UniqueRecruitData get(ServerLevel level) {
        // Anchor to the overworld so all dimensions share one set.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                UniqueRecruitData::load, UniqueRecruitData::new, DATA_NAME);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Only the hired set is written.
        ListTag hiredTag = new ListTag();
        for (String id : hired) hiredTag.add(StringTag.m_129297_(id));
        tag.m_128365_("Hired", hiredTag);
        return tag;
    }

    public static UniqueRecruitData load(CompoundTag tag) {
        // A loaded instance always starts with an empty live map, so the first tick after a
        // restart finds no live instances.
        UniqueRecruitData data = new UniqueRecruitData();
        ListTag hiredTag = tag.m_128437_("Hired", 8); // 8 = TAG_STRING
        for (int i = 0; i < hiredTag.size(); i++) {
            data.hired.add(hiredTag.m_128778_(i));
        }
        return data;
    }
}
