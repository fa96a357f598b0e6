package com.alvidor.knowledge;

import com.alvidor.factions.PlayerFactionData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Player place knowledge: <em>which</em> places each player has discovered, plus an admin bit
 *  that grants the whole map. Each discovery is remembered until {@link #forget} clears it.
 *
 * <p>SavedData kept in the overworld storage under "kenshi_player_knowledge". Format 1: per player a
 * place-key list + the map bit —
 * {Format, Players:[{id, places:[key...], adminMap?:true}]}.
 */
public final class PlayerKnowledge extends SavedData {

    private static final String SAVE_KEY = "kenshi_player_knowledge";
    private static final int FORMAT = 1;

    private static final class Entry {
        final Set<String> places = new HashSet<>();
        boolean adminMap;
    }

    private final Map<UUID, Entry> byPlayer = new HashMap<>();
    /**
     * Kept in memory only: save never writes it, so after a reload the map starts empty and every
     * player is treated as not yet sent. Removing one player's entry forces a resend for that
     * player.
     */
    final transient Map<UUID, Long> sentSignature = new HashMap<>();

    public static PlayerKnowledge get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(PlayerKnowledge::load, PlayerKnowledge::new, SAVE_KEY);
    }

    /** place key of a player beacon */
    public static String beaconKey(UUID owner) {
        return "beacon:" + owner;
    }

    /** records a discovery; {@code true} when it was new */
    public boolean learn(UUID player, String placeKey) {
        // Creates the player's entry on first use. Marks dirty only when the set grew, so
        // repeating a discovery returns false and leaves the data clean.
        boolean added = byPlayer.computeIfAbsent(player, k -> new Entry()).places.add(placeKey);
        if (added) m_77762_();
        return added;
    }

    /** moves every player's discovery of one place key to another key */
    public void rename(String from, String to) {
        boolean changed = false;
        for (Entry e : byPlayer.values()) {
            // If a player already knew `to`, the add does nothing and the two keys merge into one
            // entry.
            if (e.places.remove(from)) {
                e.places.add(to);
                changed = true;
            }
        }
        if (changed) m_77762_();
    }

    /** union of what the player's faction leader, every member of that faction and the player know */
    public Set<String> placesOf(PlayerFactionData factions, UUID player) {
        UUID leader = factions.leaderOf(player);
        // own() hands back the stored set itself. Copying it first keeps the addAll calls below
        // from changing any player's saved knowledge.
        Set<String> out = new HashSet<>(own(leader));
        for (UUID m : factions.membersOf(leader)) out.addAll(own(m));
        // The player's own places are added explicitly, so they count even when membersOf(leader)
        // does not list the player.
        out.addAll(own(player));
        return out;
    }

    private Set<String> own(UUID player) {
        Entry e = byPlayer.get(player);
        // This is the stored set, not a copy. Callers must not change it.
        return e == null ? Set.of() : e.places;
    }

    /** clears every place this player has discovered */
    public void forget(UUID player) {
        Entry e = byPlayer.get(player);
        // The entry and its admin bit are kept. Only the places are cleared, and the data is
        // marked dirty only when something was removed.
        if (e != null && !e.places.isEmpty()) {
            e.places.clear();
            m_77762_();
        }
        sentSignature.remove(player); // forces a resend on the next update
    }

    /** admin bit of this player — on = the whole map, no travel needed */
    public boolean adminMap(UUID player) {
        Entry e = byPlayer.get(player);
        return e != null && e.adminMap;
    }

    /** sets the admin bit; always marks the data dirty */
    public void setAdminMap(UUID player, boolean on) {
        // Creates an entry even when switching the bit off. Such empty entries are still saved.
        byPlayer.computeIfAbsent(player, k -> new Entry()).adminMap = on;
        sentSignature.remove(player); // resend immediately
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Format", FORMAT);
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Entry> e : byPlayer.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", e.getKey());
            ListTag places = new ListTag();
            for (String p : e.getValue().places) places.add(StringTag.m_129297_(p));
            t.m_128365_("places", places);
            // Written only when true. load reads the missing key back as false.
            if (e.getValue().adminMap) t.m_128379_("adminMap", true);
            list.add(t);
        }
        tag.m_128365_("Players", list);
        return tag;
    }

    public static PlayerKnowledge load(CompoundTag tag) {
        PlayerKnowledge k = new PlayerKnowledge();
        // Format is written by save but not checked here.
        ListTag list = tag.m_128437_("Players", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Entry e = new Entry();
            ListTag places = t.m_128437_("places", Tag.TAG_STRING);
            for (int j = 0; j < places.size(); j++) e.places.add(places.m_128778_(j));
            e.adminMap = t.m_128471_("adminMap"); // absent key reads as false
            // If two records carry the same id, the later one replaces the earlier.
            k.byPlayer.put(t.m_128342_("id"), e);
        }
        return k;
    }

    private PlayerKnowledge() {}
}
