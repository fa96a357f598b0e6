/*
 * Holds one call to arms as plain mutable state and converts it to and from an NBT compound. save
 * writes the fixed fields, the optional place and the three participant collections as lists, and
 * load reads them back in the same shape. Because joined, pending and points are linked
 * collections, they iterate in insertion order, and a save followed by a load keeps that order.
 */
package com.alvidor.polity.treaty;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * One call to arms: an attacker, a victim, who has joined, who is still pending, and the points
 * each participant has earned.
 */
public final class Call {
    public final UUID id;
    public final String attacker;
    public final String victim;
    public final long at;

    /** Participants who have joined. */
    public final Set<String> joined = new LinkedHashSet<>();
    /** Joined participants still waiting, with a number each. */
    public final Map<String, Integer> pending = new LinkedHashMap<>();
    /** Points per participant. */
    public final Map<String, Integer> points = new LinkedHashMap<>();

    /** Optional place of the call, as x/z; saved only when set. */
    public boolean hasPlace;
    public int px;
    public int pz;

    public Call(UUID id, String attacker, String victim, long at) {
        this.id = id;
        this.attacker = attacker;
        this.victim = victim;
        this.at = at;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("id", id);
        t.m_128359_("attacker", attacker);
        t.m_128359_("victim", victim);
        t.m_128356_("at", at);
        if (hasPlace) {
            t.m_128385_("place", new int[]{px, pz});
        }
        ListTag j = new ListTag();
        for (String s : joined) {
            j.add(StringTag.m_129297_(s));
        }
        t.m_128365_("joined", j);
        ListTag p = new ListTag();
        // Each map entry becomes a small compound of k and v inside a list, so the entries are
        // written out in the map's iteration order and read back into it in that order.
        pending.forEach((k, v) -> {
            CompoundTag c = new CompoundTag();
            c.m_128359_("k", k);
            c.m_128405_("v", v);
            p.add(c);
        });
        t.m_128365_("pending", p);
        ListTag pt = new ListTag();
        points.forEach((k, v) -> {
            CompoundTag c = new CompoundTag();
            c.m_128359_("k", k);
            c.m_128405_("v", v);
            pt.add(c);
        });
        t.m_128365_("points", pt);
        return t;
    }

    public static Call load(CompoundTag t) {
        Call c = new Call(t.m_128342_("id"), t.m_128461_("attacker"),
                t.m_128461_("victim"), t.m_128454_("at"));
        // The place is written only when hasPlace is set; on load, any array that is not exactly
        // two ints leaves hasPlace false and px/pz at zero.
        int[] pl = t.m_128465_("place");
        if (pl.length == 2) {
            c.hasPlace = true;
            c.px = pl[0];
            c.pz = pl[1];
        }
        // Tag type 8 reads string elements and type 10 reads compounds, which is what the casts
        // below rely on; if a saved list repeats a key, the map keeps the last value and the set
        // ignores the repeat.
        for (Tag x : t.m_128437_("joined", 8)) {
            c.joined.add(x.m_7916_());
        }
        for (Tag x : t.m_128437_("pending", 10)) {
            CompoundTag e = (CompoundTag) x;
            c.pending.put(e.m_128461_("k"), e.m_128451_("v"));
        }
        for (Tag x : t.m_128437_("points", 10)) {
            CompoundTag e = (CompoundTag) x;
            c.points.put(e.m_128461_("k"), e.m_128451_("v"));
        }
        return c;
    }
}
