package com.alvidor.crime;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.worldgen.city.CitySites;

import java.util.EnumMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * The entity that a crime offends — the NPC faction whose law applies to a
 * place, or the <em>player</em> leading the settlement there.
 *
 * <p>Serialized as {@code "f:&lt;FACTION&gt;"}, {@code "p:&lt;uuid&gt;"} or
 * {@code "none"}.
 */
public record LawAuthority(FactionId faction, @Nullable UUID player) {

    /**
     * The shared "no law" value. isNone() tests only the faction, so any authority whose faction
     * is FactionId.NONE counts as none.
     */
    public static final LawAuthority NONE = new LawAuthority(FactionId.NONE, null);

    /**
     * Holds one instance per NPC faction. NONE and PLAYER are left out, so of() maps both to NONE.
     * A player authority always needs a leader UUID and must come from ofPlayer().
     */
    private static final EnumMap<FactionId, LawAuthority> NPC_CACHE = new EnumMap<>(FactionId.class);
    static {
        for (FactionId f : FactionId.values()) {
            if (f != FactionId.NONE && f != FactionId.PLAYER) {
                NPC_CACHE.put(f, new LawAuthority(f, null));
            }
        }
    }

    public static LawAuthority of(FactionId f) {
        if (f == null) return NONE;
        return NPC_CACHE.getOrDefault(f, NONE);
    }

    /**
     * A null leader yields NONE, so a settlement without a known leader has no law.
     */
    public static LawAuthority ofPlayer(@Nullable UUID leader) {
        return leader == null ? NONE : new LawAuthority(FactionId.PLAYER, leader);
    }

    public boolean isNone() { return faction == FactionId.NONE; }

    public boolean isPlayer() { return faction == FactionId.PLAYER && player != null; }

    // ---- serialisation ----

    public String key() {
        // key() and parse() round-trip. "f:<name>" parses back to the cached instance, and
        // "p:<uuid>" to an equal record.
        if (isPlayer()) return "p:" + player;
        return isNone() ? "none" : "f:" + faction.name();
    }

    /**
     * A null, empty, malformed or unknown key yields NONE instead of throwing. "f:PLAYER" and
     * "f:NONE" also give NONE.
     */
    public static LawAuthority parse(@Nullable String key) {
        if (key == null || key.isEmpty() || key.equals("none")) return NONE;
        if (key.startsWith("p:")) {
            try { return ofPlayer(UUID.fromString(key.substring(2))); }
            catch (IllegalArgumentException ignored) { return NONE; }
        }
        if (key.startsWith("f:")) {
            try { return of(FactionId.valueOf(key.substring(2))); }
            catch (IllegalArgumentException ignored) { return NONE; }
        }
        return NONE;
    }

    // ---- resolution ----

    /**
     * The authority of a city as it stands <em>right now</em>: the player
     * holding it ({@link com.alvidor.entity.npc.patrol.CityOwnership}),
     * otherwise its current NPC faction.
     */
    public static LawAuthority atCity(ServerLevel level, CitySites.City c) {
        CityOwnership.Holder h = CityOwnership.currentHolder(level, c);
        // A player holder outranks the city's NPC faction.
        if (h != null && h.player() != null) return ofPlayer(h.player());
        return of(CityOwnership.currentFaction(level, c).toFactionId());
    }

    /** Law of a player settlement — its leader's law, not that of the parent town. */
    public static LawAuthority atSettlement(ServerLevel level, UUID owner) {
        return ofPlayer(PlayerFactionData.get(level).leaderOf(owner));
    }

    /** Law of the place an NPC serves — its own settlement's leader, else its city's holder, else its faction. */
    public static LawAuthority ofNpc(ServerLevel level, KenshiMobBase npc) {
        // Order matters here. An owned NPC answers to its settlement's leader before any city or
        // faction.
        UUID owner = npc.getOwnerUUID().orElse(null);
        if (owner != null) return atSettlement(level, owner);
        String home = npc.brain().guardHome();
        // The guard post wins over the service city.
        if (home == null || home.isEmpty()) home = npc.brain().serviceCity();
        if (home != null && !home.isEmpty()) {
            LawAuthority s = ofSettlementKey(level, home);
            if (!s.isNone()) return s;
            CityOwnership.Holder h = CityOwnership.holderOfKey(level, home);
            // An outpost key with no holder of its own falls back to the holder of its parent
            // city.
            if (h == null && home.startsWith("out:")) {
                String parent = PatrolSim.get(level).peekParentCityKey(home);
                if (parent != null) h = CityOwnership.holderOfKey(level, parent);
            }
            if (h != null) return h.player() != null ? ofPlayer(h.player()) : of(h.faction().toFactionId());
        }
        // With no usable home, the NPC answers to its own faction.
        return of(npc.getFactionId());
    }

    /** Law of a place key: a "settlement:<uuid>" is its leader's law, anything else is NONE. */
    public static LawAuthority ofSettlementKey(ServerLevel level, String placeKey) {
        // Only keys prefixed "settlement:" carry law here. A bad UUID after the prefix yields
        // NONE.
        if (placeKey == null || !placeKey.startsWith("settlement:")) return NONE;
        try {
            return atSettlement(level, UUID.fromString(placeKey.substring("settlement:".length())));
        } catch (IllegalArgumentException e) { return NONE; }
    }

    /** Name of this authority for chat messages. */
    public Component displayName(ServerLevel level) {
        if (isPlayer()) return Component.m_237113_(PlayerFactionData.get(level).nameOf(player));
        return isNone()
                ? Component.m_237115_("alvidor.law.authority_none")
                : Component.m_237113_(faction.displayName());
    }

    @Override public String toString() { return key(); }
}
