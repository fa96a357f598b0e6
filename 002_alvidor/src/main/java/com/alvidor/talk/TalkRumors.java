package com.alvidor.talk;

import com.alvidor.factions.FactionId;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide store of news: what happened where. A rumor spreads outward from its
 * source at a fixed pace and is known at once nearby; global rumors reach everyone
 * after a short delay.
 */
public final class TalkRumors extends SavedData {
    static final int CAP = 32;
    /**
     * That is one block per 12 ticks. Example: a point 300 blocks out hears the rumor once age
     * reaches 3600 ticks.
     */
    static final double SPREAD_PER_TICK = 1.0 / 12.0;   // blocks per tick
    static final double LOCAL = 200;                    // inside this everyone has it already
    /**
     * At 1/12 block per tick, spread stops near 10000 blocks before the rumor is forgotten.
     */
    static final long MAX_AGE = 120_000;                // after this the rumor is forgotten
    /**
     * When x holds this marker, z is ignored.
     */
    public static final int GLOBAL = Integer.MIN_VALUE; // x marker: heard everywhere
    static final long GLOBAL_DELAY = 1000;              // minimum 1 game-hour

    public enum Kind { CITY_CAPTURED, SIEGE_STARTED, SIEGE_REPELLED, WAR_DECLARED,
            PEACE_MADE, LEADER_KILLED, THIEF_CAUGHT, MASSACRE, PRISONERS_FREED }

    /** place = city/hive name, who = leader/hero name, x/z = where it happened. */
    public record Rumor(int id, Kind kind, FactionId actor, FactionId victim,
                        String place, String who, int x, int z, long at) {
        public boolean reached(int px, int pz, long now) {
            long age = now - at;
            // A timestamp in the future is treated as not heard.
            if (age < 0 || age > MAX_AGE) return false;
            if (x == GLOBAL) return age > GLOBAL_DELAY;
            // Squares are taken in double so that large coordinates cannot overflow int.
            double d = Math.sqrt((double) (px - x) * (px - x) + (double) (pz - z) * (pz - z));
            return d <= LOCAL || d <= age * SPREAD_PER_TICK;
        }
    }

    private final List<Rumor> rumors = new ArrayList<>();
    private int nextId = 1;

    public static TalkRumors get(ServerLevel level) {
        ServerLevel ow = level.m_7654_().m_129783_();
        return ow.m_8895_().m_164861_(TalkRumors::load, TalkRumors::new, "alvidor_talk_rumors");
    }

    /** Posts a rumor. Dedupes same kind+pair+place inside 2400 ticks so a repeated
     * report becomes one rumor. */
    public static void post(ServerLevel level, Kind kind, FactionId actor, FactionId victim,
                            String place, String who, int x, int z) {
        TalkRumors r = get(level);
        long now = level.m_46467_();
        // Only kind, actor, victim and place are compared; a different who or position inside 2400
        // ticks still counts as a duplicate.
        for (Rumor old : r.rumors) {
            if (old.kind == kind && old.actor == actor && old.victim == victim
                    && now - old.at < 2400 && old.place.equals(place == null ? "" : place)) return;
        }
        r.rumors.add(new Rumor(r.nextId++, kind, actor, victim,
                place == null ? "" : place, who == null ? "" : who, x, z, now));
        while (r.rumors.size() > CAP) r.rumors.remove(0);
        r.m_77762_();
    }

    /** Rumors that have reached this position, newest first. */
    public List<Rumor> known(int x, int z, long now) {
        List<Rumor> out = new ArrayList<>();
        // Walked backwards so the newest rumor comes first.
        for (int i = rumors.size() - 1; i >= 0; i--) {
            Rumor r = rumors.get(i);
            if (r.reached(x, z, now)) out.add(r);
        }
        return out;
    }

    /**
     * The returned copy cannot be modified and does not follow later posts.
     */
    public List<Rumor> all() { return List.copyOf(rumors); }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag l = new ListTag();
        for (Rumor r : rumors) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("id", r.id);
            t.m_128359_("k", r.kind.name());
            t.m_128359_("a", r.actor.name());
            t.m_128359_("v", r.victim.name());
            t.m_128359_("p", r.place);
            t.m_128359_("w", r.who);
            t.m_128405_("x", r.x);
            t.m_128405_("z", r.z);
            t.m_128356_("t", r.at);
            l.add(t);
        }
        tag.m_128365_("rumors", l);
        tag.m_128405_("next", nextId);
        return tag;
    }

    public static TalkRumors load(CompoundTag tag) {
        TalkRumors r = new TalkRumors();
        // max(1, ...) keeps ids starting at 1 when the counter is missing or zero.
        r.nextId = Math.max(1, tag.m_128451_("next"));
        for (Tag el : tag.m_128437_("rumors", 10)) {
            CompoundTag t = (CompoundTag) el;
            // An entry naming a kind or faction that no longer exists is skipped alone, not the
            // whole store.
            try {
                r.rumors.add(new Rumor(t.m_128451_("id"),
                        Kind.valueOf(t.m_128461_("k")),
                        FactionId.valueOf(t.m_128461_("a")),
                        FactionId.valueOf(t.m_128461_("v")),
                        t.m_128461_("p"), t.m_128461_("w"),
                        t.m_128451_("x"), t.m_128451_("z"),
                        t.m_128454_("t")));
            } catch (IllegalArgumentException ignored) {}
        }
        return r;
    }
}
