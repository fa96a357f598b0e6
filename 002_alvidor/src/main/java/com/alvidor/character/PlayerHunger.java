package com.alvidor.character;

import com.alvidor.entity.HungerComponent;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerHungerPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Player hunger: a per-player component on the server, persisted in the
 * player's persistent data and synced to the client as a rounded value.
 */
public final class PlayerHunger {
    private static final String NBT_KEY = "kenshiHunger";

    private PlayerHunger() {}

    /**
     * Server-side hunger component per player UUID.
     */
    private static final Map<UUID, HungerComponent> CACHE = new ConcurrentHashMap<>();

    /** The rounded value last sent to each player. */
    private static final Map<UUID, Integer> SENT = new ConcurrentHashMap<>();

    /** The player's component, loaded from persistent data on first use. */
    static HungerComponent get(Player p) {
        // Persistent data is read only when the entry is first made. Later edits to the tag are
        // not re-read until evict.
        return CACHE.computeIfAbsent(p.m_20148_(), id -> {
            HungerComponent h = new HungerComponent();
            CompoundTag tag = p.getPersistentData();
            // With no saved key, the component keeps its default value.
            if (tag.m_128441_(NBT_KEY)) h.set(tag.m_128457_(NBT_KEY));
            return h;
        });
    }

    /** The local player's hunger as last received from the server. */
    private static volatile float clientValue = 100.0F;

    public static float clientValue() {
        return clientValue;
    }

    /** Set from {@link PlayerHungerPacket}. */
    public static void setClient(float v) {
        clientValue = v;
    }

    /** A fresh component holding the client value. */
    static HungerComponent client() {
        HungerComponent h = new HungerComponent();
        // A fresh component each call; setting or feeding it does not reach clientValue.
        h.set(clientValue);
        return h;
    }

    public static void tick(ServerPlayer sp) {
        HungerComponent h = get(sp);
        // Creative and spectator players don't get hungry.
        if (!sp.m_7500_() && !sp.m_5833_()) {
            // Robots are detected through the race profile; Hunger.tick then pins them at 100.
            Hunger.tick(sp, h, KenshiCharacter.raceOf(sp).isRobot());
        }

        // Runs for creative and spectator players too, so saved data and the client stay current.
        changed(sp);
    }

    /**
     * Saves the value to persistent data and sends it to the player if
     * its rounded value changed.
     */
    public static void changed(ServerPlayer sp) {
        HungerComponent h = get(sp);
        // Saved on every call, even when nothing changed.
        sp.getPersistentData().m_128350_(NBT_KEY, h.value());

        // 57.4 and 57.2 both round to 57, so the second sends nothing. The first call after evict
        // always sends, since nothing is recorded yet.
        int v = Math.round(h.value());
        Integer was = SENT.put(sp.m_20148_(), v);
        if (was == null || was != v) {
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new PlayerHungerPacket(v));
        }
    }

    /** Fills the player's hunger back up. */
    public static void reset(ServerPlayer sp) {
        get(sp).set(100.0F);
        // Saves and syncs the full value at once.
        changed(sp);
    }

    /** Forgets everything cached for the player. */
    public static void evict(UUID id) {
        // Both maps are cleared, so the next get reloads from persistent data and the next changed
        // always sends.
        CACHE.remove(id);
        SENT.remove(id);
    }
}
