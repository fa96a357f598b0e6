package com.alvidor.entity.npc.patrol;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-side world event log.
 *
 * Keeps the newest {@link #MAX_EVENTS} events, sends each new line to the
 * online players allowed to see it, syncs a filtered snapshot to clients
 * and writes every event to the event journal (message class "world").
 */
public final class WorldEventLog extends SavedData {
    /**
     * Key of the saved-data file in the overworld's data storage.
     */
    private static final String SAVE_KEY = "kenshi_world_events";
    private static final int MAX_EVENTS = 300;
    /** Max events carried by one EventsDataPacket. */
    public static final int SYNC_LIMIT = 200;
    private static final int MAX_ARG_LEN = 250;
    /** Proximity radius in blocks for positioned events. */
    public static final int NEAR = 300;

    /** @param hasPos  X/Z valid (null placeKey + hasPos = raw position
     *                 scope, visible within {@link #NEAR}). */
    public record Scope(boolean world, @javax.annotation.Nullable String placeKey,
                        boolean hasPos, int x, int z,
                        @javax.annotation.Nullable UUID subject) {
        /** Shown to every player. */
        public static final Scope WORLD = new Scope(true, null, false, 0, 0, null);
        /** No scope of its own — meant for operators with the admin map. */
        public static final Scope NOWHERE = new Scope(false, null, false, 0, 0, null);
        public static Scope at(double x, double z) {
            // Coordinates are cut toward zero by the int cast, so -3.7 becomes -3.
            return new Scope(false, null, true, (int) x, (int) z, null);
        }
        public static Scope place(String key, double x, double z) {
            return new Scope(false, key, true, (int) x, (int) z, null);
        }
        public static Scope about(@javax.annotation.Nullable UUID player) {
            return new Scope(false, null, false, 0, 0, player);
        }
        /** Additionally tie the event to a player. */
        public Scope and(@javax.annotation.Nullable UUID player) {
            return player == null ? this
                    : new Scope(world, placeKey, hasPos, x, z, player);
        }
    }

    /** @param key  translation key + args for translatable entries
     *              (entries loaded without a key carry pre-rendered
     *              {@code legacyText} and no args). */
    public record Entry(long time, Scope scope,
                        @javax.annotation.Nullable String key,
                        java.util.List<String> args,
                        @javax.annotation.Nullable String legacyText) {}

    private final Deque<Entry> events = new ArrayDeque<>();

    /**
     * Always fetches the overworld's storage, so every dimension shares one log.
     */
    public static WorldEventLog get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(WorldEventLog::load, WorldEventLog::new, SAVE_KEY);
    }

    /**
     * Record one event and send it as a translatable line to every online
     * player who may see it (see {@link #visible}); every event is also
     * written to the event journal.
     */
    public void add(ServerLevel level, long time, Scope scope, String key, Object... args) {
        java.util.List<String> argStrs = new java.util.ArrayList<>(args.length);
        // Stored and journaled args are strings clamped to MAX_ARG_LEN. The live chat line below
        // still uses the raw args.
        for (Object a : args) argStrs.add(clamp(String.valueOf(a)));
        Entry entry = new Entry(time, scope, key, argStrs, null);
        // Newest goes to the head and the oldest is trimmed from the tail, so iteration is newest
        // first. sendTo and saving rely on that order.
        events.addFirst(entry);
        while (events.size() > MAX_EVENTS) events.removeLast();
        // Marks the data dirty so the new entry reaches disk.
        this.m_77762_();
        com.alvidor.diag.EventJournal.write("world",
                Component.m_237110_(key, (Object[]) argStrs.toArray(String[]::new)));
        // Steel ring lines are wrapped in the speech template instead of the world prefix.
        MutableComponent msg = key.startsWith("alvidor.steelring.line.")
                ? Component.m_237110_("alvidor.steelring.speech",
                        new Object[]{Component.m_237110_(key, args)})
                : Component.m_237110_("alvidor.msg.world.prefix",
                        new Object[]{Component.m_237110_(key, args)});
        var know = com.alvidor.knowledge.PlayerKnowledge.get(level);
        var pf = com.alvidor.factions.PlayerFactionData.get(level);
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (!visible(p, entry, know, pf)) continue;
            p.m_213846_(msg);
            // Each player who sees the line also gets a full fresh snapshot.
            sendTo(p);
        }
    }

    /** Schreibt ein Ereignis als Uebersetzungsschluessel + Argumente
     *  und zeigt es live allen Spielern der Ebene. */
    public void add(ServerLevel level, long time, String key, Object... args) {
        add(level, time, Scope.WORLD, key, args);
    }

    /** Lines shown only to operators with the admin map enabled. */
    private static boolean adminOnly(Entry e) {
        String k = e.key();
        return k != null && (k.equals("alvidor.event.drifter.charity")
                || k.startsWith("alvidor.event.drifter.caught.")
                || k.equals("alvidor.event.drifter.murder")
                || k.equals("alvidor.event.drifter.kidnap")
                || k.equals("alvidor.event.raid.no_target"));
    }

    /** Event-log visibility: admin-only lines go to admins alone; world
     *  scope shows to everyone; admins see all; otherwise the subject's
     *  polity, players within {@link #NEAR} of the position, and players
     *  who know the place see the line. */
    public static boolean visible(ServerPlayer p, Entry e,
                                  com.alvidor.knowledge.PlayerKnowledge know,
                                  com.alvidor.factions.PlayerFactionData pf) {
        Scope s = e.scope();
        // Operator with permission level 2 and the admin map turned on.
        boolean admin = p.m_20310_(2) && know.adminMap(p.m_20148_());
        // This runs before the world check, so an admin-only key stays hidden from non-admins even
        // under WORLD scope.
        if (adminOnly(e)) return admin;
        if (s.world()) return true;
        if (admin) return true;
        // Player-subject events: the involved player's polity sees the line.
        if (com.alvidor.polity.Polity.same(p.m_284548_(), s.subject(), p.m_20148_())) return true;
        if (s.hasPos()) {
            double dx = p.m_20185_() - s.x(), dz = p.m_20189_() - s.z();
            // Compares squared distances to skip the square root. The limit is 300 * 300 = 90000,
            // and the cast keeps the product in double.
            if (dx * dx + dz * dz <= (double) NEAR * NEAR) return true;
        }
        // A place scope needs a key that appears among the places returned for this player.
        return s.placeKey() != null
                && know.placesOf(pf, p.m_20148_()).contains(s.placeKey());
    }

    private static String clamp(String s) {
        // Long strings keep 249 chars plus the ellipsis, so the result is exactly 250. A 300-char
        // arg becomes 249 chars and "…".
        return s.length() <= MAX_ARG_LEN ? s : s.substring(0, MAX_ARG_LEN - 1) + "…";
    }

    /**
     * Send the player a filtered snapshot of the events they may see —
     * newest first, cut at {@link #SYNC_LIMIT}.
     */
    public void sendTo(ServerPlayer sp) {
        java.util.List<com.alvidor.network.EventsDataPacket.E> out = new java.util.ArrayList<>();
        var level = sp.m_20194_().m_129783_();
        var know = com.alvidor.knowledge.PlayerKnowledge.get(level);
        var pf = com.alvidor.factions.PlayerFactionData.get(level);
        // Events run newest first, so the cut keeps the 200 newest visible lines.
        for (Entry e : events) {
            if (out.size() >= SYNC_LIMIT) break;
            if (!visible(sp, e, know, pf)) continue;
            out.add(new com.alvidor.network.EventsDataPacket.E(
                    e.time(), e.key() == null ? "" : e.key(), e.args(),
                    e.legacyText() == null ? "" : e.legacyText()));
        }
        com.alvidor.network.KenshiPackets.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                new com.alvidor.network.EventsDataPacket(out,
                        sp.m_284548_().m_46467_()));
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Written newest first; load uses addLast, so the order survives a reload.
        for (Entry e : events) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("t", e.time());
            t.m_128365_("w", saveScope(e.scope()));
            // Keyed entries store key and args; keyless entries store only their text under "s".
            if (e.key() != null) {
                t.m_128359_("k", com.alvidor.util.KenshiNbt.text(e.key()));
                ListTag argsTag = new ListTag();
                for (String a : e.args()) {
                    CompoundTag at = new CompoundTag();
                    at.m_128359_("v", com.alvidor.util.KenshiNbt.text(a));
                    argsTag.add(at);
                }
                t.m_128365_("a", argsTag);
            } else {
                // legacy pre-rendered entry carried from an old save
                t.m_128359_("s", com.alvidor.util.KenshiNbt.text(e.legacyText()));
            }
            list.add(t);
        }
        tag.m_128365_("Events", list);
        return tag;
    }

    public static WorldEventLog load(CompoundTag tag) {
        WorldEventLog log = new WorldEventLog();
        // Type 10 selects compound tags.
        ListTag list = tag.m_128437_("Events", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            // The presence of "k" decides between a translatable and a pre-rendered entry.
            if (t.m_128441_("k")) {
                var args = new java.util.ArrayList<String>();
                ListTag argsTag = t.m_128437_("a", 10);
                for (int j = 0; j < argsTag.size(); j++)
                    args.add(clamp(argsTag.m_128728_(j).m_128461_("v")));
                log.events.addLast(new Entry(t.m_128454_("t"), loadScope(t.m_128469_("w")),
                        t.m_128461_("k"), args, null));
            } else {
                log.events.addLast(new Entry(t.m_128454_("t"), loadScope(t.m_128469_("w")),
                        null, java.util.List.of(), clamp(t.m_128461_("s"))));
            }
        }
        return log;
    }

    private static CompoundTag saveScope(Scope s) {
        CompoundTag t = new CompoundTag();
        // Only non-default fields are written; loadScope reads absent ones as false, null or 0.
        if (s.world()) t.m_128379_("world", true);
        if (s.placeKey() != null) t.m_128359_("place", s.placeKey());
        if (s.hasPos()) {
            t.m_128405_("x", s.x());
            t.m_128405_("z", s.z());
        }
        if (s.subject() != null) t.m_128362_("who", s.subject());
        return t;
    }

    private static Scope loadScope(CompoundTag t) {
        // hasPos is restored from the presence of "x", so a scope saved without a position loads
        // with hasPos false.
        return new Scope(t.m_128471_("world"),
                t.m_128441_("place") ? t.m_128461_("place") : null,
                t.m_128441_("x"), t.m_128451_("x"), t.m_128451_("z"),
                t.m_128403_("who") ? t.m_128342_("who") : null);
    }

    /**
     * Instances come only from load or the factory passed in get.
     */
    private WorldEventLog() {
    }
}
