/*
 * Keeps one LimbHealthData per player UUID in a concurrent map, loaded lazily from the player's
 * persistent NBT on first get and written back to NBT on every set or reset. evict drops only the
 * cached entry and leaves the NBT as it was, so the next get reloads it from there.
 */
package com.alvidor.combat.player;

import com.alvidor.combat.limb.LimbHealthData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Server-side owner of each player's {@link LimbHealthData}: in memory while
 * online, persisted to player NBT on every change.
 */
public final class PlayerLimbState {

    private static final String NBT_KEY = "kenshiLimbs";

    private PlayerLimbState() {}

    private static final Map<UUID, LimbHealthData> CACHE = new ConcurrentHashMap<>();

    public static LimbHealthData get(Player player) {
        return CACHE.computeIfAbsent(player.m_20148_(), id -> {
            CompoundTag tag = player.getPersistentData().m_128469_(NBT_KEY);
            // A non-empty stored tag is decoded; otherwise a standard body is created and written
            // to NBT at once, so later loads read the same data.
            if (!tag.m_128456_()) return LimbHealthData.fromNbt(tag);
            LimbHealthData fresh = createDefault();
            player.getPersistentData().m_128365_(NBT_KEY, fresh.toNbt());
            return fresh;
        });
    }

    public static void set(Player player, LimbHealthData data) {
        CACHE.put(player.m_20148_(), data);
        player.getPersistentData().m_128365_(NBT_KEY, data.toNbt());
    }

    public static void evict(UUID id) {
        CACHE.remove(id);
    }

    public static void reset(Player player) {
        set(player, createDefault());
    }

    /** Default: a fresh standard body. */
    static LimbHealthData createDefault() {
        return LimbHealthData.standard();
    }
}
