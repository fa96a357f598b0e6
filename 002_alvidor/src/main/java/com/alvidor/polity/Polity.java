package com.alvidor.polity;

import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.pvp.PvpRules;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Resolves "whose" an entity or player is: players map to the root leader of their player
 * faction, NPCs to their law authority, everything else to the side {@link PvpRules#sideOf}
 * reports.
 */
public final class Polity {
    /**
     * Utility holder; never instantiated.
     */
    private Polity() {}

    /** One cached ref per root leader, so the same root always yields the same instance. */
    private static final Map<UUID, PolityRef> PLAYER_REFS = new ConcurrentHashMap<>();

    /** Prefix of store keys that name a player faction by its numeric id. */
    public static final String BY_NUMBER = "pf:";

    private static PolityRef playerRef(UUID root) {
        // computeIfAbsent on a concurrent map, so two threads asking for the same root still get
        // one shared instance.
        return PLAYER_REFS.computeIfAbsent(root, PolityRef::player);
    }

    /** The polity of a player, keyed by the root leader of her faction. */
    public static PolityRef of(ServerLevel level, @Nullable UUID player) {
        if (player == null) {
            return PolityRef.NONE;
        }
        // Every member resolves through leaderOf, so all members of one faction share the ref of
        // its root.
        return playerRef(PlayerFactionData.get(level).leaderOf(player));
    }

    /** The polity of any entity; {@link PolityRef#NONE} off the server or when nothing matches. */
    public static PolityRef of(@Nullable Entity e) {
        // Null entities and entities off a ServerLevel both give NONE; the pattern also binds the
        // level used below.
        if (e == null || !(e.m_9236_() instanceof ServerLevel sl)) {
            return PolityRef.NONE;
        }
        if (e instanceof Player p) {
            return of(sl, p.m_20148_());
        }
        if (e instanceof KenshiMobBase m) {
            LawAuthority a = LawAuthority.ofNpc(sl, m);
            // A player authority's UUID is used as the root directly, without resolving it again
            // through leaderOf.
            return a.isPlayer() ? playerRef(a.player()) : PolityRef.npc(a.faction());
        }
        UUID side = PvpRules.sideOf(e);
        // Any other entity falls back to the side PvpRules reports, resolved like a player.
        return side == null ? PolityRef.NONE : of(sl, side);
    }

    /** Whether two players belong to the same player faction (same root leader). */
    public static boolean same(ServerLevel level, @Nullable UUID a, @Nullable UUID b) {
        if (a == null || b == null) {
            return false;
        }
        // The same player is always in the same faction; this skips the faction data lookup.
        if (a.equals(b)) {
            return true;
        }
        PlayerFactionData pf = PlayerFactionData.get(level);
        return pf.leaderOf(a).equals(pf.leaderOf(b));
    }

    public static int relation(ServerLevel level, PolityRef a, PolityRef b) {
        return FactionManager.get(level).relation(a, b);
    }

    public static int trust(ServerLevel level, PolityRef a, PolityRef b) {
        return FactionManager.get(level).trust(a, b);
    }

    public static FactionManager.RelationTier tier(ServerLevel level, PolityRef a, PolityRef b) {
        return FactionManager.relationTier(relation(level, a, b));
    }

    /** Hostility between two polities; unknown or identical polities are never hostile. */
    public static boolean hostile(ServerLevel level, PolityRef a, PolityRef b) {
        if (a.isNone() || b.isNone() || a.equals(b)) {
            return false;
        }
        FactionManager fm = FactionManager.get(level);
        if (a.isNpc() && b.isNpc()) {
            return fm.areHostile(a.npc(), b.npc());
        }
        if (a.isPlayer() && b.isNpc()) {
            return fm.hostileToPlayer(a.player(), b.npc());
        }
        if (b.isPlayer() && a.isNpc()) {
            return fm.hostileToPlayer(b.player(), a.npc());
        }
        // Player against player: decided by the relation value alone.
        return fm.relation(a, b) < 0;
    }

    /** The key to store a polity under: an established faction's leader is stored by the
     *  faction's numeric id, everyone else by {@link PolityRef#key()}. */
    public static String storeKey(ServerLevel level, PolityRef p) {
        if (!p.isPlayer()) {
            return p.key();
        }
        PlayerFactionData pf = PlayerFactionData.get(level);
        // A new faction's leader, or a member who is not the leader, keeps the "p:" form. The
        // leader of faction 7 is stored as "pf:7".
        return pf.isNew(p.player()) || !pf.isLeader(p.player())
                ? p.key() : BY_NUMBER + pf.idOf(p.player());
    }

    public static PolityRef fromStoreKey(ServerLevel level, @Nullable String key) {
        // Numeric keys are resolved through rootOfId each time they are read. An unknown id, or no
        // number after the prefix, gives NONE.
        if (key != null && key.startsWith(BY_NUMBER)) {
            try {
                UUID root = PlayerFactionData.get(level).rootOfId(
                        Integer.parseInt(key.substring(BY_NUMBER.length())));
                return root == null ? PolityRef.NONE : playerRef(root);
            } catch (NumberFormatException e) {
                return PolityRef.NONE;
            }
        }
        return PolityRef.parse(key);
    }

    /** Whether a stored key refers to this polity, in either key form. */
    public static boolean is(ServerLevel level, PolityRef p, String key) {
        // A numeric key can only match a player polity whose faction id equals the number; "pf:"
        // followed by a non-number matches nothing.
        if (key.startsWith(BY_NUMBER)) {
            if (!p.isPlayer()) {
                return false;
            }
            try {
                return PlayerFactionData.get(level).idOf(p.player())
                        == Integer.parseInt(key.substring(BY_NUMBER.length()));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return p.key().equals(key);
    }

    /** Display name of the polity, or "-" for none. */
    public static String name(ServerLevel level, PolityRef p) {
        if (p.isPlayer()) {
            return PlayerFactionData.get(level).nameOf(p.player());
        }
        return p.isNone() ? "-" : p.npc().displayName();
    }

    /** Drops the cached player refs. */
    public static void clearCache() {
        // Refs made after this are new instances: equal to older ones as records, but no longer
        // the same object.
        PLAYER_REFS.clear();
    }
}
