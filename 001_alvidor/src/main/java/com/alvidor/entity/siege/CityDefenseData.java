package com.alvidor.entity.siege;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-owned store of per-city defense state, persisted via SavedData and
 * keyed by the city's name. Records that carry nothing are not written.
 */
public final class CityDefenseData extends SavedData {
    /**
     * Name under which this data is saved; changing it leaves data saved under the old name
     * unread.
     */
    private static final String KEY = "kenshi_city_defense";

    /** One city's persisted state. */
    public static final class Rec {
        /** peak ring garrison observed. */
        public int garrisonPeak = 0;
        /** Last-Stand latch. */
        public boolean lastStand = false;
        /** rout latch. */
        public boolean routed = false;
        /** latch: this city has been under siege at least once. */
        public boolean besieged = false;
        /** next game time at which the city may launch a sally. */
        public long sallyNext = 0L;
        /** latch: the defenders' assault-melee detachment was already seeded. */
        public boolean assaultMeleeDone = false;
        /** persisted home-defense reserve pool (mob tags). */
        public final List<CompoundTag> reservePool = new ArrayList<>();
        /** persisted hidden neutrals (mob tags). */
        public final List<CompoundTag> hiddenNeutrals = new ArrayList<>();
        /** stockpile counters: total / committed / releases. */
        public int poolTotal = 0;
        public int poolCommitted = 0;
        public int poolReleases = 0;
        public int poolReleasing = 0;
        /** slaughter-streak state. */
        public long lastSlaughter = 0L;
        public int slaughterKills = 0;
        @Nullable public UUID slaughterBy = null;
        public int slaughterPeak = 0;

        /** Reset the per-owner state when the city changes hands. */
        public void newOwner() {
            // Only the per-owner fields are reset; besieged, sallyNext, lastSlaughter, both
            // mob-tag lists and the pool counters carry over to the new owner.
            garrisonPeak = 0;
            lastStand = false;
            routed = false;
            assaultMeleeDone = false;
            slaughterKills = 0;
            slaughterBy = null;
            slaughterPeak = 0;
        }
    }

    private final Map<String, Rec> recs = new HashMap<>();

    /** Get or create the rec for a city name (creation does not itself mark dirty). */
    public Rec rec(String key) {
        // Callers that change a rec must call dirty() themselves, or the change may not be saved.
        return recs.computeIfAbsent(key, k -> new Rec());
    }

    /**
     * Re-key every city's slaughterBy from one owner id to another; marks the
     * data dirty if anything changed.
     */
    public void rekeySlaughterBy(java.util.UUID from, java.util.UUID to) {
        boolean changed = false;
        for (Rec r : recs.values()) {
            // A rec with no slaughterBy never matches, because equals(null) is false; a null from
            // throws.
            if (from.equals(r.slaughterBy)) { r.slaughterBy = to; changed = true; }
        }
        if (changed) {
            m_77762_();
        }
    }

    /** Mark the data modified so it is written on the next save. */
    public void dirty() {
        m_77762_();
    }

    /** Load-or-create the city-defense data, stored on the overworld. */
    public static CityDefenseData get(ServerLevel level) {
        // The same instance serves every level passed in, so city names are the only key and must
        // not repeat across dimensions.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(CityDefenseData::load, CityDefenseData::new, KEY);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag cities = new CompoundTag();
        for (Map.Entry<String, Rec> e : recs.entrySet()) {
            Rec r = e.getValue();
            // skip recs that carry nothing
            if (r.garrisonPeak == 0 && !r.lastStand && !r.routed && !r.besieged
                    && r.sallyNext == 0L && !r.assaultMeleeDone && r.lastSlaughter == 0L
                    && r.reservePool.isEmpty() && r.hiddenNeutrals.isEmpty() && r.poolTotal == 0) {
                continue;
            }
            CompoundTag t = new CompoundTag();
            t.m_128405_("peak", r.garrisonPeak);
            t.m_128379_("lastStand", r.lastStand);
            t.m_128379_("routed", r.routed);
            t.m_128379_("besieged", r.besieged);
            t.m_128356_("sallyNext", r.sallyNext);
            t.m_128379_("assaultMeleeDone", r.assaultMeleeDone);
            t.m_128365_("reservePool", foldList(r.reservePool));
            t.m_128365_("hiddenNeutrals", foldList(r.hiddenNeutrals));
            t.m_128405_("poolTotal", r.poolTotal);
            t.m_128405_("poolCommitted", r.poolCommitted);
            t.m_128405_("poolReleases", r.poolReleases);
            t.m_128405_("poolReleasing", r.poolReleasing);
            t.m_128356_("lastSlaughter", r.lastSlaughter);
            t.m_128405_("slaughterKills", r.slaughterKills);
            // Written only when set; load reads an absent key back as null.
            if (r.slaughterBy != null) {
                t.m_128362_("slaughterBy", r.slaughterBy);
            }
            t.m_128405_("slaughterPeak", r.slaughterPeak);
            cities.m_128365_(e.getKey(), t);
        }
        tag.m_128365_("Cities", cities);
        return tag;
    }

    public static CityDefenseData load(CompoundTag tag) {
        CityDefenseData d = new CityDefenseData();
        CompoundTag cities = tag.m_128469_("Cities");
        // Fields absent from a saved city read as zero or false.
        for (String k : cities.m_128431_()) {
            CompoundTag t = cities.m_128469_(k);
            Rec r = new Rec();
            r.garrisonPeak = t.m_128451_("peak");
            r.lastStand = t.m_128471_("lastStand");
            r.routed = t.m_128471_("routed");
            r.besieged = t.m_128471_("besieged");
            r.sallyNext = t.m_128454_("sallyNext");
            r.assaultMeleeDone = t.m_128471_("assaultMeleeDone");
            // 10 = compound tag type
            r.reservePool.addAll(unfoldList(t.m_128437_("reservePool", 10)));
            r.hiddenNeutrals.addAll(unfoldList(t.m_128437_("hiddenNeutrals", 10)));
            r.poolTotal = t.m_128451_("poolTotal");
            r.poolCommitted = t.m_128451_("poolCommitted");
            r.poolReleases = t.m_128451_("poolReleases");
            r.poolReleasing = t.m_128451_("poolReleasing");
            r.lastSlaughter = t.m_128454_("lastSlaughter");
            r.slaughterKills = t.m_128451_("slaughterKills");
            r.slaughterBy = t.m_128403_("slaughterBy") ? t.m_128342_("slaughterBy") : null;
            r.slaughterPeak = t.m_128451_("slaughterPeak");
            d.recs.put(k, r);
        }
        return d;
    }

    /** Fold a tag list into a ListTag wrapper (save side). */
    private static ListTag foldList(List<CompoundTag> in) {
        ListTag out = new ListTag();
        out.addAll(in);
        return out;
    }

    /** Unfold a ListTag wrapper into raw compound tags (load side). */
    private static List<CompoundTag> unfoldList(ListTag in) {
        List<CompoundTag> out = new ArrayList<>();
        for (Tag t : in) {
            // Entries that are not compound tags are dropped silently.
            if (t instanceof CompoundTag c) out.add(c);
        }
        return out;
    }
}
