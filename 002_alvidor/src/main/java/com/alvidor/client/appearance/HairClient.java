package com.alvidor.client.appearance;

import com.alvidor.appearance.Hair;
import com.alvidor.appearance.Haired;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side hair of players, keyed by UUID. A preview, when set, replaces the local player's
 * synced hair.
 */
public final class HairClient {

    /**
     * Only players with synced hair have entries.
     */
    private static final Map<UUID, Hair> PLAYERS = new HashMap<>();
    @Nullable
    private static Hair preview;

    private HairClient() {}

    public static void set(UUID player, int packed) {
        // A negative packed value means no synced hair, so of falls back.
        if (packed < 0) {
            PLAYERS.remove(player);
        } else {
            PLAYERS.put(player, Hair.unpack(packed));
        }
    }

    /** Hair shown on the local player instead of the synced one; null ends the preview. */
    public static void preview(@Nullable Hair hair) {
        preview = hair;
    }

    public static void clear() {
        PLAYERS.clear();
        // The preview ends too.
        preview = null;
    }

    /** The preview for the local player, else the synced hair, else the fallback. */
    @Nullable
    public static Hair of(Player p, @Nullable Hair fallback) {
        // The preview applies only to the local player, compared by identity.
        if (preview != null && p == Minecraft.m_91087_().f_91074_) {
            return preview;
        }
        Hair h = PLAYERS.get(p.m_20148_());
        return h != null ? h : fallback;
    }

    /** Mobs carry their own hair; players are looked up by UUID. */
    @Nullable
    public static Hair of(net.minecraft.world.entity.LivingEntity e) {
        // Checked first, so a player that implements Haired ignores the map and the preview.
        if (e instanceof Haired h) {
            return h.hair();
        }
        return e instanceof Player p ? of(p, null) : null;
    }
}
