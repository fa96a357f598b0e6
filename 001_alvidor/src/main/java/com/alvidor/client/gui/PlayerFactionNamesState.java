package com.alvidor.client.gui;

import com.alvidor.network.PlayerFactionNamesPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Client cache of player-faction data ({@code PlayerFactionNamesPacket}): per
 * player the faction name, the faction leader and the faction colour.
 */
public final class PlayerFactionNamesState {

    private static volatile Map<UUID, String> names = Map.of();
    private static volatile Map<UUID, UUID>  leaders = Map.of();
    private static volatile Map<UUID, Integer> colors = Map.of();

    public static void set(List<PlayerFactionNamesPacket.Entry> entries) {
        // Fresh maps are built and then swapped in, so readers never see a half-filled map.
        Map<UUID, String> m = new HashMap<>(entries.size());
        Map<UUID, UUID> l = new HashMap<>(entries.size());
        Map<UUID, Integer> c = new HashMap<>(entries.size());
        for (var e : entries) {
            // If a player appears twice, the last entry wins.
            m.put(e.player(), e.name());
            l.put(e.player(), e.leader());
            c.put(e.player(), e.color());
        }
        names = m;
        leaders = l;
        colors = c;
    }

    /** Name of {@code player}'s faction, or {@code fallback} when none is known. */
    public static String nameOf(UUID player, String fallback) {
        return names.getOrDefault(player, fallback);
    }

    /** Colour of {@code player}'s faction, or {@code fallback} when none is known. */
    public static int colorOf(UUID player, int fallback) {
        return colors.getOrDefault(player, fallback);
    }

    /** {@code true} iff {@code player} has the same faction leader as the local player. */
    public static boolean isOwn(UUID player) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || player == null) return false;
        UUID mine = leaders.get(mc.f_91074_.m_20148_());
        // Returns false when the local player has no known leader, even if the other player has
        // none either.
        return mine != null && mine.equals(leaders.get(player));
    }

    private PlayerFactionNamesState() {}
}
