package com.alvidor.animal.wild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** World-persistent wildlife memory: per wild group, how many members are
 *  still alive after deaths (regrowing one a day), and each member's last
 *  recorded wounds as raw {@link com.alvidor.combat.limb.LimbHealthData}
 *  tags, handed back when the group spawns again. */
public final class WildlifeData extends SavedData {

    private static final String KEY = "alvidor_wildlife";
    /**
     * One game day in ticks, the length of a Minecraft day. Every day count in this class is whole
     * days by integer division.
     */
    public static final long DAY = 24000L;
    /** Game days an emptied group stays dead before it replenishes. */
    public static final int EMPTY_DAYS = 2;

    /**
     * left is how many clan members were counted alive at the latest death. since is that death's
     * game time.
     */
    private record Loss(int left, long since) { }

    private final Map<Long, Loss> losses = new HashMap<>();

    private record Wounds(Map<UUID, net.minecraft.nbt.CompoundTag> limbs, long since) { }

    /** Last recorded wounds per group member. */
    private final Map<Long, Wounds> wounds = new HashMap<>();

    public static final int HEAL_DAYS = 1;

    public static WildlifeData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(WildlifeData::load, WildlifeData::new, KEY);
    }

    /** Live members for a group, regrowing one per day, or all at once after {@link #EMPTY_DAYS} when wiped out. */
    public int alive(long group, int full, long now) {
        Loss l = losses.get(group);
        if (l == null) return full;
        // Only whole days count. With full 6, left 2 and 3.5 days elapsed, n = min(6, 2 + 3) = 5.
        long days = (now - l.since) / DAY;
        int n;
        if (l.left <= 0) {
            // A wiped clan stays at 0 for EMPTY_DAYS, then returns complete in one step instead of
            // regrowing one a day.
            n = days >= EMPTY_DAYS ? full : 0;
        } else {
            n = (int) Math.min(full, l.left + days);
        }
        // Once back to full the entry is dropped and later calls return full via the null check.
        // This read therefore changes saved state.
        if (n >= full) { losses.remove(group); m_77762_(); }
        return n;
    }

    /** Records one member's wounds; null frees the member's entry.
     *  Marks the data dirty only on change. */
    public void noteWounds(long group, UUID id, @Nullable net.minecraft.nbt.CompoundTag limbs, long now) {
        Wounds w = wounds.get(group);
        if (limbs == null) {
            if (w != null && w.limbs.remove(id) != null) {
                if (w.limbs.isEmpty()) wounds.remove(group);
                m_77762_();
            }
            return;
        }
        // LinkedHashMap keeps insertion order. takeWounds returns the entries in that order, and
        // spawn applies them to members by position.
        if (w == null) { w = new Wounds(new LinkedHashMap<>(), now); wounds.put(group, w); }
        if (limbs.equals(w.limbs.get(id))) return; // unchanged: nothing to save
        w.limbs.put(id, limbs);
        // Records are immutable, so a new one is stored to carry the new time.
        wounds.put(group, new Wounds(w.limbs, now)); // a change restarts the timer
        m_77762_();
    }

    /** Removes and returns the group's recorded wounds; empty when they are
     *  older than a day. */
    public List<net.minecraft.nbt.CompoundTag> takeWounds(long group, long now) {
        // The entry is removed and the data marked dirty even when it is too old to use, so stale
        // wounds never reach a later spawn.
        Wounds w = wounds.remove(group);
        if (w == null) return List.of();
        m_77762_();
        if (now - w.since > DAY) {
            return List.of();
        }
        return new ArrayList<>(w.limbs.values());
    }

    public void onDeath(long group, int others, long now) {
        // This overwrites any earlier loss, so regrowth restarts from the latest death's count and
        // time. A negative count becomes 0, which means wiped out.
        losses.put(group, new Loss(Math.max(0, others), now));
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag out) {
        CompoundTag m = new CompoundTag();
        for (var e : losses.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("Left", e.getValue().left);
            t.m_128356_("Since", e.getValue().since);
            m.m_128365_(Long.toString(e.getKey()), t);
        }
        out.m_128365_("Losses", m);
        CompoundTag wt = new CompoundTag();
        for (var e : wounds.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Since", e.getValue().since);
            CompoundTag l = new CompoundTag();
            for (var b : e.getValue().limbs.entrySet()) l.m_128365_(b.getKey().toString(), b.getValue());
            t.m_128365_("Limbs", l);
            wt.m_128365_(Long.toString(e.getKey()), t);
        }
        out.m_128365_("Wounds", wt);
        return out;
    }

    public static WildlifeData load(CompoundTag tag) {
        WildlifeData d = new WildlifeData();
        CompoundTag m = tag.m_128469_("Losses");
        for (String k : m.m_128431_()) {
            try {
                CompoundTag t = m.m_128469_(k);
                // Keys are group ids written with Long.toString. An entry whose key does not parse
                // is skipped.
                d.losses.put(Long.parseLong(k), new Loss(t.m_128451_("Left"), t.m_128454_("Since")));
            } catch (NumberFormatException ignored) { }
        }
        CompoundTag wt = tag.m_128469_("Wounds");
        for (String k : wt.m_128431_()) {
            try {
                CompoundTag t = wt.m_128469_(k);
                CompoundTag l = t.m_128469_("Limbs");
                Map<UUID, net.minecraft.nbt.CompoundTag> limbs = new LinkedHashMap<>();
                for (String u : l.m_128431_()) limbs.put(UUID.fromString(u), l.m_128469_(u));
                // NumberFormatException is a subclass of IllegalArgumentException, so one catch
                // covers both a bad group id and a bad member UUID. Either one drops all of that
                // group's wounds.
                d.wounds.put(Long.parseLong(k), new Wounds(limbs, t.m_128454_("Since")));
            } catch (IllegalArgumentException ignored) { }
        }
        return d;
    }
}
