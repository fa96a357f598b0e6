package com.alvidor.limbo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld-stored Race Limbo state: the hall build guard, the real-world
 * entry flag, and each player's race model id.
 */
public final class RaceLimboData extends SavedData {

    /**
     * The storage key under which this data is saved.
     */
    private static final String KEY = "alvidor_race_limbo";

    /** Has the hall been built in the Race Limbo dimension yet? */
    public boolean platformBuilt = false;

    /** Which {@link RaceLimbo#LAYOUT_VERSION} built the current hall. */
    public int platformVersion = 0;

    /** True once any player has stepped out into the real world. */
    public boolean anyPlayerEnteredRealWorld = false;

    /** Hall chunk-forcing state (not saved). hallLastOccupied = overworld game
     * time the hall last had a player in it; hallForced = whether the hall
     * chunks are currently forced, so force/unforce only runs on a change. */
    public transient long hallLastOccupied = 0L;
    /**
     * These are not written by the save method, so every load starts with their defaults:
     * unforced, never occupied, check due.
     */
    public transient boolean hallForced = false;
    public transient long hallNextCheck = 0L; // overworld game time of the next lease check

    /** Player UUID → race model id (see {@link PlayerRaceState#modelId}). */
    public final Map<UUID, String> playerModelRace = new HashMap<>();

    public static RaceLimboData get(ServerLevel level) {
        // This always resolves through the overworld's storage, whatever level is passed. Every
        // caller shares one instance.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                RaceLimboData::load, RaceLimboData::new, KEY);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("platformBuilt", platformBuilt);
        tag.m_128405_("platformVersion", platformVersion);
        tag.m_128379_("anyPlayerEnteredRealWorld", anyPlayerEnteredRealWorld);
        CompoundTag models = new CompoundTag();
        // UUIDs are stored as string keys and parsed back in load.
        playerModelRace.forEach((id, race) -> models.m_128359_(id.toString(), race));
        tag.m_128365_("playerModelRace", models);
        return tag;
    }

    public static RaceLimboData load(CompoundTag tag) {
        RaceLimboData d = new RaceLimboData();
        d.platformBuilt = tag.m_128471_("platformBuilt");
        // Missing keys read as false or 0, so a save without these entries loads as an unbuilt
        // hall.
        d.platformVersion = tag.m_128451_("platformVersion");
        d.anyPlayerEnteredRealWorld = tag.m_128471_("anyPlayerEnteredRealWorld");
        CompoundTag models = tag.m_128469_("playerModelRace");
        for (String k : models.m_128431_()) {
            try {
                d.playerModelRace.put(UUID.fromString(k), models.m_128461_(k));
            } catch (Exception ignored) {
                // Malformed save entry — skip rather than fail the whole load.
            }
        }
        return d;
    }
}
