package com.alvidor.reserve;

import com.alvidor.war.Fighter;

import java.util.ArrayList;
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

/**
 * The reserves, kept per polity store key.
 *
 * NBT shape:
 *   pools: [ { key, hungry, fed, owed?,
 *              entries: [ { f: <fighter tag>, race, skill, wounded, at, by, beacon?, to?, arrive? } ] } ]
 */
public final class ReserveBook extends SavedData {

    /**
     * Name under which the book is saved.
     */
    private static final String NAME = "kenshi_reserve";

    /**
     * One stored fighter: the folded {@link #fighter} plus what the reserve records about it.
     */
    public static final class Entry {
        public final Fighter fighter;
        /** Entity-type descriptionId of what was folded. */
        public final String race;
        /** Fighting power when stored. */
        public final int skill;
        public final boolean wounded;
        /**
         * Game time when stored. feed uses it to choose who leaves first.
         */
        public final long at;
        /**
         * Who stored it. A tag loaded without "by" gives a UUID of all zero bits.
         */
        public final UUID by;
        /**
         * {@link #beacon} is the packed position of the beacon it is kept at; {@link #toBeacon} is
         * non-zero while it is being carried to another, and {@link #arriveAt} is the game tick it
         * gets there.
         */
        public long beacon;
        public long toBeacon;
        public long arriveAt;

        public Entry(Fighter fighter, String race, int skill, boolean wounded, long at, UUID by) {
            this.fighter = fighter;
            this.race = race;
            this.skill = skill;
            this.wounded = wounded;
            this.at = at;
            this.by = by;
        }
    }

    /** One polity's reserve. */
    public static final class Pool {
        /**
         * Kept in the order fighters were stored, since store appends.
         */
        public final List<Entry> entries = new ArrayList<>();
        /** Days in a row the pool went hungry. */
        public int hungryDays;
        /** Game day last fed, so the pool is fed at most once a day. */
        public long fedDay = -1L;
        /** Portions owed while the store could not be read, paid before anything else next time. */
        public int owed;
    }

    /**
     * Insertion order is kept, so tick and saving walk the pools in the same order every time.
     */
    private final Map<String, Pool> pools = new LinkedHashMap<>();

    public static ReserveBook get(ServerLevel level) {
        // Always read from the overworld, so every dimension shares one book.
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(ReserveBook::load, ReserveBook::new, NAME);
    }

    public @Nullable Pool pool(String polityKey) {
        return pools.get(polityKey);
    }

    public Pool poolOrNew(String polityKey) {
        return pools.computeIfAbsent(polityKey, k -> new Pool());
    }

    public Map<String, Pool> all() {
        return pools;
    }

    /** Fighters held for this polity, at a beacon or on the road. */
    public int count(String polityKey) {
        // Includes fighters on the road. Both CAP and upkeep go by this number.
        Pool pool = pools.get(polityKey);
        return pool == null ? 0 : pool.entries.size();
    }

    /** True if any pool, at a beacon or on the road, keeps this fighter. */
    public boolean holds(UUID fighter) {
        for (Pool p : pools.values()) {
            for (Entry e : p.entries) if (e.fighter.id.equals(fighter)) return true;
        }
        return false;
    }

    /** Forget a polity's reserve, together with the fighters it kept. */
    public void drop(String polityKey) {
        // The fighters it kept are lost with it. Nothing is unfolded.
        if (pools.remove(polityKey) != null) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag data) {
        ListTag poolTags = new ListTag();
        for (Map.Entry<String, Pool> e : pools.entrySet()) {
            CompoundTag poolTag = new CompoundTag();
            poolTag.m_128359_("key", e.getKey());
            poolTag.m_128405_("hungry", e.getValue().hungryDays);
            poolTag.m_128356_("fed", e.getValue().fedDay);
            // Written only when positive. load reads a missing key as 0.
            if (e.getValue().owed > 0) poolTag.m_128405_("owed", e.getValue().owed);
            ListTag entryTags = new ListTag();
            for (Entry entry : e.getValue().entries) {
                CompoundTag entryTag = new CompoundTag();
                entryTag.m_128365_("f", entry.fighter.save());
                entryTag.m_128359_("race", entry.race);
                entryTag.m_128405_("skill", entry.skill);
                entryTag.m_128379_("wounded", entry.wounded);
                entryTag.m_128356_("at", entry.at);
                entryTag.m_128362_("by", entry.by);
                // Beacon and carry are written only when non-zero. load reads missing keys as 0,
                // meaning unset beacon and no carry. "arrive" is written only together with "to".
                if (entry.beacon != 0L) entryTag.m_128356_("beacon", entry.beacon);
                if (entry.toBeacon != 0L) {
                    entryTag.m_128356_("to", entry.toBeacon);
                    entryTag.m_128356_("arrive", entry.arriveAt);
                }
                entryTags.add(entryTag);
            }
            poolTag.m_128365_("entries", entryTags);
            poolTags.add(poolTag);
        }
        data.m_128365_("pools", poolTags);
        return data;
    }

    public static ReserveBook load(CompoundTag data) {
        ReserveBook book = new ReserveBook();
        // Type 10 keeps only compound elements of the list.
        for (Tag raw : data.m_128437_("pools", 10)) {
            CompoundTag poolTag = (CompoundTag) raw;
            Pool pool = new Pool();
            pool.hungryDays = poolTag.m_128451_("hungry");
            // A missing "fed" becomes -1, so the pool gets a free first day in tick.
            pool.fedDay = poolTag.m_128441_("fed") ? poolTag.m_128454_("fed") : -1L;
            pool.owed = poolTag.m_128451_("owed");
            for (Tag entryRaw : poolTag.m_128437_("entries", 10)) {
                CompoundTag entryTag = (CompoundTag) entryRaw;
                Entry entry = new Entry(Fighter.load(entryTag.m_128469_("f")),
                    entryTag.m_128461_("race"),
                    entryTag.m_128451_("skill"), entryTag.m_128471_("wounded"),
                    entryTag.m_128454_("at"),
                    entryTag.m_128403_("by") ? entryTag.m_128342_("by") : new UUID(0L, 0L));
                entry.beacon = entryTag.m_128454_("beacon");
                entry.toBeacon = entryTag.m_128454_("to");
                entry.arriveAt = entryTag.m_128454_("arrive");
                pool.entries.add(entry);
            }
            book.pools.put(poolTag.m_128461_("key"), pool);
        }
        return book;
    }
}
