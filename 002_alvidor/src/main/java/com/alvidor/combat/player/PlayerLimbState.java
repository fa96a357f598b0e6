package com.alvidor.combat.player;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Storage for a player's limb wound record. Reads through a per-player
 * in-memory cache, writes through {@code player.getPersistentData()}.
 */
public final class PlayerLimbState {
    private PlayerLimbState() {}

    private static final String NBT_KEY = "kenshiLimbs";

    /** Per-player in-memory cache. */
    private static final Map<UUID, LimbHealthData> CACHE = new ConcurrentHashMap<>();

    /**
     * Cached access. On first read for a UUID, loads the record from NBT, or
     * creates a default record and writes it to NBT when none is stored.
     * Subsequent reads return the cached instance.
     *
     * <p>The cached instance is returned by reference, so in-place mutations
     * are visible to later readers; they reach NBT only through
     * {@link #set(Player, LimbHealthData)}.
     */
    public static LimbHealthData get(Player player) {
        // The loader runs at most once per UUID while the entry stays cached. A new default is
        // written to NBT straight away, so a later reload finds a stored tag.
        return CACHE.computeIfAbsent(player.m_20148_(), id -> {
            CompoundTag tag = player.getPersistentData().m_128469_(NBT_KEY);
            // An empty compound counts as no stored record.
            if (!tag.m_128456_()) return LimbHealthData.fromNbt(tag);
            LimbHealthData fresh = createDefault(player);
            player.getPersistentData().m_128365_(NBT_KEY, fresh.toNbt());
            return fresh;
        });
    }

    /** Pushes the given record into both the cache and NBT. */
    public static void set(Player player, LimbHealthData data) {
        // This replaces the cached instance, so a reference obtained earlier from get no longer
        // sees what later readers get.
        CACHE.put(player.m_20148_(), data);
        player.getPersistentData().m_128365_(NBT_KEY, data.toNbt());
    }

    /** Removes the per-player cache entry. */
    public static void evict(UUID id) {
        // The next get reloads from NBT, so in-place changes never pushed through set are lost.
        CACHE.remove(id);
    }

    /** Resets the limbs to the default record for the player's race. */
    public static void reset(Player player) {
        set(player, createDefault(player));
    }

    /**
     * Creates a default wound record for the player's current race, or the
     * standard record when the player has no race.
     */
    public static LimbHealthData createDefault(Player player) {
        KenshiRace race = PlayerRaceState.current(player);
        return race != null ? race.defaultLimbs() : LimbHealthData.standard();
    }
}
