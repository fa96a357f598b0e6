package com.alvidor.polity.treaty;

import com.alvidor.factions.FactionId;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** All treaties, offers, calls and hostility/offer timestamps, stored on the overworld. */
public final class TreatyBook extends SavedData {
    /**
     * Storage name under which the book is saved and looked up; renaming it leaves existing saves
     * unread.
     */
    private static final String NAME = "kenshi_treaties";

    /** ENDED treaties are kept this long (in ticks after endedAt), then pruned. */
    static final long KEEP_ENDED = 72000L;

    private final Map<UUID, Treaty> treaties = new LinkedHashMap<>();
    private final Map<UUID, Offer> offers = new LinkedHashMap<>();
    /** Calls to arms by id — see {@link Call}. */
    private final Map<UUID, Call> calls = new LinkedHashMap<>();
    /** Last recorded day; -1 until set. */
    private long lastDay = -1;
    /** {@code "<player>><faction>"} → game time that hostility was last recorded. */
    private final Map<String, Long> hostile = new HashMap<>();
    /** canonical pair key → game time of the last treaty offer between them. */
    private final Map<String, Long> lastOffer = new HashMap<>();

    /** Index of live ({@link Treaty#live}) treaties by normalised side pair ({@link #pairOf}).
     *  Not persisted — rebuilt in {@link #reindex}. */
    private final Long2ObjectOpenHashMap<Treaty> index = new Long2ObjectOpenHashMap<>();

    /** Side id for a normalised key: player → +id, faction → −(ordinal+1), anything else → 0. */
    static int sideOf(String k) {
        // "pf:12" gives 12 and "f:X" gives -(ordinal+1), so the first faction is -1 and never 0. A
        // bad number or unknown faction throws IllegalArgumentException and falls through to 0.
        try {
            if (k.startsWith("pf:")) return Integer.parseInt(k.substring(3));
            if (k.startsWith("f:")) return -(FactionId.valueOf(k.substring(2)).ordinal() + 1);
        } catch (IllegalArgumentException ignored) { }
        return 0;
    }

    /** Canonical long pair key — order-independent (min/max before packing). */
    public static long pairOf(int a, int b) {
        // Sorting first makes the key order-free. Masking hi stops a negative value sign-extending
        // over lo: pairOf(5, -1) and pairOf(-1, 5) both give 0xFFFFFFFF00000005.
        int lo = Math.min(a, b), hi = Math.max(a, b);
        return (((long) lo) << 32) | (hi & 0xFFFFFFFFL);
    }

    /** The currently live treaty between two normalised sides (either order), or null. */
    @Nullable
    public Treaty live(int ia, int ib) {
        // A 0 side came from an unparseable key, so it never matches a treaty.
        if (ia == 0 || ib == 0 || index.isEmpty()) return null;
        return index.get(pairOf(ia, ib));
    }

    /** True iff any live treaty exists. */
    public boolean anyLive() { return !index.isEmpty(); }

    public static TreatyBook get(ServerLevel level) {
        // Always resolves to the overworld, so every dimension shares one book.
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(TreatyBook::load, TreatyBook::new, NAME);
    }

    /**
     * These return fresh lists, so callers may iterate them while the book is being changed.
     */
    public List<Treaty> all() { return new ArrayList<>(treaties.values()); }
    public List<Offer> offers() { return new ArrayList<>(offers.values()); }
    @Nullable public Treaty byId(UUID id) { return treaties.get(id); }
    public List<Call> calls() { return new ArrayList<>(calls.values()); }
    @Nullable public Call call(UUID id) { return calls.get(id); }

    public void addCall(Call c) {
        calls.put(c.id, c);
        m_77762_();
    }

    /** Whether any call younger than {@link #KEEP_ENDED} still has an unanswered entry. */
    public boolean hasOpenCalls(long now) {
        if (calls.isEmpty()) return false;
        // A pending value of 0 marks an unanswered entry. A call at tick 1000 counts until tick
        // 73000, yet prune keeps it stored until 144000.
        for (Call c : calls.values())
            if (now - c.at <= TreatyBook.KEEP_ENDED && c.pending.containsValue(0)) return true;
        return false;
    }

    public long lastDay() { return lastDay; }
    public void lastDay(long d) { this.lastDay = d; m_77762_(); }
    @Nullable public Offer offer(UUID id) { return offers.get(id); }
    /** The currently live treaty between two normalised keys, or null. */
    @Nullable public Treaty live(String subject, String counterparty) {
        return live(sideOf(subject), sideOf(counterparty));
    }
    /** Last game time this player was recorded hostile to this faction ({@code -1} = never). */
    public long lastHostile(String playerExt, String factionName) {
        // Key format is player, '>', faction, the same one noteHostile writes.
        return hostile.getOrDefault(playerExt + ">" + factionName, -1L);
    }
    /** Game time of the last offer between this pair ({@code -1000000} = never) — order-free. */
    public long lastOffer(String a, String b) {
        // The large negative default makes a pair that never traded offers look older than any
        // cooldown.
        return lastOffer.getOrDefault(pairKey(a, b), -1_000_000L);
    }

    /**
     * reindex also marks the book dirty, so no separate mark is needed here.
     */
    public void add(Treaty t) {
        treaties.put(t.id, t);
        reindex();
    }

    public void addOffer(Offer o) {
        offers.put(o.id, o);
        // Kept after the offer is removed or pruned; lastOffer entries are never dropped.
        lastOffer.put(pairKey(o.from, o.to), o.at);
        m_77762_();
    }

    public void removeOffer(UUID id) {
        if (offers.remove(id) != null) m_77762_();
    }

    public void noteHostile(String playerExt, String factionName, long now) {
        hostile.put(playerExt + ">" + factionName, now);
        m_77762_();
    }

    /** A treaty's state was just mutated — rebuild the live index. */
    public void changed() { reindex(); }

    /** Enforce {@link #KEEP_ENDED} + treaty-offer TTL; returns true if anything was removed. */
    public boolean prune(long now, long offerTtl) {
        // An ENDED treaty with endedAt 100 goes at tick 72101 or later. Treaties in other states
        // are never pruned.
        boolean ch = treaties.values().removeIf(t -> t.state == Treaty.State.ENDED && now - t.endedAt > KEEP_ENDED);
        // Offers age from their creation time, whatever became of them.
        ch |= offers.values().removeIf(o -> now - o.at > offerTtl);
        // Calls expire after twice KEEP_ENDED.
        ch |= calls.values().removeIf(c -> now - c.at > KEEP_ENDED * 2);
        if (ch) { reindex(); m_77762_(); }
        return ch;
    }

    /** Rebuild the side-pair index of live treaties. */
    private void reindex() {
        // Full rebuild. Callers must go through add, changed or prune after any treaty change, or
        // live() returns stale results.
        index.clear();
        for (Treaty t : treaties.values()) {
            if (!t.live()) continue;
            // The side ids are cached on the treaty as well as used for the key.
            t.ia = sideOf(t.a); t.ib = sideOf(t.b);
            if (t.ia == 0 || t.ib == 0) continue;   // malformed key — can never match a pair
            // If two live treaties share a pair, the later one in insertion order wins.
            index.put(pairOf(t.ia, t.ib), t);
        }
        // Runs on every rebuild, including during load, which then clears the flag.
        m_77762_();
    }

    /** Order-independent pair key. */
    static String pairKey(String a, String b) {
        // Sorting makes the key order-free: ("b","a") and ("a","b") both give "a|b".
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    /** Persist treaties, offers, calls, lastDay, hostile and lastOffer. */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag ts = new ListTag();
        for (Treaty t : treaties.values()) ts.add(t.save());
        tag.m_128365_("treaties", ts);
        ListTag os = new ListTag();
        for (Offer o : offers.values()) os.add(o.save());
        tag.m_128365_("offers", os);
        ListTag cs = new ListTag();
        for (Call c : calls.values()) cs.add(c.save());
        tag.m_128365_("calls", cs);
        tag.m_128356_("lastDay", lastDay);
        ListTag hs = new ListTag();
        hostile.forEach((k, v) -> { CompoundTag e = new CompoundTag(); e.m_128359_("k", k); e.m_128356_("v", v); hs.add(e); });
        tag.m_128365_("hostile", hs);
        ListTag ls = new ListTag();
        lastOffer.forEach((k, v) -> { CompoundTag e = new CompoundTag(); e.m_128359_("k", k); e.m_128356_("v", v); ls.add(e); });
        tag.m_128365_("lastOffer", ls);
        return tag;
    }

    /** Rebuild a {@link TreatyBook} from {@code tag} — the loader used by {@link #get}. */
    public static TreatyBook load(CompoundTag tag) {
        TreatyBook b = new TreatyBook();
        // 10 is the compound tag type; a list missing from an older save reads as empty.
        for (Tag t : tag.m_128437_("treaties", 10)) {
            Treaty tr = Treaty.load((CompoundTag) t);
            b.treaties.put(tr.id, tr);
        }
        for (Tag t : tag.m_128437_("offers", 10)) {
            Offer o = Offer.load((CompoundTag) t);
            b.offers.put(o.id, o);
        }
        for (Tag t : tag.m_128437_("calls", 10)) {
            Call c = Call.load((CompoundTag) t);
            b.calls.put(c.id, c);
        }
        // Saves without lastDay keep the -1 "unset" value.
        b.lastDay = tag.m_128441_("lastDay") ? tag.m_128454_("lastDay") : -1;
        for (Tag t : tag.m_128437_("hostile", 10)) {
            CompoundTag c = (CompoundTag) t; b.hostile.put(c.m_128461_("k"), c.m_128454_("v"));
        }
        for (Tag t : tag.m_128437_("lastOffer", 10)) {
            CompoundTag c = (CompoundTag) t; b.lastOffer.put(c.m_128461_("k"), c.m_128454_("v"));
        }
        b.reindex();   // rebuild the live index from the freshly loaded treaties
        b.m_77760_(false);   // loading is not a mutation
        return b;
    }
}
