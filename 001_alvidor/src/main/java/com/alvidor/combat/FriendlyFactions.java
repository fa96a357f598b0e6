package com.alvidor.combat;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerAllegiance;
import com.alvidor.factions.PlayerFactionData;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-player diplomacy: a player has a set of friendly factions, plus two toggles deciding whether
 * their hits on their own squad and on their own faction land. A hit the player deals on a target
 * they are shielded from is cancelled.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FriendlyFactions {

    // ── Shielding ──────────────────────────────────────────────
    /** Cancels a player's hit on a target they are shielded from, so the hit is never registered. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Self-hits and hits whose source is not a player are never cancelled.
        if (event.getSource().m_7639_() instanceof Player p && p != event.getEntity()
                && shieldedFrom(p, event.getEntity())) {
            // Cancelling at HIGHEST priority means listeners that skip cancelled events never see
            // the hit.
            event.setCanceled(true);
        }
    }

    private static final String TAG = "KenshiFriendlyFactions";

    private FriendlyFactions() {}

    private static final String TAG_HIT_SQUAD = "KenshiHitOwnSquad";
    private static final String TAG_HIT_FACTION = "KenshiHitOwnFaction";

    /** The per-player store root: the entity's own {@code PlayerPersisted} node. Migrates any
     *  of these keys still sitting at the entity's top-level data into it. */
    private static CompoundTag store(Player p) {
        CompoundTag data = p.getPersistentData();
        CompoundTag root = data.m_128469_("PlayerPersisted");
        boolean moved = false;
        for (String k : new String[]{TAG, TAG_HIT_SQUAD, TAG_HIT_FACTION}) {
            if (data.m_128441_(k)) {
                // A value already under PlayerPersisted wins. The top-level key is removed either
                // way.
                if (!root.m_128441_(k)) root.m_128365_(k, data.m_128423_(k).m_6426_());
                data.m_128473_(k);
                moved = true;
            }
        }
        // The root is stored when keys moved or when it wasn't present yet, so writes to the
        // returned tag persist.
        if (moved || !data.m_128441_("PlayerPersisted")) data.m_128365_("PlayerPersisted", root);
        return root;
    }

    /** The factions this player marked friendly (empty when there is no data). */
    public static Set<FactionId> of(Player p) {
        Set<FactionId> out = EnumSet.noneOf(FactionId.class);
        ListTag list = store(p).m_128437_(TAG, 8);
        for (int i = 0; i < list.size(); i++) {
            try {
                // Names no longer in FactionId are skipped silently and dropped on the next set.
                out.add(FactionId.valueOf(list.m_128778_(i)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    /** Mark {@code f} friendly (or remove the mark when {@code friendly} is false). */
    public static void set(Player p, FactionId f, boolean friendly) {
        Set<FactionId> cur = of(p);
        // Nothing is written when the mark is already as requested.
        if (friendly ? !cur.add(f) : !cur.remove(f)) return;
        ListTag list = new ListTag();
        // EnumSet iterates in declaration order, so the stored list is rewritten in that order.
        for (FactionId id : cur) list.add(StringTag.m_129297_(id.name()));
        store(p).m_128365_(TAG, list);
    }

    // ── Own-squad / own-faction hit toggles ────────────────────────────────────

    /** Whether {@code p}'s hits on their own squad land. */
    public static boolean hitsOwnSquad(Player p) {
        return store(p).m_128471_(TAG_HIT_SQUAD);
    }

    /** Whether {@code p}'s hits on their own faction land. */
    public static boolean hitsOwnFaction(Player p) {
        return store(p).m_128471_(TAG_HIT_FACTION);
    }

    /** Set whether {@code p}'s hits on their own squad land. */
    public static void setHitsOwnSquad(Player p, boolean v) {
        store(p).m_128379_(TAG_HIT_SQUAD, v);
    }

    /** Set whether {@code p}'s hits on their own faction land. */
    public static void setHitsOwnFaction(Player p, boolean v) {
        store(p).m_128379_(TAG_HIT_FACTION, v);
    }

    /** Is this player-to-entity hit shielded? Own squad and own faction are shielded unless the
     *  matching toggle is set; members of a friendly faction are always shielded. */
    public static boolean shieldedFrom(Player p, Entity victim) {
        // Another player of the same player faction counts as own faction.
        if (victim instanceof Player other && other != p) {
            // Player victims are shielded only by a shared player faction, matched by faction
            // leader; the friendly-faction set is not consulted for them.
            if (p.m_9236_() instanceof ServerLevel serverLevel) {
                PlayerFactionData data = PlayerFactionData.get(serverLevel);
                return data.leaderOf(other.m_20148_()).equals(data.leaderOf(p.m_20148_()))
                        && !hitsOwnFaction(p);
            }
            // Off a server level, a player victim is never shielded.
            return false;
        }
        // Victims that are neither players nor KenshiMobBase are never shielded.
        if (!(victim instanceof KenshiMobBase mob)) return false;
        // Ownership is checked first, so an owned mob uses the squad toggle even if it is also of
        // the player's faction.
        if (mob.getOwnerUUID().filter(p.m_20148_()::equals).isPresent()) {
            return !hitsOwnSquad(p);                                  // own squad
        }
        FactionId f = mob.getFactionId();
        // An unaligned mob is never shielded, even if NONE is in the friendly set.
        if (f == FactionId.NONE) return false;
        // A player-faction mob of the same player faction counts as own faction.
        if (f == FactionId.PLAYER && p.m_9236_() instanceof ServerLevel serverLevel
                && PlayerAllegiance.sameFaction(serverLevel, p, mob)) {
            return !hitsOwnFaction(p);                                // own faction
        }
        // A PLAYER-faction mob of another player faction falls through to the friendly set.
        return of(p).contains(f);                 // named-friendly faction
    }
}
