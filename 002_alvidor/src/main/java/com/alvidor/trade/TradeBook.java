package com.alvidor.trade;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The trade ledger: kats in and kats out per {@link Ledger.Source}, lifetime and for the
 * current day, plus per-root turnover and law income. Kept as {@link SavedData} so it
 * survives save/reload.
 */
public final class TradeBook extends SavedData {
    private static final String KEY = "kenshi_trade";

    /**
     * Each source maps to [in, out].
     */
    private final Map<Ledger.Source, long[]> total = new EnumMap<>(Ledger.Source.class);
    private final Map<Ledger.Source, long[]> today = new EnumMap<>(Ledger.Source.class);
    /**
     * The day that "today" belongs to; -1 until the first flow.
     */
    private long day = -1L;

    public static TradeBook get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(TradeBook::load, TradeBook::new, KEY);
    }

    /**
     * "Today" rolls over only here, on the first nonzero flow of a new day. Until then, the today
     * readers show the last active day's figures.
     */
    void flow(ServerLevel level, Ledger.Source s, long in, long out) {
        if (in == 0 && out == 0) return;
        long d = level.m_46468_() / 24000L;
        if (d != day) { day = d; today.clear(); }
        long[] t = total.computeIfAbsent(s, k -> new long[2]);
        t[0] += in; t[1] += out;
        long[] x = today.computeIfAbsent(s, k -> new long[2]);
        x[0] += in; x[1] += out;
        m_77762_();
    }

    /** Lifetime turnover credited to this root. */
    public long turnover(UUID root) { return turnover.getOrDefault(root, 0L); }

    private final Map<UUID, Long> turnover = new HashMap<>();

    /** Law income per root: passage fees and tariffs a holding earned.
     *  {@code [day of today, earned today, earned yesterday]}. */
    private final Map<UUID, long[]> law = new HashMap<>();

    /** Credit law income to a root for today. */
    public static void lawIncome(ServerLevel level, UUID root, long kats) {
        if (kats <= 0) return;
        TradeBook b = get(level);
        long d = level.m_46468_() / 24000L;
        // A root seen for the first time starts on today with nothing earned.
        long[] v = b.law.computeIfAbsent(root, k -> new long[]{d, 0, 0});
        b.rollLaw(v, d);
        v[1] += kats;
        b.m_77762_();
    }

    /** Today's and yesterday's law income for a root. */
    public long[] lawIncome(ServerLevel level, UUID root) {
        long[] v = law.get(root);
        if (v == null) return new long[]{0, 0};
        rollLaw(v, level.m_46468_() / 24000L);
        return new long[]{v[1], v[2]};
    }

    /**
     * Moving to the very next day shifts today's sum into yesterday; a longer gap clears both. Day
     * 5 with 40 earned reads [6, 0, 40] on day 6, and [8, 0, 0] on day 8.
     */
    private void rollLaw(long[] v, long d) {
        if (v[0] == d) return;
        v[2] = v[0] == d - 1 ? v[1] : 0;
        v[1] = 0;
        v[0] = d;
        m_77762_();
    }

    /** Adds to a root's lifetime turnover. */
    public void addTurnover(UUID root, long kats) {
        if (kats <= 0) return;
        turnover.merge(root, kats, Long::sum);
        m_77762_();
    }

    /**
     * A source with no entry reads 0; the default array is not stored.
     */
    public long totalIn(Ledger.Source s) { return total.getOrDefault(s, new long[2])[0]; }
    public long totalOut(Ledger.Source s) { return total.getOrDefault(s, new long[2])[1]; }
    public long todayIn(Ledger.Source s) { return today.getOrDefault(s, new long[2])[0]; }
    public long todayOut(Ledger.Source s) { return today.getOrDefault(s, new long[2])[1]; }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("day", day);
        tag.m_128365_("total", write(total));
        tag.m_128365_("today", write(today));
        CompoundTag t = new CompoundTag();
        turnover.forEach((k, v) -> t.m_128356_(k.toString(), v));
        tag.m_128365_("turnover", t);
        CompoundTag l = new CompoundTag();
        law.forEach((k, v) -> l.m_128388_(k.toString(), v));
        tag.m_128365_("law", l);
        return tag;
    }

    private static CompoundTag write(Map<Ledger.Source, long[]> m) {
        CompoundTag t = new CompoundTag();
        m.forEach((k, v) -> t.m_128388_(k.name(), v));
        return t;
    }

    private static void read(CompoundTag t, Map<Ledger.Source, long[]> into) {
        for (String k : t.m_128431_()) {
            try {
                long[] v = t.m_128467_(k);
                if (v.length == 2) into.put(Ledger.Source.valueOf(k), v);
            } catch (IllegalArgumentException ignored) { /* a source we no longer know */ }
        }
    }

    public static TradeBook load(CompoundTag tag) {
        TradeBook b = new TradeBook();
        // Without a stored day, the first flow starts a fresh "today".
        b.day = tag.m_128441_("day") ? tag.m_128454_("day") : -1;
        read(tag.m_128469_("total"), b.total);
        read(tag.m_128469_("today"), b.today);
        CompoundTag t = tag.m_128469_("turnover");
        for (String k : t.m_128431_()) {
            try { b.turnover.put(UUID.fromString(k), t.m_128454_(k)); }
            catch (IllegalArgumentException ignored) { /* a root key we can no longer read */ }
        }
        CompoundTag l = tag.m_128469_("law");
        for (String k : l.m_128431_()) {
            long[] v = l.m_128467_(k);
            // Only [day, today, yesterday] triples with a readable UUID key are loaded.
            try { if (v.length == 3) b.law.put(UUID.fromString(k), v); }
            catch (IllegalArgumentException ignored) {}
        }
        return b;
    }
}
