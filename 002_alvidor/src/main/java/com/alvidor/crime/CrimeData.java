/*
 * Keeps per-world law-enforcement records: open criminal cases per player, current custody,
 * escapes, and decaying offence counts, each scoped to a LawAuthority. Cases enter through addCase
 * and are read back by queries filtered by authority, such as totalJailTicks and fineCost. jail
 * turns one authority's cases into a sentence and clears them, and markEscaped moves a live
 * sentence into an escape record that carries the unserved ticks. Callers drive settleServed and
 * expireTick with the current game time to release served players and drop lapsed cases. Every
 * mutation calls m_77762_, which forwards to the callback set by linkToLawBook, and the whole
 * state is written to and rebuilt from one CompoundTag, with fallbacks for alternative key names.
 */
package com.alvidor.crime;

import com.alvidor.factions.FactionId;
import com.alvidor.law.Deed;
import com.alvidor.law.LawBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class CrimeData extends SavedData {

    /** Legacy saves have no stored penalties; re-derive them from the crime. */
    private static int legacyJail(Deed d) {
        return switch (d) {
            case ASSAULT, FENCE -> 1800;
            case ASSAULT_GUARD, JAILBREAK -> 2400;
            case MURDER -> 6000;
            case LOOT_BODY -> 600;
            default -> 1200;
        };
    }

    /**
     * Fine counterpart of legacyJail. JAILBREAK and MURDER give 0, which makes those legacy cases
     * unpayable, so load gives them no expiry and jail offers no ransom while one of them is open.
     */
    private static int legacyFine(Deed d) {
        return switch (d) {
            case ENTER_LAND -> 80;
            case ASSAULT, FENCE -> 150;
            case ASSAULT_GUARD -> 250;
            case JAILBREAK, MURDER -> 0;
            case VANDALISM -> 100;
            case LOOT_BODY -> 60;
            default -> 120;
        };
    }

    /**
     * One filed charge. expireAt is Long.MAX_VALUE for cases that never lapse, and payable decides
     * whether fineCost, payFine and jail treat the case as settleable by money.
     */
    public record Entry(String placeKey, String placeName, LawAuthority authority, Deed crime, long time, long expireAt,
                        String title, int jailTicks, int ransom, boolean lethal) {
        public boolean payable() { return ransom > 0; }
    }

    /**
     * Offence tally for one authority: count as it stood at lastAt, reduced on read by
     * offenceCount.
     */
    private record Dossier(int count, long lastAt) {}

    /**
     * Open cases per player in filing order. A player key is removed once its list empties, so
     * isWantedAnywhere can simply test for a non-empty list.
     */
    private final Map<UUID, List<Entry>> wanted = new HashMap<>();
    /**
     * Custody is spread over the five jail maps, all keyed by player UUID; jail fills them
     * together, and settleServed, releaseSentence and clearAllForPlayer clear them together. A
     * missing entry reads as 0, meaning not jailed.
     */
    private final Map<UUID, Long> jailedUntil = new HashMap<>();
    private final Map<UUID, LawAuthority> jailAuthority = new HashMap<>();
    private final Map<UUID, Integer> jailRansom = new HashMap<>();
    private final Map<UUID, String> jailPlaceKey = new HashMap<>();
    private final Map<UUID, String> jailPlaceName = new HashMap<>();
    /**
     * Last filing time per player|authority key|title, which addCase uses to drop repeat filings
     * within 200 ticks. It lives in memory only; the save method does not write it.
     */
    private final Map<String, Long> lastCharge = new HashMap<>();
    /** The authority each escaped player broke out from. */
    private final Map<UUID, LawAuthority> escapedFrom = new HashMap<>();
    /**
     * Place details of an escape, filled and cleared together with escapedFrom.
     */
    private final Map<UUID, String> escapedPlaceKey = new HashMap<>();
    private final Map<UUID, String> escapedPlaceName = new HashMap<>();
    /** Sentence ticks still left when the player escaped. */
    private final Map<UUID, Integer> escapeDebt = new HashMap<>();
    /**
     * Offence counts per player, keyed by authority. A count drops by one for
     * every {@link #OFFENCE_FORGET_TICKS} since the last offence.
     */
    private final Map<UUID, Map<String, Dossier>> dossiers = new HashMap<>();
    private static final long OFFENCE_FORGET_TICKS = 48000L;

    /** Called from {@link #m_77762_} in place of marking this data dirty. */
    private Runnable onChange = () -> {};

    /**
     * Lifetime of a payable, non-lethal case counted from filing; load also uses it for stored
     * cases that have no expiry.
     */
    public static final long EXPIRE_TICKS = 72000L;

    /** The shared warrant/custody data for {@code level}'s world. */
    public static CrimeData get(ServerLevel level) {
        // Every caller in a world gets the instance held by that world's LawBook.
        return LawBook.get(level).custody();
    }

    /** Routes change notifications to the law book and clears this data's own dirty flag. */
    public void linkToLawBook(Runnable onChange) {
        // Later changes reach the law book through m_77762_ rather than this object's own dirty
        // flag.
        this.onChange = onChange;
        this.m_77760_(false);
    }

    @Override
    public void m_77762_() {
        onChange.run();
    }

    public boolean addCase(UUID player, String placeKey, String placeName, LawAuthority authority, Deed deed,
                           String title, int jailTicks, int ransom, boolean lethal, long now) {
        // A null or NONE authority cannot own a case, so nothing is filed and no offence is noted.
        if (authority == null || authority.isNone()) return false;
        // Repeat filings of one title by one authority within 200 ticks are dropped. Example:
        // filed at 1000, a repeat at 1150 is rejected (150 < 200) and leaves the stored time at
        // 1000, so a repeat at 1200 is accepted. MURDER skips this window and never records a
        // time, so every murder is filed.
        String k = player + "|" + authority.key() + "|" + title;
        if (deed != Deed.MURDER) {
            Long last = lastCharge.get(k);
            if (last != null && now - last < 200) return false;
            lastCharge.put(k, now);
        }
        // Only payable, non-lethal cases lapse: ransom 150 filed at tick 1000 expires at 73000,
        // while a lethal case or one with ransom of 0 or less gets Long.MAX_VALUE, which
        // expireTick skips.
        long expireAt = ransom > 0 && !lethal ? now + EXPIRE_TICKS : Long.MAX_VALUE;
        // jailTicks is raised to at least 1 and ransom to at least 0, so each case filed here adds
        // time to totalJailTicks, and a negative ransom becomes unpayable.
        wanted.computeIfAbsent(player, u -> new ArrayList<>()).add(new Entry(placeKey, placeName, authority, deed, now, expireAt,
                title, Math.max(1, jailTicks), Math.max(0, ransom), lethal));
        // Every accepted charge counts as an offence.
        noteOffence(player, authority, now);
        m_77762_();
        return true;
    }

    /** Whether {@code authority} holds a lethal case against {@code player}. */
    public boolean lethalBy(UUID player, LawAuthority authority) {
        if (authority == null || authority.isNone()) return false;
        for (Entry e : wantedOf(player)) {
            if (authority.equals(e.authority()) && e.lethal()) return true;
        }
        return false;
    }

    public List<Entry> wantedOf(UUID player) {
        // Returns the stored list itself, not a copy, or an immutable empty list when the player
        // has no cases.
        return wanted.getOrDefault(player, List.of());
    }

    private void noteOffence(UUID player, LawAuthority authority, long now) {
        // The new count is the decayed count plus one, and lastAt moves to now, so decay restarts
        // from this offence. Example: count 3 at lastAt 10000 and a new offence at 110000 first
        // decays to 1 (100000 / 48000 = 2 forgotten), then stores 2 with lastAt 110000.
        Map<String, Dossier> m = dossiers.computeIfAbsent(player, u -> new HashMap<>());
        m.put(authority.key(), new Dossier(offenceCount(player, authority, now) + 1, now));
    }

    /** What {@code authority} can recall against {@code player}, decay applied. */
    public int offenceCount(UUID player, LawAuthority authority, long now) {
        Map<String, Dossier> m = dossiers.get(player);
        if (m == null || authority == null || authority.isNone()) return 0;
        Dossier d = m.get(authority.key());
        if (d == null) return 0;
        // A now earlier than lastAt counts as no time passed, and the division truncates, so a
        // count drops only after each full OFFENCE_FORGET_TICKS.
        long forgotten = Math.max(0, now - d.lastAt()) / OFFENCE_FORGET_TICKS;
        return (int) Math.max(0, d.count() - forgotten);
    }

    public int totalJailTicks(UUID player, LawAuthority authority) {
        if (authority == null || authority.isNone()) return 0;
        long sum = 0;
        Map<String, long[]> byTitle = new HashMap<>();
        for (Entry e : wantedOf(player)) {
            if (!authority.equals(e.authority())) continue;
            // Murder, lethal cases and cases at Integer.MAX_VALUE ticks are added in full; every
            // other case is grouped by title, keeping the longest term and the running sum for
            // that title.
            if (e.crime() == Deed.MURDER || e.lethal() || e.jailTicks() == Integer.MAX_VALUE) {
                sum += e.jailTicks();
            } else {
                long[] t = byTitle.computeIfAbsent(e.title(), k -> new long[2]);
                t[0] = Math.max(t[0], e.jailTicks());
                t[1] += e.jailTicks();
            }
        }
        // Each title group adds its reduced term, and the long sum is capped at Integer.MAX_VALUE
        // on return.
        for (long[] t : byTitle.values()) sum += repeatTerm(t[0], t[1]);
        return (int) Math.min(Integer.MAX_VALUE, sum);
    }

    /** Repeats of one title add a quarter of their time beyond the longest, capped at three times the longest. */
    static long repeatTerm(long longest, long total) {
        // Example: three 1200-tick cases give 1200 + 2400 / 4 = 1800. The cap of three times the
        // longest applies once the total passes nine times the longest: eleven such cases give
        // 1200 + 12000 / 4 = 4200, cut to 3600. A single case returns its own term.
        return Math.min(longest * 3, longest + (total - longest) / 4);
    }

    public boolean isWantedBy(UUID player, LawAuthority authority) {
        // Any case with at least one tick makes this true, and addCase never stores fewer than
        // one.
        return totalJailTicks(player, authority) > 0;
    }

    public boolean hasCase(UUID player, LawAuthority authority, String title) {
        if (authority == null || authority.isNone()) return false;
        for (Entry e : wantedOf(player)) {
            if (authority.equals(e.authority()) && e.title().equals(title)) return true;
        }
        return false;
    }

    /** How many grave offences (murder, jailbreak) {@code authority} holds against {@code player}. */
    public int graveCount(UUID player, LawAuthority authority) {
        if (authority == null || authority.isNone()) return 0;
        int n = 0;
        for (Entry e : wantedOf(player))
            if (authority.equals(e.authority()) && (e.crime() == Deed.MURDER || e.crime() == Deed.JAILBREAK)) n++;
        return n;
    }

    /** How many charges {@code authority} currently logs against {@code player}. */
    public int openCount(UUID player, LawAuthority authority) {
        if (authority == null || authority.isNone()) return 0;
        int n = 0;
        for (Entry e : wantedOf(player)) if (authority.equals(e.authority())) n++;
        return n;
    }

    /** True when {@code authority} has at least one case and every one of them is a theft. */
    public boolean onlyTheft(UUID player, LawAuthority authority) {
        if (authority == null || authority.isNone()) return false;
        boolean any = false;
        for (Entry e : wantedOf(player)) {
            if (!authority.equals(e.authority())) continue;
            // A single non-theft case from this authority ends the scan with false.
            if (!e.crime().theft()) return false;
            any = true;
        }
        return any;
    }

    /** Sum of {@code authority}'s live ransomable fines against {@code player}. */
    public int fineCost(UUID player, LawAuthority authority) {
        if (authority == null || authority.isNone()) return 0;
        int sum = 0;
        for (Entry e : wantedOf(player)) {
            // The sum is not capped here, while jail caps its ransom at 5000.
            if (authority.equals(e.authority()) && e.payable()) sum += e.ransom();
        }
        return sum;
    }

    /** Clears every ransomable charge from {@code authority} (paid in full). */
    public void payFine(UUID player, LawAuthority authority) {
        // Unpayable cases from the same authority remain, so the player can still be wanted after
        // paying.
        removeIf(player, e -> authority.equals(e.authority()) && e.payable());
    }

    public boolean isWantedAnywhere(UUID player) {
        return !wantedOf(player).isEmpty();
    }

    /** Summed jail ticks per player for {@code authority}'s cases. */
    public Map<UUID, Integer> wantedBy(LawAuthority authority) {
        Map<UUID, Integer> out = new HashMap<>();
        if (authority == null || authority.isNone()) return out;
        for (Map.Entry<UUID, List<Entry>> e : wanted.entrySet()) {
            long sum = 0;
            // Raw jailTicks are added with no per-title reduction, so this figure can exceed
            // totalJailTicks for the same player and authority.
            for (Entry en : e.getValue()) if (authority.equals(en.authority())) sum += en.jailTicks();
            if (sum > 0) out.put(e.getKey(), (int) Math.min(Integer.MAX_VALUE, sum));
        }
        return out;
    }

    /** Removes every case filed by {@code authority}; other authorities' cases remain. */
    public boolean pardon(UUID player, LawAuthority authority) {
        if (authority == null || authority.isNone()) return false;
        return removeIf(player, e -> authority.equals(e.authority()));
    }

    public boolean pardonAtPlace(UUID player, String placeKey) {
        // Matches by place key across all authorities.
        return removeIf(player, e -> e.placeKey().equals(placeKey));
    }

    private boolean removeIf(UUID player, Predicate<Entry> p) {
        List<Entry> l = wanted.get(player);
        if (l == null) return false;
        // An emptied list drops the player key, and the change callback fires only when something
        // was removed.
        boolean changed = l.removeIf(p);
        if (l.isEmpty()) wanted.remove(player);
        if (changed) m_77762_();
        return changed;
    }

    /**
     * Jails the player for {@code authority}. The ransom is the sum of that
     * authority's payable cases, capped at 5000, or none if any case is
     * unpayable; the cases are then cleared.
     */
    public void jail(UUID player, LawAuthority authority, String placeKey, String placeName, long untilGameTime) {
        // The ransom has to be summed before the cases are cleared below. Example: payable cases
        // of 150 and 250 give 400; any unpayable case resets the sum to 0 and stops the loop, so
        // no ransom is offered. The running sum stops at 5000.
        int ransom = 0;
        for (Entry entry : wantedOf(player)) {
            if (!entry.authority().equals(authority)) continue;
            if (!entry.payable()) { ransom = 0; break; }
            ransom = Math.min(5000, ransom + entry.ransom());
        }
        // A zero ransom removes any value left from an earlier sentence.
        if (ransom > 0) jailRansom.put(player, ransom);
        else jailRansom.remove(player);
        // removeIf signals a change only when cases were removed; the m_77762_ call after the
        // custody maps covers the case where there were none.
        removeIf(player, e -> authority.equals(e.authority()));
        // A new jailing overwrites any earlier custody for the player; the escape maps are
        // untouched.
        jailedUntil.put(player, untilGameTime);
        jailAuthority.put(player, authority);
        jailPlaceKey.put(player, placeKey);
        jailPlaceName.put(player, placeName);
        m_77762_();
    }

    /**
     * Ends every sentence that has run out, skipping escaped players. Returns the
     * released players with the authority that jailed them.
     */
    public Map<UUID, LawAuthority> settleServed(long now) {
        Map<UUID, LawAuthority> out = new HashMap<>();
        // Iterates a copy because jailedUntil is modified inside the loop. A sentence ends when
        // its time is at or before now, and players with an escape record are skipped and keep
        // their entries.
        for (Map.Entry<UUID, Long> e : new HashMap<>(jailedUntil).entrySet()) {
            if (e.getValue() > now || escapedFrom.containsKey(e.getKey())) continue;
            LawAuthority a = jailAuthority.remove(e.getKey());
            jailedUntil.remove(e.getKey());
            jailRansom.remove(e.getKey());
            jailPlaceKey.remove(e.getKey());
            jailPlaceName.remove(e.getKey());
            m_77762_();
            // A player whose authority entry is missing or NONE is released but not reported.
            if (a != null && !a.isNone()) out.put(e.getKey(), a);
        }
        return out;
    }

    public int ransom(UUID player, LawAuthority authority, long now) {
        // No ransom is offered to an escaped player, once the sentence time has passed, or to any
        // authority other than the jailing one.
        return escapedFrom.containsKey(player) || jailedUntil(player) <= now
                || !authority.equals(jailAuthority.get(player))
                ? 0 : jailRansom.getOrDefault(player, 0);
    }

    /** Ends custody; escape records are left alone. */
    public void releaseSentence(UUID player) {
        jailRansom.remove(player);
        jailedUntil.remove(player);
        jailAuthority.remove(player);
        jailPlaceKey.remove(player);
        jailPlaceName.remove(player);
        m_77762_();
    }

    /** Clamps a sentence to between 1 and 168000 ticks (seven game days). */
    public static int capSentence(long ticks) {
        // Example: 200000 becomes 168000, and 0 or a negative value becomes 1.
        return (int) Math.max(1, Math.min(168_000L, ticks));
    }

    public long jailedUntil(UUID player) { return jailedUntil.getOrDefault(player, 0L); }
    /** The authority the player escaped from, else the one currently holding them, else NONE. */
    public LawAuthority activeSentence(UUID player, long now) {
        LawAuthority esc = escapedFrom.get(player);
        if (esc != null) return esc;
        // A sentence at or before now counts as over even before settleServed clears it.
        if (jailedUntil(player) > now) {
            LawAuthority a = jailAuthority.get(player);
            if (a != null) return a;
        }
        return LawAuthority.NONE;
    }
    public String jailPlaceName(UUID player) {
        // Falls back to a generic name key when no custody place was recorded.
        return jailPlaceName.getOrDefault(player, "alvidor.city_generic");
    }
    /** The place key of the holding that jailed {@code player}. */
    public String jailPlaceKeyOf(UUID player) { return jailPlaceKey.get(player); }

    public void markEscaped(UUID player, LawAuthority authority, String placeKey, String placeName, long now) {
        if (authority == null || authority.isNone()) return;
        // A repeat escape from the same authority is ignored; by then jailedUntil is gone, so
        // recomputing would overwrite the debt with 0.
        if (authority.equals(escapedFrom.get(player))) return;
        // The debt is the unserved time: jailed until 5000 and escaping at 3800 owes 1200. A
        // player who is not jailed or is past the end owes 0.
        int debt = (int) Math.max(0, jailedUntil(player) - now);
        // jailedUntil and the ransom are dropped, but jailAuthority and the jail place stay, so
        // jailPlaceName still answers and activeSentence reports the escape authority.
        jailedUntil.remove(player);
        jailRansom.remove(player);
        escapedFrom.put(player, authority);
        escapedPlaceKey.put(player, placeKey);
        escapedPlaceName.put(player, placeName);
        escapeDebt.put(player, debt);
        m_77762_();
    }

    /** Sentence ticks the player still owes from an escape. */
    public int escapeDebtOf(UUID player) { return escapeDebt.getOrDefault(player, 0); }

    /** The escape debt, counted only when it is owed to {@code authority}. */
    public int escapeDebtTo(UUID player, LawAuthority authority) {
        // Returns 0 when the escape was from a different authority, even though escapeDebtOf still
        // reports the debt.
        return authority.equals(escapedFrom.get(player)) ? escapeDebtOf(player) : 0;
    }
    public boolean escapedFrom(UUID player, LawAuthority authority) {
        return authority.equals(escapedFrom.get(player));
    }

    public void clearEscape(UUID player) {
        // Only the four escape maps are cleared; custody maps are left as they are.
        escapedFrom.remove(player);
        escapedPlaceKey.remove(player);
        escapedPlaceName.remove(player);
        escapeDebt.remove(player);
        m_77762_();
    }

    /** Moves every case, custody, escape and offence record held by {@code from} over to {@code to}. */
    public void rekeyAuthority(LawAuthority from, LawAuthority to) {
        // Returns early without firing a change.
        if (from.equals(to)) return;
        for (List<Entry> entries : wanted.values()) {
            // Entry is an immutable record, so matching cases are rebuilt with only the authority
            // replaced.
            entries.replaceAll(entry -> entry.authority().equals(from)
                    ? new Entry(entry.placeKey(), entry.placeName(), to, entry.crime(), entry.time(), entry.expireAt(), entry.title(), entry.jailTicks(), entry.ransom(), entry.lethal())
                    : entry);
        }
        jailAuthority.replaceAll((id, authority) -> authority.equals(from) ? to : authority);
        escapedFrom.replaceAll((id, authority) -> authority.equals(from) ? to : authority);
        // Offence rows move under the new key, and a row already held under the key of to is
        // replaced by the moved row.
        for (Map<String, Dossier> docket : dossiers.values()) {
            Dossier row = docket.remove(from.key());
            if (row != null) docket.put(to.key(), row);
        }
        m_77762_();
    }

    /** Drops every case, custody, escape and offence record of the player. */
    public void clearAllForPlayer(UUID player) {
        // The |= operator evaluates every removal, unlike ||, so every map is cleared even after
        // the first hit; the callback fires once if any map held the player.
        boolean changed = wanted.remove(player) != null;
        changed |= jailedUntil.remove(player) != null;
        changed |= jailRansom.remove(player) != null;
        changed |= jailAuthority.remove(player) != null;
        changed |= jailPlaceKey.remove(player) != null;
        changed |= jailPlaceName.remove(player) != null;
        changed |= escapedFrom.remove(player) != null;
        changed |= escapedPlaceKey.remove(player) != null;
        changed |= escapedPlaceName.remove(player) != null;
        changed |= escapeDebt.remove(player) != null;
        changed |= dossiers.remove(player) != null;
        if (changed) m_77762_();
    }

    /**
     * Prunes cases whose expiry has passed. Returns the players whose case list
     * changed.
     */
    public Set<UUID> expireTick(long now) {
        Set<UUID> changed = new HashSet<>();
        Iterator<Map.Entry<UUID, List<Entry>>> it = wanted.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, List<Entry>> e = it.next();
            List<Entry> l = e.getValue();
            int before = l.size();
            // Cases that never lapse carry Long.MAX_VALUE and are skipped; the others are removed
            // at or after their expireAt tick.
            l.removeIf(en -> en.expireAt() != Long.MAX_VALUE && now >= en.expireAt());
            if (l.size() != before) {
                changed.add(e.getKey());
                // Removing through the iterator drops the player key without a
                // ConcurrentModificationException.
                if (l.isEmpty()) it.remove();
            }
        }
        if (!changed.isEmpty()) m_77762_();
        return changed;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        wanted.forEach((uuid, list) -> {
            CompoundTag p = new CompoundTag();
            p.m_128362_("Id", uuid);
            ListTag crimes = new ListTag();
            for (Entry e : list) {
                CompoundTag c = new CompoundTag();
                c.m_128359_("Place", e.placeKey());
                c.m_128359_("PlaceName", e.placeName());
                c.m_128359_("Auth", e.authority().key());
                c.m_128359_("Crime", e.crime().name());
                c.m_128356_("Time", e.time());
                c.m_128356_("Expire", e.expireAt());
                c.m_128359_("Title", e.title());
                c.m_128405_("Jail", e.jailTicks());
                c.m_128405_("Ransom", e.ransom());
                // Lethal is written only for lethal cases, and a missing flag loads as not lethal.
                if (e.lethal()) c.m_128379_("Lethal", true);
                crimes.add(c);
            }
            p.m_128365_("Crimes", crimes);
            players.add(p);
        });
        tag.m_128365_("Wanted", players);
        tag.m_128365_("Jailed", longMap(jailedUntil));
        CompoundTag ransom = new CompoundTag();
        jailRansom.forEach((id, count) -> ransom.m_128405_(id.toString(), count));
        tag.m_128365_("JailRansom", ransom);
        CompoundTag ja = new CompoundTag();
        jailAuthority.forEach((uuid, a) -> ja.m_128359_(uuid.toString(), a.key()));
        tag.m_128365_("JailAuth", ja);
        tag.m_128365_("JailPlaceKey", stringMap(jailPlaceKey));
        tag.m_128365_("JailPlaceName", stringMap(jailPlaceName));
        CompoundTag ea = new CompoundTag();
        escapedFrom.forEach((uuid, a) -> ea.m_128359_(uuid.toString(), a.key()));
        tag.m_128365_("EscapedAuth", ea);
        tag.m_128365_("EscapedPlaceKey", stringMap(escapedPlaceKey));
        tag.m_128365_("EscapedPlaceName", stringMap(escapedPlaceName));
        CompoundTag ed = new CompoundTag();
        escapeDebt.forEach((uuid, v) -> ed.m_128405_(uuid.toString(), v));
        tag.m_128365_("EscapeDebt", ed);
        ListTag dos = new ListTag();
        dossiers.forEach((uuid, m) -> {
            // Players whose dossier map is empty are not written.
            if (m.isEmpty()) return;
            CompoundTag p = new CompoundTag();
            p.m_128362_("Id", uuid);
            CompoundTag rows = new CompoundTag();
            m.forEach((authKey, d) -> {
                CompoundTag r = new CompoundTag();
                r.m_128405_("N", d.count());
                r.m_128356_("T", d.lastAt());
                rows.m_128365_(authKey, r);
            });
            p.m_128365_("Rows", rows);
            dos.add(p);
        });
        tag.m_128365_("Dossiers", dos);
        return tag;
    }

    /**
     * Writes each value under the player's UUID string, the form readStringMap parses back.
     */
    private static CompoundTag stringMap(Map<UUID, String> src) {
        CompoundTag t = new CompoundTag();
        src.forEach((uuid, v) -> t.m_128359_(uuid.toString(), v));
        return t;
    }

    /**
     * Long counterpart of stringMap, read back by readLongMap.
     */
    private static CompoundTag longMap(Map<UUID, Long> src) {
        CompoundTag t = new CompoundTag();
        src.forEach((uuid, v) -> t.m_128356_(uuid.toString(), v));
        return t;
    }

    public static CrimeData load(CompoundTag tag) {
        // The fresh instance keeps the no-op onChange until linkToLawBook is called.
        CrimeData d = new CrimeData();
        for (Tag t : tag.m_128437_("Wanted", 10)) {
            CompoundTag p = (CompoundTag) t;
            UUID id = p.m_128342_("Id");
            List<Entry> list = new ArrayList<>();
            for (Tag ct : p.m_128437_("Crimes", 10)) {
                CompoundTag c = (CompoundTag) ct;
                // The raw names NARKO_SPAWN and WEAPON_THREAT are checked before parsing because
                // legacy cases under them get their own jail and ransom below. Crimes that
                // Deed.parse cannot resolve are dropped.
                String original = c.m_128461_("Crime");
                boolean oldHeresy = original.equals("NARKO_SPAWN");
                boolean oldWeapon = original.equals("WEAPON_THREAT");
                Deed crime = Deed.parse(original);
                if (crime == null) continue;
                // Place key and name fall back to the City keys when the Place keys are absent.
                String placeKey = c.m_128441_("Place") ? c.m_128461_("Place") : c.m_128461_("City");
                String placeName = c.m_128441_("PlaceName") ? c.m_128461_("PlaceName") : c.m_128461_("CityName");
                LawAuthority auth = readAuthority(c, placeKey);
                // Cases with no resolvable authority are dropped.
                if (auth.isNone()) continue;
                // A case with no Title is legacy. Its jail and ransom come from the tables above,
                // and its title is built from the lower-cased crime name, so MURDER becomes
                // alvidor.crime.murder.
                boolean legacy = !c.m_128441_("Title");
                // NARKO_SPAWN legacy cases get 1200 ticks and no ransom, WEAPON_THREAT ones 1800
                // ticks and 150; other legacy crimes use the tables.
                int jail = legacy ? (oldHeresy ? 1200 : oldWeapon ? 1800 : legacyJail(crime)) : c.m_128451_("Jail");
                int ransom = legacy ? (oldHeresy ? 0 : oldWeapon ? 150 : legacyFine(crime)) : c.m_128451_("Ransom");
                // Without a stored expiry, a payable case lapses EXPIRE_TICKS after
                // it was filed; an unpayable one never lapses.
                long expireAt = c.m_128441_("Expire") ? c.m_128454_("Expire")
                        : ransom <= 0 ? Long.MAX_VALUE : c.m_128454_("Time") + EXPIRE_TICKS;
                list.add(new Entry(placeKey, placeName, auth, crime, c.m_128454_("Time"), expireAt,
                        legacy ? "alvidor.crime." + original.toLowerCase(Locale.ROOT) : c.m_128461_("Title"), jail, ransom, c.m_128471_("Lethal")));
            }
            // Players with no surviving cases get no key, the same rule removeIf keeps.
            if (!list.isEmpty()) d.wanted.put(id, list);
        }
        readLongMap(tag.m_128469_("Jailed"), d.jailedUntil);
        CompoundTag jailRansom = tag.m_128469_("JailRansom");
        // Keys that are not UUIDs are skipped by the uuid helper.
        for (String key : jailRansom.m_128431_()) uuid(key, id -> d.jailRansom.put(id, jailRansom.m_128451_(key)));
        // Older saves used city-named keys.
        readStringMap(tag.m_128469_(tag.m_128441_("JailPlaceKey") ? "JailPlaceKey" : "JailCityKey"), d.jailPlaceKey);
        readStringMap(tag.m_128469_(tag.m_128441_("JailPlaceName") ? "JailPlaceName" : "JailCityName"), d.jailPlaceName);
        CompoundTag ja = tag.m_128469_("JailAuth");
        // Authorities that parse to NONE are not restored.
        for (String k : ja.m_128431_()) uuid(k, u -> {
            LawAuthority a = LawAuthority.parse(ja.m_128461_(k));
            if (!a.isNone()) d.jailAuthority.put(u, a);
        });
        CompoundTag ea = tag.m_128469_("EscapedAuth");
        // EscapedAuth is also empty in a save that has no escapes; the legacy branch then finds
        // nothing under the EscapedCity keys.
        if (ea.m_128456_()) {
            // Older saves stored the escape as a settlement place key.
            CompoundTag old = tag.m_128469_("EscapedCity");
            for (String k : old.m_128431_()) uuid(k, u -> {
                LawAuthority a = fromLegacyPlaceKey(old.m_128461_(k));
                // The legacy place key also serves as the escape place key.
                if (!a.isNone()) { d.escapedFrom.put(u, a); d.escapedPlaceKey.put(u, old.m_128461_(k)); }
            });
            readStringMap(tag.m_128469_("EscapedCityName"), d.escapedPlaceName);
        } else {
            for (String k : ea.m_128431_()) uuid(k, u -> {
                LawAuthority a = LawAuthority.parse(ea.m_128461_(k));
                if (!a.isNone()) d.escapedFrom.put(u, a);
            });
            readStringMap(tag.m_128469_("EscapedPlaceKey"), d.escapedPlaceKey);
            readStringMap(tag.m_128469_("EscapedPlaceName"), d.escapedPlaceName);
        }
        CompoundTag ed = tag.m_128469_("EscapeDebt");
        for (String k : ed.m_128431_()) uuid(k, u -> d.escapeDebt.put(u, ed.m_128451_(k)));
        for (Tag t : tag.m_128437_("Dossiers", 10)) {
            CompoundTag p = (CompoundTag) t;
            CompoundTag rows = p.m_128469_("Rows");
            Map<String, Dossier> m = new HashMap<>();
            for (String authKey : rows.m_128431_()) {
                CompoundTag r = rows.m_128469_(authKey);
                m.put(authKey, new Dossier(r.m_128451_("N"), r.m_128454_("T")));
            }
            // Players with no dossier rows are not restored.
            if (!m.isEmpty()) d.dossiers.put(p.m_128342_("Id"), m);
        }
        // Escape debt is only kept alongside an escape record.
        d.escapeDebt.keySet().retainAll(d.escapedFrom.keySet());
        return d;
    }

    /**
     * Reads a case's authority: the Auth field, else a legacy Faction field,
     * else a legacy settlement place key.
     */
    private static LawAuthority readAuthority(CompoundTag c, String placeKey) {
        if (c.m_128441_("Auth")) return LawAuthority.parse(c.m_128461_("Auth"));
        if (c.m_128441_("Faction")) {
            try {
                // valueOf throws for names outside FactionId; that case, and a faction mapping to
                // NONE, fall through to the place key.
                FactionId f = FactionId.valueOf(c.m_128461_("Faction"));
                LawAuthority a = LawAuthority.of(f);
                if (!a.isNone()) return a;
            } catch (IllegalArgumentException ignored) {
            }
        }
        return fromLegacyPlaceKey(placeKey);
    }

    /** A legacy settlement place key names its owning player; map it to that player's authority. */
    private static LawAuthority fromLegacyPlaceKey(String placeKey) {
        // A null key, one without the settlement: prefix, or one with a malformed UUID after it
        // maps to NONE.
        if (placeKey != null && placeKey.startsWith("settlement:")) {
            try {
                return LawAuthority.ofPlayer(UUID.fromString(placeKey.substring("settlement:".length())));
            } catch (IllegalArgumentException ignored) {}
        }
        return LawAuthority.NONE;
    }

    private static void uuid(String key, Consumer<UUID> fn) {
        // Malformed keys are skipped without error, so one bad key does not stop the rest of a map
        // from loading.
        try { fn.accept(UUID.fromString(key)); } catch (IllegalArgumentException ignored) {}
    }

    private static void readStringMap(CompoundTag src, Map<UUID, String> dst) {
        for (String k : src.m_128431_()) uuid(k, u -> dst.put(u, src.m_128461_(k)));
    }

    private static void readLongMap(CompoundTag src, Map<UUID, Long> dst) {
        for (String k : src.m_128431_()) uuid(k, u -> dst.put(u, src.m_128454_(k)));
    }
}
