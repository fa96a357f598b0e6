/*
 * Holds the race limbo's server-wide flags and each player's race model string, and converts them
 * to and from a compound tag under fixed key names, so save and load must keep the same names.
 */
package com.alvidor.limbo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent, server-wide state for the race limbo, stored with the
 * overworld's data storage.
 */
public final class RaceLimboData extends SavedData {

    private static final String KEY = "alvidor_race_limbo";

    public boolean platformBuilt = false;
    public int platformVersion = 0;
    public boolean anyPlayerEnteredRealWorld = false;
    /** Race model of each player, keyed by UUID. */
    public final Map<UUID, String> playerModelRace = new HashMap<>();

    /**
     * Returns the stored instance, built by load when saved data exists under KEY, or a fresh one
     * with default fields otherwise.
     */
    public static RaceLimboData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(RaceLimboData::load, RaceLimboData::new, KEY);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("platformBuilt", this.platformBuilt);
        tag.m_128405_("platformVersion", this.platformVersion);
        tag.m_128379_("anyPlayerEnteredRealWorld", this.anyPlayerEnteredRealWorld);
        CompoundTag models = new CompoundTag();
        // Each UUID is written in its string form as the tag key, so load can parse it back.
        this.playerModelRace.forEach(
                (u, r) -> models.m_128359_(u.toString(), r));
        tag.m_128365_("playerModelRace", models);
        return tag;
    }

    public static RaceLimboData load(CompoundTag tag) {
        RaceLimboData d = new RaceLimboData();
        d.platformBuilt = tag.m_128471_("platformBuilt");
        d.platformVersion = tag.m_128451_("platformVersion");
        d.anyPlayerEnteredRealWorld = tag.m_128471_("anyPlayerEnteredRealWorld");
        CompoundTag models = tag.m_128469_("playerModelRace");
        for (String k : models.m_128431_()) {
            try {
                // A key that fails UUID parsing is skipped, so one bad entry does not stop the
                // rest from loading.
                d.playerModelRace.put(UUID.fromString(k), models.m_128461_(k));
            } catch (Exception ignored) {}
        }
        return d;
    }
}
