/*
 * Keeps saved memory for the threat logic: for each subject key, the days on which it captured a
 * town, plus the list of coalition pacts. Callers record captures and add pacts. Reading through
 * captureAges or activePacts also drops stale entries and marks the data changed, so pruning is
 * lazy and is persisted. load and the save override map both collections to and from NBT lists.
 */
package com.alvidor.city;

import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Сохраняемая память угрозы мира: дни захватов городов по сторонам
 * и действующие коалиции.
 */
public final class WorldThreatData extends SavedData {

    private static final String SAVE_KEY = "kenshi_world_threat";

    /**
     * Maps a subject key, built by factionKey or playerKey, to its capture days; a day may appear
     * more than once when several captures fall on it.
     */
    private final Map<String, List<Long>> captures = new HashMap<>();

    /**
     * A coalition against one subject key, with its member keys and end day; activePacts drops the
     * pact once today reaches untilDay.
     */
    public record Pact(String against, List<String> members, long untilDay) {}

    private final List<Pact> pacts = new ArrayList<>();

    public static WorldThreatData get(ServerLevel level) {
        // Fetches the shared instance from the server's data storage under SAVE_KEY, decoding
        // saved NBT with load or else creating an empty one.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                WorldThreatData::load, WorldThreatData::new, SAVE_KEY);
    }

    public static String factionKey(WorldFaction f) {
        return "faction:" + f.name();
    }

    public static String playerKey(UUID leader) {
        return "player:" + leader;
    }

    /** Переносит память о захватах с одного лидера игроков на другого. */
    public void rekeyPlayer(UUID from, UUID to) {
        // Removing first means the old key's days are gone even when nothing is moved; days
        // already under the new key are kept and the moved ones appended.
        List<Long> days = captures.remove(playerKey(from));
        if (days == null || days.isEmpty()) return;
        captures.computeIfAbsent(playerKey(to), k -> new ArrayList<>()).addAll(days);
        m_77762_();
    }

    public void recordCapture(String subject, long day) {
        captures.computeIfAbsent(subject, k -> new ArrayList<>()).add(day);
        m_77762_();
    }

    /** Возрасты захватов (сутки от захвата до сегодня). Записи старше
     *  четырнадцати суток и записи из будущего удаляются. */
    public List<Long> captureAges(String subject, long today) {
        List<Long> list = captures.get(subject);
        if (list == null || list.isEmpty()) return List.of();
        List<Long> ages = new ArrayList<>();
        // Example with today 100: day 87 gives age 13 and stays, day 86 gives age 14 and is
        // removed, and day 101 lies after today and is removed.
        boolean changed = list.removeIf(day -> today - day >= 14 || day > today);
        for (long day : list) ages.add(today - day);
        if (changed) m_77762_();
        return ages;
    }

    public List<Pact> activePacts(long today) {
        // Example with today 50: a pact until 64 stays, while one until 50 or earlier and one
        // until 65 or later are removed; the returned copy cannot change the stored list.
        boolean changed = pacts.removeIf(p -> p.untilDay() <= today
                // Пакт со сроком дальше четырнадцати суток считается недействительным.
                || p.untilDay() - today > 14);
        if (changed) m_77762_();
        return List.copyOf(pacts);
    }

    public boolean hasPactAgainst(String subject, long today) {
        for (Pact p : activePacts(today)) {
            if (p.against().equals(subject)) return true;
        }
        return false;
    }

    /**
     * No check is made for an existing pact against the same subject; dailyTick calls
     * hasPactAgainst before adding.
     */
    public void addPact(Pact pact) {
        pacts.add(pact);
        m_77762_();
    }

    public static WorldThreatData load(CompoundTag tag) {
        WorldThreatData data = new WorldThreatData();
        // Type 10 selects compound entries; a missing list reads as empty, giving no captures.
        ListTag list = tag.m_128437_("captures", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            List<Long> days = new ArrayList<>();
            for (long d : t.m_128467_("days")) days.add(d);
            data.captures.put(t.m_128461_("k"), days);
        }
        ListTag pl = tag.m_128437_("pacts", 10);
        for (int i = 0; i < pl.size(); i++) {
            CompoundTag t = pl.m_128728_(i);
            List<String> members = new ArrayList<>();
            // Type 8 selects the string entries holding member keys.
            ListTag ml = t.m_128437_("members", 8);
            for (int j = 0; j < ml.size(); j++) members.add(ml.m_128778_(j));
            data.pacts.add(new Pact(t.m_128461_("against"), members, t.m_128454_("until")));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var e : captures.entrySet()) {
            // Empty day lists are skipped, so keys pruned down to nothing disappear from the save.
            if (e.getValue().isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.m_128359_("k", e.getKey());
            long[] arr = new long[e.getValue().size()];
            for (int i = 0; i < arr.length; i++) arr[i] = e.getValue().get(i);
            t.m_128388_("days", arr);
            list.add(t);
        }
        tag.m_128365_("captures", list);
        ListTag pl = new ListTag();
        for (Pact p : pacts) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("against", p.against());
            ListTag ml = new ListTag();
            for (String m : p.members()) ml.add(StringTag.m_129297_(m));
            t.m_128365_("members", ml);
            t.m_128356_("until", p.untilDay());
            pl.add(t);
        }
        tag.m_128365_("pacts", pl);
        return tag;
    }
}
