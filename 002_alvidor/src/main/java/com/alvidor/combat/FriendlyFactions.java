package com.alvidor.combat;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerAllegiance;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.PlayerStances;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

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
 * <b>Friendly-Fire Shield</b> — cancels a player's attacks on victims the player should not
 * hit: other players and player-faction mobs of the player's own faction (unless opted in) or
 * of a side the player's faction stands FRIEND with, the player's own summons (unless opted
 * in), and {@link KenshiMobBase} members of factions the player declared friendly.
 *
 * <p>The settings live ON THE PLAYER as persistent NBT — no capability, no sync layer.
 *
 * <h3>NBT shape (all prefixed {@code Kenshi*}, all kept under Forge's
 * {@code PlayerPersisted} compound — see {@link #store})</h3>
 * <ul>
 *   <li>{@code KenshiFriendlyFactions} :
 *       {@code ListTag<String>} of {@link FactionId#name()}s
 *       the player marked friendly. Empty / absent = no declared factions.</li>
 *   <li>{@code KenshiHitOwnSquad} :
 *       {@code Boolean} (default false). When true, hits on the player's own squad are allowed.</li>
 *   <li>{@code KenshiHitOwnFaction} :
 *       {@code Boolean} (default false). When true, hits on any of the player's own faction
 *       are allowed.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FriendlyFactions {

    /**
     * Tag names are part of the saved player data. Renaming one loses stored settings.
     */
    private static final String TAG = "KenshiFriendlyFactions";
    private static final String TAG_HIT_SQUAD = "KenshiHitOwnSquad";
    private static final String TAG_HIT_FACTION = "KenshiHitOwnFaction";

    /** HIGHEST so the cancel happens before the regular damage handlers run. Server-side only;
     *  hitting oneself is never shielded. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // The shield decides only on the server. Client-side events pass untouched.
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Only hits whose source entity is a player are considered. Other damage is never
        // shielded.
        if (!(event.getSource().m_7639_() instanceof Player src)) return;
        if (src == event.getEntity()) return;
        if (shieldedFrom(src, event.getEntity())) event.setCanceled(true);
    }

    private FriendlyFactions() {}

    /** The compound that holds our tags, under {@code PlayerPersisted}; tags still found at the
     *  top level of the persistent data are moved there first. */
    private static CompoundTag store(Player player) {
        // If PlayerPersisted is absent, the compound read here is not yet in data. It is attached
        // below so that later writes persist.
        CompoundTag data = player.getPersistentData();
        CompoundTag root = data.m_128469_("PlayerPersisted");
        boolean moved = false;
        for (String k : new String[]{TAG, TAG_HIT_SQUAD, TAG_HIT_FACTION}) {
            if (data.m_128441_(k)) {
                // When both levels hold a tag, the PlayerPersisted value is kept and the top-level
                // copy is discarded.
                if (!root.m_128441_(k)) root.m_128365_(k, data.m_128423_(k).m_6426_());
                data.m_128473_(k);
                moved = true;
            }
        }
        if (moved || !data.m_128441_("PlayerPersisted")) data.m_128365_("PlayerPersisted", root);
        return root;
    }

    /** Faction ids the player has marked friendly, as the proper {@link FactionId}
     *  enum (unknown names are skipped). Never null. */
    public static Set<FactionId> of(Player player) {
        Set<FactionId> out = EnumSet.noneOf(FactionId.class);
        ListTag list = store(player).m_128437_(TAG, 8); // 8 = string tags
        for (int i = 0; i < list.size(); i++) {
            // Duplicate stored names collapse in the EnumSet.
            try { out.add(FactionId.valueOf(list.m_128778_(i))); }
            catch (IllegalArgumentException ignored) {} // not a known faction name
        }
        return out;
    }

    /** Mark / unmark a faction as friendly (writes the persisted NBT). No-op if the
     *  state already matches. */
    public static void set(Player player, FactionId faction, boolean friendly) {
        Set<FactionId> cur = of(player);
        // On a real change the list is rebuilt from the parsed set, so unknown and duplicate names
        // are dropped and the order becomes enum order.
        boolean changed = friendly ? cur.add(faction) : cur.remove(faction);
        if (!changed) return;
        ListTag list = new ListTag();
        for (FactionId f : cur) list.add(StringTag.m_129297_(f.name()));
        store(player).m_128365_(TAG, list);
    }

    /** The stored friendly-faction names as they are, unknown ones included. */
    public static List<String> rawOf(Player player) {
        List<String> out = new ArrayList<>();
        ListTag list = store(player).m_128437_(TAG, 8);
        // Unlike of, this keeps unknown and duplicate entries.
        for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
        return out;
    }

    /** Does the player allow hitting their own squad / own faction? */
    public static boolean hitsOwnSquad(Player player)   { return store(player).m_128471_(TAG_HIT_SQUAD); }
    public static boolean hitsOwnFaction(Player player) { return store(player).m_128471_(TAG_HIT_FACTION); }
    public static void setHitsOwnSquad(Player player, boolean v)   { store(player).m_128379_(TAG_HIT_SQUAD, v); }
    public static void setHitsOwnFaction(Player player, boolean v) { store(player).m_128379_(TAG_HIT_FACTION, v); }

    /** True if {@code attacker}'s shield should block hitting {@code victim}:
     *  <ul>
     *    <li><b>Another player.</b> Shielded when in the same player faction (unless own-faction
     *        hits are allowed), or when the attacker's faction stands FRIEND with theirs.</li>
     *    <li><b>Own summon.</b> A {@link KenshiMobBase} owned by the attacker, unless own-squad
     *        hits are allowed.</li>
     *    <li><b>Player-faction mob.</b> Shielded when in the attacker's faction (unless
     *        own-faction hits are allowed), or when its side is FRIEND with the attacker's.</li>
     *    <li><b>Declared friendly faction.</b> A mob whose {@code getFactionId()} is in the
     *        attacker's friendly-faction set.</li>
     *  </ul>
     *  Pure predicate — no side effects. */
    public static boolean shieldedFrom(Player attacker, Entity victim) {
        if (victim instanceof Player vp) {
            if (vp == attacker || !(attacker.m_9236_() instanceof ServerLevel sl)) return false;
            PlayerFactionData fd = PlayerFactionData.get(sl);
            UUID victimRoot = fd.leaderOf(vp.m_20148_());
            // Players are grouped by their faction leader's UUID. For the same faction the stance
            // is never consulted; only the own-faction flag decides.
            if (victimRoot.equals(fd.leaderOf(attacker.m_20148_()))) return !hitsOwnFaction(attacker);
            return friendlyPlayerSide(sl, attacker, victimRoot);
        }
        if (victim instanceof KenshiMobBase mob) {
            // Ownership is checked before faction, so an own summon follows the squad flag even
            // when it is also of the attacker's faction.
            if (mob.getOwnerUUID().filter(attacker.m_20148_()::equals).isPresent()) {
                return !hitsOwnSquad(attacker); // own summon — immune unless opted in
            }
            FactionId vf = mob.getFactionId();
            // Factionless mobs are never shielded, whatever the declared set holds.
            if (vf == FactionId.NONE) return false;
            if (vf == FactionId.PLAYER && attacker.m_9236_() instanceof ServerLevel sl) {
                if (PlayerAllegiance.sameFaction(sl, attacker, mob)) return !hitsOwnFaction(attacker); // own faction — immune unless opted in
                UUID victimRoot = PlayerAllegiance.leaderOf(sl, mob);
                // A player-faction mob with no resolvable leader is not shielded.
                return victimRoot != null && friendlyPlayerSide(sl, attacker, victimRoot);
            }
            // On a server level, PLAYER-faction mobs are settled above and never reach the
            // declared set.
            return of(attacker).contains(vf); // declared shield (opt-in)
        }
        return false;
    }

    /** True iff the stance of {@code player}'s faction leader towards {@code victimRoot} is FRIEND. */
    public static boolean friendlyPlayerSide(ServerLevel sl, Player player, UUID victimRoot) {
        UUID pRoot = PlayerFactionData.get(sl).leaderOf(player.m_20148_());
        // Only the attacker side's stance toward the victim side is read.
        return FactionManager.get(sl).stances().of(pRoot, victimRoot) == PlayerStances.Stance.FRIEND;
    }
}
