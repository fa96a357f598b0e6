package com.alvidor.entity.npc.patrol;

import com.alvidor.diag.EventJournal;
import com.alvidor.network.EventsDataPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.util.KenshiNbt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.PacketDistributor;

/**
 * Persistentes Ereignisprotokoll der Welt.
 *
 * Gespeichert als SavedData an der Overworld, ringpuffer-begrenzt.
 */
public final class WorldEventLog extends SavedData {

    private static final String SAVE_KEY = "kenshi_world_events";
    /**
     * The log keeps up to 300 entries, but clients only ever receive the newest SYNC_LIMIT.
     */
    private static final int MAX_EVENTS = 300;
    /** Hoechstzahl an Ereignissen pro Sync-Paket. */
    public static final int SYNC_LIMIT = 200;

    /** Hoechstlaenge eines einzelnen Ereignis-Arguments. */
    private static final int MAX_ARG_LEN = 250;

    /** Ereignis = Schlüssel + Argumente; alte Einträge tragen statt
     *  Schlüssel nur legacyText. */
    public record Entry(long time, String key, List<String> args,
                        String legacyText) {}

    private final Deque<Entry> events = new ArrayDeque<>();

    public static WorldEventLog get(ServerLevel level) {
        // Ereignisse sind weltweit — eine Instanz an der Overworld.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
            WorldEventLog::load, WorldEventLog::new, SAVE_KEY
        );
    }

    /** Schreibt ein Ereignis als Uebersetzungsschluessel + Argumente
     *  und zeigt es live allen Spielern der Ebene. */
    public void add(ServerLevel level, long time, String key, Object... args) {
        List<String> argStrs = new ArrayList<>(args.length);
        for (Object a : args) argStrs.add(clamp(String.valueOf(a)));
        // Entries are kept newest first: adding at the head and trimming from the tail drops the
        // oldest entries once more than MAX_EVENTS are held.
        events.addFirst(new Entry(time, key, argStrs, null));
        while (events.size() > MAX_EVENTS) events.removeLast();
        m_77762_();
        // Das Journal erhaelt die gekappten Argumente.
        EventJournal.write("world",
            Component.m_237110_(key, argStrs.toArray()));
        // Steel-Ring-Zeilen laufen als Rede, alles andere mit Welt-Praefix.
        MutableComponent msg = key.startsWith("alvidor.steelring.line.")
            ? Component.m_237110_("alvidor.steelring.speech",
                new Object[]{Component.m_237110_(key, args)})
            : Component.m_237113_("§7[Мир] §f").m_7220_(
                Component.m_237110_(key, args));
        for (ServerPlayer p : level.m_6907_()) p.m_213846_(msg);
        // Each add resends the whole recent list, up to SYNC_LIMIT entries, rather than only the
        // new entry.
        broadcast(level);  // live an alle Clients
    }

    /** Kappt ein Argument auf MAX_ARG_LEN Zeichen (mit Auslassungszeichen). */
    private static String clamp(String s) {
        // Example: a 300-character argument becomes its first 249 characters plus the
        // one-character ellipsis, exactly 250. Arguments of 250 characters or fewer stay
        // unchanged.
        return s.length() <= MAX_ARG_LEN ? s : s.substring(0, MAX_ARG_LEN - 1) + "…";
    }

    /** Pusht den Inhalt allen verbundenen Spielern. */
    public void broadcast(ServerLevel level) {
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) sendTo(sp);
    }

    /** Sendet die letzten SYNC_LIMIT Ereignisse als Paket. */
    public void sendTo(ServerPlayer sp) {
        List<EventsDataPacket.E> out = new ArrayList<>();
        for (Entry e : recent(SYNC_LIMIT)) {
            out.add(new EventsDataPacket.E(
                e.time(),
                e.key() == null ? "" : e.key(),
                e.args(),
                e.legacyText() == null ? "" : e.legacyText()));
        }
        KenshiPackets.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> sp),
            new EventsDataPacket(out, sp.m_284548_().m_46467_()));
    }

    /** Letzte n Ereignisse (neueste zuerst). */
    public List<Entry> recent(int limit) {
        // A negative limit makes the ArrayList constructor throw IllegalArgumentException; zero
        // returns an empty list.
        List<Entry> out = new ArrayList<>(Math.min(limit, events.size()));
        for (Entry e : events) {
            if (out.size() >= limit) break;
            out.add(e);
        }
        return out;
    }

    // ── Persistenz: Schlüssel + Argumente als Strings. Alte Einträge
    //    (Feld "s") werden als legacyText gelesen ──

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Entry e : events) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("t", e.time());
            // An entry without a key is written in the legacy form, with only "s". Load tells the
            // two forms apart by whether "k" is present.
            if (e.key() != null) {
                t.m_128359_("k", KenshiNbt.text(e.key()));
                ListTag argsTag = new ListTag();
                for (String a : e.args()) {
                    CompoundTag at = new CompoundTag();
                    at.m_128359_("v", KenshiNbt.text(a));
                    argsTag.add(at);
                }
                t.m_128365_("a", argsTag);
            } else {
                t.m_128359_("s", KenshiNbt.text(e.legacyText()));
            }
            list.add(t);
        }
        tag.m_128365_("Events", list);
        return tag;
    }

    public static WorldEventLog load(CompoundTag tag) {
        WorldEventLog log = new WorldEventLog();
        // 10 is the NBT compound tag type.
        ListTag list = tag.m_128437_("Events", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            if (t.m_128441_("k")) {
                List<String> args = new ArrayList<>();
                ListTag argsTag = t.m_128437_("a", 10);
                for (int j = 0; j < argsTag.size(); j++) {
                    args.add(clamp(argsTag.m_128728_(j).m_128461_("v")));  // Kappen auch beim Laden
                }
                // addLast keeps the saved newest-first order. Loading does not trim to MAX_EVENTS,
                // so a larger save stays whole until the next add.
                log.events.addLast(new Entry(t.m_128454_("t"), t.m_128461_("k"), args, null));
            } else {
                log.events.addLast(new Entry(t.m_128454_("t"), null, List.of(), clamp(t.m_128461_("s"))));  // Altmaterial
            }
        }
        return log;
    }

    private WorldEventLog() {}
}
