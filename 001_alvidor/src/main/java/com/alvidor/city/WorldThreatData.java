/*
 * Persists world-wide threat memory as saved data: a list of capture days for each subject and a
 * list of coalition pacts. Subjects are string keys built by factionKey or playerKey, and pact
 * fields use the same keys. Readers prune as they read: captureAges drops captures 14 or more days
 * old and activePacts drops expired pacts, and each calls m_77762_ only when it removed something.
 * load and m_7176_ mirror each other's tag layout, and get obtains the instance under SAVE_KEY.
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
 * Мировая память угроз:
 *
 *  - {@code captures} — дни захватов городов по субъектам. Ключ {@code
 *    faction:NAME} или {@code player:UUID}. Просроченные записи отрезаются
 *    только в {@link #captureAges}.
 *  - {@code pacts} — действующие коалиции: против кого, члены, до какого
 *    дня.
 */
public final class WorldThreatData extends SavedData {

    private static final String SAVE_KEY = "kenshi_world_threat";

    /**
     * Keys embed the enum constant's name, so renaming a WorldFaction constant leaves saved
     * entries stranded under the old name.
     */
    public static String factionKey(WorldFaction f) { return "faction:" + f.name(); }

    public static String playerKey(UUID leader) { return "player:" + leader; }

    /**
     * Maps each subject key to its capture days in insertion order. Duplicate days are kept, and
     * lists emptied by pruning stay in the map but are skipped on save.
     */
    private final Map<String, List<Long>> captures = new HashMap<>();

    /** Пакт против {@code against} до дня {@code untilDay}; {@code members} — ключи участников. */
    public record Pact(String against, List<String> members, long untilDay) { }

    /**
     * Several pacts, even against the same subject, may coexist here, since addPact does not
     * deduplicate.
     */
    private final List<Pact> pacts = new ArrayList<>();

    public static WorldThreatData get(ServerLevel level) {
        // load parses existing data, and the no-argument constructor supplies an empty instance
        // otherwise.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(WorldThreatData::load, WorldThreatData::new, SAVE_KEY);
    }

    /** Перенос истории захватов игрока на новый ключ. */
    public void rekeyPlayer(UUID from, UUID to) {
        // Days under the old key are appended to any the new key already has, so a merged history
        // keeps every entry. Nothing is marked when the old key had no days.
        List<Long> days = captures.remove(playerKey(from));
        if (days == null || days.isEmpty()) return;
        captures.computeIfAbsent(playerKey(to), k -> new ArrayList<>()).addAll(days);
        m_77762_();
    }

    /** Захват: новая запись с днём захвата. */
    public void recordCapture(String subject, long day) {
        // Recording the same day twice stores two entries, and both count as separate captures.
        captures.computeIfAbsent(subject, k -> new ArrayList<>()).add(day);
        m_77762_();
    }

    /**
     * Возраст захватов субъекта в днях; записи старше 14 дней отрезаются
     * здесь же.
     */
    public List<Long> captureAges(String subject, long today) {
        List<Long> list = captures.get(subject);
        if (list == null || list.isEmpty()) return List.of();
        List<Long> ages = new ArrayList<>();
        // A capture expires once its age reaches 14: with today = 20, day 6 (age 14) is removed
        // and day 7 (age 13) is kept.
        boolean changed = list.removeIf(capture -> today - capture >= 14L);
        for (long day : list) ages.add(today - day);
        if (changed) m_77762_();
        return ages;
    }

    public List<Pact> activePacts(long today) {
        // A pact expires on its untilDay itself. The returned copy is immutable, so callers cannot
        // alter the stored list.
        boolean changed = pacts.removeIf(p -> p.untilDay() <= today);
        if (changed) m_77762_();
        return List.copyOf(pacts);
    }

    public boolean hasPactAgainst(String subject, long today) {
        // Goes through activePacts, so calling this also prunes expired pacts.
        for (Pact p : activePacts(today)) if (p.against().equals(subject)) return true;
        return false;
    }

    public void addPact(Pact pact) {
        pacts.add(pact);
        m_77762_();
    }

    public static WorldThreatData load(CompoundTag tag) {
        WorldThreatData d = new WorldThreatData();
        // 10 — составной тег
        ListTag caps = tag.m_128437_("captures", 10);
        for (int i = 0; i < caps.size(); i++) {
            CompoundTag t = caps.m_128728_(i);
            List<Long> days = new ArrayList<>();
            // Day lists come back in the order they were written, so captureAges returns ages in
            // the same order after a reload.
            for (long day : t.m_128467_("days")) days.add(day);
            d.captures.put(t.m_128461_("k"), days);
        }
        ListTag ps = tag.m_128437_("pacts", 10);
        for (int i = 0; i < ps.size(); i++) {
            CompoundTag t = ps.m_128728_(i);
            List<String> members = new ArrayList<>();
            // 8 — строковый тег
            ListTag memberTags = t.m_128437_("members", 8);
            for (int j = 0; j < memberTags.size(); j++) members.add(memberTags.m_128778_(j));
            d.pacts.add(new Pact(
                    t.m_128461_("against"), members, t.m_128454_("until")));
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag caps = new ListTag();
        for (Map.Entry<String, List<Long>> e : captures.entrySet()) {
            // Empty lists, such as those left after pruning, are not written and therefore
            // disappear on reload.
            if (e.getValue().isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.m_128359_("k", e.getKey());
            long[] arr = new long[e.getValue().size()];
            for (int i = 0; i < arr.length; i++) arr[i] = e.getValue().get(i);
            t.m_128388_("days", arr);
            caps.add(t);
        }
        tag.m_128365_("captures", caps);

        ListTag ps = new ListTag();
        for (Pact p : pacts) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("against", p.against());
            ListTag m = new ListTag();
            for (String s : p.members()) m.add(StringTag.m_129297_(s));
            t.m_128365_("members", m);
            t.m_128356_("until", p.untilDay());
            ps.add(t);
        }
        tag.m_128365_("pacts", ps);
        return tag;
    }
}
