package com.alvidor.client.gui;

import com.alvidor.network.PlayerFactionNamesPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/** Client snapshot of each player's faction name, faction leader and faction color. */
public final class PlayerFactionNamesState {

    private static volatile Map<UUID, String> names   = Map.of();
    private static volatile Map<UUID, UUID>   leaders = Map.of();
    private static volatile Map<UUID, Integer> colors = Map.of();

    private PlayerFactionNamesState() {}

    /**
     * Builds three fresh maps and swaps each volatile field in turn, so a reader never sees a
     * half-filled map. The three swaps are not atomic together, so a reader can briefly pair new
     * names with old leaders. For a duplicate player entry, the last one wins.
     */
    public static void set(List<PlayerFactionNamesPacket.Entry> entries) {
        Map<UUID, String>  m = new HashMap<>(entries.size());
        Map<UUID, UUID>    l = new HashMap<>(entries.size());
        Map<UUID, Integer> c = new HashMap<>(entries.size());
        for (PlayerFactionNamesPacket.Entry e : entries) {
            m.put(e.player(), e.name());
            l.put(e.player(), e.leader());
            c.put(e.player(), e.color());
        }
        names = m; leaders = l; colors = c;
    }

    public static String nameOf(UUID player, String fallback) {
        return names.getOrDefault(player, fallback);
    }

    /** Faction leaders and their faction names; blank names are dropped. */
    public static Map<UUID, String> factionLeaders() {
        Map<UUID, String> roots = new HashMap<>();
        leaders.forEach((player, leader) -> {
            // A player whose leader is themself counts as a faction root. A null leader never
            // matches.
            if (player.equals(leader)) roots.put(leader, nameOf(leader, ""));
        });
        // Drops blank names after collecting, including the "" fallback for roots that have no
        // name entry.
        roots.values().removeIf(String::isBlank);
        return roots;
    }

    /** Color of a player's faction; the fallback if unknown. */
    public static int colorOf(UUID player, int fallback) {
        return colors.getOrDefault(player, fallback);
    }

    /** Whether the player is in the local player's faction (compared by leader id). */
    public static boolean isOwn(UUID player) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || player == null) return false;
        UUID mine = leaders.get(mc.f_91074_.m_20148_());
        // The null check keeps two players with no leader entry from counting as the same faction.
        return mine != null && mine.equals(leaders.get(player));
    }

    /** The local player is in someone else's faction (not leader). */
    public static boolean isMember() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        UUID l = leaders.get(mc.f_91074_.m_20148_());
        // A leader is their own leader, so they do not count as a member.
        return l != null && !l.equals(mc.f_91074_.m_20148_());
    }
}
