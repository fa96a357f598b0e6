/*
 * Stores one int per unordered pair of polities, keyed by both keys in sorted order joined by a
 * bar, so (a,b) and (b,a) hit the same entry. Row operations find a polity's pairs by splitting
 * every key at its first bar, which scans the whole map. rekey, copyRows and copyRowsAtLeast move
 * or duplicate one side's rows onto another. save and load write keys and values as an NBT list of
 * compounds.
 */
package com.alvidor.polity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Число на неупорядоченную пару сторон; ключ — «меньший|больший». */
public final class PairTable {

    private final Map<String, Integer> values = new HashMap<>();

    static String pairKey(PolityRef a, PolityRef b) {
        String ka = a.key();
        String kb = b.key();
        // Example: keys b and a give a|b in either argument order.
        return ka.compareTo(kb) <= 0 ? ka + '|' + kb : kb + '|' + ka;
    }

    public int get(PolityRef a, PolityRef b, int def) {
        Integer v = values.get(pairKey(a, b));
        return v == null ? def : v;
    }

    public boolean has(PolityRef a, PolityRef b) {
        return values.containsKey(pairKey(a, b));
    }

    public void put(PolityRef a, PolityRef b, int v) {
        values.put(pairKey(a, b), v);
    }

    public void remove(PolityRef a, PolityRef b) {
        values.remove(pairKey(a, b));
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** Все пары с участием {@code who}. */
    public void forEachOf(PolityRef who, BiConsumer<PolityRef, Integer> out) {
        // The whole map is scanned on each call; a pair matches when either half equals the key.
        String k = who.key();
        for (Map.Entry<String, Integer> e : values.entrySet()) {
            int bar = e.getKey().indexOf('|');
            String a = e.getKey().substring(0, bar);
            String b = e.getKey().substring(bar + 1);
            if (a.equals(k)) {
                out.accept(PolityRef.parse(b), e.getValue());
            } else if (b.equals(k)) {
                out.accept(PolityRef.parse(a), e.getValue());
            }
        }
    }

    /** from→to: пара from-X переезжает в to-X со значением. true при изменениях. */
    public boolean rekey(PolityRef from, PolityRef to) {
        // Rows are collected first, because calling remove or put while forEachOf iterates would
        // change the map under it.
        List<Map.Entry<PolityRef, Integer>> rows = new ArrayList<>();
        forEachOf(from, (o, v) -> rows.add(Map.entry(o, v)));
        if (rows.isEmpty()) {
            return false;
        }
        for (Map.Entry<PolityRef, Integer> r : rows) {
            remove(from, r.getKey());
        }
        for (Map.Entry<PolityRef, Integer> r : rows) {
            // A from-to pair would turn into to-to, so it is dropped instead of moved. The from-to
            // entry is still removed above.
            if (!r.getKey().equals(to)) {
                // put overwrites any existing to-X value.
                put(to, r.getKey(), r.getValue());
            }
        }
        return true;
    }

    /** Скопировать все пары {@code from} на {@code to}, не трогая source. */
    public void copyRows(PolityRef from, PolityRef to) {
        List<Map.Entry<PolityRef, Integer>> rows = new ArrayList<>();
        forEachOf(from, (o, v) -> rows.add(Map.entry(o, v)));
        for (Map.Entry<PolityRef, Integer> r : rows) {
            // Same skip as in rekey; source rows stay.
            if (!r.getKey().equals(to)) {
                put(to, r.getKey(), r.getValue());
            }
        }
    }

    /** Скопировать пары {@code from} на {@code to}, оставляя большее из значений. */
    public void copyRowsAtLeast(PolityRef from, PolityRef to) {
        List<Map.Entry<PolityRef, Integer>> rows = new ArrayList<>();
        forEachOf(from, (other, value) -> rows.add(Map.entry(other, value)));
        for (Map.Entry<PolityRef, Integer> row : rows) {
            if (!row.getKey().equals(to)) {
                // Example: from-X 5 and to-X 3 give to-X 5. With no to-X the default 0 applies, so
                // a from value of -2 is stored as 0.
                put(to, row.getKey(), Math.max(row.getValue(), get(to, row.getKey(), 0)));
            }
        }
    }

    /** Удалить все пары {@code who}; true, если что-то удалено. */
    public boolean removeAll(PolityRef who) {
        List<PolityRef> others = new ArrayList<>();
        forEachOf(who, (o, v) -> others.add(o));
        for (PolityRef o : others) {
            remove(who, o);
        }
        // Returns true when at least one pair was found and removed.
        return !others.isEmpty();
    }

    public ListTag save() {
        ListTag l = new ListTag();
        for (Map.Entry<String, Integer> e : values.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("k", e.getKey());
            t.m_128405_("v", e.getValue());
            l.add(t);
        }
        return l;
    }

    public void load(ListTag l) {
        // Existing entries are discarded before reading.
        values.clear();
        for (int i = 0; i < l.size(); i++) {
            CompoundTag t = l.m_128728_(i);
            String k = t.m_128461_("k");
            int bar = k.indexOf('|');
            // Skips keys with no bar or with an empty first half.
            if (bar <= 0) {
                continue;
            }
            PolityRef a = PolityRef.parse(k.substring(0, bar));
            PolityRef b = PolityRef.parse(k.substring(bar + 1));
            // none sides and self-pairs are dropped. put re-sorts the pair, so keys saved in
            // either order load the same way.
            if (!a.isNone() && !b.isNone() && !a.equals(b)) {
                put(a, b, t.m_128451_("v"));
            }
        }
    }

    public static PairTable read(CompoundTag tag, String key) {
        PairTable p = new PairTable();
        if (tag.m_128441_(key)) {
            // 10 is the NBT compound tag id, so only compound elements are read.
            p.load(tag.m_128437_(key, 10));
        }
        return p;
    }

    /** Снимок значений. */
    Map<String, Integer> snapshot() {
        // A copy, so later changes to the table do not show in it.
        return new HashMap<>(values);
    }
}
