package com.alvidor.client.gui;

import com.alvidor.network.EventsDataPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

/** Client mirror of the server's event log, overwritten by each
 *  {@link EventsDataPacket}. */
public final class EventLogState {
    private EventLogState() {}

    public static final List<EventsDataPacket.E> events = new ArrayList<>();

    /** Server game time carried by the last sync. */
    public static long serverGameTime = 0L;

    /** Drop the mirror. */
    public static void clear() {
        events.clear();
        // The time is zeroed along with the events, as if no sync had arrived.
        serverGameTime = 0L;
    }

    public static void receiveSync(EventsDataPacket pkt) {
        events.clear();
        events.addAll(pkt.events);
        serverGameTime = pkt.serverGameTime;
    }

    /** Resolved text for a single event entry — the translated key, or the legacy text if there is no key. */
    public static String textOf(EventsDataPacket.E e) {
        // A null or empty key falls back to the legacy text.
        if (e.key() == null || e.key().isEmpty()) return e.legacyText();
        // The args fill the translation's placeholders in order.
        return I18n.m_118938_(e.key(), e.args().toArray());
    }
}
