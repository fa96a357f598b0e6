/*
 * Tracks each online player's activity and condition and writes it as rows to two tables held by
 * the session. Callers feed events through count, world, combat and noteNpcDeath, which update
 * per-player state and in-memory counters keyed by player id and activity key. A per-second pass
 * samples every online player and writes one row each to the players table. A separate flush,
 * triggered by onPassEnd at most once a minute, first folds in drained inbound mod packet counts,
 * then writes the accumulated counters to the activity table and clears them.
 */
package com.alvidor.diag.prof;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.Woundedness;
import com.alvidor.diag.PacketTap;
import com.alvidor.diag.prof.kcp.Table;
import com.alvidor.network.KenshiPackets;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Player-layer visibility: activity counts, connection/health/zone gauges per
 * logged-in player, modded-screen activity from the inbound packet outline,
 * and a rolling NPC death memory.
 */
final class PlayerVisor {

    /**
     * Thresholds in nanoseconds: 120 s without input marks AFK, combat lasts 8 s after the last
     * hit, biome and city are re-resolved every 5 s, and activity is flushed every 60 s.
     */
    private static final long AFK_NS = 120L * 1_000_000_000;
    private static final long COMBAT_NS = 8L * 1_000_000_000;
    private static final long ZONE_NS = 5L * 1_000_000_000;
    private static final long MINUTE_NS = 60L * 1_000_000_000;

    /**
     * States are keyed by the player's UUID and created lazily on first use, so they live until
     * forget removes them.
     */
    private final Session s;
    private final Map<UUID, PState> states = new HashMap<>();
    /** Activity accumulators keyed by (pid, keyId), drained on flush. */
    private final Long2IntOpenHashMap counts = new Long2IntOpenHashMap();
    /**
     * Sums hold values scaled by 1000 and rounded, under the same packed keys as counts.
     */
    private final Long2LongOpenHashMap sums = new Long2LongOpenHashMap();
    /**
     * One identity-keyed cache per prefix, mapping registry objects to session key ids.
     */
    private final Map<String, Reference2IntOpenHashMap<Object>> keyCaches = new HashMap<>();
    private final Map<String, Integer> strKeys = new HashMap<>();
    private long lastFlushNs = System.nanoTime();

    /** Ring of recent NPC death timestamps (nanos). */
    final long[] deathAt = new long[256];
    /**
     * Write position into deathAt. Only its low 8 bits are used, so it stays valid even after the
     * int wraps.
     */
    int deathHead;

    /**
     * Per-player sampling state. hasLast is false until the first per-second pass, so movement and
     * rotation deltas are ignored on that pass.
     */
    static final class PState {
        final int pid;
        final long joinedNs = System.nanoTime();
        double x, y, z;
        float yRot, xRot;
        boolean hasLast;
        long inputNs = System.nanoTime();
        long combatUntilNs;
        long zoneAtNs;
        int zone, city;
        PState(int pid) { this.pid = pid; }
    }

    PlayerVisor(Session s) {
        this.s = s;
    }

    /**
     * The pid comes from the session key of the profile name. A player recreated after forget gets
     * a fresh joinedNs and inputNs.
     */
    PState state(ServerPlayer p) {
        return states.computeIfAbsent(p.m_20148_(),
                id -> new PState(s.key(p.m_36316_().getName())));
    }

    /** Per-cause activity key, reference-identity cached. */
    <T> int key(String prefix, T obj, IForgeRegistry<T> reg) {
        // The cache default of -1 marks an object not yet resolved, because valid ids from s.key
        // are treated as non-negative.
        Reference2IntOpenHashMap<Object> c = keyCaches.computeIfAbsent(prefix, k -> {
            Reference2IntOpenHashMap<Object> m = new Reference2IntOpenHashMap<>();
            m.defaultReturnValue(-1);
            return m;
        });
        int id = c.getInt(obj);
        if (id < 0) {
            ResourceLocation rl = reg.getKey(obj);
            // Objects missing from the registry fall back to their class simple name, for example
            // "menu:SomeMenu".
            id = s.key(prefix + ":" + (rl == null ? obj.getClass().getSimpleName() : rl.toString()));
            c.put(obj, id);
        }
        return id;
    }

    int key(String full) {
        Integer id = strKeys.get(full);
        if (id == null) {
            id = s.key(full);
            // The cache stops growing at 50,000 entries. Later strings still get an id, but they
            // go back to s.key on every call.
            if (strKeys.size() < 50_000) strKeys.put(full, id);
        }
        return id;
    }

    void count(ServerPlayer p, int keyId, int n, double sum) {
        PState st = state(p);
        // Any counted event resets the AFK timer, as movement does in the per-second pass.
        st.inputNs = System.nanoTime();
        bump(st.pid, keyId, n, sum);
    }

    /** World total (pid 0). */
    void world(int keyId, int n) {
        bump(0, keyId, n, 0);
    }

    private void bump(int pid, int keyId, int n, double sum) {
        // Packs pid into the high 32 bits and keyId into the low 32. For example, pid 3 and key 7
        // give 0x0000000300000007, which flush splits again with >>> 32 and (int). Masking keyId
        // stops a negative id from overwriting the pid bits.
        long k = ((long) pid << 32) | (keyId & 0xFFFFFFFFL);
        counts.addTo(k, n);
        // Zero sums are skipped, and flush reads a missing sum as 0. A sum of 1.2345 is stored as
        // 1235.
        if (sum != 0) sums.addTo(k, Math.round(sum * 1000));
    }

    void combat(ServerPlayer p) {
        state(p).combatUntilNs = System.nanoTime() + COMBAT_NS;
    }

    void noteNpcDeath() {
        // Overwrites the oldest of 256 slots, so deathsWithin can never report more than 256.
        deathAt[deathHead++ & 255] = System.nanoTime();
    }

    /** NPC deaths within the last windowNs. */
    int deathsWithin(long windowNs) {
        long now = System.nanoTime();
        int n = 0;
        // Zero slots have never been written and are skipped.
        for (long t : deathAt) if (t != 0 && now - t <= windowNs) n++;
        return n;
    }

    void forget(ServerPlayer p) {
        states.remove(p.m_20148_());
    }

    long sessionSeconds(ServerPlayer p) {
        PState st = states.get(p.m_20148_());
        // Returns 0 for a player with no state, such as one already forgotten.
        return st == null ? 0 : (System.nanoTime() - st.joinedNs) / 1_000_000_000L;
    }

    // ---------------------------------------------------------------- once-a-minute flush

    void onPassEnd(long now) {
        if (now - lastFlushNs >= MINUTE_NS) flush(now);
    }

    /** Drains inbound mod packet counts and writes the accumulated activity rows. */
    void flush(long now) {
        // Packet indices with no known name are keyed as "ui:#" followed by the index.
        for (ServerPlayer p : s.server.m_6846_().m_11314_()) {
            int pid = state(p).pid;
            PacketTap.drainModInbound(p.m_20148_(), (idx, n) -> {
                String name = KenshiPackets.nameOf(idx);
                bump(pid, key("ui:" + (name == null ? "#" + idx : name)), n, 0);
            });
        }
        long t = s.rec.ms(now);
        for (Long2IntMap.Entry e : counts.long2IntEntrySet()) {
            Table.Batch b = s.activity.open();
            // Writing stops at the first batch whose begin returns false. The clear below still
            // empties the counters.
            if (!b.begin()) break;
            long k = e.getLongKey();
            b.set(Schemas.A_T, t);
            b.set(Schemas.A_ID, k >>> 32);
            b.set(Schemas.A_KEY, (int) k);
            b.set(Schemas.A_N, e.getIntValue());
            b.set(Schemas.A_SUM, sums.get(k));
            b.end();
        }
        s.activity.commit(now);
        s.activity.flush();
        counts.clear();
        sums.clear();
        lastFlushNs = now;
    }

    // ---------------------------------------------------------------- per-second pass

    void second(long now, double window) {
        long t = s.rec.ms(now);
        for (ServerPlayer p : s.server.m_6846_().m_11314_()) {
            PState st = state(p);
            double dx = p.m_20185_() - st.x, dz = p.m_20189_() - st.z;
            // Moved means horizontal displacement above 0.5 blocks since the last pass (0.25
            // squared). Turned means either rotation changed by more than 1 degree.
            boolean moved = st.hasLast && dx * dx + dz * dz > 0.25;
            boolean turned = st.hasLast && (Math.abs(p.m_146908_() - st.yRot) > 1f
                    || Math.abs(p.m_146909_() - st.xRot) > 1f);
            if (moved || turned) st.inputNs = now;
            st.x = p.m_20185_(); st.y = p.m_20186_(); st.z = p.m_20189_();
            st.yRot = p.m_146908_(); st.xRot = p.m_146909_(); st.hasLast = true;

            ServerLevel level = p.m_284548_();
            // Biome and city lookups run at most every ZONE_NS. Between refreshes the stored zone
            // and city are reported again.
            if (now - st.zoneAtNs >= ZONE_NS) {
                st.zoneAtNs = now;
                zoneAndCity(p, level, st);
            }

            // Menu is set when the two container fields differ by reference.
            boolean menu = p.f_36096_ != p.f_36095_;
            int flags = (moved ? Schemas.F_MOVING : 0)
                    | (p.m_20142_() ? Schemas.F_SPRINT : 0)            // sprinting
                    | (p.m_6047_() ? Schemas.F_SNEAK : 0)            // crouching
                    | (p.m_6069_() || p.m_20069_() ? Schemas.F_SWIM : 0) // swimming / in water
                    | (p.m_20159_() ? Schemas.F_RIDE : 0)          // riding
                    | (p.m_150110_().f_35935_ || p.m_21255_() ? Schemas.F_FLY : 0) // flying/gliding
                    | (p.m_5803_() ? Schemas.F_SLEEP : 0)           // sleeping
                    | (menu ? Schemas.F_MENU : 0)
                    | (now - st.inputNs > AFK_NS ? Schemas.F_AFK : 0)
                    | (st.combatUntilNs > now ? Schemas.F_COMBAT : 0)  // in combat recently
                    | (p.m_21224_() ? Schemas.F_DEAD : 0)        // dead
                    | (p.m_7500_() ? Schemas.F_CREATIVE : 0)         // creative
                    | (p.m_5833_() ? Schemas.F_SPECTATOR : 0)         // spectator
                    | (down(p) ? Schemas.F_DOWN : 0);            // body-rule down state

            Connection conn = p.f_8906_.f_9742_;
            double wire = PacketTap.takeWireKb(p.m_20148_());
            Table.Batch b = s.players.open();
            // A refused batch ends the pass, so the remaining players get no row for this second.
            if (!b.begin()) break;
            b.set(Schemas.P_T, t);
            b.set(Schemas.P_ID, st.pid);
            b.set(Schemas.P_DIM, key(level.m_46472_().m_135782_().toString()));
            b.set(Schemas.P_X, p.m_146903_());
            b.set(Schemas.P_Z, p.m_146907_());
            b.set(Schemas.P_Y, p.m_146904_());
            b.set(Schemas.P_PING, p.f_8943_);
            // Receive and transmit rates are stored in tenths, rounded.
            b.set(Schemas.P_RX, Math.round(conn.m_129542_() * 10));
            b.set(Schemas.P_TX, Math.round(conn.m_129543_() * 10));
            // Wire is stored in tenths divided by window. For example, 25 with a window of 2.0
            // gives 125. A negative reading is stored as -1.
            b.set(Schemas.P_WIRE, wire < 0 ? -1 : Math.round(wire * 10 / window));
            b.set(Schemas.P_FLAGS, flags);
            b.set(Schemas.P_ZONE, st.zone);
            b.set(Schemas.P_CITY, st.city);
            b.set(Schemas.P_MENU, menu ? menuKey(p) : 0L);
            // Stored in thousandths, so a condition of 0.75 becomes 750.
            b.set(Schemas.P_HP, condition(p));
            b.end();
            s.players.commit(now);
        }
    }

    /** Wound condition scaled by 1000; -1 if it can't be read. */
    private static int condition(ServerPlayer p) {
        // Any Throwable from the lookup is turned into the -1 sentinel, so one player's failure
        // does not abort the pass.
        try {
            return Math.round(Woundedness.condition(p) * 1000f);
        } catch (Throwable th) {
            return -1;
        }
    }

    /** Body-rule down state; false if it can't be read. */
    private static boolean down(ServerPlayer p) {
        try {
            return BodyRules.isDown(p);
        } catch (Throwable th) {
            return false;
        }
    }

    private int menuKey(ServerPlayer p) {
        // Menus whose type lookup throws UnsupportedOperationException are keyed by class simple
        // name under "menu:" instead.
        try {
            return key("menu", p.f_36096_.m_6772_(), ForgeRegistries.MENU_TYPES);
        } catch (UnsupportedOperationException e) {
            return key("menu:" + p.f_36096_.getClass().getSimpleName());
        }
    }

    private void zoneAndCity(ServerPlayer p, ServerLevel level, PState st) {
        try {
            BlockPos pos = p.m_20183_();
            Holder<Biome> biome = level.m_204166_(pos);
            // An unregistered biome holder gives zone 0.
            st.zone = biome.m_203543_()
                    .map(k -> key("zone:" + String.valueOf(k.m_135782_()))).orElse(0);
            CitySites.City c = Territories.cityAt(level, pos.m_123341_(), pos.m_123343_());
            // A city or outpost found at the position takes precedence over beacon ownership. Land
            // with neither gets city 0.
            if (c != null) {
                st.city = key((c.town() ? "city:" : "outpost:") + c.name());
            } else {
                UUID owner = Territories.beaconOwnerAt(level, pos.m_123341_(), pos.m_123343_());
                // beacon-owned land: the player's own settlement vs. someone else's
                st.city = owner == null ? 0 : key(owner.equals(p.m_20148_())
                        ? "settlement:свой" : "settlement:чужой");
            }
        } catch (Throwable t) {
            // Any failure clears both values to 0 rather than keeping stale ones.
            st.city = 0;
            st.zone = 0;
        }
    }
}
