/*
 * Keeps per-city defense records, keyed by a city string, in one saved-data object held in the
 * overworld's data storage so the state survives reloads. Callers fetch the object with get, look
 * up or create a record with rec, change its public fields directly and then call dirty so the
 * next save writes it. Saving writes only records that differ from a fresh Rec in some field, and
 * loading rebuilds each written record.
 */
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
 * Overworld saved data: per-city defense state that must survive reloads.
 * One record per city key.
 */
public final class CityDefenseData extends SavedData {
    /**
     * Name under which the data is stored; a different name would not find state saved under this
     * one.
     */
    private static final String KEY = "kenshi_city_defense";

    /**
     * Mutable state of one city; every field is public and nothing here tracks writes, so whoever
     * changes a record must call dirty afterwards.
     */
    public static final class Rec {
        public int garrisonPeak = 0;
        public boolean lastStand = false;
        public boolean routed = false;
        public boolean besieged = false;
        public boolean siegePopulated = false;
        public long sallyNext = 0L;
        public boolean assaultMeleeDone = false;
        /**
         * Both lists hold raw NBT compounds and are written back as NBT lists unchanged.
         */
        public final List<CompoundTag> reservePool = new ArrayList<>();
        public final List<CompoundTag> hiddenNeutrals = new ArrayList<>();
        public int poolTotal = 0;
        public int poolCommitted = 0;
        public int poolReleases = 0;
        public int poolReleasing = 0;
        public long lastSlaughter = 0L;
        /**
         * Saved as a long array and read back in the same order.
         */
        public final List<Long> plazaEngines = new ArrayList<>();
        public boolean plazaDeployed = false;
        public int slaughterKills = 0;
        @Nullable public UUID slaughterBy = null;
        public int slaughterPeak = 0;

        /** Owner change resets every owner-bound latch. */
        public void newOwner() {
            // Only these fields are reset; besieged, sallyNext, the pool counters, both tag lists
            // and the plaza fields keep their values.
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

    public Rec rec(String key) {
        // Creates an all-default record on first lookup without marking the data dirty; while all
        // its fields stay at their defaults it is skipped on save.
        return recs.computeIfAbsent(key, k -> new Rec());
    }

    /** Moves every slaughterBy holder from one UUID to another. */
    public void rekeySlaughterBy(UUID from, UUID to) {
        // The data is marked dirty only when at least one record changed. from must be non-null
        // because its equals is called, while records whose slaughterBy is null never match.
        boolean changed = false;
        for (Rec r : recs.values()) {
            if (from.equals(r.slaughterBy)) {
                r.slaughterBy = to;
                changed = true;
            }
        }
        if (changed) m_77762_();
    }

    public void dirty() {
        m_77762_();
    }

    public static CityDefenseData get(ServerLevel level) {
        // Always resolves through the server's overworld, so callers in every dimension share one
        // instance; an empty one is created when nothing is stored.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                CityDefenseData::load, CityDefenseData::new, KEY);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag cities = new CompoundTag();
        for (Map.Entry<String, Rec> e : recs.entrySet()) {
            Rec r = e.getValue();
            // A record equal in every field to a fresh Rec is not written. A field added to Rec
            // must be added to this test, to the writes below and to load, or a record holding
            // only that field would be dropped.
            if (r.garrisonPeak == 0 && !r.lastStand && !r.routed && !r.besieged
                    && r.sallyNext == 0L && !r.assaultMeleeDone
                    && r.lastSlaughter == 0L
                    && r.reservePool.isEmpty() && r.hiddenNeutrals.isEmpty()
                    && r.poolTotal == 0 && !r.siegePopulated
                    && r.poolCommitted == 0 && r.poolReleases == 0 && r.poolReleasing == 0
                    && r.plazaEngines.isEmpty() && !r.plazaDeployed
                    && r.slaughterKills == 0 && r.slaughterBy == null
                    && r.slaughterPeak == 0) continue;
            CompoundTag t = new CompoundTag();
            t.m_128405_("peak", r.garrisonPeak);
            t.m_128379_("lastStand", r.lastStand);
            t.m_128379_("routed", r.routed);
            t.m_128379_("besieged", r.besieged);
            t.m_128379_("siegePopulated", r.siegePopulated);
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
            // Written only when set; load checks for the UUID entry and restores null when it is
            // absent.
            if (r.slaughterBy != null) t.m_128362_("slaughterBy", r.slaughterBy);
            t.m_128405_("slaughterPeak", r.slaughterPeak);
            t.m_128388_("plazaEngines", r.plazaEngines.stream().mapToLong(Long::longValue).toArray());
            t.m_128379_("plazaDeployed", r.plazaDeployed);
            cities.m_128365_(e.getKey(), t);
        }
        tag.m_128365_("Cities", cities);
        return tag;
    }

    /**
     * Missing keys read back as 0, false or empty, which matches Rec's defaults, so a tag lacking
     * a key yields the same value as a fresh Rec.
     */
    public static CityDefenseData load(CompoundTag tag) {
        CityDefenseData d = new CityDefenseData();
        CompoundTag cities = tag.m_128469_("Cities");
        for (String k : cities.m_128431_()) {
            CompoundTag t = cities.m_128469_(k);
            Rec r = new Rec();
            r.garrisonPeak = t.m_128451_("peak");
            r.lastStand = t.m_128471_("lastStand");
            r.routed = t.m_128471_("routed");
            r.besieged = t.m_128471_("besieged");
            r.siegePopulated = t.m_128471_("siegePopulated");
            r.sallyNext = t.m_128454_("sallyNext");
            r.assaultMeleeDone = t.m_128471_("assaultMeleeDone");
            // 10 asks for a list of compound tags; a list stored with another element type reads
            // back empty.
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
            for (long l : t.m_128467_("plazaEngines")) r.plazaEngines.add(l);
            r.plazaDeployed = t.m_128471_("plazaDeployed");
            d.recs.put(k, r);
        }
        return d;
    }

    private static ListTag foldList(List<CompoundTag> in) {
        ListTag out = new ListTag();
        out.addAll(in);
        return out;
    }

    private static List<CompoundTag> unfoldList(ListTag in) {
        List<CompoundTag> out = new ArrayList<>();
        // Entries that are not compounds are dropped.
        for (Tag t : in) if (t instanceof CompoundTag c) out.add(c);
        return out;
    }
}
