package com.alvidor.polity;

import com.alvidor.crime.LawAuthority;
import com.alvidor.factions.FactionId;

import java.util.EnumMap;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Who somebody answers to: either an NPC faction, or a player faction identified by the UUID of
 * its root leader. {@link #key()} gives the string form for maps and storage.
 */
public record PolityRef(FactionId npc, @Nullable UUID player) {

    /** Unknown polity. */
    public static final PolityRef NONE = new PolityRef(FactionId.NONE, null);

    private static final EnumMap<FactionId, PolityRef> NPC = new EnumMap<>(FactionId.class);

    static {
        for (FactionId f : FactionId.values()) {
            if (f != FactionId.NONE && f != FactionId.PLAYER) {
                NPC.put(f, new PolityRef(f, null));
            }
        }
    }

    /** The shared ref of an NPC faction; NONE for null, NONE or PLAYER. */
    public static PolityRef npc(@Nullable FactionId f) {
        return f == null ? NONE : NPC.getOrDefault(f, NONE);
    }

    /** The polity of a player faction, given its root leader's UUID. */
    public static PolityRef player(@Nullable UUID root) {
        // Player refs are not cached here; Polity keeps the shared instance per root.
        return root == null ? NONE : new PolityRef(FactionId.PLAYER, root);
    }

    public boolean isNone() {
        return npc == FactionId.NONE;
    }

    public boolean isPlayer() {
        // Needs both the PLAYER id and a UUID; a NONE npc id is never a player.
        return npc == FactionId.PLAYER && player != null;
    }

    public boolean isNpc() {
        return !isNone() && !isPlayer();
    }

    /** String form: "p:&lt;uuid&gt;", "f:&lt;faction&gt;" or "none". */
    public String key() {
        if (isPlayer()) {
            return "p:" + player;
        }
        return isNone() ? "none" : "f:" + npc.name();
    }

    /** The inverse of {@link #key()}; anything unparseable becomes NONE. */
    public static PolityRef parse(@Nullable String key) {
        if (key == null || key.isEmpty() || key.equals("none")) {
            return NONE;
        }
        // UUID.fromString and valueOf both throw IllegalArgumentException, so "p:abc" or "f:"
        // followed by an unknown name becomes NONE, as does any other prefix.
        try {
            if (key.startsWith("p:")) {
                return player(UUID.fromString(key.substring(2)));
            }
            if (key.startsWith("f:")) {
                return npc(FactionId.valueOf(key.substring(2)));
            }
        } catch (IllegalArgumentException ignored) {
            // fall through
        }
        return NONE;
    }

    /** The law authority this polity answers to. */
    public LawAuthority law() {
        return isPlayer() ? LawAuthority.ofPlayer(player) : LawAuthority.of(npc);
    }

    public static PolityRef of(@Nullable LawAuthority a) {
        if (a == null || a.isNone()) {
            return NONE;
        }
        return a.isPlayer() ? player(a.player()) : npc(a.faction());
    }

    @Override
    public String toString() {
        return key();
    }
}
