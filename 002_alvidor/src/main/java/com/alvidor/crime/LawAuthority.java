package com.alvidor.crime;

import com.alvidor.alife.WorldSim;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.worldgen.city.CitySites;

import java.util.EnumMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Who writes the law in a place: nobody (NONE), an NPC faction, or a player faction identified by its leader.
 * NPC faction authorities are interned. Text form: "f:<FACTION>", "p:<uuid>", "none".
 */
public record LawAuthority(FactionId faction, @Nullable UUID player) {

    /**
     * Every null, unknown or malformed input resolves to this one instance, so callers test
     * isNone() rather than null.
     */
    public static final LawAuthority NONE = new LawAuthority(FactionId.NONE, null);
    private static final EnumMap<FactionId, LawAuthority> NPC_CACHE = new EnumMap<>(FactionId.class);
    static { for (var f : FactionId.values()) if (f != FactionId.NONE && f != FactionId.PLAYER) NPC_CACHE.put(f, new LawAuthority(f, null)); }

    public static LawAuthority of(FactionId f) { return f == null ? NONE : NPC_CACHE.getOrDefault(f, NONE); }
    public static LawAuthority ofPlayer(@Nullable UUID leader) { return leader == null ? NONE : new LawAuthority(FactionId.PLAYER, leader); }

    public boolean isNone() { return faction == FactionId.NONE; }
    /**
     * A PLAYER faction without a UUID is not a player authority: key() then gives "f:PLAYER",
     * which parse() turns into NONE.
     */
    public boolean isPlayer() { return faction == FactionId.PLAYER && player != null; }
    /** Stable map key; {@link #parse} reads it back. */
    public String key() { return isPlayer() ? "p:" + player : isNone() ? "none" : "f:" + faction.name(); }

    /**
     * Never throws: a bad UUID or unknown faction name yields NONE.
     */
    public static LawAuthority parse(@Nullable String key) {
        if (key == null || key.isEmpty() || key.equals("none")) return NONE;
        if (key.startsWith("p:")) {
            try { return ofPlayer(UUID.fromString(key.substring(2))); } catch (IllegalArgumentException e) { return NONE; } }
        if (key.startsWith("f:")) {
            try { return of(FactionId.valueOf(key.substring(2))); } catch (IllegalArgumentException e) { return NONE; } }
        return NONE;
    }

    /** The authority over a city: its player holder if a player holds it, else the faction currently owning it. */
    public static LawAuthority atCity(ServerLevel level, CitySites.City c) {
        var h = CityOwnership.currentHolder(level, c);
        // A player holder takes precedence over the owning faction.
        if (h != null && h.player() != null) return ofPlayer(h.player());
        return of(CityOwnership.currentFaction(level, c).toFactionId());
    }

    public static LawAuthority atSettlement(ServerLevel level, UUID owner) {
        // The authority is the owner's faction leader, not the owner; if leaderOf returns null the
        // result is NONE.
        return ofPlayer(PlayerFactionData.get(level).leaderOf(owner));
    }

    /**
     * The authority an NPC answers to: its owner's settlement if it has an owner, else the settlement or city named by its
     * guard home (or service city), else its own faction.
     */
    public static LawAuthority ofNpc(ServerLevel level, KenshiMobBase npc) {
        var owner = npc.getOwnerUUID().orElse(null);
        // Owned NPCs always answer to their owner's settlement, even when they have a guard home.
        if (owner != null) return atSettlement(level, owner);
        String home = npc.brain().guardHome();
        // The service city is used only when the guard home is null or empty.
        if (home == null || home.isEmpty()) home = npc.brain().serviceCity();
        if (home != null && !home.isEmpty()) {
            LawAuthority s = ofSettlementKey(level, home);
            // A settlement key takes precedence over any city holder under the same key.
            if (!s.isNone()) return s;
            var h = CityOwnership.holderOfKey(level, home);
            // an "out:" key with no holder of its own falls back to its parent city
            if (h == null && home.startsWith("out:")) {
                String parent = WorldSim.get(level).peekParentCityKey(home);
                if (parent != null) h = CityOwnership.holderOfKey(level, parent);
            }
            if (h != null) return h.player() != null ? ofPlayer(h.player()) : of(h.faction().toFactionId());
        }
        // Last resort; a faction missing from the cache gives NONE.
        return of(npc.getFactionId());
    }

    /** The authority for a "settlement:<uuid>" place key, or NONE for any other key. */
    public static LawAuthority ofSettlementKey(ServerLevel level, String placeKey) {
        if (placeKey != null && placeKey.startsWith("settlement:")) {
            // A malformed UUID after the prefix gives NONE rather than an exception.
            try { return atSettlement(level, UUID.fromString(placeKey.substring("settlement:".length()))); }
            catch (IllegalArgumentException e) { return NONE; }
        }
        return NONE;
    }

    /** The name shown for this authority. */
    public Component displayName(ServerLevel level) {
        if (isPlayer()) return Component.m_237113_(PlayerFactionData.get(level).nameOf(player));
        return isNone() ? Component.m_237115_("alvidor.law.authority_none")
                : Component.m_237113_(faction.displayName());
    }

    /**
     * String concatenation therefore yields the parseable key form.
     */
    @Override public String toString() { return key(); }
}
