package com.alvidor.client.cosmetic;

import com.alvidor.cosmetic.Emotes;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Client mirror of which emote each player is showing now; untracked players animate nothing. */
public final class ClientEmotes {
    private ClientEmotes() {}

    /**
     * Keyed by player UUID; no entry means no emote, which is also where an invalid id leaves a
     * player.
     */
    private static final Map<UUID, Integer> ACTIVE = new ConcurrentHashMap<>();

    public static void accept(UUID player, int emote) {
        if (Emotes.valid(emote)) ACTIVE.put(player, emote);
        else ACTIVE.remove(player); // unknown id: stop instead of playing a wrong pose
    }

    /** The animating scene of this renderee, or -1 for the untouched rest pose. */
    public static int sceneOf(LivingEntity e) {
        // Quick exit while nobody emotes; non-players always get -1.
        if (ACTIVE.isEmpty() || !(e instanceof Player p)) return -1;
        Integer em = ACTIVE.get(p.m_20148_());
        return em == null ? -1 : Emotes.scene(em);
    }

    /** True if this player is currently showing an emote. */
    public static boolean active(Player p) {
        return ACTIVE.containsKey(p.m_20148_());
    }

    public static void clear() {
        ACTIVE.clear();
    }
}
