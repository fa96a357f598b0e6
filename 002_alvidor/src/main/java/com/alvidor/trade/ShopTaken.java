package com.alvidor.trade;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * How much of each town's shops the company has already bought today. City chests are
 * finite and restock with the next day; without this ledger the stock view would re-list
 * the same stack all day.
 *
 * Days run off the level clock, so an entry from an earlier day simply counts as nothing
 * taken.
 */
public final class ShopTaken extends SavedData {

    private static final String KEY = "kenshi_shop_taken";

    /** "cityKey|itemKey" -> [day, taken]. One day's bucket per entry, overwritten on
     *  touch: this grows with the set of goods traded, not with time. */
    private final Map<String, long[]> taken = new HashMap<>();

    public static ShopTaken get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(ShopTaken::load, ShopTaken::new, KEY);
    }

    /**
     * Returns the count bought today. An entry stamped with any other day reads 0.
     */
    public int of(String city, String item, long day) {
        long[] v = taken.get(city + "|" + item);
        return v != null && v[0] == day ? (int) v[1] : 0;
    }

    /**
     * A differing stored day starts a fresh bucket, dropping the old day's count. Zero or negative
     * amounts change nothing.
     */
    public void add(String city, String item, long day, int n) {
        if (n <= 0) return;
        String k = city + "|" + item;
        long[] v = taken.get(k);
        if (v != null && v[0] == day) v[1] += n; else taken.put(k, new long[]{day, n});
        m_77762_();
    }

    /** Un-take: goods put back on the shelf the same day. */
    public void give(String city, String item, long day, int n) {
        long[] v = taken.get(city + "|" + item);
        if (v == null || v[0] != day || n <= 0) return;
        v[1] = Math.max(0, v[1] - n);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag t = new CompoundTag();
        taken.forEach((k, v) -> t.m_128388_(k, v));
        tag.m_128365_("taken", t);
        return tag;
    }

    /**
     * Entries that are not a [day, taken] pair are dropped on load.
     */
    public static ShopTaken load(CompoundTag tag) {
        ShopTaken d = new ShopTaken();
        CompoundTag t = tag.m_128469_("taken");
        for (String k : t.m_128431_()) {
            long[] v = t.m_128467_(k);
            if (v.length == 2) d.taken.put(k, v);
        }
        return d;
    }
}
